/*
 * Lets a user reset a password by phone number: a verification code is requested for the typed
 * number, then the number, new password and code are sent together. onClick checks the input and
 * calls getVerifyCodeByNetwork or resetPwdByNetwork. Each of these shows a progress dialog, starts
 * a request with this fragment as the NetworkClient and passes the request to setNetworkRequest.
 * Replies arrive in postResult, keyed by request code. A sent code starts a 60-second countdown on
 * the send link through mVerifyTime, and a successful reset pops this fragment off the back stack.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia.R;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetResetPwdVerifyCodeRequest;
import com.talletia.network.json.ResetPasswordRequest;
import com.talletia.tools.Tools;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener, NetworkClient, CompoundButton.OnCheckedChangeListener {
	/**
	 * Request codes passed back as the what argument of postResult, which uses them to tell a code
	 * reply from a reset reply.
	 */
	private static final int REQUEST_CODE_GET_VERIFY_CODE = 0;
	private static final int REQUEST_CODE_RESET_PASSWORD = 1;
	private EditText mPhoneEdit;
	private EditText mVerifyCodeEdit;
	private EditText mPasswordEdit;
	
	private TextView mSendVerifyCodeView;
	
	/**
	 * Seconds remaining in the resend countdown; only the countdown started in postResult changes
	 * it.
	 */
	private int mVerifyTime = 60;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reset_password, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((TextView)findViewById(R.id.layout_fragment_dialog_title)).setText(R.string.title_reset_password);
		findViewById(R.id.layout_fragment_dialog_title_back_btn).setOnClickListener(this);
		findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		findViewById(R.id.fragment_reset_password_done_btn).setOnClickListener(this);
		
		mPhoneEdit = (EditText) findViewById(R.id.fragment_reset_password_phone);
		mVerifyCodeEdit = (EditText) findViewById(R.id.fragment_reset_password_verify_code);
		mPasswordEdit = (EditText) findViewById(R.id.fragment_reset_password);
		
		CheckBox visible = (CheckBox) findViewById(R.id.fragment_reset_password_visible);
		visible.setOnCheckedChangeListener(this);
		
		// No countdown starts here; the link keeps its layout state until the first code request
		// succeeds.
		mSendVerifyCodeView = (TextView) findViewById(R.id.fragment_reset_password_send_verify_code);
		// Underline the "send verify code" link text
		Paint paint = mSendVerifyCodeView.getPaint();
		paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		mSendVerifyCodeView.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean checked) {
		// The cursor position is saved before setInputType, which can move it, and restored
		// afterwards; a value of -1 (no selection) is skipped.
		int cursorPos = mPasswordEdit.getSelectionEnd();
		mPasswordEdit.setInputType((checked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
		if (cursorPos >= 0) {
			mPasswordEdit.setSelection(cursorPos);
		}
	}

	@Override
	public void postResult(int what, int errCode, Object msg) {
		// Both request methods show a progress dialog before executing, so every reply dismisses
		// it first.
		dismissProgressDialog();
		if (REQUEST_CODE_GET_VERIFY_CODE == what) {
			// On success a fixed verify_code_sent toast is shown rather than any server text, and
			// the link is then disabled for 60 seconds.
			if (errCode == 0) {
				showToast(R.string.verify_code_sent);
				
				mSendVerifyCodeView.setEnabled(false);
				mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, 60));
				mVerifyTime = 60;
				// Each tick decrements mVerifyTime and reposts itself on the link while the value
				// is above zero. Starting from 60, the sixtieth tick reaches 0, restores the
				// resend label and enables the link. A null getActivity() after detachment stops
				// the chain.
				mVerifyCodeEdit.postDelayed(new Runnable() {
					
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
				// Failures are reported through showError with the numeric code, and the link is
				// left as it was.
				showError(errCode);
			}
		} else if (REQUEST_CODE_RESET_PASSWORD == what) {
			if (errCode == 0) {
				showToast(R.string.reset_password_successed);
				// After a successful reset the fragment pops itself, which returns to the previous
				// screen.
				getFragmentManager().popBackStack();
			} else {
				showError(errCode);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fragment_reset_password_send_verify_code: {
			// The trimmed phone must be non-empty and exactly 11 characters long; an empty field
			// gets its own message before the length check.
			String phone = mPhoneEdit.getText().toString().trim();
			if (phone.length() == 0) {
				Toast.makeText(getActivity(), R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (phone.length() != 11) {
				Toast.makeText(getActivity(), R.string.phone_number_invalid_format, Toast.LENGTH_SHORT).show();
				return;
			}
			
			getVerifyCodeByNetwork(phone);
			break;
		}
		// Applies the same phone rules as the send-code case, then checks the password before the
		// verification code. Each failure shows one toast and returns without sending anything.
		case R.id.fragment_reset_password_done_btn: {
			Activity activity = getActivity();
			String phone = mPhoneEdit.getText().toString().trim();
			if (phone.length() == 0) {
				Toast.makeText(activity, R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (phone.length() != 11) {
				Toast.makeText(activity, R.string.phone_number_invalid_format, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String password = mPasswordEdit.getText().toString().trim();
			String verifyCode = mVerifyCodeEdit.getText().toString().trim();
			if (password.length() == 0) {
				Toast.makeText(activity, R.string.password_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (verifyCode.length() == 0) {
				Toast.makeText(activity, R.string.verify_code_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			resetPwdByNetwork(phone, password, verifyCode);
			break;
		}
		case R.id.layout_fragment_dialog_title_back_btn:
			getFragmentManager().popBackStack();
			break;
		case R.id.layout_fragment_dialog_title_finish_btn:
			getActivity().finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * When offline, only a toast is shown. Otherwise the reply reaches postResult as
	 * REQUEST_CODE_RESET_PASSWORD.
	 */
	void resetPwdByNetwork(String phone, String password, String verifyCode) {
		boolean isOnline = Tools.getConnectNetState(getActivity());
		if (isOnline) {
			showProgressDialog(R.string.sending_request);
			ResetPasswordRequest request = new ResetPasswordRequest(this, REQUEST_CODE_RESET_PASSWORD);
			request.setData(phone, password, verifyCode);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the typed phone number to request a reset code. The reply reaches postResult as
	 * REQUEST_CODE_GET_VERIFY_CODE, and when offline only a toast is shown.
	 */
	void getVerifyCodeByNetwork(String phone) {
		boolean isOnline = Tools.getConnectNetState(getActivity());
		if (isOnline) {
			showProgressDialog(R.string.getting_verify_code);
			GetResetPwdVerifyCodeRequest request = new GetResetPwdVerifyCodeRequest(this, REQUEST_CODE_GET_VERIFY_CODE);
			request.setData(phone);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
}
