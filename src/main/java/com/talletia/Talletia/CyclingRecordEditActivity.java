/*
 * Lets the user create a cycling record from stored location points, or edit an existing one
 * loaded from the local database or over the network, then saves it through the content provider
 * and starts the sync service. onCreate runs initData to read the intent and load data, initView
 * to build the photo list with a map header and a privacy footer, and updateUI to render; a
 * network load calls updateUI again from postResult. mRecordModel.photoList holds the photos being
 * edited, while mSourceList keeps the photos as first loaded, slot by slot, so updateRecord can
 * compare each slot before and after. In edit mode a removed photo becomes a null slot instead of
 * leaving the list, so indexes stay aligned with mSourceList, and the adapter skips those nulls.
 * Saving runs either directly or after a login screen returns, and both paths finish with the
 * record as the activity result.
 */
package com.talletia.Talletia;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetTrackDetailRequest;
import com.talletia.service.TalletiaSyncService;
import com.talletia.tools.EmojiTools;
import com.talletia.tools.ImageTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.TitleLibTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.wheel.DateTimeWheelView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyclingRecordEditActivity extends MapActivity implements AMap.OnMapLoadedListener, View.OnClickListener, NetworkClient {
	/**
	 * Request code handed to GetTrackDetailRequest in getRecordDetailByNetwork.
	 */
	private static final int NETWORK_REQUEST_CODE_GET_TRACK_DETAIL = 100;
	
	/**
	 * Codes for startActivityForResult: onActivityResult handles the login code whatever the
	 * result code is, and the two image codes only on RESULT_OK.
	 */
	private static final int REQUEST_CODE_LOGIN = 0;
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
	private static final int REQUEST_CODE_IMAGE_CONTENT = 2;
	
	/**
	 * Record being created or edited; postResult replaces it with the network result, and it goes
	 * back to the caller as the result with its photo, track and comment lists cleared.
	 */
	private RecordModel mRecordModel;

	/**
	 * True for the edit action; it picks updateRecord over createRecord and makes photo removal
	 * leave null slots.
	 */
	private boolean mIsEditAction = false;
	/**
	 * Position passed in by the caller, -1 when absent, returned unchanged in the result intent.
	 */
	private int mRecordPosition;
	
	private TextView mDistanceView;
	private TextView mDurationView;
	private TextView mCityView;
	private EditText mTitleEdit;
	private CheckBox mPrivacyView;
	private ListView mPhotoListView;
	private PhotoAdapter mPhotoAdapter;
	private View mInfoLayout;
	private TextView mTitleCountView;
	
	/**
	 * Track coordinates for the map; when null or empty, updateUI hides both the map and the info
	 * header.
	 */
	private ArrayList<LatLng> mPoints;
	
	/**
	 * Photos as first loaded in edit mode, index-aligned with mRecordModel.photoList; null for a
	 * new record, so getPhotoCount then counts only the current list.
	 */
	private ArrayList<PhotoModel> mSourceList;
	
	/**
	 * Adapter index (list position minus the header) of the row whose image is being chosen;
	 * updatePhoto reads it when the camera or gallery returns.
	 */
	private int mCurrSelectedPosition;
	
	private final SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	
	/**
	 * Output file given to the camera; set before the capture intent and cleared once updatePhoto
	 * has used it.
	 */
	private String mCurImagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cycling_record_edit);
		// initData must run first: initView builds the map, and updateUI needs both the loaded
		// points and the views.
		initData();
		initView(savedInstanceState);
		updateUI();
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	/**
	 * Reads the action, the record and the position from the intent. In edit mode a record of type
	 * 4 loads its photos and its track JSON from the local database; any other type starts a
	 * network request whose result arrives in postResult. Create mode reads raw points from the
	 * location table.
	 */
	private void initData() {
		Intent intent = getIntent();
		
		mIsEditAction = "Talletia.Action.Track.Edit".equals(intent.getAction());
		mRecordModel = intent.getParcelableExtra("data");
		mRecordPosition = intent.getIntExtra("position", -1);
		
		if (mIsEditAction) {
			ContentResolver cr = getContentResolver();
			// For other types, mPoints and mSourceList stay null until postResult fills them, so
			// the first updateUI hides the map.
			if (mRecordModel.type != 4) {
				getRecordDetailByNetwork();
			} else {
				// query photos from database
				Cursor c = cr.query(Constants.Photo.URI, null, "track_id=? and status!=?", new String[]{String.valueOf(mRecordModel.id), String.valueOf(4)}, null);
				// Each row is read twice into two new PhotoModel objects, so mSourceList keeps the
				// loaded values while photoList is edited; the query already leaves out rows with
				// status 4.
				mSourceList = new ArrayList<PhotoModel>();
				mRecordModel.photoList = new ArrayList<PhotoModel>();
				if (c != null) {
					while (c.moveToNext()) {
						mSourceList.add(new PhotoModel(c));
						mRecordModel.photoList.add(new PhotoModel(c));
					}
					c.close();
				}
				
				// query track details form database
				c = cr.query(Constants.Track.URI, new String[]{"track"}
					,"id=?", new String[]{String.valueOf(mRecordModel.id)}, null);
				if (c != null) {
					if (c.moveToFirst()) {
						String track = c.getString(0);
						try {
							JSONArray array = new JSONArray(track);
							if (array.length() > 0) {
								// init track geo points
								if (mPoints == null) {
									mPoints = new ArrayList<LatLng>();
								}
								int total = array.length();
								for (int i = 0; i < total; i++) {
									JSONObject o = array.getJSONObject(i);
									TrackModel t = new TrackModel(o);
									// Points with a latitude or longitude of exactly 0 are
									// skipped, so (0, 0) or a fix still zero on either axis never
									// reaches the map.
									if (t.lat != 0D && t.lon != 0D) {
										mPoints.add(new LatLng(t.lat, t.lon));
									}
								}
							}
						} catch (JSONException e) {
							// If the JSON fails partway, mPoints keeps the points parsed before
							// the failure; if it fails at once, mPoints stays null and updateUI
							// hides the map.
							e.printStackTrace();
						}
					}
					c.close();
				}
			}
		} else {
			// Create mode: columns 2 and 3 of each location row are read as latitude and
			// longitude, in the order the cursor returns them.
			mPoints = new ArrayList<LatLng>();
			Cursor c = getContentResolver().query(Constants.Location.URI, null, "track_Id=?", 
					new String[]{String.valueOf(mRecordModel.id)}, null);
			if (c != null) {
				while(c.moveToNext()) {
					mPoints.add(new LatLng(c.getDouble(2), c.getDouble(3)));
				}
				c.close();
			}
		}
	}
	/**
	 * Sets the screen title by mode, wires the back and save buttons, and builds the map header
	 * and privacy footer around the photo ListView.
	 */
	private void initView(Bundle savedInstanceState) {
		TextView title = (TextView) findViewById(R.id.content_title);
		if (!mIsEditAction) {
			title.setText(R.string.title_create_record);
		} else {
			title.setText(R.string.title_edit_record);
		}
		
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_cycling_record_edit_save_btn).setOnClickListener(this);
		mPhotoListView = (ListView) findViewById(R.id.activity_cycling_record_edit_photo_list);
		View header = getLayoutInflater().inflate(R.layout.layout_cycling_record_edit_header, mPhotoListView, false);
		mMapView = (MapView) header.findViewById(R.id.layout_cycling_record_header_map);
		// MapView must get onCreate with the saved state before getMap; disabling zoom controls
		// and the scroll and zoom gestures keeps the map still, and camera fitting waits for
		// onMapLoaded.
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();
		mAMap.setOnMapLoadedListener(this);
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		mAMap.getUiSettings().setScrollGesturesEnabled(false);
		mAMap.getUiSettings().setZoomGesturesEnabled(false);
		
		mCityView = (TextView) header.findViewById(R.id.layout_cycling_record_edit_header_city);
		mDistanceView = (TextView) header.findViewById(R.id.layout_cycling_record_edit_header_distance);
		mDurationView = (TextView) header.findViewById(R.id.layout_cycling_record_edit_header_duration);
		mInfoLayout = header.findViewById(R.id.layout_cycling_record_edit_header_info_layout);
		mTitleCountView = (TextView) header.findViewById(R.id.layout_cycling_record_edit_header_title_count);
		mTitleEdit = (EditText) header.findViewById(R.id.layout_cycling_record_edit_header_title);
		mTitleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Counts Java chars of the text, so a character outside the BMP counts as 2; seven
				// typed letters show "7/16".
				int length = s.toString().length();
				mTitleCountView.setText(String.format("%d/%d", length, 16));
				// red when the title reaches its maximum length
				mTitleCountView.setTextColor(length == 16 ? Color.RED : -10001049);
			}
		});
		// Header and footer are added before setAdapter. With the header at list position 0,
		// adapter index = list position - 1, and the click handlers rely on this.
		mPhotoListView.addHeaderView(header);
		View footer = getLayoutInflater().inflate(R.layout.layout_cycling_record_edit_footer, mPhotoListView, false);
		mPrivacyView = (CheckBox) footer.findViewById(R.id.layout_cycling_record_edit_footer_privacy);
		mPhotoListView.addFooterView(footer);
		mPhotoAdapter = new PhotoAdapter();
		mPhotoListView.setAdapter(mPhotoAdapter);
	}
	@SuppressWarnings("deprecation")
	private void updateUI() {
		boolean hasTrack = mPoints != null && mPoints.size() > 0;
		mAMap.clear();
		// map & add tracks & draw markers
		if (hasTrack) {
			mMapView.setVisibility(View.VISIBLE);
			PolylineOptions line = new PolylineOptions();
			line.addAll(mPoints);
			line.width(9.0f);
			line.color(Color.BLUE);
			mAMap.addPolyline(line);
			// add marker
			MarkerOptions options = new MarkerOptions();
			options.perspective(false);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_start_location));
			// Start marker on the first point and end marker on the last; with a single point both
			// sit at the same spot.
			options.position(mPoints.get(0));
			mAMap.addMarker(options);
			
			options = new MarkerOptions();
			options.perspective(false);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_end_location));
			options.position(mPoints.get(mPoints.size() - 1));
			mAMap.addMarker(options);
		} else {
			mMapView.setVisibility(View.GONE);
		}
		
		if (hasTrack) {
			mInfoLayout.setVisibility(View.VISIBLE);
			// update distance
			mDistanceView.setText(getString(R.string.distance_value, mRecordModel.distance / 1000f));
			
			/*city*/
			if (mRecordModel.city == null || mRecordModel.city.length() == 0) {
				mCityView.setText(R.string.unknown_city);
			} else {
				mCityView.setText(mRecordModel.city);
			}
			
			// update duration
			if (mRecordModel.duration < 60) {
				// Duration picks its unit by size: under 60 in seconds, under 3600 in whole
				// minutes by integer division, else hours as a float. For example 45 shows 45
				// seconds, 150 shows 2 minutes and 5400 shows 1.5 hours.
				mDurationView.setText(getResources().getQuantityString(R.plurals.duration_second_value, mRecordModel.duration, mRecordModel.duration));
			} else if (mRecordModel.duration < 3600) {
				mDurationView.setText(getResources().getQuantityString(R.plurals.duration_minute_value, mRecordModel.duration / 60, mRecordModel.duration / 60));
			} else {
				mDurationView.setText(getString(R.string.duration_hour_value, mRecordModel.duration / 3600f));
			}
		} else {
			mInfoLayout.setVisibility(View.GONE);
		}
		
		if (mIsEditAction) {
			// A null title leaves the field as it is. Otherwise a record with from 2, privacy 1
			// and an empty title gets a random title run through EmojiTools, and any other record
			// shows its stored title; either way the cursor moves to the end.
			if (mRecordModel.title != null) {
				// public && no title
				if (mRecordModel.from == 2 
						&& mRecordModel.privacy == 1 
							&& mRecordModel.title.length() == 0) {
					CharSequence title = EmojiTools.getInstance(this).parse(this, TitleLibTools.randomTitle(this));
					mTitleEdit.setText(title);
					mTitleEdit.setSelection(title.length());
				} else {
					mTitleEdit.setText(mRecordModel.title);
					mTitleEdit.setSelection(mRecordModel.title.length());
				}
			}
		} else {
			// show title
			if (mRecordModel.duration > 0) {
				mTitleEdit.setText(EmojiTools.getInstance(this).parse(this, TitleLibTools.randomTitle(this)));
			}
		}
		mTitleEdit.requestFocus();
		// Checked for privacy 1, which matches saveRecord writing 1 when checked and 0 otherwise.
		mPrivacyView.setChecked(mRecordModel.privacy == 1);
		mPhotoAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from login: the record is saved whatever the result code is, but the sync service
		// starts only on RESULT_OK; then the same result as in saveRecord is set and the activity
		// finishes.
		if (requestCode == REQUEST_CODE_LOGIN) {
			if (!mIsEditAction) {
				createRecord();
			} else {
				updateRecord();
			}
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, TalletiaSyncService.class);
				intent.setAction("Talletia.Action.Record.Sync");
				intent.putExtra("id", mRecordModel.id);
				startService(intent);
			}
			// The returned record carries no photo, track or comment list; the caller gets it with
			// its original position.
			mRecordModel.photoList = null;
			mRecordModel.track = null;
			mRecordModel.commentList = null;
			
			Intent it = new Intent();
			it.putExtra("data", mRecordModel);
			it.putExtra("position", mRecordPosition);
			setResult(RESULT_OK, it);
			finish();
		} else if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
				// The camera wrote its image to the file path stored before launch.
				updatePhoto(mCurImagePath);
				mCurImagePath = null;
			} else if (requestCode == REQUEST_CODE_IMAGE_CONTENT) {
				// A gallery pick is resolved to a file path; a null or empty path is ignored.
				Uri uri = data.getData();
				String path = ImageTools.getPhotoPathFromUri(this, uri);
				MyLog.d("talletia", "find file path " + path);
				if (path != null && path.length() > 0) {
					updatePhoto(path);
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		showSaveConfirmDialog();
	}
	
	/**
	 * Both buttons delete this record's rows from the location table. Discard then finishes
	 * without saving. Save runs saveRecord, and in create mode the points already sit in mPoints,
	 * so createRecord still writes the track after the rows are gone.
	 */
	private void showSaveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_save_confirm);
		builder.setNegativeButton(R.string.save_discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getContentResolver().delete(Constants.Location.URI, "track_id=?", 
						new String[] {String.valueOf(mRecordModel.id)});
				
				CyclingRecordEditActivity.this.finish();
			}
		});
		
		builder.setPositiveButton(R.string.save_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 1 - delete track point
				getContentResolver().delete(Constants.Location.URI, "track_id=?", 
						new String[] {String.valueOf(mRecordModel.id)});
				
				// 2 - set state & finish
				saveRecord();
			}
		});
		
		builder.create().show();
	}

	@Override
	public void onMapLoaded() {
		// Camera fitting waits until the map has loaded; a null result from calcRecordBounds
		// leaves the camera where it is.
		CameraUpdate camera = calcRecordBounds(mPoints, 16.0f);
		if (camera != null) {
			mMapView.getMap().moveCamera(camera);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_cycling_record_edit_save_btn:{
			// Hide soft input first
			InputMethodManager inputMethodManager =  (InputMethodManager)  getSystemService(INPUT_METHOD_SERVICE); 
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			saveRecord();
			break;
		}
		case R.id.content_title_back_btn:
			onBackPressed();
			break;
		case R.id.item_record_edit_photo_timestamp:{
			int position = getClickPositionByView(v);
			if (position > 0) {
				showDateTimeWheelDialog(position);
			}
			break;
		}
		case R.id.item_record_edit_photo:{
			int position = getClickPositionByView(v);
			if (position > 0) {
				mCurrSelectedPosition = position - 1;
				showSelectPhotoDialog();
			}
			MyLog.d("talletia", "on click at " + position);
			break;
		}
		case R.id.item_record_edit_photo_description:{
			int position = getClickPositionByView(v);
			if (position > 0) {
				showDescriptionEditDialog(position);
			}
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Copies title and privacy from the views and refuses an empty trimmed title. The cover
	 * becomes the path of the first non-null photo with a non-null path, else an empty string; for
	 * example [null, {path null}, {path a.jpg}] gives a.jpg. With no uid (-1) it opens the login
	 * guide and leaves saving to onActivityResult; otherwise it saves, starts the sync service and
	 * finishes with the record as the result.
	 */
	private void saveRecord() {
		/*cover*/
		mRecordModel.cover = "";
		
		/*title*/
		mRecordModel.title = mTitleEdit.getText().toString().trim();
		
		/*privacy*/
		mRecordModel.privacy = mPrivacyView.isChecked() ? 1 : 0;
		
		if (mRecordModel.title.length() == 0) {
			Toast.makeText(this, R.string.title_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mRecordModel.photoList != null && mRecordModel.photoList.size() > 0) {
			for (PhotoModel photo : mRecordModel.photoList) {
				if (photo == null) {
					continue;
				}
				if (photo.path != null) {
					mRecordModel.cover = photo.path;
					break;
				}
			}
		}
		
		if (SharedPreferencesTools.getMyUid(this) == -1) {
			Intent intent = new Intent(this, LoginGuideActivity.class);
			intent.putExtra("from", "edit");
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		} else {
			if (!mIsEditAction) {
				createRecord();
			} else {
				updateRecord();
			}
			Intent intent = new Intent(this, TalletiaSyncService.class);
			intent.setAction("Talletia.Action.Record.Sync");
			intent.putExtra("id", mRecordModel.id);
			startService(intent);
			mRecordModel.photoList = null;
			mRecordModel.track = null;
			mRecordModel.commentList = null;
			
			Intent it = new Intent();
			it.putExtra("data", mRecordModel);
			it.putExtra("position", mRecordPosition);
			setResult(RESULT_OK, it);
			finish();
		}
	}
	/**
	 * Inserts a new track row with type 4, status 1 and data_from 1, using the record id as the
	 * row id and mPoints serialized as a JSON array of lon/lat objects. Then it inserts one photo
	 * row with status 1 per photo, linked by track_id to that same id. Reads user.name, so
	 * mRecordModel.user must not be null.
	 */
	private void createRecord() {
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		JSONArray array = new JSONArray();
		if (mPoints != null && mPoints.size() > 0) {
			int total = mPoints.size();
			for (int i = 0; i < total; i++) {
				JSONObject object = new JSONObject();
				LatLng latLng = mPoints.get(i);
				try {
					object.put("lon", latLng.longitude);
					object.put("lat", latLng.latitude);
				} catch (JSONException e) {
					// JSONObject.put throws for NaN or infinite doubles; such a point is still
					// appended, missing whatever put failed to write.
					e.printStackTrace();
				}
				array.put(object);
			}
		}
		
		values.put("id", mRecordModel.id);
		values.put("type", 4);
		values.put("uid", SharedPreferencesTools.getMyUid(this));
		values.put("distance", mRecordModel.distance);
		values.put("duration", mRecordModel.duration);
		values.put("max_speed", mRecordModel.maxSpeed);
		values.put("province", mRecordModel.province);
		values.put("city", mRecordModel.city);
		values.put("title", mRecordModel.title);
		values.put("description", mRecordModel.description);
		values.put("cover", mRecordModel.cover);
		values.put("timestamp", mRecordModel.startTime);
		values.put("username", mRecordModel.user.name);
		values.put("status", 1);
		values.put("track", array.toString());
		values.put("data_from", 1);
		values.put("max_speed", mRecordModel.maxSpeed);
		values.put("timestamp2", mRecordModel.endTime);
		values.put("privacy", mRecordModel.privacy);
		values.put("create_time", System.currentTimeMillis());
		
		cr.insert(Constants.Track.URI, values);
		
		/*photos*/
		if (mRecordModel.photoList != null) {
			// In create mode removals use remove, so photoList holds no null slots and each entry
			// can be read directly.
			int total = mRecordModel.photoList.size();
			for (int i = 0; i < total; i++) {
				PhotoModel photo = mRecordModel.photoList.get(i);
				values.clear();
				values.put("id", photo.id);
				values.put("track_id", mRecordModel.id);
				values.put("url", photo.path);
				values.put("description", photo.description);
				values.put("timestamp", photo.timestamp);
				values.put("status", 1);
				cr.insert(Constants.Photo.URI, values);
			}
		}
	}
	/**
	 * When _id is not -1, only title, description, cover and privacy of the existing row are
	 * updated. When _id is -1, a full row is inserted with status 2 and the record's track list
	 * serialized as lon/lat JSON. After that every photo row of the track is deleted and rewritten
	 * slot by slot, comparing mSourceList with photoList.
	 */
	private void updateRecord() {
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		if (mRecordModel._id != -1) {
			values.put("title", mRecordModel.title);
			values.put("description", mRecordModel.description);
			values.put("cover", mRecordModel.cover);
			values.put("privacy", mRecordModel.privacy);
			cr.update(Constants.Track.URI, values, "id=?", new String[] {String.valueOf(mRecordModel.id)});
		} else {
			JSONArray array = new JSONArray();
			if (mRecordModel.track != null && mRecordModel.track.size() > 0) {
				int total = mRecordModel.track.size();
				for (int i = 0; i < total; i++) {
					JSONObject object = new JSONObject();
					TrackModel track = mRecordModel.track.get(i);
					try {
						object.put("lon", track.lon);
						object.put("lat", track.lat);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					array.put(object);
				}
			}
			values.put("id", mRecordModel.id);
			values.put("type", 4);
			values.put("uid", SharedPreferencesTools.getMyUid(this));
			values.put("distance", mRecordModel.distance);
			values.put("duration", mRecordModel.duration);
			values.put("max_speed", mRecordModel.maxSpeed);
			values.put("province", mRecordModel.province);
			values.put("city", mRecordModel.city);
			values.put("title", mRecordModel.title);
			values.put("description", mRecordModel.description);
			values.put("cover", mRecordModel.cover);
			values.put("timestamp", mRecordModel.startTime);
			values.put("username", mRecordModel.user.name);
			values.put("status", 2);
			values.put("track", array.toString());
			values.put("timestamp2", mRecordModel.endTime);
			values.put("privacy", mRecordModel.privacy);
			values.put("create_time", mRecordModel.createTime);
			cr.insert(Constants.Track.URI, values);
		}
		// delete related photos
		cr.delete(Constants.Photo.URI, "track_id=?", new String[] {String.valueOf(mRecordModel.id)});
		
		// Every slot must be re-inserted below, unchanged ones included, because the delete above
		// removed all rows for this track. The loop runs to the longer of the two lists, and an
		// entry missing on either side counts as null.
		int pCount = getPhotoCount();
		for (int i = 0; i < pCount; i++) {
			PhotoModel beforeModel = null;
			PhotoModel afterModel = null;
			values.clear();
			if (mSourceList != null && mSourceList.size() > i) {
				beforeModel = mSourceList.get(i);
			}
			
			if (mRecordModel.photoList != null && mRecordModel.photoList.size() > i) {
				afterModel = mRecordModel.photoList.get(i);
			}
			// New slot: inserted with id -1 and status 1. A null slot on both sides writes
			// nothing.
			if (beforeModel == null) {
				if (afterModel != null) {
					// add new photo
					values.put("id", -1);
					values.put("track_id", mRecordModel.id);
					values.put("url", afterModel.path);
					values.put("description", afterModel.description);
					values.put("timestamp", afterModel.timestamp);
					values.put("status", 1);
					cr.insert(Constants.Photo.URI, values);
				}
			} else {
				if (afterModel == null) {
					// Removed slot: written back with status 4 only if it had an id other than -1.
					// Status 4 is the status that initData's photo query leaves out.
					if (beforeModel.id != -1) {
						// delete old photo
						values.put("id", beforeModel.id);
						values.put("track_id", mRecordModel.id);
						values.put("status", 4);
						cr.insert(Constants.Photo.URI, values);
					}
				} else {
					// Unchanged by PhotoModel.equals: rewritten with its current status.
					if (beforeModel.equals(afterModel)) {
						// keep unchanged photo
						values.put("id", afterModel.id);
						values.put("track_id", mRecordModel.id);
						values.put("url", afterModel.path);
						values.put("description", afterModel.description);
						values.put("timestamp", afterModel.timestamp);
						values.put("status", afterModel.status);
						cr.insert(Constants.Photo.URI, values);
					} else {
						// store changed photo
						values.put("id", afterModel.id);
						values.put("track_id", mRecordModel.id);
						values.put("url", afterModel.path);
						values.put("description", afterModel.description);
						values.put("timestamp", afterModel.timestamp);
						// If the old photo or the record has status 1, the row stays at status 1.
						// Otherwise a changed path gives 3 and any other change gives 2. Paths
						// count as equal when both are null or both are equal strings: a.jpg to
						// b.jpg gives 3, while a.jpg kept with a new description gives 2.
						if (beforeModel.status != 1 
								&& mRecordModel.status != 1) {
							boolean modified = !((beforeModel.path == null && afterModel.path == null) || (beforeModel.path != null && afterModel.path != null && beforeModel.path.equals(afterModel.path)));
							if (modified) {
								values.put("status", 3);
							} else {
								values.put("status", 2);
							}
						} else {
							values.put("status", 1);
						}
						cr.insert(Constants.Photo.URI, values);
					}
				}
			}
		}
	}
	// update the photo path that the user selected and show in UI
	private void updatePhoto(String path) {
		PhotoModel photo = (PhotoModel) mPhotoAdapter.getItem(mCurrSelectedPosition);
		/*current item has a value*/
		if (photo != null) {
			photo.path = path;
		} else {
			photo = new PhotoModel();
			photo.timestamp = System.currentTimeMillis();
			photo.path = path;
			mRecordModel.photoList.add(photo);
		}
		mPhotoAdapter.notifyDataSetChanged();
	}
	/**
	 * Slot count for updateRecord; for example, 2 loaded photos and 3 current ones give 3, and
	 * slot 2 is then treated as a new photo.
	 */
	private int getPhotoCount() {
		int beforeCount = mSourceList == null ? 0 : mSourceList.size();
		int afterCount = mRecordModel.photoList == null ? 0 : mRecordModel.photoList.size();
		return Math.max(beforeCount, afterCount);
	}
	/**
	 * The clicked view's parent is the row, so the position includes the header row.
	 */
	private int getClickPositionByView(View v) {
		return mPhotoListView.getPositionForView((View) v.getParent());
	}

	/*popup a menu dialog*/
	private void showSelectPhotoDialog() {
		String[] menu = null;
		final PhotoModel photo = (PhotoModel) mPhotoAdapter.getItem(mCurrSelectedPosition);
		if (photo != null && photo.path != null && photo.path.length() > 0) {
			menu = getResources().getStringArray(R.array.select_photo_delete_array);
		} else {
			menu = getResources().getStringArray(R.array.select_photo_array);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cycling_photo_edit_add_photo);
		builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, menu), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File f = ImageTools.generateRandomCameraPath();
					// The camera writes to this generated file, and the stored path is used when
					// the result returns.
					mCurImagePath = f.toString();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
					startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
				} else if (which == 1) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_CODE_IMAGE_CONTENT);
				} else if (which == 2) {
					// A photo that still has a description keeps its row and loses only its path.
					// Otherwise the row goes: a null slot in edit mode, to stay aligned with
					// mSourceList for updateRecord, or a plain remove in create mode.
					if (photo.description != null && photo.description.length() > 0) {
						photo.path = null;
					} else {
						if (mIsEditAction) {
							int delPos = mRecordModel.photoList.indexOf(photo);
							if (delPos >= 0) {
								mRecordModel.photoList.set(delPos, null);
							}
						} else {
							mRecordModel.photoList.remove(photo);
						}
					}
					mPhotoAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.create().show();
	}
	private void showDescriptionEditDialog(int position) {
		// list position minus the header is the adapter position
		final boolean isNew;
		// The trailing add row returns null, so a new photo stamped with the current time is
		// prepared; it is added to photoList only when a non-empty description is confirmed.
		PhotoModel photo = (PhotoModel) mPhotoAdapter.getItem(position - 1);
		isNew = photo == null;
		if (photo == null ) {
			photo = new PhotoModel();
		}

		if (isNew) {
			photo.timestamp = System.currentTimeMillis();
		}
		final PhotoModel original = photo;
		View v = getLayoutInflater().inflate(R.layout.dialog_record_description_edit, null);
		final EditText desc = (EditText) v.findViewById(R.id.dialog_record_description_edit);
		desc.setText(photo.description);
		if (photo.description != null && photo.description.length() > 0) {
			desc.setSelection(photo.description.length());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cycling_record_description_edit_title);
		builder.setView(v);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String description = desc.getText().toString().trim();
				if (description.length() == 0) {
					// if empty and not the new added one, delete it
					if (!isNew) {
						// A photo with an image only loses its description; one without an image
						// is removed in the same way as in showSelectPhotoDialog.
						if (original.path == null) {
							if (mIsEditAction) {
								int delPos = mRecordModel.photoList.indexOf(original);
								if (delPos >= 0) {
									mRecordModel.photoList.set(delPos, null);
								}
							} else {
								mRecordModel.photoList.remove(original);
							}
						} else {
							original.description = null;
						}
					}
				} else {
					original.description = description;
					
					if (isNew) {
						mRecordModel.photoList.add(original);
					}
				}
				mPhotoAdapter.notifyDataSetChanged();
				InputMethodManager inputMethodManager =  (InputMethodManager)  getSystemService(INPUT_METHOD_SERVICE); 
				inputMethodManager.hideSoftInputFromWindow(desc.getWindowToken(), 0);
			}
		});
		builder.create().show();
		// The keyboard request is posted to run 200 ms after show() has been called on the dialog.
		desc.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager =  (InputMethodManager)  getSystemService(INPUT_METHOD_SERVICE); 
				inputMethodManager.showSoftInput(desc, 0);
			}
		}, 200);
	}
	/**
	 * Lists each non-null photo followed by one trailing add row, so its count is photos + 1 and
	 * the last index maps to null.
	 */
	private class PhotoAdapter extends BaseAdapter {
		private final int MAX_PHOTO_SIZE;
		private PhotoAdapter() {
			int width = (int) getResources().getDimension(R.dimen.cycling_record_edit_photo_width);
			// Size limit passed to setImagePath; a dimension of 100 px gives 100 * 100 * 4 =
			// 40000.
			MAX_PHOTO_SIZE = width * width * 4;
		}
		@Override
		public int getCount() {
			// Create mode counts every entry; edit mode counts only non-null ones, so [a, null, b]
			// gives 3 (two photos plus the add row).
			if (!mIsEditAction) {
				return mRecordModel == null || mRecordModel.photoList == null ? 1 : mRecordModel.photoList.size() + 1;
			}
			if (mRecordModel == null) {
				return 1;
			}
			if (mRecordModel.photoList == null) {
				return 1;
			}
			
			if (mRecordModel.photoList.size() == 0) {
				return 1;
			} else {
				int count = 0;
				for (PhotoModel photo : mRecordModel.photoList) {
					if (photo != null) {
						count++;
					}
				}
				return count + 1;
			}
		}

		@Override
		public Object getItem(int position) {
			ArrayList<PhotoModel> list = mRecordModel.photoList;
			if (list != null) {
				// In create mode, position == size is the add row. In edit mode the position
				// counts only non-null entries, so in [a, null, b] position 1 returns b and
				// position 2 returns null.
				if (!mIsEditAction) {
					return mRecordModel.photoList.size() == position ? null 
							: mRecordModel.photoList.get(position);
				} else {
					int index = 0;
					for (int i = 0, size = mRecordModel.photoList.size(); i < size; i++) {
						PhotoModel photo = mRecordModel.photoList.get(i);
						if (photo != null) {
							if (index == position) {
								return photo;
							}
							index++;
						}
					}
				}
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Listeners are attached once, when a row is inflated; the activity's onClick finds
			// the row again through the view's parent.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_record_edit_photo, parent, false);
				holder = new ViewHolder(convertView);
				holder.photo.setOnClickListener(CyclingRecordEditActivity.this);
				holder.description.setOnClickListener(CyclingRecordEditActivity.this);
				holder.timestamp.setOnClickListener(CyclingRecordEditActivity.this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// bind view
			PhotoModel photo = (PhotoModel) getItem(position);
			// The add row shows no description, the current time and the add icon.
			if (photo == null) {
				// empty
				holder.description.setText("");
				holder.timestamp.setText(Tools.formatTimeFriendly(CyclingRecordEditActivity.this, System.currentTimeMillis()));
				holder.photo.setImageResource(R.drawable.ico_record_edit_add);
			} else {
				holder.description.setText(photo.description);
				holder.timestamp.setText(Tools.formatTimeFriendly(CyclingRecordEditActivity.this, photo.timestamp));
				if (photo.path != null && photo.path.length() > 0) {
					holder.photo.setImagePath(photo.path, R.drawable.ico_record_edit_add, MAX_PHOTO_SIZE);
				} else {
					holder.photo.setImageResource(R.drawable.ico_record_edit_add);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Takes a list position, so the adapter item is position - 1. The add row yields null and gets
	 * no picker. OK writes the picked time into the object that photoList itself holds, then
	 * refreshes the list.
	 */
	private void showDateTimeWheelDialog(int position) {
		final PhotoModel photo = (PhotoModel) mPhotoAdapter.getItem(position - 1);
		if (photo != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.cycling_record_photo_timestamp_edit_title);
			final DateTimeWheelView layout = (DateTimeWheelView) getLayoutInflater().inflate(R.layout.layout_date_time_wheel_dialog, null);
			layout.setTime(photo.timestamp);
			builder.setView(layout);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					photo.timestamp = layout.getTime();
					mPhotoAdapter.notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Stored as the row's tag in its constructor, so getView can recover it from a recycled
	 * convertView.
	 */
	private static class ViewHolder {
		private final UrlImageView photo;
		private final TextView timestamp;
		private final TextView description;
		private ViewHolder(View parent) {
			photo = (UrlImageView) parent.findViewById(R.id.item_record_edit_photo);
			timestamp = (TextView) parent.findViewById(R.id.item_record_edit_photo_timestamp);
			description = (TextView) parent.findViewById(R.id.item_record_edit_photo_description);
			
			parent.setTag(this);
		}
	}
	
	//get record detail from network
	private void getRecordDetailByNetwork() {
		boolean connected = Tools.getConnectNetState(this);
		if (connected) {
			showProgressDialog(R.string.getting_record_detail);
			GetTrackDetailRequest req = new GetTrackDetailRequest(this, NETWORK_REQUEST_CODE_GET_TRACK_DETAIL); 
			req.setToken(SharedPreferencesTools.getToken(this), null);
			req.setData(mRecordModel.id);
			req.execute();
			setNetworkRequest(req);
		} else {
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	@Override
	public void postResult(int requestCode, int resultCode, Object data) {
		dismissProgressDialog();
		if (resultCode == 0) {
			mRecordModel = (RecordModel) data;
			mSourceList = new ArrayList<PhotoModel>();
			ArrayList<PhotoModel> photos = mRecordModel.photoList;
			if (photos != null && photos.size() > 0) {
				int size = photos.size();
				for (int i = 0; i < size; i++) {
					mSourceList.add(new PhotoModel(photos.get(i)));
				}
			}
			if (mRecordModel.track != null && mRecordModel.track.size() > 0) {
				mPoints = new ArrayList<LatLng>();
				for (TrackModel track : mRecordModel.track) {
					if (track.lat != 0D && track.lon != 0D) {
						mPoints.add(new LatLng(track.lat, track.lon));
					}
				}
			}
			updateUI();
		} else {
			showError(resultCode);
			finish();
		}
	}
}
