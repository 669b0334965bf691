/*
 * Runs a cycling session in the background. A bound client calls startCycling through the
 * ICyclingConnection binder, which stores a start point, holds a partial wake lock, starts a
 * one-second timer and moves the service to the foreground. AMap location callbacks and broadcasts
 * from a BLE device both update the shared speed, pause flag and distance, while the timer adds to
 * the duration only when the pause flag is clear. Each change goes out as a broadcast, and
 * checkCyclingState rebroadcasts the whole snapshot so a reopened screen can rebuild itself.
 * Location fixes are tracked from onCreate onward, even before a session starts.
 */
package com.talletia.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.talletia.Talletia.CyclingActivity;
import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.tools.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/***  
 *     Service for cycling 
 * */
public class TalletiaCyclingService extends Service implements AMapLocationListener {

	/**
	 * True from startCycling onward; it gates point recording, the restart snapshot, BLE data
	 * handling and foreground removal in onDestroy.
	 */
	private boolean mCycling = false;
	/**
	 * True while the current speed is below 2 km/h; while it is set, the timer does not count and
	 * location points are not stored.
	 */
	private boolean mCyclingPause = false;
	/**
	 * True while the BLE device reports itself connected; GPS speed and GPS distance are then
	 * ignored in favour of the device's values.
	 */
	private boolean mWatchPedstealConnect = false;
	/**
	 * Session id, the start time in milliseconds; used as track_id for every stored point and sent
	 * with the start and restart broadcasts.
	 */
	private long mRecordId = 0L;

	private float mCurrentSpeed = 0f;
	private float mMaxSpeed = 0;
	private double mCurrLatitude = 0;
	private double mCurrLongitude = 0;

	/**
	 * Seconds of unpaused riding, incremented by TimerTick.
	 */
	private int mCyclingDuration = 0;
	/**
	 * Total distance, summed from GPS fixes or overwritten by the device total while the BLE
	 * device is connected.
	 */
	private int mCyclingDistance = 0;
	/**
	 * Photos added through the binder, sent whole in the restart snapshot.
	 */
	private final ArrayList<PhotoModel> mPhotoList = new ArrayList<PhotoModel>();

	private Timer mTimer;
	private PowerManager.WakeLock mWakeLock;

	private LocationManagerProxy mLocationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {

		mLocationManager = LocationManagerProxy.getInstance(this);
		mLocationManager.setGpsEnable(true);
		// AMap updates with a 5000 ms interval and a 10 m distance threshold arrive in
		// onLocationChanged(AMapLocation).
		mLocationManager.requestLocationData("lbs", 5000, 10, this);

		IntentFilter inFilter = new IntentFilter();
		inFilter.addAction("Talletia.Action.Ble.Pedsteal.State.Change");
		inFilter.addAction("Talletia.Action.Ble.Cycling.Data.Notify");
		inFilter.addAction("Talletia.Action.Ble.Connect.State.Change");
		// Registered here and unregistered in onDestroy; the two must stay paired or
		// unregisterReceiver throws.
		registerReceiver(mWatchReceiver, inFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager.destroy();
			mLocationManager = null;
		}
		// Released here because startCycling acquires it without a timeout; otherwise the CPU
		// would stay awake after the service ends.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Only a started session called startForeground, so only then is there a foreground state
		// to remove.
		if (mCycling) {
			stopForeground(true);
		}
		unregisterReceiver(mWatchReceiver);
	}

