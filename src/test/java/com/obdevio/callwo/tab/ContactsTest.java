package com.obdevio.callwo.tab;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class ContactsTest extends AppTestCase {

    @Test
    public void probe() {
        long n = System.nanoTime();
        User b = (User) Harness.signUp("Bob" + n, "secret1", true).getSerializableExtra("user");
        User c = (User) Harness.signUp("张三" + n, "secret1", false).getSerializableExtra("user");
        Intent main = Harness.signUp("amy" + n, "secret1", false);
        VolleyHelper.getHelper(RuntimeEnvironment.getApplication()).acceptCall("1", b.getUserId() + "");
        VolleyHelper.getHelper(RuntimeEnvironment.getApplication()).acceptCall("1", c.getUserId() + "");
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } });
        final Activity a = Harness.open(main);
        final ListView list = (ListView) a.findViewById(R.id.listview);
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return list.getAdapter() != null && list.getChildCount() > 0; } });
        System.out.println("PROBE " + Harness.visibleText(a));
    }
}
