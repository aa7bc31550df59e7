/*
 * Hosts the three-tab main screen and ties it to the rest of the app through EventBus and
 * broadcasts. onCreate resolves the user (the intent extra, else the stored profile for the
 * "currentUser" id), builds the tabs, wires the discover filter buttons, registers the broadcast
 * receiver, starts the services and fires the gift and contact requests. The replies come back as
 * EventBus events handled on the main thread. The EventBus registration and the receiver are both
 * released in onDestroy, so each onCreate is paired with that teardown.
 */
package com.obdevio.callwo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.GetGiftsRes;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.ServiceManager;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.service.MyService;
import com.obdevio.callwo.service.RongIMService;
import com.obdevio.callwo.tab.ContactFragment;
import com.obdevio.callwo.tab.Discover3Fragment;
import com.obdevio.callwo.tab.MeFragment;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;

import de.greenrobot.event.EventBus;

/**
 * Main screen with the contact, discover and me tabs. Starts the IM services, keeps the gift list
 * in the "gift" preference for the chat input, loads the contacts, and closes on "ExitMain".
 */
public class MainActivity extends BaseFragmentActivity implements Discover3Fragment.OnDiscoverMenuClickListener {

    /**
     * The tag array, the tab view ids and the fragments array share indices: position i in each of
     * them is the same tab.
     */
    private static final String[] TAGS = {"contact", "discover", "me"};
    private static final int[] TAB_IDS = {R.id.tab_contact, R.id.tab_discover, R.id.tab_me};

    private User user;
    /**
     * Filled by initTabs: index 0 is contacts, 1 is discover, 2 is me.
     */
    private Fragment[] fragments = new Fragment[3];
    private Discover3Fragment discoverFragment;
    private View discoverMenu;
    private BroadcastReceiver receiver;

    @Override
    protected int getContainer() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before the requests at the end of onCreate, so the handlers below are
        // in place when their replies are posted.
        EventBus.getDefault().register(this);

        // The intent extra wins; without it, the profile is rebuilt from preferences using the
        // stored "currentUser" id.
        user = (User) getIntent().getSerializableExtra("user");
        if (user == null) {
            user = Util.getUserInfo(this, (String) SPUtils.get(this, "currentUser", ""));
        }

        // Must be looked up before initTabs, because selectTab (called from initTabs) sets this
        // view's visibility.
        discoverMenu = findViewById(R.id.discover_menu);
        initTabs();

        // Both gender buttons share one listener: it closes the menu and hands the clicked view to
        // the discover fragment's onClick.
        View.OnClickListener filter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discoverMenu.setVisibility(View.GONE);
                discoverFragment.onClick(v);
            }
        };
        findViewById(R.id.button_discover_male).setOnClickListener(filter);
        findViewById(R.id.button_discover_female).setOnClickListener(filter);

        // "ExitMain" comes from logout; "Message" from the IM service when messages arrive.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("ExitMain".equals(intent.getAction())) {
                    finish();
                } else if ("Message".equals(intent.getAction())) {
                    // A message may come from someone new to the contact list.
                    loadContacts();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ExitMain");
        intentFilter.addAction("Message");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);

        // The gifts are fetched on every start, so the "gift" preference is refreshed; the reply
        // arrives at onEventMainThread(GetGiftsRes).
        startService();
        VolleyHelper.getHelper(this).getGifts();
        loadContacts();
    }

    /**
     * Adds the three tab fragments once (hidden ones keep their state) and shows the first.
     */
    private void initTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < 3; i++) {
            // Looking up by tag first reuses fragments that the FragmentManager restored after
            // recreation, so no tab is added twice.
            fragments[i] = fm.findFragmentByTag(TAGS[i]);
            if (fragments[i] == null) {
                if (i == 0) {
                    fragments[i] = new ContactFragment();
                } else if (i == 1) {
                    fragments[i] = new Discover3Fragment();
                } else {
                    fragments[i] = new MeFragment();
                }
                // Each newly created fragment gets the same user in its arguments under "user".
                Bundle args = new Bundle();
                args.putSerializable("user", user);
                fragments[i].setArguments(args);
                ft.add(R.id.main_content, fragments[i], TAGS[i]);
            }
        }
        // One transaction adds every fragment that was missing; on a fresh start that is all
        // three.
        ft.commit();
        // The cast relies on index 1 being the Discover3Fragment, whether it was created here or
        // restored under the tag "discover".
        discoverFragment = (Discover3Fragment) fragments[1];
        discoverFragment.setOnDiscoverMenuClickListener(this);

        for (int i = 0; i < 3; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        // Starts on the contact tab, also after recreation.
        selectTab(0);
    }

    /**
     * Closes the discover menu, then in one transaction shows the fragment at index and hides the
     * other two, while marking only the matching tab label as selected and colored.
     */
    private void selectTab(int index) {
        discoverMenu.setVisibility(View.GONE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++) {
            TextView tab = (TextView) findViewById(TAB_IDS[i]);
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? Color.rgb(255, 80, 120) : Color.GRAY);
            if (i == index) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }

    /**
     * The discover tab's menu button: shows or hides its two filters.
     */
    @Override
    public void OnDiscoverMenuClick() {
        // VISIBLE becomes GONE; any other state (GONE or INVISIBLE) becomes VISIBLE.
        discoverMenu.setVisibility(discoverMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * The reply reaches ContactFragment, which shows it.
     */
    private void loadContacts() {
        // Called at start and on each "Message" broadcast; the token comes from Util.
        VolleyHelper.getHelper(this).getContact(Util.getUserToken(this));
    }

    /**
     * Kept as JSON for ChatTextInputProvider's gift pager.
     */
    public void onEventMainThread(GetGiftsRes res) {
        // Only a successful reply overwrites the stored list, so a failed request keeps the
        // previous one. The whole reply object is stored, including code and message;
        // Gift.selected is transient and is not written.
        if (res != null && res.getCode() == 1) {
            SPUtils.put(this, "gift", new Gson().toJson(res));
        }
    }

    /**
     * A refreshed profile of the signed-in user is stored, as LoadingActivity reads it.
     */
    public void onEventMainThread(User event) {
        // Code 1 is BaseObj's default, so a User parsed without a code counts as success. The id
        // is compared as text with "currentUser", so profiles of other users posted on the bus are
        // ignored.
        if (event != null && event.getCode() == 1
                && ((String) SPUtils.get(this, "currentUser", "")).equals(event.getUserId() + "")) {
            user = event;
            Util.saveUserInfo(this, event);
        }
    }

    /**
     * Each service starts only if it is not already running, as ChatActivity starts them.
     */
    public void startService() {
        // The check goes by fully qualified class name, so these strings must match the service
        // classes if they are moved or renamed.
        if (!ServiceManager.isServiceRunning(this, "com.obdevio.callwo.service.RongIMService")) {
            Intent i = new Intent(this, RongIMService.class);
            startService(i);
        }

        if (!ServiceManager.isServiceRunning(this, "com.obdevio.callwo.service.MyService")) {
            Intent i = new Intent(this, MyService.class);
            startService(i);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases both registrations made in onCreate.
        super.onDestroy();
        unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }
}
