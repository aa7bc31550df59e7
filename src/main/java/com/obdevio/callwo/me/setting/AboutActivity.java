/*
 * Sets the header in one Navigator chain, then writes the app name and version into their text
 * views through AQuery.
 */
package com.obdevio.callwo.me.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragmentActivity;

/**
 * About screen, opened from SettingActivity: the app's name and version.
 */
public class AboutActivity extends BaseFragmentActivity {

    @Override
    protected int getContainer() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getNavigator().setBackspaceOn().setTitle("关于").setRightButton(false);
        String version = "";
        try {
            // When the lookup fails, version stays "". A null versionName is handled where the
            // text is built.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getAQuery().id(R.id.about_name).text(getString(R.string.app_name));
        getAQuery().id(R.id.about_version).text("版本 " + (version == null ? "" : version));
    }
}
