/*
 * Tests binding a new lock by QR code. From MainActivity's drawer the scan screen opens, and
 * preview frames are fed through the shadow camera's callback. A blank frame must start nothing; a
 * frame carrying serial,code must start BindInfoActivity with sn and code split at the comma.
 * Entering a name and city and binding finishes both screens, and BackendServer must record the
 * lock with the logged-in owner. A wrong code keeps the info screen open with the server's message
 * and leaves the lock unowned. qrFrame builds the frames.
 */
package com.zaldeto.jclock.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BindTest extends JCTestCase {

    @Test
    public void scanFromDrawerThenBindClosesBothScreens() throws Exception {
        loginAs("13800138000");
        // Granted up front so neither the drawer nor the scan screen stops at a permission
        // request.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_bind_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BindScannActivity.class.getName(), intent.getComponent().getClassName());

        BindScannActivity scann = Robolectric.buildActivity(BindScannActivity.class, intent).setup().get();
        // camera is a private field of BindScannActivity, read by name through reflection.
        Camera camera = ReflectionHelpers.getField(scann, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width*height*3/2 bytes; for example, a 640x480 preview needs 460800. A
        // zero-filled frame is uniformly dark, so nothing decodes and no screen may start.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertNull(shadowOf(scann).getNextStartedActivity());
        shadowOf(camera).invokePreviewCallback(qrFrame("JC01B1B2C3D4E5F6,123456", size.width, size.height));
        intent = shadowOf(scann).getNextStartedActivity();
        assertEquals(BindInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The scanned text is split at the comma: the part before becomes sn, the part after
        // becomes code.
        assertEquals("JC01B1B2C3D4E5F6", intent.getStringExtra("sn"));
        assertEquals("123456", intent.getStringExtra("code"));

        BindInfoActivity info = Robolectric.buildActivity(BindInfoActivity.class, intent).setup().get();
        ((EditText) info.findViewById(R.id.bind_lock_park)).setText("2号车位");
        ((EditText) info.findViewById(R.id.bind_lock_city)).setText("深圳市");
        info.findViewById(R.id.bind_lock_bind).performClick();
        // The bind reply comes back in the background; the info screen finishing marks it handled.
        waitUntil(() -> info.isFinishing());
        // The scan screen must be finished too, so backing out does not return to the camera.
        assertTrue(scann.isFinishing());
        Map<String, Object> lock = BackendServer.lock("JC01B1B2C3D4E5F6");
        assertEquals("13800138000", lock.get("owner"));
        assertEquals("2号车位", lock.get("name"));
        assertEquals("深圳市", lock.get("city"));
    }

    @Test
    public void wrongQrCodeShowsServerMessageAndStays() throws Exception {
        loginAs("13800138000");
        Intent intent = new Intent(context, BindInfoActivity.class)
                .putExtra("sn", "JC01B1B2C3D4E5F6").putExtra("code", "654321");
        BindInfoActivity info = Robolectric.buildActivity(BindInfoActivity.class, intent).setup().get();
        info.findViewById(R.id.bind_lock_bind).performClick();
        waitUntil(() -> "二维码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(info.isFinishing());
        // The lock entry for the serial exists but still has no owner, so a refused bind changes
        // nothing.
        assertNull(BackendServer.lock("JC01B1B2C3D4E5F6").get("owner"));
    }

    /** An NV21 preview frame: the QR code of text on white in the luminance plane, neutral chroma. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code takes five sixths of the shorter side and is centred, leaving a white margin
        // around it. For example, 640x480 gives side 400, left 120 and top 40.
        int side = Math.min(width, height) * 5 / 6;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // The first width*height bytes are the luminance plane, set to white (255). The rest is
        // interleaved chroma at 128, meaning no colour.
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (matrix.get(x, y)) {
                    // Dark modules are set to 0 at row top+y and column left+x, which offsets the
                    // code into the centre.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
