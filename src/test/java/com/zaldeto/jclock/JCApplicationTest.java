/*
 * Checks JCApplication's start-up: the push device ID stays the same on a second start of the same
 * install, the image disk cache trims itself to 50 MiB, and images fall back to the app's files
 * directory when there is no external files directory.
 */
package com.zaldeto.jclock;

import android.content.Context;
import android.content.ContextWrapper;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;

public class JCApplicationTest extends JCTestCase {

    @Test
    public void startRegistersPushAndKeepsTheDeviceIdAcrossStarts() throws Exception {
        final JCApplication app = (JCApplication) context;
        waitUntil(() -> app.getPushDeviceId() != null);

        // the app starts again on the same install
        final JCApplication again = new JCApplication();
        // attachBaseContext is protected, so it is called by reflection to give the second
        // instance the first one's base context and storage.
        ReflectionHelpers.callInstanceMethod(again, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        again.onCreate();
        waitUntil(() -> again.getPushDeviceId() != null);
        assertEquals(app.getPushDeviceId(), again.getPushDeviceId());
    }

    @Test
    public void imageDiskCacheStaysWithinFiftyMiB() throws Exception {
        // ImageLoader is a singleton; destroying it first lets initImageLoader apply its
        // configuration anew.
        ImageLoader.getInstance().destroy();
        JCApplication.initImageLoader(context);
        final DiskCache cache = ImageLoader.getInstance().getDiskCache();
        // Two 26 MiB images total 52 MiB, over the 50 MiB limit, so saving both must evict
        // something.
        byte[] image = new byte[26 * 1024 * 1024];
        cache.save("http://127.0.0.1/advert/1.jpg", new ByteArrayInputStream(image), null);
        cache.save("http://127.0.0.1/advert/2.jpg", new ByteArrayInputStream(image), null);
        // Polled, since the directory may shrink only after save returns.
        waitUntil(() -> {
            long size = 0;
            for (File f : cache.getDirectory().listFiles()) {
                size += f.length();
            }
            return size <= 50 * 1024 * 1024;
        });
    }

    @Test
    public void startWithoutExternalStorageKeepsImagesInTheAppFiles() {
        ImageLoader.getInstance().destroy();
        // external storage unmounted: no external files directory
        JCApplication.initImageLoader(new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        });
        // The fallback is image/cache under the app's internal files directory.
        assertEquals(new File(context.getFilesDir(), "image/cache"), ImageLoader.getInstance().getDiskCache().getDirectory());
    }
}
