package com.zaldeto.jclock;

import android.content.Context;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;

public class JCApplicationTest extends JCTestCase {

    @Test
    public void startRegistersPushAndKeepsTheDeviceIdAcrossStarts() throws Exception {
        final JCApplication app = (JCApplication) context;
        waitUntil(() -> app.getDeviceId_2() != null);

        // the app starts again on the same install
        final JCApplication again = new JCApplication();
        ReflectionHelpers.callInstanceMethod(again, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        again.onCreate();
        waitUntil(() -> again.getDeviceId_2() != null);
        assertEquals(app.getDeviceId_2(), again.getDeviceId_2());
    }
}
