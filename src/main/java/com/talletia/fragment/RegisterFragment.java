/*
 * Collects a nickname, password, verification code and gender for the phone number passed in the
 * fragment arguments, checks them, and sends a registration request. Taps go through onClick to
 * getVerifyCodeByNetwork or registerByNetwork, which start requests with this fragment as the
 * NetworkClient; both replies come back to postResult tagged with their request code. The
 * send-code link is driven by a one-second countdown held in mVerifyTime, started when the
 * fragment is first created and again after each successful code request. A successful
 * registration stores the returned login info, broadcasts a login action and finishes the host
 * activity with RESULT_OK.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia.R;
import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetVerifyCodeRequest;
import com.talletia.network.json.RegisterRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

public class RegisterFragment extends BaseFragment implements View.OnClickListener, NetworkClient, CompoundButton.OnCheckedChangeListener {
	/**
	 * Request codes given to each request and passed back as the what argument of postResult,
	 * which uses them to tell the two kinds of reply apart.
	 */
	private static final int REQUEST_CODE_GET_VERIFY_CODE = 0;
	private static final int REQUEST_CODE_REGISTER = 1;
	
	/**
	 * Phone number read from the "phone" argument in onCreate; it is sent with both the code
	 * request and the registration request.
	 */
	private String mPhone;
	private EditText mNicknameEdit;
	private EditText mPasswordEdit;
	private EditText mVerifyCodeEdit;
	private TextView mSendVerifyCodeView;
	private RadioGroup mGenderGroup;
	
	/**
	 * Seconds left before the send-code link is enabled again; the countdown runnable decrements
	 * it, and it is reset to 60 whenever a countdown starts.
	 */
	private int mVerifyTime = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needs arguments to have been set on the fragment; a Bundle with no "phone" key returns
		// null, which then goes into both requests.
		mPhone = getArguments().getString("phone");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSendVerifyCodeView = (TextView) findViewById(R.id.fragment_register_send_verify_code_btn);
		// Underline the "send verify code" link text
		Paint paint = mSendVerifyCodeView.getPaint();
		paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		
		mSendVerifyCodeView.setOnClickListener(this);
		
		((TextView)findViewById(R.id.layout_fragment_dialog_title)).setText(R.string.register);
		findViewById(R.id.layout_fragment_dialog_title_back_btn).setOnClickListener(this);
		findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		findViewById(R.id.fragment_register_done_btn).setOnClickListener(this);
		
		mGenderGroup = (RadioGroup) findViewById(R.id.fragment_register_gender_group);
		
		// The link starts disabled with a 60-second countdown only on a fresh creation; a restored
		// instance starts no countdown here.
		if (savedInstanceState == null) {
			mSendVerifyCodeView.setEnabled(false);
			mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, 60));
			mVerifyTime = 60;
			// Each tick runs a second later, decrements mVerifyTime and reposts itself while the
			// value is above zero. Starting from 60, the first tick shows 59, and the sixtieth
			// tick reaches 0, shows the resend text and enables the link, about 60 seconds after
			// the start.
			mSendVerifyCodeView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// After the fragment is detached, getActivity() is null, so the tick neither
					// touches the views nor reposts itself, which ends the chain.
					if (getActivity() != null) {
						mVerifyTime -= 1;
						if (mVerifyTime > 0) {
							mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, mVerifyTime));
							mSendVerifyCodeView.postDelayed(this, 1000);
						} else {
							mSendVerifyCodeView.setText(R.string.resend_verify_code);
							mSendVerifyCodeView.setEnabled(true);
						}
					}
				}
			}, 1000);
		}
		
		// Toggling this box switches the password field between hidden and visible through
		// onCheckedChanged.
		CheckBox check = (CheckBox) findViewById(R.id.fragment_register_password_visible);
		check.setOnCheckedChangeListener(this);
		
		mVerifyCodeEdit = (EditText) findViewById(R.id.fragment_register_verify_code);
		mNicknameEdit = (EditText) findViewById(R.id.fragment_register_nickname);
		mPasswordEdit = (EditText) findViewById(R.id.fragment_register_password);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container, false);

		return view;
	}
	
	@Override
	public void postResult(int what, int errCode, Object msg) {
		// Dismissed for every reply, because both request methods show a progress dialog before
		// executing.
		dismissProgressDialog();
		if (what == REQUEST_CODE_GET_VERIFY_CODE) {
			// A String message from the server is shown on success as well as on failure; the
			// instanceof test also rejects null.
			if (msg != null && msg instanceof String) {
				Toast.makeText(getActivity(), msg.toString(), Toast.LENGTH_SHORT).show();
			}
			// errCode 0 means the code was sent, so the same 60-second countdown as on first
			// creation is restarted.
			if (errCode == 0) {
				mSendVerifyCodeView.setEnabled(false);
				mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, 60));
				mVerifyTime = 60;
				mSendVerifyCodeView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (getActivity() != null) {
							mVerifyTime -= 1;
							if (mVerifyTime > 0) {
								mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, mVerifyTime));
								mSendVerifyCodeView.postDelayed(this, 1000);
							} else {
								mSendVerifyCodeView.setText(R.string.resend_verify_code);
								mSendVerifyCodeView.setEnabled(true);
							}
						}
					}
				}, 1000);
			} else {
				// On failure the link goes back to its first label and is enabled, so the user can
				// retry at once.
				mSendVerifyCodeView.setText(R.string.get_verify_code);
				mSendVerifyCodeView.setEnabled(true);
			}
		} else if (REQUEST_CODE_REGISTER == what) {
			dismissProgressDialog();
			if (errCode == 0) {
				// On success msg must be a LoginModel, or this cast throws.
				LoginModel loginInfo = (LoginModel) msg;
				Activity activity = getActivity();
				SharedPreferencesTools.saveLoginInfo(activity, loginInfo);
				// Broadcasts the login action, then returns RESULT_OK to whatever started the
				// activity before finishing it.
				activity.sendBroadcast(new Intent("Talletia.Action.Login"));
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else {
				if (msg != null && msg instanceof String) {
					Toast.makeText(getActivity(), msg.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fragment_register_send_verify_code_btn:
			getVerifyCodeByNetwork();
			break;
		case R.id.fragment_register_done_btn: {
			// Fields are trimmed and checked in the order nickname, verification code, password.
			// The first empty one shows its toast and returns, so each tap shows only one message.
			// Trimming also removes leading and trailing spaces from the password that is sent.
			String nickname = mNicknameEdit.getText().toString().trim();
			if (nickname.length() == 0) {
				Toast.makeText(getActivity(), R.string.username_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String password = mPasswordEdit.getText().toString().trim();
			String verifyCode = mVerifyCodeEdit.getText().toString().trim();
			if (verifyCode.length() == 0) {
				Toast.makeText(getActivity(), R.string.verify_code_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (password.length() == 0) {
				Toast.makeText(getActivity(), R.string.password_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Gender: 1 = male, 2 = female
			registerByNetwork(verifyCode, nickname, password, mGenderGroup.getCheckedRadioButtonId() == R.id.fragment_register_gender_radio_male ? 1 : 2);
			
			break;
		}
		case R.id.layout_fragment_dialog_title_back_btn:
			// Goes back to the previous fragment on the back stack and keeps the activity open;
			// the finish button closes the whole activity instead.
			getFragmentManager().popBackStack();
			break;
		case R.id.layout_fragment_dialog_title_finish_btn:
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean checked) {
		// Changing the input type can move the cursor, so its position is saved first and restored
		// afterwards. getSelectionEnd returns -1 when the field has no selection, and the check
		// skips that case.
		int cursorPos = mPasswordEdit.getSelectionEnd();
		mPasswordEdit.setInputType((checked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
		if (cursorPos >= 0) {
			mPasswordEdit.setSelection(cursorPos);
		}
	}
	
	/**
	 * When offline only a toast is shown and no request is sent. The result arrives in postResult
	 * as REQUEST_CODE_GET_VERIFY_CODE.
	 */
	private void getVerifyCodeByNetwork() {
		// When online, the progress dialog is shown before the request executes, so postResult
		// always has a dialog to dismiss.
		boolean isOnline = Tools.getConnectNetState(getActivity());
		if (isOnline) {
			showProgressDialog(R.string.getting_verify_code);
			GetVerifyCodeRequest request = new GetVerifyCodeRequest(this, REQUEST_CODE_GET_VERIFY_CODE);
			request.setData(mPhone);
			request.execute();
		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The result arrives in postResult as REQUEST_CODE_REGISTER, with a LoginModel on success.
	 */
	private void registerByNetwork(String verifyCode, String nickname, String password, int gender) {
		boolean isOnline = Tools.getConnectNetState(getActivity());
		if (isOnline) {
			showProgressDialog(R.string.do_register);
			RegisterRequest request = new RegisterRequest(this, REQUEST_CODE_REGISTER);
			// setData takes phone, password, code, nickname, gender, which is not the order of
			// this method's own parameters.
			request.setData(mPhone, password, verifyCode, nickname, gender);
			request.execute();
		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
}
