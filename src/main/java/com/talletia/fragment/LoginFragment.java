/*
 * Shows the login form: checks that phone and password are not blank, sends a LoginRequest, and
 * handles its answer in postResult. On success it stores the login info, broadcasts a login action
 * and finishes the activity with RESULT_OK, while the push agent is enabled and, once registered,
 * given the user's uid as an alias. The forgotten-password link swaps in ResetPasswordFragment on
 * the back stack, and the title bar buttons pop that stack or finish the activity.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia.R;
import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.LoginRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class LoginFragment extends BaseFragment implements View.OnClickListener, NetworkClient {

	/**
	 * Passed with the request and checked in postResult to tell this request's answer apart.
	 */
	private static final int NETWORK_REQUEST_CODE_LOGIN = 0;
	private EditText mPhoneEdit, mPasswordEdit;
	private PushAgent mPushAgent;

	public LoginFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept from onCreate so that postResult can enable push and set the alias after a login.
		mPushAgent = PushAgent.getInstance(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView forgetPassword = (TextView) findViewById(R.id.fragment_login_forget_password);
		Paint paint = forgetPassword.getPaint();
		// ORs the underline and anti-alias flags into the existing paint flags, so the other flags
		// stay set.
		paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		forgetPassword.setOnClickListener(this);
		((TextView) findViewById(R.id.layout_fragment_dialog_title)).setText(R.string.login);
		findViewById(R.id.layout_fragment_dialog_title_back_btn).setOnClickListener(this);
		findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		findViewById(R.id.fragment_login).setOnClickListener(this);

		mPhoneEdit = (EditText) findViewById(R.id.fragment_login_phone);
		mPasswordEdit = (EditText) findViewById(R.id.fragment_login_password);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void postResult(int requestType, int errorCode, Object resultData) {
		// Closes the progress dialog opened in loginByNetwork, whether the login worked or not.
		dismissProgressDialog();
		if (errorCode == 0) {
			if (requestType == NETWORK_REQUEST_CODE_LOGIN) {
				Activity activity = getActivity();
				final LoginModel info = (LoginModel) resultData;
				// The alias can only be set once registration reports back, so it is added inside
				// the callback, using the uid from the login result.
				mPushAgent.enable(new IUmengRegisterCallback() {
					@Override
					public void onRegistered(String registrationId) {
						try {
							mPushAgent.addAlias(String.valueOf(info.userinfo.uid), "TALLETIA_UID");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// The fragment may have been detached by the time the answer arrives; then nothing
				// is saved or finished, though push is still enabled.
				if (activity != null) {
					SharedPreferencesTools.saveLoginInfo(activity, info);
					showToast(R.string.login_success);
					activity.sendBroadcast(new Intent("Talletia.Action.Login"));
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		} else {
			showError(errorCode);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_fragment_dialog_title_back_btn :
				// Returns to the previous fragment on the back stack.
				getFragmentManager().popBackStack();
				break;
			case R.id.layout_fragment_dialog_title_finish_btn :
				getActivity().finish();
				break;
			case R.id.fragment_login_forget_password :
				// Replaces the login form in the activity's root container and adds it to the back
				// stack, so the back button returns here.
				getFragmentManager().beginTransaction().replace(R.id.activity_login_root, new ResetPasswordFragment()).addToBackStack(null).commit();
				break;
			case R.id.fragment_login :
				Activity activity = getActivity();
				String username = mPhoneEdit.getText().toString().trim();
				String password = mPasswordEdit.getText().toString().trim();
				// Both fields are trimmed, so spaces alone count as empty; the phone is checked
				// before the password, and only when both are filled is a request sent.
				if (username.equals("")) {
					Toast.makeText(activity, R.string.phone_empty, Toast.LENGTH_SHORT).show();
				} else {
					if (password.equals("")) {
						Toast.makeText(activity, R.string.password_empty, Toast.LENGTH_SHORT).show();
					} else {
						loginByNetwork(username, password);
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard, using the tapped button's window token, once
						// the request has been sent.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				break;
		}
	}

	void loginByNetwork(String username, String password) {
		// Offline, only a toast is shown, with no progress dialog and no request.
		boolean flag = Tools.getConnectNetState(getActivity());
		if (flag) {
			showProgressDialog(R.string.do_login);
			LoginRequest request = new LoginRequest(this, NETWORK_REQUEST_CODE_LOGIN);// 请求信息
			request.setData(username, password);
			request.execute();
			// Hands the running request to the base class.
			setNetworkRequest(request);
		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
}
