package com.telsatia.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Keeps downloaded images as files in the app's cache folder, one per URL.
 */
public class BitmapCacheUtil {

    /** Told when an image download ends; the result is the image's bytes, or the failed request. */
    public interface ImageFetchCallback {
        void onImageFetchSuccess(Object result);

        void onImageFetchError(Object result);
    }

    private final File mDir;

    public BitmapCacheUtil(Context context) {
        mDir = new File(context.getCacheDir(), "images");
    }

    private File fileFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(mDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the cached image, or null when it is not cached or does not decode
     */
    public Bitmap getCacheImage(String url) {
        File file = fileFor(url);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void setCacheImage(String url, byte[] data) {
        if (data == null) {
            return;
        }
        mDir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(fileFor(url));
            out.write(data);
            out.close();
        } catch (Exception e) {
            // An image that cannot be stored is downloaded again next time.
        }
    }

    public void clearCache() {
        File[] files = mDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
