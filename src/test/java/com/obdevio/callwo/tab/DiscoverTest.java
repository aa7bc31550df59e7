package com.obdevio.callwo.tab;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.FragmentActivity;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class DiscoverTest extends AppTestCase {

    @Test
    public void probe() {
        long n = System.nanoTime();
        for (int i = 0; i < 25; i++) {
            VolleyHelper.getHelper(RuntimeEnvironment.getApplication()).register("d" + i + "_" + n, "secret1", i % 2 == 0 ? "男" : "女", "");
        }
        Intent main = Harness.signUp("me" + n, "secret1", false);
        final Activity a = Harness.open(main);
        a.findViewById(R.id.tab_discover).performClick();
        final Discover3Fragment f = (Discover3Fragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("discover");
        final RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.mainlist);
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return list.getAdapter().getItemCount() > 0; } });
        System.out.println("PROBE count " + list.getAdapter().getItemCount() + " children " + list.getChildCount() + " h " + list.getHeight());
        System.out.println("PROBE " + Harness.visibleText(a));
        for (int k = 0; k < 6; k++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } });
            System.out.println("PROBE after scroll count " + list.getAdapter().getItemCount());
        }
        a.findViewById(R.id.button_discover_female).performClick();
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } });
        System.out.println("PROBE after filter count " + list.getAdapter().getItemCount());
        System.out.println("PROBE " + Harness.visibleText(a));
    }
}