	private final ICyclingConnection.Stub mBinder = new ICyclingConnection.Stub() {

		/**
		 * 开始骑行 
		 */
		@Override
		public void startCycling() throws RemoteException {

			// A second start while riding is refused, so the running timer, wake lock and record
			// id are not replaced.
			if (mCycling) {
				throw new IllegalStateException("service is already ridding");
			}

			// cycling data
			mCycling = true;
			mCyclingDuration = 0;
			mCyclingDistance = 0;
			// The millisecond start time doubles as the record id and as the start marker's
			// timestamp.
			mRecordId = System.currentTimeMillis();

			// save start marker to db
			ContentValues contentValue = new ContentValues();
			// The start marker uses the last fix seen before the session, which is 0,0 if no
			// non-zero fix has arrived yet.
			contentValue.put("lat", mCurrLatitude);
			contentValue.put("lon", mCurrLongitude);
			contentValue.put("track_id", mRecordId);
			contentValue.put("timestamp", mRecordId);
			getContentResolver().insert(Constants.Location.URI, contentValue);

			// keep the CPU running for the duration timer
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my cycling timer");
			mWakeLock.acquire();

			mTimer = new Timer();
			// The first tick fires at once and then every 1000 ms, so mCyclingDuration counts
			// seconds.
			mTimer.schedule(new TimerTick(), 0, 1000);

			// The device flag starts false for each session until a BLE state broadcast sets it.
			mWatchPedstealConnect = false;

			// notify cycling started
			Intent intent = new Intent("Talletia.Action.Cycling.Start");
			intent.putExtra("id", mRecordId);
			sendBroadcast(intent);

			// use service to run background
			Intent notificationIntent = new Intent(getApplicationContext(), CyclingActivity.class);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(TalletiaCyclingService.this, 0, notificationIntent,
					0);

			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			notification.setLatestEventInfo(TalletiaCyclingService.this, "曲奇单车", "正在运行，点击此处查看详情", pendingIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			// Foreground state with notification id 10000 keeps the ride running while the app is
			// in the background; onDestroy removes it.
			startForeground(10000, notification);

		}

		/**
		 * 判断骑行状态
		 */
		@Override
		public boolean checkCyclingState() throws RemoteException {
			if (mCycling) {// response to restart cycling activity
				Intent intent = new Intent("Talletia.Action.Cycling.Restart");
				// Limited to this app's package; the extras carry every field a reopened activity
				// needs to resume the ride display.
				intent.setPackage(getPackageName());
				intent.putExtra("id", mRecordId);

				intent.putExtra("pause", mCyclingPause);
				intent.putExtra("distance", mCyclingDistance);
				intent.putExtra("duration", mCyclingDuration);
				intent.putParcelableArrayListExtra("photos", mPhotoList);
				intent.putExtra("lat", mCurrLatitude);
				intent.putExtra("lon", mCurrLongitude);
				intent.putExtra("max_speed", mMaxSpeed);
				intent.putExtra("curr_speed", mCurrentSpeed);
				sendBroadcast(intent);
			}

			// When idle it returns false and sends no broadcast.
			return mCycling;
		}

		/**
		 * 添加骑行照片
		 */
		@Override
		public void addPhoto(String path, long timestamp) throws RemoteException {
			PhotoModel item = new PhotoModel();
			item.path = path;
			item.timestamp = timestamp;
			// Photos are appended in call order and travel with the restart snapshot.
			mPhotoList.add(item);
		}
	};


	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (aMapLocation != null) {

			double lat = aMapLocation.getLatitude();
			double lon = aMapLocation.getLongitude();
			// Converts m/s to km/h: 5 m/s gives 18 km/h.
			float speed = aMapLocation.getSpeed() * 3.6F;
			// A zero latitude or longitude is treated as no fix and dropped before anything is
			// broadcast or stored.
			if (lat == 0 || lon == 0) {
				return;
			}

			// notify location changed
			Intent intent = new Intent("Talletia.Action.Cycling.Location.Changge");
			intent.setPackage(getPackageName());
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			// While the BLE device is connected, its own speed is broadcast from the receiver, so
			// GPS speed is left out here.
			if (!mWatchPedstealConnect) {
				intent.putExtra("speed", speed);
			}
			sendBroadcast(intent);

			if (mCycling) { 
				// Pause follows GPS speed even with the device connected: 0.5 m/s is 1.8 km/h,
				// below 2, so the ride counts as paused.
				mCyclingPause = speed < 2;
				if (!mWatchPedstealConnect) {
					mCurrentSpeed = speed;
					mMaxSpeed = Math.max(mMaxSpeed, mCurrentSpeed);
				}
				if (!mCyclingPause) {
					// Needs a previous fix to measure from; device-reported distance takes over
					// while the device is connected.
					if (mCurrLatitude != 0 && mCurrLongitude != 0 && !mWatchPedstealConnect) {
						mCyclingDistance += Tools.calcDistFromAToB(mCurrLatitude, mCurrLongitude, lat, lon);
					}
					// Only moving fixes are saved to the track, each stamped with the current time
					// under the session id.
					ContentValues contentValue = new ContentValues();
					contentValue.put("lat", lat);
					contentValue.put("lon", lon);
					contentValue.put("track_id", mRecordId);
					contentValue.put("timestamp", System.currentTimeMillis());
					getContentResolver().insert(Constants.Location.URI, contentValue);
				}
			}
			// Stored after recording so the next fix measures from this one; updated even when not
			// cycling so a session start has a position.
			mCurrLatitude = lat;
			mCurrLongitude = lon;
		}
	}

	/**
	 * Runs on the Timer's own thread and reads mCyclingPause, which the location and BLE callbacks
	 * set.
	 */
	private class TimerTick extends TimerTask {

		@Override
		public void run() {

			if (!mCyclingPause) {
				mCyclingDuration += 1;

				Intent intent = new Intent("Talletia.Action.Cycling.Duration.Update");
				intent.putExtra("duration", mCyclingDuration);
				sendBroadcast(intent);
			}

		}
	}

	private final BroadcastReceiver mWatchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("Talletia.Action.Ble.Pedsteal.State.Change".equals(action)) { // 设备连接、断开时
				// The default of false means a missing extra counts as disconnected.
				mWatchPedstealConnect = intent.getBooleanExtra("state", false);
			}

			else if ("Talletia.Action.Ble.Cycling.Data.Notify".equals(action)) { // 接收到数据时
				intent.getIntExtra("duration", 0);
				float speed = intent.getFloatExtra("speed", 0);
				float distance = intent.getFloatExtra("distance", 0f);

				// Device data is ignored until a session has started.
				if (mCycling) {
					mCurrentSpeed = speed;
					mMaxSpeed = Math.max(mMaxSpeed, mCurrentSpeed);

					// Uses the same 2 km/h pause threshold as the GPS path.
					mCyclingPause = (mCurrentSpeed < 2);
					// The device sends a running total, so it replaces rather than adds; the cast
					// truncates, e.g. 1234.9 becomes 1234.
					mCyclingDistance = (int) distance;

					Intent intentRecord = new Intent("Talletia.Action.Cycling.Distance.Change");
					intentRecord.putExtra("distance", mCyclingDistance);
					intentRecord.putExtra("speed", speed);
					sendBroadcast(intentRecord);
				}
			}

			else if ("Talletia.Action.Ble.Connect.State.Change".equals(action)) {
				boolean connected = intent.getBooleanExtra("connect", false);
				// A link loss clears the device flag so GPS speed and distance resume; a reconnect
				// leaves setting it to the Pedsteal state broadcast.
				if (!connected) {
					mWatchPedstealConnect = false;
				}
			}
		}
	};
}
