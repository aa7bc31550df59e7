package com.obdevio.callwo.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.service.RongIMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import io.rong.imkit.RongIM;

import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestCase {

    @Test
    public void probe() {
        long n = System.nanoTime();
        User b = (User) Harness.signUp("bob" + n, "secret1", true).getSerializableExtra("user");
        Intent main = Harness.signUp("amy" + n, "secret1", false);
        Activity m = Harness.open(main);
        Application app = RuntimeEnvironment.getApplication();
        Intent svc;
        while ((svc = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("PROBE service " + svc);
            if (svc.getComponent().getClassName().equals(RongIMService.class.getName()))
                Robolectric.buildService(RongIMService.class, svc).create().startCommand(0, 1);
        }
        System.out.println("PROBE connected " + Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() { return RongIM.getInstance().getRongIMClient() != null; } }));
        Uri uri = Uri.parse("rong://" + app.getPackageName()).buildUpon().appendPath("conversation").appendPath("private")
                .appendQueryParameter("targetId", b.getUserId() + "").appendQueryParameter("title", b.basic_info.nickname).build();
        Activity chat = Harness.open(new Intent(Intent.ACTION_VIEW, uri));
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } });
        System.out.println("PROBE chat " + Harness.visibleText(chat));
    }
}
