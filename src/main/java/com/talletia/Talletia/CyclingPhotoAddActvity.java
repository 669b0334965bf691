/*
 * Shows one photo passed in the launching intent's "photo" extra, with its formatted time and a
 * description box. Cancel just finishes. Save writes the trimmed description into that same
 * PhotoModel and returns it under "photo" with RESULT_OK.
 */
package com.talletia.Talletia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.model.PhotoModel;
import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;

public class CyclingPhotoAddActvity extends BaseActivity implements
		View.OnClickListener {
	private PhotoModel mPhoto;
	private EditText mDescriptionEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycling_photo_add);

		// The "photo" extra must be present, because initView reads its path and timestamp
		// straight away.
		mPhoto = getIntent().getParcelableExtra("photo");

		initView();
	}

	private void initView() {
		mDescriptionEdit = (EditText) findViewById(R.id.activity_cycling_photo_add_description);

		findViewById(R.id.activity_cycling_photo_add_cancel)
				.setOnClickListener(this);
		findViewById(R.id.activity_cycling_photo_add_save)
				.setOnClickListener(this);

		ImageView photo = (ImageView) findViewById(R.id.activity_cycling_photo_add_photo);
		// The bitmap is loaded through ImageTools with 640 * 480 = 307200 as the bound, instead of
		// being decoded directly.
		Bitmap bitmap = ImageTools.loadScaleBitmap(mPhoto.path, 640 * 480);
		photo.setImageBitmap(bitmap);

		TextView datetime = (TextView) findViewById(R.id.activity_cycling_photo_add_datetime);
		datetime.setText(Tools.formatTime(mPhoto.timestamp));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// No setResult is called here, so the caller gets Android's default RESULT_CANCELED.
		case R.id.activity_cycling_photo_add_cancel: {
			finish();
		}
			break;
		case R.id.activity_cycling_photo_add_save: {
			String desc = mDescriptionEdit.getText().toString().trim();
			// An emptied box stores "" rather than null.
			mPhoto.description = desc;

			Intent data = new Intent();
			data.putExtra("photo", mPhoto);
			setResult(RESULT_OK, data);
			finish();
		}
			break;
		default:
			break;
		}
	}

}
