/*
 * Shows one photo passed in the "photo" extra, scaled down, with its formatted timestamp, and lets
 * the user add a description. Save writes the trimmed description into that same photo object and
 * hands it back to the caller as an `RESULT_OK` result. Cancel closes the screen without setting
 * any result.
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

public class CyclingPhotoAddActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText mDescriptionEdit;
	private PhotoModel mPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cycling_photo_add);
		
		// The extra must be read before `initView`, because `initView` immediately uses `mPhoto`'s
		// path and timestamp.
		mPhoto = getIntent().getParcelableExtra("photo");

		initView();
	}

	private void initView() {
		mDescriptionEdit = (EditText) findViewById(R.id.activity_cycling_photo_add_description);

		findViewById(R.id.activity_cycling_photo_add_cancel)
				.setOnClickListener(this);
		findViewById(R.id.activity_cycling_photo_add_save).setOnClickListener(
				this);

		// 加载图片
		ImageView iv = (ImageView) findViewById(R.id.activity_cycling_photo_add_photo);
		Bitmap bitmap = ImageTools.loadScaleBitmap(mPhoto.path, 480*640);
		iv.setImageBitmap(bitmap);

		// 时间
		TextView tv = (TextView) findViewById(R.id.activity_cycling_photo_add_datetime);
		tv.setText(Tools.formatTime(mPhoto.timestamp));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_cycling_photo_add_cancel:
			// No `setResult` call is made here, so the caller receives the default canceled result
			// and no photo.
			finish();
			break;

		case R.id.activity_cycling_photo_add_save:
			// `trim` drops leading and trailing spaces, so an entry of only spaces is saved as an
			// empty description.
			mPhoto.description = mDescriptionEdit.getText().toString().trim();

			Intent data = new Intent();
			data.putExtra("photo", mPhoto);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

}
