/*
 * Turns photo files into bitmaps small enough to hold in memory. loadScaleBitmap picks a sample
 * size from the image bounds, loadScaleRotateBitmap applies the EXIF orientation on top, and
 * getScaleRoundBitmap crops that result to a circle. The other methods name the files the app
 * writes, resolve a picked picture's uri to a path and compress a bitmap to JPEG bytes.
 */
package com.talletia.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Decodes photos within a pixel limit, and names the files the app keeps them in.
 */
public class ImageTools {

	/**
	 * @return a new file under the app's external folder for the camera to write to
	 */
	public static File generateRandomCameraPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "talletia");
		dir.mkdirs();
		// Only the path is returned and no file is created; the name comes from the current time
		// in milliseconds.
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * @return the file name a downloaded photo is saved under: the url's own file name
	 */
	public static String generatePhotoPath(String url) {
		String name = Tools.getFileNameFromUrl(url);
		// A name without a dot gets .jpg added, so abc becomes abc.jpg.
		return name.contains(".") ? name : name + ".jpg";
	}

	/**
	 * @return the file path of a picked picture, or null when the uri has none
	 */
	public static String getPhotoPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file uri already carries the path. Other uris are queried for the media DATA column
		// and give null when there is no cursor or no row.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Decodes the file with the smallest power-of-two sample size that keeps width x height
	 * within maxPixels.
	 */
	public static Bitmap loadScaleBitmap(String path, int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight; a size of 0 or less means the file
		// could not be read as an image.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The long cast keeps the product from overflowing int. A 4000 x 3000 image with maxPixels
		// 1000000 tries 1 (12000000) and 2 (3000000), then stops at 4 (1000 x 750 = 750000).
		while ((long) (options.outWidth / sample) * (options.outHeight / sample) > maxPixels) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * As loadScaleBitmap, turned upright by the photo's EXIF orientation.
	 */
	public static Bitmap loadScaleRotateBitmap(String path, int maxPixels) {
		Bitmap bitmap = loadScaleBitmap(path, maxPixels);
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			// Only the three plain rotations turn the bitmap; other orientation values and an
			// unreadable EXIF block leave it as decoded.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering smooths the rotated pixels; at 90 and 270 degrees the width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * As loadScaleRotateBitmap, cut to the largest centred circle.
	 */
	public static Bitmap getScaleRoundBitmap(String path, int maxPixels) {
		Bitmap bitmap = loadScaleRotateBitmap(path, maxPixels);
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the shader by half the excess on the longer side so the circle is cut from the
		// centre: a 400 x 300 bitmap gives a size of 300 and a shift of 50 to the left.
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		// Pixels outside the circle stay transparent, which the ARGB_8888 target allows.
		new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return round;
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// JPEG at quality 85; when needRecycle is set, the bitmap can no longer be drawn after
		// this call.
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
		if (needRecycle) {
			bmp.recycle();
		}
		return os.toByteArray();
	}
}
