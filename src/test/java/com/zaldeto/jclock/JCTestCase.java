/*
 * Base class for the app's Robolectric tests. Before each test it takes the application context,
 * switches the shadow Bluetooth adapter on, and starts and resets BackendServer, so every test
 * begins from the same server data. After each test it stops any scan still held by
 * JCLockerManager and clears the static LockerClient and JCLockerManager fields, so the next test
 * builds its own objects. Subclasses call loginAs before building a screen that needs an account,
 * and waitUntil to let main-looper work and background replies settle before asserting.
 */
package com.zaldeto.jclock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.zaldeto.api.ble.ZALDETOScanner;
import com.zaldeto.api.lock.LockerClient;
import com.zaldeto.jclock.config.JCAccount;
import com.zaldeto.jclocker.JCLockerManager;
import com.zaldeto.standin.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test with Bluetooth on against a fresh backend stand-in; after it, stops the lock scan and drops the lock singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class JCTestCase {

    protected Context context;

    @Before
    public void startBackend() {
        context = RuntimeEnvironment.getApplication();
        // the device's Bluetooth is on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Reset always follows start, so whatever an earlier test changed on the server is dropped
        // before this test runs.
        BackendServer.start();
        BackendServer.reset();
    }

    @After
    public void dropSingletons() {
        // The fields are reached by name through reflection, so renaming instance, scanner or
        // lockerClient in the production classes breaks this teardown at run time, not at compile
        // time. The scan is stopped before the singleton is cleared because once instance is null
        // its scanner can no longer be reached.
        Object manager = ReflectionHelpers.getStaticField(JCLockerManager.class, "instance");
        if (manager != null && ReflectionHelpers.getField(manager, "scanner") != null) {
            ((ZALDETOScanner) ReflectionHelpers.getField(manager, "scanner")).stopScan();
        }
        // Nulling both statics means no object made in this test is handed to the next one through
        // these fields.
        ReflectionHelpers.setStaticField(LockerClient.class, "lockerClient", null);
        ReflectionHelpers.setStaticField(JCLockerManager.class, "instance", null);
    }

    /** Stores a fresh token for phone, as a login would. */
    protected void loginAs(String phone) {
        // Token and phone are written to JCAccount before any screen is built, so screens created
        // afterwards read them as the logged-in account. A test that wants a rejected login
        // overwrites the token later.
        JCAccount.setToken(context, BackendServer.tokenFor(phone));
        JCAccount.setPhone(context, phone);
    }

    /** Runs the main looper until condition holds (the stand-ins answer on other threads). */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times with a 10 ms sleep, about five seconds of real time. Each round
        // first drains the main looper, so callbacks posted by replies from other threads run
        // before the condition is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only after 500 failed checks. The condition is not read again after the last
        // sleep.
        fail("timed out");
    }
}
