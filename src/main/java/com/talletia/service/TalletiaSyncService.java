/*
 * A background service pushes locally stored records and their photos to the server, with one
 * network request in flight at a time. Records wait in mSyncList, filled in onCreate with the
 * current user's local tracks and added to by sync intents. For the record being synced,
 * startSyncRecord walks a cursor over its unsynced photos and sends one photo request per row;
 * each postResult advances that cursor, and after the last photo doSyncRecord sends the
 * record-level request. When that succeeds, finishSyncRecord deletes the record and its photos
 * locally, broadcasts a finish intent and starts the next queued record. mSyncRequest being
 * non-null marks a request in flight and blocks new starts, while mSyncRecord and mSyncCursor hold
 * the progress postResult resumes from.
 */
package com.talletia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.util.LongSparseArray;
import android.widget.Toast;

import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;
import com.talletia.network.json.DeletePhotoRequest;
import com.talletia.network.json.DeleteTrackRequest;
import com.talletia.network.json.PreUploadPhotoRequest;
import com.talletia.network.json.UpdatePhotoRequest;
import com.talletia.network.json.UpdateRideTrackRequest;
import com.talletia.network.json.UploadArticleRequest;
import com.talletia.network.json.UploadPhotoRequest;
import com.talletia.network.json.UploadTrackRequest;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class TalletiaSyncService extends Service implements NetworkClient {

	/**
	 * Each request gets one of these codes and hands it back as what in postResult; track codes 0
	 * to 2 sit below photo codes 3 to 5, and the failure branch of postResult relies on that
	 * ordering.
	 */
	private static final int REQUEST_TALLETIA_SYNC_UPDATE_TRACK = 0;
	private static final int REQUEST_TALLETIA_SYNC_UPLOAD_TRACK = 1;
	private static final int REQUEST_TALLETIA_SYNC_DELETE_TRACK = 2;
	private static final int REQUEST_TALLETIA_SYNC_UPDATE_PHOTO = 3;
	private static final int REQUEST_TALLETIA_SYNC_UPLOAD_PHOTO = 4;
	private static final int REQUEST_TALLETIA_SYNC_DELETE_PHOTO = 5;

	/**
	 * Set after every execute and cleared as postResult begins.
	 */
	private NetworkRequest mSyncRequest;
	/**
	 * Stays on the photo row whose request is in flight, because postResult reads that same row
	 * again to know which local photo to update or delete.
	 */
	private Cursor mSyncCursor;
	/** The record being synced. */
	private RecordModel mSyncRecord;

	/**
	 * On each connectivity change the Wi-Fi flag is set only for a connected Wi-Fi network;
	 * switching to mobile data, for example, clears it. A new Wi-Fi connection starts the first
	 * queued record when nothing is in flight, which also resumes a record left queued after a
	 * failure without Wi-Fi.
	 */
	private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				ConnectivityManager cm = (ConnectivityManager) TalletiaSyncService.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
				if (activeNetInfo != null
						&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& activeNetInfo.isConnected()) {
					mIsWifiConnecting = true;
					if (mSyncRequest == null && mSyncList.size() != 0) {
						startSyncRecord(mSyncList.valueAt(0));
					}
				} else {
					mIsWifiConnecting = false;
				}
			}
		}
	};

	/**
	 * Queue of records awaiting sync, keyed and ordered by record id. A record with a smaller id
	 * can join ahead of the one in flight, so postResult works on mSyncRecord.
	 */
	private final LongSparseArray<RecordModel> mSyncList = new LongSparseArray<RecordModel>();
	private boolean mIsWifiConnecting = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound; it receives work
		// through intents and reports through broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Selects local-type tracks owned by the current uid or by uid -1; Locale.US keeps the
		// formatted numbers in ASCII digits for the SQL text.
		Cursor cursor = getContentResolver().query(
				Constants.Track.URI,
				null,
				String.format(Locale.US, "type=%d and (uid=%d or uid=-1)",
						Constants.TALLETIA_TYPE_LOCAL,
						SharedPreferencesTools.getMyUid(this)), null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				RecordModel model = new RecordModel(cursor);
				// The queue is a LongSparseArray keyed by id, so valueAt(0) is always the record
				// with the smallest id.
				mSyncList.append(model.id, model);
			}
			cursor.close();
		}
		IntentFilter networkFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, networkFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("Talletia.Action.Record.Sync".equals(action)) {
				long id = intent.getLongExtra("id", -1);
				// A missing id extra yields -1 and is ignored.
				if (id != -1 && appendSyncRecord(id)) {
					// Syncing starts here only when the just-added record is the sole entry and
					// Wi-Fi is up; records already queued while idle are left for the receiver or
					// finishSyncRecord.
					if (mIsWifiConnecting && mSyncRequest == null
							&& mSyncList.size() == 1) {
						MyLog.d("talletia",
								"start sync record"
										+ mSyncList.valueAt(0).id);
						startSyncRecord(mSyncList.valueAt(0));
					}
				}
				// The toast is shown even when the id matched no row.
				if (!mIsWifiConnecting) {
					Toast.makeText(this, R.string.sync_when_wifi_connected,
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, R.string.synchronization, Toast.LENGTH_SHORT).show();
				}
			}else if("Talletia.Action.Watch.Record.Sync".equals(action)){
				ArrayList<RecordModel> records = intent.getParcelableArrayListExtra("records");
				if(records!=null && records.size()>0){
					// Each record joins the queue under the row id WatchSynchronizeActivity stored
					// it under, its start time. The queue starts once all are in, if it was empty.
					boolean wasEmpty = mSyncList.size() == 0;
					for(RecordModel m : records){
						appendSyncRecord(m.startTime);
					}
					if (mIsWifiConnecting && mSyncRequest == null && wasEmpty && mSyncList.size() != 0) {
						startSyncRecord(mSyncList.valueAt(0));
					}
					Toast.makeText(this, mIsWifiConnecting ? R.string.synchronization
							: R.string.sync_when_wifi_connected, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// START_STICKY lets the system recreate the service after it is killed and call this
		// method with a null intent, which the null check above handles.
		return START_STICKY;
	}

	@Override
	public void postResult(int what, int status, Object result) {
		// Cleared first so any request started below can set it again.
		mSyncRequest = null;
		MyLog.d("talletia", "on sync record result " + what + " " + status);
		// Status 0 is taken as success; any other value goes to the failure branch.
		if (status == 0) {
			RecordModel recordModel = mSyncRecord;
			if (what == REQUEST_TALLETIA_SYNC_UPLOAD_TRACK
					|| what == REQUEST_TALLETIA_SYNC_UPDATE_TRACK
					|| what == REQUEST_TALLETIA_SYNC_DELETE_TRACK) {
				finishSyncRecord(recordModel);
			} else {
				// Built from the row still under the cursor, which is the photo the finished
				// request was about.
				PhotoModel _photo = new PhotoModel(mSyncCursor);
				if (what == REQUEST_TALLETIA_SYNC_DELETE_PHOTO) {
					getContentResolver().delete(
							Constants.Photo.URI,
							"_id=?",
							new String[] { String.valueOf(_photo._id) });
				} else {
					// For uploads and updates the result is a PhotoModel with the server path and
					// id. The local file is renamed to the server file name: a local path ending
					// in IMG_1.jpg and a server path ending in abc.jpg move filesDir/IMG_1.jpg to
					// filesDir/abc.jpg.
					PhotoModel photo = (PhotoModel) result;
					if (_photo.path != null && _photo.path.length() > 0) {
						String oldName = _photo.path.substring(_photo.path
								.lastIndexOf("/") + 1);
						String newName = photo.path.substring(photo.path
								.lastIndexOf("/") + 1);
						File f = new File(getFilesDir(), oldName);
						if (f.exists()) {
							f.renameTo(new File(getFilesDir(), newName));
						}
					}
					ContentValues values = new ContentValues();
					values.put("url", photo.path);
					values.put("id", photo.id);
					// Marking the photo synced keeps it out of startSyncRecord's query, so a
					// restarted round skips photos already sent.
					values.put("status", Constants.TALLETIA_STATUS_SYNC);
					getContentResolver().update(
							Constants.Photo.URI,
							values,
							"_id=?",
							new String[] { String.valueOf(_photo._id) });
				}
				// Either the next pending photo goes out, or, after the last one, the record-level
				// request.
				if (mSyncCursor.moveToNext()) {
					doSyncPhoto(mSyncCursor, recordModel);
				} else {
					mSyncCursor.close();
					mSyncCursor = null;
					doSyncRecord(recordModel);
				}
			}
		} else {
			if (result != null) {
				MyLog.d("talletia", "sync record error " + result);
			}
			// With Wi-Fi up, a failed record is dropped from the queue without deleting its local
			// rows and the next record starts. A photo failure does this only while the photo
			// cursor is still open.
			if (mIsWifiConnecting) {
				RecordModel recordModel = mSyncRecord;
				if (what <= REQUEST_TALLETIA_SYNC_DELETE_TRACK) {
					finishSyncRecord(recordModel, false);
				} else {
					if (mSyncCursor != null) {
						mSyncCursor.close();
						mSyncCursor = null;
						finishSyncRecord(recordModel, false);
					}
				}
			} else {
				// Without Wi-Fi the record stays queued and only the cursor is closed, so the next
				// Wi-Fi connection restarts it from its first unsynced photo.
				if (mSyncCursor != null) {
					mSyncCursor.close();
					mSyncCursor = null;
				}
			}

		}
	}

	/** Queues the stored record with this row id; false when there is no such row. */
	private boolean appendSyncRecord(long id) {
		Cursor cursor = getContentResolver().query(Constants.Track.URI, null, "id=?",
				new String[] { String.valueOf(id) }, null);
		boolean found = cursor != null && cursor.moveToFirst();
		if (found) {
			mSyncList.append(id, new RecordModel(cursor));
		}
		if (cursor != null) {
			cursor.close();
		}
		return found;
	}

	/**
	 * If the photo query returns null, nothing is sent and mSyncRequest stays null. Otherwise
	 * pending photos go first, then the record itself.
	 */
	private void startSyncRecord(RecordModel model) {
		mSyncRecord = model;
		mSyncCursor = getContentResolver().query(
				Constants.Photo.URI,
				null,
				String.format(Locale.US, "track_id=%d and status!=%d",
						model.id, Constants.TALLETIA_STATUS_SYNC), null, null);
		if (mSyncCursor != null) {
			if (mSyncCursor.moveToFirst()) {
				doSyncPhoto(mSyncCursor, model);
			} else {
				mSyncCursor.close();
				mSyncCursor = null;
				doSyncRecord(model);
			}
		}
	}

	private void doSyncRecord(RecordModel model) {
		// The record's status picks the request. For an upload, every photo id of the track is
		// collected, including the server ids postResult wrote after each photo upload.
		if (model.status == Constants.TALLETIA_STATUS_UPLOAD) {
			ArrayList<Long> photos = new ArrayList<Long>();
			Cursor cursor = getContentResolver().query(
					Constants.Photo.URI,
					null,
					String.format(Locale.US, "track_id=%d",
							model.id), null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long photoId = cursor.getLong(Constants.Photo.PhotoColumns.ID_INDEX);
					photos.add(photoId);
				}
				cursor.close();
			}
			boolean has_track = model.track != null && model.track.size() > 0;
			// A record with track points, or one from the watch, is uploaded as a track; any other
			// is sent as an article. Both report under the upload-track code.
			if (has_track || model.from == Constants.TALLETIA_FROM_WATCH) {
				UploadTrackRequest request = new UploadTrackRequest(this,
						REQUEST_TALLETIA_SYNC_UPLOAD_TRACK);
				request.setToken(SharedPreferencesTools.getToken(this), null);
				request.setData(model, photos);
				request.execute();
				mSyncRequest = request;
			} else {
				MyLog.d("talletia", "upload article " + model.createTime);
				UploadArticleRequest request = new UploadArticleRequest(this,
						REQUEST_TALLETIA_SYNC_UPLOAD_TRACK);
				request.setToken(SharedPreferencesTools.getToken(this), null);
				request.setData(model, photos);
				request.execute();
				mSyncRequest = request;
			}
		} else if (model.status == Constants.TALLETIA_STATUS_UPDATE) {
			UpdateRideTrackRequest request = new UpdateRideTrackRequest(this,
					REQUEST_TALLETIA_SYNC_UPDATE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(model.id, model.title, model.privacy);
			request.execute();
			mSyncRequest = request;
		} else if (model.status == Constants.TALLETIA_STATUS_DELETE) {
			DeleteTrackRequest request = new DeleteTrackRequest(this,
					REQUEST_TALLETIA_SYNC_DELETE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(model.id);
			request.execute();
			mSyncRequest = request;
		} else {
			// Any other status has nothing to send and is finished as a success, deleting the
			// local rows.
			finishSyncRecord(model);
		}
	}

	private void doSyncPhoto(Cursor cursor, RecordModel model) {
		PhotoModel photo = new PhotoModel(cursor);
		if (photo.status == Constants.TALLETIA_STATUS_UPLOAD) {
			// A new photo on a record that is itself new uses PreUploadPhotoRequest, otherwise
			// UploadPhotoRequest; both report under the upload-photo code.
			if (model.status == Constants.TALLETIA_STATUS_UPLOAD) {
				PreUploadPhotoRequest request = new PreUploadPhotoRequest(this,
						REQUEST_TALLETIA_SYNC_UPLOAD_PHOTO);
				request.setToken(SharedPreferencesTools.getToken(this), null);
				request.setData(photo);
				request.execute();
				mSyncRequest = request;
			} else {
				UploadPhotoRequest request = new UploadPhotoRequest(this,
						REQUEST_TALLETIA_SYNC_UPLOAD_PHOTO);
				request.setToken(SharedPreferencesTools.getToken(this), null);
				request.setData(photo);
				request.execute();
				mSyncRequest = request;
			}
		} else if (photo.status == Constants.TALLETIA_STATUS_UPDATE
				|| photo.status == Constants.TALLETIA_STATUS_UPDATE_PHOTO) {
			UpdatePhotoRequest request = new UpdatePhotoRequest(this,
					REQUEST_TALLETIA_SYNC_UPDATE_PHOTO);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(photo);
			request.execute();
			mSyncRequest = request;
		} else if (photo.status == Constants.TALLETIA_STATUS_DELETE) {
			DeletePhotoRequest request = new DeletePhotoRequest(this,
					REQUEST_TALLETIA_SYNC_DELETE_PHOTO);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(photo.id);
			request.execute();
			mSyncRequest = request;
		} else {
			throw new IllegalStateException("unkonwn photo status "
					+ photo.status);
		}
	}

	private void finishSyncRecord(RecordModel model) {
		finishSyncRecord(model, true);
	}

	/**
	 * On success the record row and all photos with its track id are deleted. The finish broadcast
	 * carries id and _id, plus next_id when another record starts; the next record is started
	 * before the broadcast is sent.
	 */
	private void finishSyncRecord(RecordModel model, boolean success) {
		if (success) {
			ContentResolver cr = getContentResolver();
			cr.delete(Constants.Track.URI,
					"id=?",
					new String[] { String.valueOf(model.id) });
			cr.delete(Constants.Photo.URI,
					"track_id=?",
					new String[] { String.valueOf(model.id) });
		}
		Intent intent = new Intent("Talletia.Action.Record.Finish");
		intent.putExtra("id", model.id);
		intent.putExtra("_id", model._id);
		// Removes the queue entry keyed by model.id.
		mSyncList.remove(model.id);
		if (mSyncList.size() > 0) {
			RecordModel next = mSyncList.valueAt(0);
			startSyncRecord(next);
			intent.putExtra("next_id", next.id);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is released here, and an open photo cursor is
		// closed.
		unregisterReceiver(mNetworkStateReceiver);
		if (mSyncCursor != null) {
			mSyncCursor.close();
			mSyncCursor = null;
		}
	}
}
