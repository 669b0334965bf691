/*
 * Image view that shows a bitmap from a local path or URL through the application's cache and
 * background loader. setImagePath cancels the request held in the view's tag, asks the application
 * for a cached bitmap, and if none is ready shows a placeholder and keeps the new callback in the
 * tag. onDetachedFromWindow cancels whatever callback the tag holds. Subclasses change how bitmaps
 * are decoded and keyed by overriding getImageDownloadCallback.
 */
package com.talletia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talletia.Talletia.TalletiaApplication;
import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;

import java.io.File;

public class UrlImageView extends ImageView {
    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cancels any pending load stored in the tag first, so a reused view never shows an earlier
     * request's image. A null path shows defaultRes at once.
     */
    public void setImagePath(String path, int defaultRes, int limit) {
        TalletiaApplication talletia = (TalletiaApplication) getContext().getApplicationContext();
        Object tag = getTag();
        if (tag != null && tag instanceof TalletiaApplication.ImageDownloadCallback) {
            talletia.cancelCallback((TalletiaApplication.ImageDownloadCallback) tag);
        }
        if (path != null) {
            TalletiaApplication.ImageDownloadCallback callback = getImageDownloadCallback(path, limit);
            // A null result means no cached bitmap is ready, so the placeholder branch below runs.
            Bitmap bmp = talletia.getCacheBitmapAsync(callback);
            if (bmp != null) {
                setImageBitmap(bmp);
            } else {
                // A defaultRes of 0 leaves the current image in place while loading.
                if (defaultRes != 0) {
                    setImageResource(defaultRes);
                }
                // Storing the callback lets the next setImagePath or a detach cancel this load.
                setTag(callback);
            }
        } else {
            setImageResource(defaultRes);
        }
    }

    /**
     * Hook for how the bitmap is decoded and keyed; RoundPhotoView overrides it.
     */
    protected TalletiaApplication.ImageDownloadCallback getImageDownloadCallback(String path, int limit) {
        return new UrlImageDownloadCallback(path, this, limit);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Object tag = getTag();
        if (tag != null && tag instanceof TalletiaApplication.ImageDownloadCallback) {
            TalletiaApplication talletia = (TalletiaApplication) getContext().getApplicationContext();
            talletia.cancelCallback((TalletiaApplication.ImageDownloadCallback) tag);
        }
    }

    private class UrlImageDownloadCallback extends TalletiaApplication.ImageDownloadCallback {

        private final String key;
        private final int limit;

        public UrlImageDownloadCallback(String path, ImageView target, int limit) {
            super(path, target);
            this.limit = limit;
            // The key is the file name plus the limit, e.g. a.jpg with limit 200 gives a.jpg200,
            // so one file at two limits is cached twice.
            this.key = Tools.getFileNameFromUrl(path) + limit;
        }

        @Override
        public void run() {
            // http paths are read from the local copy in the app's files directory; other paths
            // are decoded as given.
            if (path.startsWith("http")) {
                String filename = Tools.getFileNameFromUrl(path);
                File file = new File(UrlImageView.this.getContext().getFilesDir(), filename);
                bitmap = ImageTools.loadScaleRotateBitmap(file.getPath(), limit);
            } else {
                bitmap = ImageTools.loadScaleRotateBitmap(path, limit);
            }
        }

        @Override
        public String getCacheKey() {
            return key;
        }
    }
}
