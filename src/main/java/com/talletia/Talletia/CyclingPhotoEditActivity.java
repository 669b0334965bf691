/*
 * Lets the user add a ride photo, or edit one, by changing its picture, map location, time and
 * description, and then returns the PhotoModel to the caller. initData picks add or edit mode from
 * the intent action, and initView then draws the shared mPhotoModel. Every handler (picker
 * results, location screen, time dialog, delete buttons) writes into mPhotoModel first and then
 * refreshes the views through updatePhoto, updateLocation or updateCameraPosition. The done button
 * returns RESULT_OK with "photo" and "position"; confirmed deletion returns RESULT_DELETE with
 * only "position".
 */
package com.talletia.Talletia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.talletia.model.PhotoModel;
import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.wheel.DateTimeWheelView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 添加或编辑骑行照片
 * 
 */
public class CyclingPhotoEditActivity extends MapActivity implements
		AMap.OnMapLoadedListener, View.OnClickListener {
	/**
	 * 选择定位
	 */
	private static final int REQUEST_CODE_EDIT_LOCATION = 0;
	/**
	 * 拍摄照片
	 */
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
	/**
	 * 从文件系统中选择
	 */
	private static final int REQUEST_CODE_IMAGE_CONTENT = 2;

	/**
	 * Only ACTION_EDIT_PHOTO is tested; any other action, including none, puts the screen in add
	 * mode.
	 */
	protected static final String ACTION_ADD_PHOTO = "cycling.add.photo";
	protected static final String ACTION_EDIT_PHOTO = "cycling.edit.photo";

	/**
	 * Its value, 2, differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a
	 * deletion apart from a save or a cancel.
	 */
	public static final int RESULT_DELETE = 2;

	/**
	 * The single model that every handler changes; in edit mode it is the parcel taken from the
	 * intent.
	 */
	private PhotoModel mPhotoModel;
	private boolean mIsEditAction;
	/**
	 * Set only in edit mode, from "position", with -1 when that extra is missing; in add mode it
	 * stays 0 but is still sent back on save.
	 */
	private int mPosition;

	private TextView mAddPhotoView;
	private TextView mAddLocationView;

	private ImageView mDeletePhotoBtn;
	private ImageView mDeleteLocationBtn;

	private TextView mTimestampView;

	private EditText mDescriptionView;

	private ImageView mLocationView;
	private UrlImageView mPhotoView;

	/**
	 * The file the camera was told to write to; the camera branch of onActivityResult reads the
	 * photo path from here, not from the returned intent.
	 */
	private String mCurImagePath;

	/**
	 * Passed as the third argument of UrlImageView.setImagePath in updatePhoto.
	 */
	private static final int MAX_PHOTO_SIZE = 480000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycling_photo_edit);

		// initData must come first, because initView reads mPhotoModel and mIsEditAction.
		initData();
		initView(savedInstanceState);
		// The camera path is restored after a recreation, so a capture that finishes after the
		// activity was rebuilt still finds its file.
		if (savedInstanceState != null) {
			mCurImagePath = savedInstanceState.getString("image_path");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("image_path", mCurImagePath);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed sub-screen leaves the model untouched.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == REQUEST_CODE_EDIT_LOCATION) {
			// Missing extras default to 0, which updateLocation reads as "no location".
			double lat = data.getDoubleExtra("lat", 0);
			double lon = data.getDoubleExtra("lon", 0);

			mPhotoModel.lat = lat;
			mPhotoModel.lon = lon;

			updateLocation();
			updateCameraPosition();
		} else if (REQUEST_CODE_IMAGE_CAPTURE == requestCode) {
			// The camera branch does not use data; it relies on mCurImagePath having been set in
			// showSelectPhotoDialog.
			mPhotoModel.path = mCurImagePath;
			updatePhoto(mCurImagePath);
		} else if (REQUEST_CODE_IMAGE_CONTENT == requestCode) {
			Uri uri = data.getData();
			// If the helper yields null or an empty path, updatePhoto falls back to the empty "add
			// photo" state.
			String path = ImageTools.getPhotoPathFromUri(this, uri);
			mPhotoModel.path = path;

			updatePhoto(path);
		}

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();

		String action = intent.getAction();
		mIsEditAction = ACTION_EDIT_PHOTO.equals(action);
		if (mIsEditAction) {
			mPhotoModel = intent.getParcelableExtra("photo");
			// A caller that omits "position" gets -1 echoed back.
			mPosition = intent.getIntExtra("position", -1);
		} else {
			mPhotoModel = new PhotoModel();
			// A new photo is stamped with the current time, and the user can change it later in
			// the time dialog.
			mPhotoModel.timestamp = System.currentTimeMillis();
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView(Bundle savedInstanceState) {
		// init title
		{
			ImageView doneBtn = (ImageView) findViewById(R.id.content_title_right_btn);
			doneBtn.setOnClickListener(this);
			doneBtn.setVisibility(View.VISIBLE);

			TextView title = (TextView) findViewById(R.id.content_title);
			if (mIsEditAction) {
				title.setText(R.string.title_edit_photo);
			} else {
				title.setText(R.string.title_add_photo);
			}
		}
		{
			mMapView = (MapView) findViewById(R.id.activty_cycling_photo_edit_map);
			mAMap = mMapView.getMap();
			mAMap.getUiSettings().setZoomControlsEnabled(false);
			mAMap.setOnMapLoadedListener(this);

			// The map view needs its onCreate call, with the saved state, before it can draw.
			mMapView.onCreate(savedInstanceState);

		}

		mAddPhotoView = (TextView) findViewById(R.id.activity_cycling_photo_edit_add_photo);
		mAddLocationView = (TextView) findViewById(R.id.activity_cycling_photo_eidt_add_location);

		mDeletePhotoBtn = (ImageView) findViewById(R.id.activity_cycling_photo_eidt_delete_photo);
		mDeleteLocationBtn = (ImageView) findViewById(R.id.activity_cycling_photo_eidt_delete_location);

		mTimestampView = (TextView) findViewById(R.id.activity_cycling_photo_eidt_timestamp);

		mLocationView = (ImageView) findViewById(R.id.activity_cycling_photo_edit_location);
		mPhotoView = (UrlImageView) findViewById(R.id.activity_cycling_photo_edit_photo);

		mDescriptionView = (EditText) findViewById(R.id.activity_cycling_photo_eidt_description);
		mDescriptionView.setText(mPhotoModel.description);

		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_cycling_photo_edit_delete_whole)
				.setOnClickListener(this);
		mDeletePhotoBtn.setOnClickListener(this);
		mDeleteLocationBtn.setOnClickListener(this);

		mTimestampView.setOnClickListener(this);
		mLocationView.setOnClickListener(this);
		mPhotoView.setOnClickListener(this);
		mAddPhotoView.setOnClickListener(this);

		// The whole-delete button exists only in edit mode, since an added photo has nothing yet
		// to remove.
		if (!mIsEditAction) {
			findViewById(R.id.activity_cycling_photo_edit_delete_whole)
					.setVisibility(View.GONE);
		}

		// The first render comes straight from the model, which is either the parcel from the
		// intent or a new empty one.
		updateLocation();
		updatePhoto(mPhotoModel.path);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mTimestampView.setText(formatter
				.format(new Date(mPhotoModel.timestamp)));
	}

	@Override
	public void onMapLoaded() {
		// The camera moves once the map has loaded; a location change in onActivityResult moves it
		// again.
		updateCameraPosition();
	}

	/**
	 * 更新照片内容
	 */
	private void updatePhoto(String path) {
		// A null or empty path means no photo: the image is cleared, the add prompt is shown and
		// the delete button is hidden.
		if (path == null || path.length() <= 0) {
			mPhotoView.setImageDrawable(null);
			mAddPhotoView.setVisibility(View.VISIBLE);
			mDeletePhotoBtn.setVisibility(View.GONE);
		} else {
			mPhotoView.setImagePath(path, 0, MAX_PHOTO_SIZE);
			mAddPhotoView.setVisibility(View.GONE);
			mDeletePhotoBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新坐标图标
	 */
	private void updateLocation() {
		// (0, 0) is the "no location" marker: the add prompt shows over a translucent black
		// background (0x88000000) instead of the target icon.
		if (mPhotoModel.lat == 0 && mPhotoModel.lon == 0) {
			mAddLocationView.setVisibility(View.VISIBLE);
			mDeleteLocationBtn.setVisibility(View.GONE);
			mLocationView.setImageDrawable(null);
			mLocationView.setBackgroundColor(0x88000000);
		} else {
			mLocationView
					.setImageResource(R.drawable.ico_map_target_position);
			mAddLocationView.setVisibility(View.GONE);
			mDeleteLocationBtn.setVisibility(View.VISIBLE);
			mLocationView.setBackgroundResource(R.color.transparent);
		}
	}

	/**
	 * 更新地图中心点
	 */
	private void updateCameraPosition() {
		// The camera moves to zoom 16 only when both coordinates are non-zero; otherwise the map
		// keeps its current view.
		if (mPhotoModel.lat != 0 && mPhotoModel.lon != 0) {
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(
					mPhotoModel.lat, mPhotoModel.lon), 16);
			mAMap.moveCamera(update);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_cycling_photo_edit_photo:
		case R.id.activity_cycling_photo_edit_add_photo: {
			// Both picker paths need external storage, since the camera writes to a file path;
			// otherwise a toast is shown instead.
			if (Tools.isExternalStorageAvailable()) {
				showSelectPhotoDialog();
			} else {
				Toast.makeText(CyclingPhotoEditActivity.this,
						R.string.sdcard_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case R.id.activity_cycling_photo_eidt_delete_photo: {
			// Only the reference is cleared; the image file itself is left alone.
			mPhotoModel.path = null;
			updatePhoto(null);
		}
			break;
		case R.id.activity_cycling_photo_eidt_timestamp: {
			showDateTimeWheelDialog();
		}
			break;
		case R.id.activity_cycling_photo_edit_location: {
			Intent intent = new Intent(this, LocationEditActivity.class);
			intent.putExtra("lon", mPhotoModel.lon);
			intent.putExtra("lat", mPhotoModel.lat);

			startActivityForResult(intent, REQUEST_CODE_EDIT_LOCATION);
		}
			break;
		case R.id.activity_cycling_photo_eidt_delete_location: {
			// Resetting to (0, 0) brings back the "no location" state, but the map camera stays
			// where it was.
			mPhotoModel.lat = 0;
			mPhotoModel.lon = 0;

			updateLocation();
		}
			break;
		case R.id.activity_cycling_photo_edit_delete_whole: {
			showConfirmDeleteDialog();
		}
			break;
		case R.id.content_title_back_btn: {
			finish();
		}
			break;
		case R.id.content_title_right_btn: {
			// The keyboard is hidden before the screen closes.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			mPhotoModel.description = mDescriptionView.getText().toString()
					.trim();

			// Saving is refused only when the description is empty and there is no path; a
			// location alone does not count as content.
			if (mPhotoModel.description.length() == 0
					&& mPhotoModel.path == null) {
				Toast.makeText(this, R.string.content_empty,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent data = new Intent();
				data.putExtra("photo", mPhotoModel);
				// The position is sent back unchanged from the launching intent.
				data.putExtra("position", mPosition);
				setResult(RESULT_OK, data);
				finish();
			}

		}
			break;
		default:
			break;
		}
	}

	/**
	 * 显示选择照片提示框
	 */
	private void showSelectPhotoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cycling_photo_edit_add_photo);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item,
				getResources().getStringArray(R.array.select_photo_array));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 of select_photo_array starts the camera; any other choice opens the
				// content picker for images.
				if (which == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File path = ImageTools.generateRandomCameraPath();
					// The path is stored before the camera starts, so onActivityResult and
					// onSaveInstanceState can reach it.
					mCurImagePath = path.toString();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(path));
					startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent,
							REQUEST_CODE_IMAGE_CONTENT);
				}
			}
		});

		builder.create().show();
	}

	/**
	 * 显示日期时间选择框
	 */
	private void showDateTimeWheelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("设置时间");

		final DateTimeWheelView layout = (DateTimeWheelView) getLayoutInflater()
				.inflate(R.layout.layout_date_time_wheel_dialog, null);
		// The wheel starts at the current timestamp; only the OK button writes the chosen time
		// back to the model and the label.
		layout.setTime(mPhotoModel.timestamp);
		builder.setView(layout);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						mPhotoModel.timestamp = layout.getTime();
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						mTimestampView.setText(formatter.format(new Date(
								mPhotoModel.timestamp)));
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * 显示是否删除确认框
	 */
	private void showConfirmDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.cycling_photo_edit_delete_confirm);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent data = new Intent();
						// The delete result carries only the position, with no photo.
						data.putExtra("position", mPosition);

						setResult(RESULT_DELETE, data);
						finish();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
}
