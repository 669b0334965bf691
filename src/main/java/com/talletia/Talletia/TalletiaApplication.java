/*
 * Does process-wide setup when the app starts. It records the version name and sets up push, the
 * bitmap cache with its download thread and the WeChat registration. It also starts the watch
 * connection service when a device is bound, creates an external folder, and requests launch-cover
 * and title-library checks. Network responses come back through `postResult` and are told apart by
 * request code. For images, `getCacheBitmapAsync` returns a cached bitmap or queues a download.
 * `handleMessage` then fetches and decodes it on the "download" thread and posts the result to the
 * main-thread handler. That handler sets the bitmap on the view and caches it. The static instance
 * lets other code reach the application context through `getApplication`.
 */
package com.talletia.Talletia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talletia.model.LaunchCoverModel;
import com.talletia.model.TitleLibModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetLaunchCoverRequest;
import com.talletia.network.json.GetTitleLibRequest;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.AppConstants;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.TitleLibTools;
import com.talletia.tools.Tools;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class TalletiaApplication extends Application implements
		Handler.Callback, NetworkClient{
	
	/**
	 * Message codes for the two image handlers; both handlers use this class's `handleMessage`, so
	 * the code picks the branch.
	 */
	private static final int MSG_DOWNLOAD = 0x00;
	private static final int MSG_NOTIFY = 0x01;
	
	/**
	 * Request codes passed to network requests and handed back in `postResult` to tell the cover
	 * response from the title-library response.
	 */
	private static final int NETWORK_REQUEST_CODE_CHECK_COVER_UPDATE = 0x00;
	
	private static final int NETWORK_REQUEST_CODE_CHECK_TITLE_LIB = 0x02;
	
	private static final String WX_APP_ID = AppConstants.TALLETIA_WECHAT_APP_ID;
	
	/**
	 * Stays null if the package lookup in `onCreate` fails.
	 */
	private static String sTalletiaVersionName;
	private PushAgent mPushAgent;
	
	private ImageCache mImageCache;
	
	private Handler mImageDownloadHandler;
	private Handler mImageNotifyHandler;

	private static TalletiaApplication sInstance;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else so code run later in startup can already use `getApplication`.
		sInstance = this;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			sTalletiaVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(false);
		initImageCache();
		initBluetoothConnection();
		IWXAPI api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		api.registerApp(WX_APP_ID);
		
		// The folder is made only when external storage is mounted; otherwise it is skipped.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File externalDir = new File(Environment.getExternalStorageDirectory(), "talletia");
			if (!externalDir.exists() || !externalDir.isDirectory()) {
				externalDir.mkdirs();
			}
		}
		updateCoverByNetwork();
		updateTitlesByNetwork();
	}
	
	/**
	 * The connection service starts only when Bluetooth LE is enabled and a non-empty bound device
	 * address is stored.
	 */
	private void initBluetoothConnection(){
		if (BleCmdTools.isBLEEnabled(this)) {
			String address = SharedPreferencesTools.getBoundDevice(this);
			if(address != null && address.length() > 0){
				Intent intent = new Intent(this, TalletiaWatchConnectingService.class);
				intent.setAction("Talletia.Action.Ble.Connect");
				intent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, address);
				startService(intent);
			}
		}
	}
	
	private void initImageCache(){
		// An estimate of an appropriate cache size. At full memory, this
        // cache will use 1/8 of our app's available memory.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() >> 3);
        // For example, a 64 MB heap limit gives 67108864 >> 3 = 8388608, matched against the byte
        // sizes returned by `sizeOf`.
        mImageCache = new ImageCache(maxMemory);
        
        // One background thread means queued downloads run one at a time, in order. The notify
        // handler is bound to the thread running `onCreate`, the main thread, so view updates
        // happen there.
        HandlerThread handlerThread = new HandlerThread("download");
        handlerThread.start();
        mImageDownloadHandler = new Handler(handlerThread.getLooper(), this);
        mImageNotifyHandler = new Handler(this);
	}
	
	/**
	 * On a cache miss this returns null and queues the callback. The image is set later on the
	 * callback's view by the `MSG_NOTIFY` branch.
	 */
	public Bitmap getCacheBitmapAsync(ImageDownloadCallback callback) {
		Bitmap bitmap = mImageCache.get(callback.getCacheKey());
		if (bitmap == null) {
			mImageDownloadHandler.obtainMessage(MSG_DOWNLOAD, callback).sendToTarget();
		}
		return bitmap;
	}
	
	/**
	 * The cancel flag stops the bitmap from being set on the view, and `removeMessages` drops the
	 * download only if it has not started. A download already running still finishes and its
	 * bitmap is still cached.
	 */
	public void cancelCallback(ImageDownloadCallback callback) {
		callback.cancel();
		mImageDownloadHandler.removeMessages(MSG_DOWNLOAD, callback);
		
	}
	
	
	@Override
	public void postResult(int requestCode, int resultCode, Object data) {
		// A result code of 0 is treated as success; any other code is ignored.
		if (resultCode == 0) {
			if (requestCode == NETWORK_REQUEST_CODE_CHECK_COVER_UPDATE) {
				final LaunchCoverModel model = (LaunchCoverModel)data;
				if (model != null) {
					String lastUrl = SharedPreferencesTools.getLaunchCoverUrl(this);
					String lastMD5 = "";
					if (lastUrl != null && lastUrl.length() > 0) {
						File file = Tools.getLaunchCoverFileFromUrl(this, lastUrl);
						lastMD5 = Tools.getMD5(file);
					}
					
					// The cover is downloaded when no URL is stored, the URL changed, or the
					// stored file's MD5 differs from the server's. For example, the same URL with
					// a changed file is fetched again.
					if (lastUrl == null || !lastUrl.equals(model.url) || !lastMD5.equals(model.md5)) {
						// The download runs off the main thread. Preferences are updated and the
						// cover-update broadcast sent only after a full download, so a failed
						// attempt leaves the old URL and is retried on a later check. A failed
						// download deletes its partial file.
						AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
							@Override
							protected String doInBackground(String... params) {
								String url = model.url;
								File file = Tools.getLaunchCoverFileFromUrl(TalletiaApplication.this, url);
								if (file != null && file.exists()) {
									file.delete();
								}
								try {
									file = Tools.getLaunchCoverFileFromUrl(TalletiaApplication.this, model.url);
									FileOutputStream os = new FileOutputStream(file);
									if (HttpTools.downloadFile(url, os, null)) {
										SharedPreferencesTools.setLaunchCover(TalletiaApplication.this, model);
										sendBroadcast(new Intent("Talletia.Action.Cover.Update"));
									} else {
										if (file.exists()) {
											file.delete();
										}
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								return null;
							}
						};
						task.execute();
					}
				}
			}else if(requestCode == NETWORK_REQUEST_CODE_CHECK_TITLE_LIB){
				final TitleLibModel lib = (TitleLibModel)data;
				if(lib != null){
					// Hot and usual titles are checked separately; each list is fetched only when
					// its local MD5 differs from the library's.
					String md5 = Tools.getMD5(TitleLibTools.getHotTitles(this));
					if(!md5.equals(lib.getHotMd5())){
						updateHotTitlesByNetwork(lib.getHotUrl());
					}
					md5 = Tools.getMD5(TitleLibTools.getUsualTitles(this));
					if(!md5.equals(lib.getUsualMd5())){
						updateUsualTitlesByNetwork(lib.getUsualUrl());
					}
				}
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Both message codes carry the same callback object in `obj`.
		ImageDownloadCallback callback = (TalletiaApplication.ImageDownloadCallback)msg.obj;
		switch (msg.what) {
		case MSG_DOWNLOAD:
			String fileName = Tools.getFileNameFromUrl(callback.path);
			// The cache is checked again because a bitmap for this key may have been cached after
			// this message was queued.
			callback.bitmap = mImageCache.get(callback.getCacheKey());
			if (callback.bitmap == null) {
				File target = null;
				// Paths starting with "http" (including https) are downloaded once into the app's
				// private files, named from the URL, and reused later. Any other path is read as a
				// local file.
				if (callback.path.startsWith("http")) {
					target = new File(getFilesDir(), fileName);
					if (!target.exists()) {
						try {
							FileOutputStream os = openFileOutput(fileName, Context.MODE_PRIVATE);
							if (!HttpTools.downloadFile(callback.path, os, null)) {
								if (target.exists()) {
									target.delete();
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							if (target.exists()) {
								target.delete();
							}
						} catch (IOException e) {
							e.printStackTrace();
							if (target.exists()) {
								target.delete();
							}
						}
					}
				} else {
					target = new File(callback.path);
				}
				
				// `run` is the subclass's decode step and is called only when the file exists.
				// Only a non-null bitmap it leaves behind is posted to the main thread.
				if (target.exists()) {
					callback.run();
				}
			}
			if (callback.bitmap != null) {
				mImageNotifyHandler.obtainMessage(MSG_NOTIFY, callback).sendToTarget();
			}
			break;
		case MSG_NOTIFY:
			// A weak reference lets the view be collected while work is queued; it is null here if
			// that happened.
			ImageView imageView = callback.target.get();
			if (!callback.isCancel && imageView != null) {
				imageView.setImageBitmap(callback.bitmap);
				imageView.setTag(null);
			}
			// The bitmap is cached even when the callback was cancelled or its view is gone, so a
			// later request with the same key hits the cache.
			mImageCache.put(callback.getCacheKey(), callback.bitmap);
			break;
		}
		return true;
	}


	/**
	 * Carries one image request through both handlers: the path, a weak reference to the target
	 * view, the decoded bitmap and the cancel flag. Subclasses supply `run`, which should fill
	 * `bitmap`, and the cache key.
	 */
	public static abstract class ImageDownloadCallback implements Runnable{
		protected final String path;
		private WeakReference<ImageView> target;
		protected Bitmap bitmap;
		private boolean isCancel = false;
		public ImageDownloadCallback(String path, ImageView iv) {
			this.path = path;
			target = new WeakReference<ImageView>(iv);
			bitmap = null;
		}
		
		private void cancel() {
			isCancel = true;
		}
		
		public abstract String getCacheKey();
	}
	
	public static Context getApplication(){
		return sInstance;
	}
	private static class ImageCache extends LruCache<String, Bitmap> {

		public ImageCache(int maxSize) {
			super(maxSize);
		}
		
		/**
		 * For example, a 480 x 640 bitmap counts as 614400, so an 8388608 budget holds 13 of them
		 * before evicting the least recently used.
		 */
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Approximate size in bytes, assuming 2 bytes per pixel.
            return value.getWidth() * value.getHeight() * 2;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
		}
	}
	
	/**
	 * Runs only when a network is connected. Density maps to a bucket: 3.0 and up is xxhdpi, 2.0
	 * and up xhdpi, 1.5 and up hdpi, and anything lower mdpi. For example, 2.625 sends "xhdpi".
	 */
	private void updateCoverByNetwork(){
		boolean state = Tools.getConnectNetState(this);
		if(state){
			GetLaunchCoverRequest request = new GetLaunchCoverRequest(this, NETWORK_REQUEST_CODE_CHECK_COVER_UPDATE);
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
		
			float density = dm.density;
			String dpi = null;
			if (density >= 3.0f) {
				dpi = "xxhdpi";
			} else if (density >= 2.0f) {
				dpi = "xhdpi";
			} else if (density >= 1.5f) {
				dpi = "hdpi";
			} else {
				dpi = "mdpi";
			}
			request.setData(dpi);
			request.execute();
		}
	}
	
	/**
	 * Runs only when connected; the library's URLs and MD5s arrive in `postResult` under
	 * `NETWORK_REQUEST_CODE_CHECK_TITLE_LIB`.
	 */
	private void updateTitlesByNetwork(){
		boolean state = Tools.getConnectNetState(this);
		if(state){
			GetTitleLibRequest request = new GetTitleLibRequest(this,NETWORK_REQUEST_CODE_CHECK_TITLE_LIB);
			request.execute();
		}
	}
	
	/**
	 * Does nothing when offline, so the stored hot titles stay until a later check.
	 */
	private void updateHotTitlesByNetwork(String url){
		boolean state = Tools.getConnectNetState(this);
		if(state){
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>(){

				@Override
				protected String doInBackground(String... params) {
					ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
					String value = null;
					try {
						// Only a whole download is decoded, with the platform default charset. A
						// failure or an IOException leaves the value null.
						if (HttpTools.downloadFile(params[0], os, null)) {
							value = new String(os.toByteArray());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					return value;
				}

				@Override
				protected void onPostExecute(String result) {
					// This runs on the main thread. A failed download keeps the stored titles.
					if (result != null) {
						SharedPreferencesTools.setHotTitles(TalletiaApplication.this,result);
					}
				}
				
			};
			task.execute(url);
		}
	}
	
	/**
	 * Works like the hot-titles update but stores the usual titles; offline, nothing is fetched.
	 */
	private void updateUsualTitlesByNetwork(String url){
		boolean state = Tools.getConnectNetState(this);
		if(state){
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>(){

				@Override
				protected String doInBackground(String... params) {
					ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
					String value = null;
					try {
						if (HttpTools.downloadFile(params[0], os, null)) {
							// Only a whole download is decoded, with the default charset; a
							// failure or an `IOException` returns null and keeps the stored
							// titles.
							value = new String(os.toByteArray());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					return value;
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						SharedPreferencesTools.setUsualTitles(TalletiaApplication.this,result);
					}
				}
				
			};
			task.execute(url);
		}
	}
	/**
	 * Returns null if the package lookup failed or `onCreate` has not run yet.
	 */
	public static String getVersionName() {
		return sTalletiaVersionName;
	}
}
