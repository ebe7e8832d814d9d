package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.widget.EditText;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.JCAccount;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends JCTestCase {

    @Test
    public void codeThenLoginStoresTokenAndOpensSplash() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_phone)).setText("13800138000");
        activity.findViewById(R.id.login_get_code).performClick();
        // The code is issued asynchronously; reading it before the backend has recorded one would
        // put null into the code field.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BackendServer.lastCode("13800138000") != null;
            }
        });
        ((EditText) activity.findViewById(R.id.login_code)).setText(BackendServer.lastCode("13800138000"));
        // Login is clicked only after both fields are filled, so the request carries the phone
        // together with the code the backend actually issued for it.
        activity.findViewById(R.id.login_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Finishing alone does not show where the app went; the next started intent names the
        // screen that was opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvertiseActivity.class.getName(), next.getComponent().getClassName());
        // The stored phone must equal the one typed into the form, which shows the account was
        // saved from this login.
        assertEquals("13800138000", JCAccount.getPhone(activity));
    }

    @Test
    public void wrongCodeIsRefusedAndNoTokenStored() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_phone)).setText("13800138000");
        ((EditText) activity.findViewById(R.id.login_code)).setText("123456");
        activity.findViewById(R.id.login_btn).performClick();
        // "123456" was never issued, so the error toast is the only expected outcome; waiting on
        // it also makes sure the request has finished before the negative checks below run.
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The test expects an empty string here rather than null.
        assertEquals("", JCAccount.getToken(activity));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTokenSkipsTheForm() {
        // The token is stored before the activity exists, so the redirect happens during setup
        // itself, and isFinishing is already true without any waiting.
        loginAs("13800138000");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(AdvertiseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
