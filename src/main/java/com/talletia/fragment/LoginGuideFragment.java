/*
 * Runs the login and registration screen, with two panes in one layout: a guide pane that takes a
 * phone number or starts a Weibo, QQ or WeChat login, and a register pane for the verification
 * code, nickname, password and gender. Clicks on either pane go through onClick and start a
 * network request. Each request's result comes back through postResult, which tells them apart by
 * request code. The phone number becomes mPhone only after a code is sent, and the register and
 * resend steps read it from there. Any successful login or registration saves the result, sends a
 * login broadcast, binds a push alias to the user id and finishes the host activity with
 * RESULT_OK.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.talletia.network.json.OauthRequest;
import com.talletia.network.json.RegisterRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGuideFragment extends BaseFragment implements View.OnClickListener, NetworkClient,CompoundButton.OnCheckedChangeListener{

	/**
	 * Request codes passed to each request and compared in postResult to pick which result
	 * arrived.
	 */
	private static final int NETWORK_REQUEST_GET_VERIFY_CODE = 0;
	private static final int NETWORK_REQUEST_CODE_OAUTH = 1;
	private static final int NETWORK_REQUEST_CODE_REGISTER = 2;

	private IWXAPI mWXAPI;

	private View mLoginGuideRoot;
	private View mRegisterRoot;

	private EditText mPhoneEdit;
	private TextView mPrivacyView;
	private TextView mSendVerifyCodeView;
	private EditText mVerifyCodeEdit;
	private EditText mNicknameEdit;
	private EditText mPasswordEdit;
	private RadioGroup mGenderGroup;

	/**
	 * Seconds left before the code can be sent again; postResult resets it to 60 and its timer
	 * counts down once per second.
	 */
	private int mVerifyTime = 60;
	private long exitTime = 0L;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	/**
	 * Phone number that last got a verification code; resend and registration both read this
	 * field, not the edit box.
	 */
	private String mPhone;
	/**
	 * Receives the WeChat authorization code as a broadcast. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mWXOauthReceiver;
	private PushAgent mPushAgent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the WeChat handle is made here; the WeChat request itself is sent from onClick.
		mWXAPI = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", true);

		WeiboAuth weiboAuth = new WeiboAuth(getActivity(), "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// Weibo single sign-on gets its result back through authorizeCallBack, so it must exist
		// before any activity result is forwarded.
		mSsoHandler = new SsoHandler(getActivity(), weiboAuth);

		mWXOauthReceiver = new WXOauthReceiver();
		IntentFilter filter = new IntentFilter("Talletia.Action.Login.Wechat");
		// Only senders signed like this app, as WXEntryActivity is, reach the login exchange.
		getActivity().registerReceiver(mWXOauthReceiver, filter, "com.talletia.Talletia.permission.LOGIN", null);

		mPushAgent = PushAgent.getInstance(getActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is an inner class, so leaving it
		// registered would keep this fragment reachable from the activity.
		getActivity().unregisterReceiver(mWXOauthReceiver);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any "from" argument, whatever its value, hides the guide title and shows the hint
		// instead.
		boolean loginFromEdit = false;
		Bundle b = getArguments();
		if(b != null && b.containsKey("from")){
			loginFromEdit = true;
		}//end if 
		
		mLoginGuideRoot = findViewById(R.id.fragment_login_guide_root);
		mRegisterRoot = findViewById(R.id.fragment_register_root);

		TextView title = (TextView) mLoginGuideRoot.findViewById(R.id.layout_fragment_dialog_title);
		if(loginFromEdit){
			title.setVisibility(View.GONE);
			findViewById(R.id.fragment_login_guide_hint).setVisibility(View.VISIBLE);
		}else{
			title.setText(R.string.register);
		}//end if else
		
		mLoginGuideRoot.findViewById(R.id.layout_fragment_dialog_title_back_btn).setVisibility(View.INVISIBLE);
		mLoginGuideRoot.findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		
		findViewById(R.id.fragment_login_guide_register).setOnClickListener(this);
		TextView login = (TextView) findViewById(R.id.fragment_login_guide_login);
		login.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		login.setOnClickListener(this);
		findViewById(R.id.fragment_login_guide_weibo).setOnClickListener(this);
		findViewById(R.id.fragment_login_guide_qq).setOnClickListener(this);
		findViewById(R.id.fragment_login_guide_wechat).setOnClickListener(this);

		mPhoneEdit = (EditText) findViewById(R.id.fragment_login_guide_phone);
		mSendVerifyCodeView = (TextView) findViewById(R.id.fragment_register_send_verify_code_btn);
		Paint paint = mSendVerifyCodeView.getPaint();
		paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		mSendVerifyCodeView.setOnClickListener(this);

		// Both panes include the same title layout, so each lookup is scoped to its own root to
		// reach the right title and buttons.
		TextView registerTitle = (TextView) mRegisterRoot.findViewById(R.id.layout_fragment_dialog_title);
		registerTitle.setText(R.string.register);
		
		// Back on the register pane returns to the guide pane; finish on either pane closes the
		// activity.
		mRegisterRoot.findViewById(R.id.layout_fragment_dialog_title_back_btn).setOnClickListener(this);
		mRegisterRoot.findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		
		findViewById(R.id.fragment_register_done_btn).setOnClickListener(this);
		mGenderGroup = (RadioGroup) findViewById(R.id.fragment_register_gender_group);

		CheckBox checkbox = (CheckBox) findViewById(R.id.fragment_register_password_visible);
		checkbox.setOnCheckedChangeListener(this);
		mVerifyCodeEdit = (EditText) findViewById(R.id.fragment_register_verify_code);
		mNicknameEdit = (EditText) findViewById(R.id.fragment_register_nickname);
		mPasswordEdit = (EditText) findViewById(R.id.fragment_register_password);

		mPrivacyView = (TextView) findViewById(R.id.fragment_register_privacy_policy);
		mPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());
		mPrivacyView.setHighlightColor(getActivity().getResources().getColor(android.R.color.transparent));

		// the '@' marks where the clickable privacy policy link starts
		String privacy = getActivity().getString(R.string.register_privacy_policy);
		// The '@' is removed before the span is built. Text after it shifts left by one, so start
		// then points at the first character of the link text. For "Agree @Policy", start is 6 and
		// 'P' sits at index 6 of "Agree Policy". If there is no '@', or it is the first character,
		// the view's text is left untouched.
		int start = privacy.indexOf('@');
		if(start > 0){
			privacy = privacy.replace("@", "");

			SpannableString spanString = new SpannableString(privacy);
			ClickableSpan clickableSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					// Adds the policy pane on top of this fragment and puts it on the back stack,
					// so going back returns here.
					getFragmentManager().beginTransaction().add(R.id.activity_login_root, new PrivacyPolicyFragment(), "privacy").addToBackStack(null).commit();
				}
			};
			spanString.setSpan(clickableSpan, start, privacy.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mPrivacyView.setText(spanString);
		}//end if
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_guide, container, false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layout_fragment_dialog_title_back_btn:
			mRegisterRoot.setVisibility(View.GONE);
			mLoginGuideRoot.setVisibility(View.VISIBLE);
			break;
		case R.id.layout_fragment_dialog_title_finish_btn:
			getActivity().finish();
			break;
		// Only an 11-character input goes to the server; a code sent successfully then opens the
		// register pane in postResult.
		case R.id.fragment_login_guide_register: {
			String phone = mPhoneEdit.getText().toString();
			if(phone.length() == 0){
				Toast.makeText(getActivity(), R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
			}else if(phone.length() != 11){
				Toast.makeText(getActivity(), R.string.phone_number_invalid_format, Toast.LENGTH_SHORT).show();
			}else{
				getVerifyCodeByNetwork(phone);
			}//end if else
		}break;
		// Checks that WeChat is installed, then that its version supports the API, before sending
		// the request; each failure shows its own toast. The result comes back as a broadcast to
		// WXOauthReceiver.
		case R.id.fragment_login_guide_wechat:
			if(mWXAPI.isWXAppInstalled()){
				if(mWXAPI.isWXAppSupportAPI()){
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "talletia.oauth.wechat";
					mWXAPI.sendReq(req);
				}else{
					Toast.makeText(getActivity(), R.string.wechat_version_too_old, Toast.LENGTH_SHORT).show();
				}//end if else
			}else{
				Toast.makeText(getActivity(), R.string.wechat_not_installed, Toast.LENGTH_SHORT).show();
			}//end if else
			break;
		case R.id.fragment_login_guide_weibo:
			mSsoHandler.authorize(new WeiboListener());
			break;
		case R.id.fragment_login_guide_qq:
			Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
			tencent.login(getActivity(), "get_simple_userinfo", new TencentListener());
			break;
		case R.id.fragment_login_guide_login:
			getFragmentManager().beginTransaction().replace(R.id.activity_login_root, new LoginFragment()).addToBackStack(null).commit();
			break;

		// Resends to mPhone, so editing the phone box after the first send changes nothing.
		case R.id.fragment_register_send_verify_code_btn: {
			getVerifyCodeByNetwork(mPhone);
		}break;

		// Nickname is checked first and returns at once. Then the verification code is checked
		// before the password, so only the first missing field is reported.
		case R.id.fragment_register_done_btn: {
			String nickname = mNicknameEdit.getText().toString().trim();
			if(nickname.length() == 0){
				Toast.makeText(getActivity(), R.string.username_empty, Toast.LENGTH_SHORT).show();
				return;
			}//end if 

			String password = mPasswordEdit.getText().toString().trim();
			String verifyCode = mVerifyCodeEdit.getText().toString().trim();
			if(verifyCode.length() == 0){
				Toast.makeText(getActivity(), R.string.verify_code_empty, Toast.LENGTH_SHORT).show();
			}else if(password.length() == 0){
				Toast.makeText(getActivity(), R.string.password_empty, Toast.LENGTH_SHORT).show();
			}else{
				// Any selection other than male, including no selection (-1), becomes gender 2.
				int gender = (mGenderGroup.getCheckedRadioButtonId() == R.id.fragment_register_gender_radio_male) ? 1 : 2;
				registerByNetwork(verifyCode, nickname, password, gender);
			}//end if else
		}break;
		default:
			break;
		}//end switch()
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// The progress dialog is dismissed even when the activity is gone, before the null check.
		dismissProgressDialog();
		final Activity activity = getActivity();
		if(activity != null){
			if (requestCode == NETWORK_REQUEST_GET_VERIFY_CODE) {
				if(resultCode == 0){
					showToast(R.string.verify_code_sent);
					mPhone = mPhoneEdit.getText().toString();
					mLoginGuideRoot.setVisibility(View.GONE);
					mRegisterRoot.setVisibility(View.VISIBLE);
					mSendVerifyCodeView.setEnabled(false);
					// The first timer tick runs one second later and shows 59. The sixtieth tick
					// brings the count to 0, shows the resend text and enables the button again.
					mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, 60));
					mVerifyTime = 60;

					mSendVerifyCodeView.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Stops the timer once the fragment is detached, so no strings are
							// fetched without an activity.
							if(getActivity() != null){
								mVerifyTime--;
								if(mVerifyTime > 0){
									mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, mVerifyTime));
									mSendVerifyCodeView.postDelayed(this, 1000);
								}else{
									mSendVerifyCodeView.setText(R.string.resend_verify_code);
									mSendVerifyCodeView.setEnabled(true);
								}//end if else
							}//end if
						}//end run()
					}, 1000);

				}else{
					// On failure the send button is reset to its first label and enabled, so the
					// user can retry.
					mSendVerifyCodeView.setText(R.string.get_verify_code);
					mSendVerifyCodeView.setEnabled(true);
					showError(resultCode);
				}//end if else
			}else if(NETWORK_REQUEST_CODE_OAUTH == requestCode){
				if(resultCode == 0){
					LoginModel info = (LoginModel) resultData;
					// The alias is added only after push registration reports success. It is keyed
					// by the returned user id, so pushes can be sent to this account.
					mPushAgent.enable(new IUmengRegisterCallback() {
						
						@Override
						public void onRegistered(String arg0) {
							try {
								mPushAgent.addAlias(String.valueOf(info.userinfo.uid), "TALLETIA_UID");
							} catch (Exception e) {
								e.printStackTrace();
							}//end try catch
						}//end onRegistered()
					});
					
					// Saves the login before the broadcast, so receivers of
					// "Talletia.Action.Login" can read it.
					SharedPreferencesTools.saveLoginInfo(activity, info);
					Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show();
					activity.sendBroadcast(new Intent("Talletia.Action.Login"));
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}else{
					showError(resultCode);
				}//end if else
			}else if(NETWORK_REQUEST_CODE_REGISTER == requestCode){
				if(resultCode == 0){
					LoginModel info = (LoginModel) resultData;
					// Same flow as the login success above, except that no success toast is shown
					// before the activity finishes.
					mPushAgent.enable(new IUmengRegisterCallback() {
										
										@Override
										public void onRegistered(String arg0) {
											try {
												mPushAgent.addAlias(String.valueOf(info.userinfo.uid), "TALLETIA_UID");
											} catch (Exception e) {
												e.printStackTrace();
											}//end try catch
										}//end onRegistered()
									});
									
					SharedPreferencesTools.saveLoginInfo(activity, info);
					activity.sendBroadcast(new Intent("Talletia.Action.Login"));
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}else{
					showError(resultCode);
				}//end if else
			}//end if else
		}//end if 
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Changing the input type moves the cursor, so the old cursor end is saved and put back;
		// -1 means there was no cursor.
		int selection = mPasswordEdit.getSelectionEnd();
		mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT|(isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
		if(selection >= 0){
			mPasswordEdit.setSelection(selection);
		}//end if
	}

	/**
	 * Returns true when it handled back by going from the register pane to the guide pane.
	 * Otherwise it returns false and leaves back to the caller.
	 */
	public boolean onBackPressed() {
		if(mRegisterRoot != null && mRegisterRoot.getVisibility() == View.VISIBLE){
			mRegisterRoot.setVisibility(View.GONE);
			mLoginGuideRoot.setVisibility(View.VISIBLE);
			return true;
		}//end if 
		
		return false;
	}

	/**
	 * Passes activity results to the Weibo handler so an authorize started in onClick can finish.
	 * It does nothing if onCreate has not run.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if(mSsoHandler != null){
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}//end if 
	}

	/**
	 * Checks the connection first; offline, only a toast is shown and no dialog or request starts.
	 * The request is handed to setNetworkRequest after it is started.
	 */
	void getVerifyCodeByNetwork(String phone){
		boolean state = Tools.getConnectNetState(getActivity());
		if(state){
			showProgressDialog(R.string.getting_verify_code);

			GetVerifyCodeRequest req = new GetVerifyCodeRequest(this, NETWORK_REQUEST_GET_VERIFY_CODE);
			req.setData(phone);
			req.execute();
			setNetworkRequest(req);
		}else{
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}//end if 
	}

	private void oauthByNetwork(String oauthType, String id, String token){
		// The SDK callbacks and the broadcast can arrive after the fragment is detached; isAdded
		// drops them there, before getActivity is used.
		if(isAdded()){
			boolean state = Tools.getConnectNetState(getActivity());
			if(state){
				showProgressDialog(R.string.do_login);

				OauthRequest req = new OauthRequest(this, NETWORK_REQUEST_CODE_OAUTH);
				req.setData(oauthType, id, token);
				req.execute();
				setNetworkRequest(req);
			}else{
				showToast(R.string.network_unavailable);
			}//end if else
		}//end if
	}
	
	private void registerByNetwork(String verifyCode, String nickname, String password, int gender){
		boolean state = Tools.getConnectNetState(getActivity());
		if(state){
			showProgressDialog(R.string.do_register);

			RegisterRequest req = new RegisterRequest(this, NETWORK_REQUEST_CODE_REGISTER);
			// Uses the phone number saved when the code was sent, together with the trimmed form
			// values.
			req.setData(mPhone, password, verifyCode, nickname, gender);
			req.execute();
			setNetworkRequest(req);
		}else{
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}//end if 
	}

	private class WeiboListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Only a valid session sends the Weibo uid and token to the server; an invalid one
			// starts no login.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				oauthByNetwork("Weibo", mAccessToken.getUid(), mAccessToken.getToken());
			} else {
				values.getString("code");
			}//end if else
		}//end onComplete()
		
		@Override
		public void onCancel() {
		}//end onCancel()
		
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getActivity(),"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}//end onWeiboException()
	}//end WeiboListener

	private class TencentListener implements IUiListener{

		@Override
		public void onCancel() {
		}//end onCancel()

		@Override
		public void onComplete(Object arg0) {
			// The result is read as JSON; a missing "openid" or "access_token" throws, is only
			// logged, and no login is sent.
			JSONObject obj = (JSONObject) arg0;
			try {
				String openID = obj.getString("openid");
				String accessToken = obj.getString("access_token");
				oauthByNetwork("Tencent", openID, accessToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}//end try catch
		}//end onComplete()

		@Override
		public void onError(UiError arg0) {
		}//end onError()
		
	}//end TencentListener

	private class WXOauthReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");
			// WeChat sends only an authorization code, so it goes as the id with a null token.
			oauthByNetwork("Wechat", code, null);
		}
	}
	
}
