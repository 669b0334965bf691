/*
 * Lets the logged-in user edit nickname, gender and avatar. onCreate draws the profile from the
 * "userinfo" extra and then fetches a fresh copy. All three server calls report back through
 * postResult, keyed by request types 0–2, while camera, gallery and crop steps return through
 * onActivityResult, keyed by 100–102. The avatar path runs from the dialog to camera or gallery,
 * then crop, then a JPEG written to app storage, then upload, with mCurrentPhotoFile carrying the
 * image between steps. Successful profile or avatar uploads save to shared preferences, broadcast
 * a change action and set RESULT_OK for the caller.
 */
package com.talletia.Talletia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetProfileRequest;
import com.talletia.network.json.UploadAvatarRequest;
import com.talletia.network.json.UploadProfileRequest;
import com.talletia.tools.ImageTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用户信息修改界面
 * 
 */
public class UserSettingActivity extends BaseActivity implements
		View.OnClickListener, NetworkClient {
	/**
	 * Request types echoed back in postResult. They are kept apart from the 100–102 activity
	 * request codes handled in onActivityResult.
	 */
	private static final int REQUEST_GET_PROFILE = 0;
	private static final int REQUEST_UPLOAD_PROFILE = 1;
	private static final int REQUEST_UPLOAD_AVATAR = 2;

	private UserInfoModel mUserinfo;
	private TextView mUsernameView;
	private RadioGroup mGenderRadioGroup;
	private UrlImageView mPhotoView;
	
	private static final int CAMERA_WITH_DATA = 100;
	private static final int PHOTO_PICK   = 101;
	private static final int PHOTO_CROP = 102;
	/**
	 * Crop output size in pixels, used for both width and height, so the avatar is a 150×150
	 * square.
	 */
	private static final int PHOTO_WIDTH = 150;
	/**
	 * Holds the current image across the photo steps: first the camera target or the picked file,
	 * then the cropped JPEG that is uploaded and renamed after a successful upload.
	 */
	private File mCurrentPhotoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserinfo = getIntent().getParcelableExtra("userinfo");
		setContentView(R.layout.activity_user_setting);
		initView();
		// Shows the passed-in profile at once, so the screen is filled while getProfileByNetwork
		// runs. A successful fetch then redraws it with the server copy.
		updateUI();
		getProfileByNetwork();
	}

	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.content_title);
		title.setText(R.string.title_user_setting);

		mUsernameView = (TextView) findViewById(R.id.activity_user_setting_username);
		mGenderRadioGroup = (RadioGroup) findViewById(R.id.activity_user_setting_gender_group);

		mPhotoView = (UrlImageView) findViewById(R.id.activity_user_setting_photo);
		findViewById(R.id.activity_user_setting_photo_layout).setOnClickListener(this);

		findViewById(R.id.activity_user_setting_save_btn).setOnClickListener(
				this);
		View change_password_layout = findViewById(R.id.activity_user_setting_change_password_layout);
		// The password row is usable only when the stored login type equals "Local"; for any other
		// type it is hidden.
		if (SharedPreferencesTools.getLoginType(this).equals("Local")) {
			change_password_layout.setOnClickListener(this);
		} else {
			change_password_layout.setVisibility(View.GONE);
		}
	}

	private void updateUI() {
		mUsernameView.setText(mUserinfo.name);
		int id = R.id.activity_user_setting_gender_radio_female;
		// Gender 1 checks the male button and any other value checks female, matching the save
		// branch, which maps a non-male selection to 2.
		if (mUserinfo.gender == 1) {
			id = R.id.activity_user_setting_gender_radio_male;
		}
		mGenderRadioGroup.check(id);

		int defRes = Tools.getDefaultUserAvatar(mUserinfo.gender);
		mPhotoView.setImagePath(mUserinfo.avatar_url, defRes, 40 * 1000);
	}

	@Override
	public void postResult(int requestType, int errCode, Object result) {
		// The progress dialog is dismissed before branching, so it closes on success and on error
		// for every request type.
		dismissProgressDialog();
		if (errCode == 0) {
			if(requestType == REQUEST_GET_PROFILE){
				mUserinfo = (UserInfoModel) result;
				updateUI();
			}else if(requestType == REQUEST_UPLOAD_AVATAR){
				Toast.makeText(this, R.string.upload_avatar_success, Toast.LENGTH_SHORT).show();
				// The upload result's toString becomes the new avatar URL, and it is also saved to
				// preferences and shown in the photo view below.
				mUserinfo.avatar_url = result.toString();
				// The uploaded JPEG is moved into the app files directory under the name
				// Tools.getFileNameFromUrl derives from the new URL.
				String name= Tools.getFileNameFromUrl(mUserinfo.avatar_url);
				File file = new File(getFilesDir(), name);
				mCurrentPhotoFile.renameTo(file);
				SharedPreferencesTools.setUserAvatar(this, mUserinfo.avatar_url);
				int defRes = Tools.getDefaultUserAvatar(mUserinfo.gender);
				mPhotoView.setImagePath(mUserinfo.avatar_url, defRes, 40 * 1000);
				
				// RESULT_OK is set without finishing, so the screen stays open; when the user
				// leaves, the profile screen reloads its header from preferences.
				setResult(Activity.RESULT_OK);
				Intent intent = new Intent("Talletia.Action.User.Avatar.Change");
				sendBroadcast(intent);
				
			}else if (requestType == REQUEST_UPLOAD_PROFILE) {
				// Saves mUserinfo, which onClick already updated with the new name and gender
				// before the upload.
				SharedPreferencesTools.saveUserInfo(this, mUserinfo);
				
				Intent intent = new Intent("Talletia.Action.User.Profile.Change");
				sendBroadcast(intent);
				
				setResult(Activity.RESULT_OK);
				Toast.makeText(this, R.string.update_profile_success, Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			// For any request type a nonzero errCode only goes to showError; no field or
			// preference changes.
			showError(errCode);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_user_setting_photo_layout:
			showSelectDialog();
			break;
		case R.id.activity_user_setting_change_password_layout:
			Intent intent = new Intent(UserSettingActivity.this,
					ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.activity_user_setting_save_btn:
			// The name is trimmed, so "   " counts as empty. It then only shows the nick_empty
			// toast and sends no request.
			String username = mUsernameView.getText().toString().trim();
			int checkedId = mGenderRadioGroup.getCheckedRadioButtonId();
			int gender = 2;
			if (checkedId == R.id.activity_user_setting_gender_radio_male) {
				gender = 1;
			}

			if (username.length() == 0) {
				Toast.makeText(this, R.string.nick_empty, Toast.LENGTH_SHORT)
						.show();
			} else {
				// mUserinfo is changed before the upload starts. If the upload fails, this object
				// keeps the edits while preferences keep the old values.
				mUserinfo.name = username;
				mUserinfo.gender = gender;
				uploadProfileByNetwork();
			}
			break;
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	private void getProfileByNetwork() {
		// Without a connection only a toast appears: no progress dialog opens and postResult is
		// not called for that attempt. The two upload methods below follow the same pattern.
		boolean available = Tools.getConnectNetState(this);
		if (available) {
			showProgressDialog(R.string.get_user_profile);
			GetProfileRequest request = new GetProfileRequest(this,
					REQUEST_GET_PROFILE);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(-1);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void uploadProfileByNetwork() {
		boolean available = Tools.getConnectNetState(this);
		if (available) {
			showProgressDialog(R.string.update_user_profile);
			UploadProfileRequest request = new UploadProfileRequest(this,
					REQUEST_UPLOAD_PROFILE);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mUserinfo);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	void uploadPhotoByNetwork(File file){
		boolean available = Tools.getConnectNetState(this);
		if (available) {
			showProgressDialog(R.string.upload_avatar);
			UploadAvatarRequest request = new UploadAvatarRequest(this,
					REQUEST_UPLOAD_AVATAR);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(file);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}
	private void showSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cycling_photo_edit_add_photo);
		builder.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, this.getResources().getStringArray(R.array.select_photo_array)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the camera and any other index opens the gallery. Without
						// external storage the camera choice only writes a log entry, and the user
						// sees nothing.
						switch(which){
						case 0:
							if(Tools.isExternalStorageAvailable()){
								doTakePhoto();
							}else{
								MyLog.e("doPickPhotoAction", "没有SD卡");
							}
							break;
						default:
							doPickPhotoFromGallery();
							break;
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Opens the user's default photo gallery and
	 * lets the user choose a picture.
	 */
	protected void doPickPhotoFromGallery() {
		try {
	
			// Launch picker to choose photo
			final Intent intent = getPhotoPickIntent();
			// The picked image returns to onActivityResult as PHOTO_PICK. If no app handles the
			// intent, the catch shows a toast instead.
			startActivityForResult(intent, PHOTO_PICK);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_camera_app_found,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Creates an intent to pick a photo
	 *
	 * @return photo pick intent
	 */
	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
        return intent;
	}
	/**
	 * Constructs an intent for image cropping.
	 */
	public Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		// Asks for a square crop: aspect 1:1 and PHOTO_WIDTH for both output sizes. return-data
		// requests the bitmap in the result's "data" extra, which the PHOTO_CROP branch reads.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PHOTO_WIDTH);
		intent.putExtra("outputY", PHOTO_WIDTH);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		return intent;
	}	
	/**
	 * Let's the user take a photo with camera.
	 */
	protected void doTakePhoto() {
		try {
			// Launch camera to take photo
			mCurrentPhotoFile = ImageTools.generateRandomCameraPath();
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_camera_app_found, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Constructs an intent for capturing a photo and storing it in a temporary location.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case CAMERA_WITH_DATA://拍照
			if(resultCode == Activity.RESULT_OK){
				doCropPhoto(mCurrentPhotoFile);
			}
			break;
		case PHOTO_PICK://选择照片
			if(resultCode == Activity.RESULT_OK){
				// The content Uri is turned into a file path because the crop intent is built with
				// Uri.fromFile. A null path ends the flow with pick_photo_failed.
				Uri uri = data.getData();
				String photoPath = ImageTools.getPhotoPathFromUri(this, uri);
				if(photoPath != null){
					mCurrentPhotoFile = new File(photoPath);
					doCropPhoto(mCurrentPhotoFile);
				}else{
					Toast.makeText(this, R.string.pick_photo_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case PHOTO_CROP://裁剪照片
			if(resultCode == Activity.RESULT_OK){
				// With return-data set, the cropped bitmap comes back in the "data" extra. A null
				// bitmap shows crop_photo_failed and uploads nothing.
				Bitmap bmp = data.getParcelableExtra("data");
				if(bmp != null){
					// Written at JPEG quality 100 to the fixed name avatar.jpg, so each crop
					// overwrites the previous one until a successful upload renames it.
					mCurrentPhotoFile = new File(getFilesDir(), "avatar.jpg");
					FileOutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(mCurrentPhotoFile);
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						outputStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 上传头像
					uploadPhotoByNetwork(mCurrentPhotoFile);
				}else{
					Toast.makeText(this, R.string.crop_photo_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	private void doCropPhoto(File f) {
	    try {
	    	// Both camera and gallery images pass through here. If no crop activity exists,
	    	// crop_activity_not_found is shown and the flow stops.
	    	final Intent intent = getCropImageIntent(Uri.fromFile(f));
	        startActivityForResult(intent, PHOTO_CROP);
	    } catch (ActivityNotFoundException e) {
	    	Toast.makeText(this, R.string.crop_activity_not_found, Toast.LENGTH_LONG).show();
	    }
	}
}
