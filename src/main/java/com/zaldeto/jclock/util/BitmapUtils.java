/*
 * Builds a fixed-size thumbnail from an image file in two decodes: a bounds-only pass to pick the
 * sample size, then a subsampled decode that ThumbnailUtils crops to size.
 */
package com.zaldeto.jclock.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

public class BitmapUtils {

    /**
     * 获取图片缩略图: decodes the file at a reduced sample size and crops it to width x height.
     * Returns null when the file can't be decoded.
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int be = 1;
        if (width > 0 && height > 0) {
            // Example: a 4000x3000 file for a 200x200 thumbnail gives min(20, 15) = 15. The
            // decoder rounds that down to the power of two 8 and decodes 500x375 before cropping.
            be = Math.min(options.outWidth / width, options.outHeight / height);
        }
        // A target larger than the image, or a failed bounds decode, leaves 0 or less here.
        if (be < 1) {
            be = 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = be;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the intermediate decode.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
