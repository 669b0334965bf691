/*
 * Square image view that shows a path or URL as a round, scaled bitmap. The parent's setImagePath
 * gets its loader from getImageDownloadCallback, so overriding that hook swaps in a callback that
 * builds round bitmaps and caches them under a separate key.
 */
package com.talletia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talletia.Talletia.TalletiaApplication;
import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;

import java.io.File;

public class RoundPhotoView extends UrlImageView {

    public RoundPhotoView(Context context) {
        super(context);
    }

    public RoundPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height makes the view square, sized by its width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected TalletiaApplication.ImageDownloadCallback getImageDownloadCallback(String path, int limit) {
        return new RoundImageDownloadCallback(path, this, limit);
    }

    private class RoundImageDownloadCallback extends TalletiaApplication.ImageDownloadCallback {

        private final String key;
        private final int limit;

        public RoundImageDownloadCallback(String path, ImageView target, int limit) {
            super(path, target);
            this.limit = limit;
            // The round suffix keeps round and plain bitmaps of the same file and limit apart in
            // the cache.
            this.key = Tools.getFileNameFromUrl(path) + limit + "round";
        }

        @Override
        public void run() {
            // An http path is read from the app's files directory, under the name taken from the
            // URL, instead of being fetched here.
            if (path.startsWith("http")) {
                String filename = Tools.getFileNameFromUrl(path);
                File file = new File(RoundPhotoView.this.getContext().getFilesDir(), filename);
                bitmap = ImageTools.getScaleRoundBitmap(file.getPath(), limit);
            } else {
                bitmap = ImageTools.getScaleRoundBitmap(path, limit);
            }
        }

        @Override
        public String getCacheKey() {
            return key;
        }
    }
}
