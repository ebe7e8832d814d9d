package com.zaldeto.jclock.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.Gallery;

import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.JCAccount;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;


import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends JCTestCase {

    @Test
    public void drawerLogoutSendsDeviceIdClearsTokenAndOpensLogin() throws Exception {
        loginAs("13800138000");
        // The token is copied before logout clears it locally, so it can be used afterwards to
        // probe the server.
        String token = JCAccount.getToken(context);
        // The permission is granted before the activity is built, so it is already in place when
        // setup runs the screen's startup path.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JCApplication app = (JCApplication) main.getApplication();
        Gallery gallery = (Gallery) main.findViewById(R.id.main_hand_gallery);
        // Logout is clicked only after the device id exists and the one-lock list has loaded, so
        // no startup request is still pending that could become the last request body.
        waitUntil(() -> app.getPushDeviceId() != null && gallery.getAdapter().getCount() == 1);
        main.findViewById(R.id.nav_exitlogin_layout).performClick();
        waitUntil(() -> main.isFinishing());
        // The body is form-encoded as "deviceId=" followed by the id; the comparison holds only if
        // logout was the last request the backend saw.
        assertEquals("deviceId=" + app.getPushDeviceId(), BackendServer.lastRequestBody());
        assertEquals("", JCAccount.getToken(context));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The pre-logout token is sent as a Bearer header; the reply must carry the server's
        // login-required message instead of a device list.
        String reply = new OkHttpClient().newCall(new Request.Builder().url(UrlConfig.getDevices)
                .header("Authorization", "Bearer " + token).build()).execute().body().string();
        assertTrue(reply, reply.contains("请先登录"));
    }
}
