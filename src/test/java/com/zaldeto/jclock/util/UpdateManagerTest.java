package com.zaldeto.jclock.util;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.ui.MainActivity;
import com.zaldeto.jclock.widget.TipsBarDialog;
import com.zaldeto.jclock.widget.TipsDialog;
import com.zaldeto.standin.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateManagerTest extends JCTestCase {

    private MainActivity main;

    @Before
    public void openMain() {
        loginAs("13800138000");
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newerVersionIsConfirmedDownloadedAndInstalled() throws Exception {
        main.findViewById(R.id.nav_update_layout).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TipsDialog);
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.positiveButton).performClick();
        assertFalse(tips.isShowing());
        Dialog bar = ShadowDialog.getLatestDialog();
        assertTrue(bar instanceof TipsBarDialog);
        waitUntil(() -> !bar.isShowing());
        Intent install = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] served = new OkHttpClient().newCall(new Request.Builder()
                .url(UrlConfig.path + "/api/public/android/apk").build()).execute().body().bytes();
        assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        BackendServer.setVersionCode(1);
        main.findViewById(R.id.nav_update_layout).performClick();
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof TipsDialog);
    }
}
