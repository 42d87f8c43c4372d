// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.api.ImageObject): the image of a Weibo share.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {

    /** The image as JPEG bytes, or null when no bitmap was given. */
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
