/*
 * Lets a user lease a bicycle from a scanned code passed as the "code" extra. The code is split
 * into a manager box number and a pillar, and both are displayed. Once the phone and password pass
 * basic checks, they are sent with the box and pillar in a LeaseBicycleRequest; the result is only
 * logged.
 */
package com.talletia.Talletia;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.network.NetworkClient;
import com.talletia.network.xml.LeaseBicycleRequest;

public class LeaseActivity extends BaseActivity implements View.OnClickListener, NetworkClient {
	
	private String mMgrBoxNo;
	private String mPillar;
	
	private EditText mPhone;
	private EditText mPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a "code" extra, a toast is shown and finish is called.
		if (!getIntent().hasExtra("code")) {
			Toast.makeText(this, R.string.parameter_error, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String code = getIntent().getExtras().getString("code");
			// The first and last characters are dropped and the rest is split at the first '-':
			// "[12-7]" gives box "12" and pillar "7". A code with no '-' gives index -1, and the
			// substring call throws.
			int index = code.indexOf("-");
			mMgrBoxNo = code.substring(1,index);
			mPillar = code.substring(index+1,code.length()-1);
		}
		
		setContentView(R.layout.activity_lease);
		initView();
	}
	
	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.title_lease_bicycle);
		
		TextView mar = (TextView) findViewById(R.id.activity_lease_mar_box_no);
		mar.setText(mMgrBoxNo);
		TextView pillar = (TextView) findViewById(R.id.activity_lease_mar_pillar);
		pillar.setText(mPillar);
		
		findViewById(R.id.unlock).setOnClickListener(this);
		
		mPhone = (EditText) findViewById(R.id.activity_lease_phone);
		mPassword = (EditText) findViewById(R.id.activity_lease_password);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.unlock:
			String phone = mPhone.getText().toString().trim();
			String password = mPassword.getText().toString().trim();
			// The only phone check is a length of exactly 11 characters after trimming; the
			// content is not examined.
			if (phone.length() != 11) {
				Toast.makeText(this, "手机号格式不对", Toast.LENGTH_SHORT).show();
			} else if (password.length() == 0) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				showProgressDialog("正在请求借车");
				// Request code 0 is passed, but postResult does not look at requestCode.
				LeaseBicycleRequest request = new LeaseBicycleRequest(this, 0);
				request.setData(phone,password,mMgrBoxNo,mPillar);
				request.execute();
			}
			break;
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// The result only closes the progress dialog and is logged with its resultCode; nothing is
		// shown to the user.
		dismissProgressDialog();
		
		Log.v("devtag", "get result " + resultCode);
	}

}
