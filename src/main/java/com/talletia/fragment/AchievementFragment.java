/*
 * Shows one user's riding totals and speed records. onActivityCreated reads the target uid from
 * the arguments, binds the text views and picks the distance heading by comparing that uid with
 * the stored own uid, and for other users also by the host activity's user gender. It then starts
 * a single achievement request. The request reports back through postResult, which fills the views
 * from the returned model or shows an error toast. The request is registered with the base class,
 * so it is cancelled if replaced or when the fragment is destroyed.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia.R;
import com.talletia.Talletia.UserProfileActivity;
import com.talletia.model.AchievementModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetUserAchievementRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

public class AchievementFragment extends BaseFragment implements NetworkClient {

	/**
	 * Logged-in user's uid from shared preferences; compared with mUid to choose the "your"
	 * wording over his/hers.
	 */
	private int mMyUid;
	private int mUid;

	// 里程
	private TextView mDistanceHintView;
	private TextView mDistanceView;
	private TextView mMilestoneView;
	private TextView mNextMilestoneView;

	// 最大速度
	private TextView mMaxSpeedView;
	private TextView mMaxSpeedDescView;

	// 平均速度
	private TextView mAveSpeedView;
	private TextView mAveSpeedDescView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_achievement, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		// The fragment must be created with an arguments bundle; getInt returns 0 when the "uid"
		// key is absent.
		mUid = bundle.getInt("uid");
		mMyUid = SharedPreferencesTools.getMyUid(getActivity());
		final Activity activity = getActivity();

		mDistanceHintView = (TextView) findViewById(R.id.fragment_achievement_distance_hint);
		mDistanceView = (TextView) findViewById(R.id.fragment_achievement_distance_value);
		mMilestoneView = (TextView) findViewById(R.id.fragment_achievement_distance_milestone);
		mNextMilestoneView = (TextView) findViewById(R.id.fragment_achievement_distance_milestone_value);
		mMaxSpeedView = (TextView) findViewById(R.id.fragment_achievement_max_speed_value);
		mMaxSpeedDescView = (TextView) findViewById(R.id.fragment_achievement_max_speed_appraise);
		mAveSpeedView = (TextView) findViewById(R.id.fragment_achievement_average_speed_value);
		mAveSpeedDescView = (TextView) findViewById(R.id.fragment_achievement_average_speed_appraise);

		if (mUid == mMyUid) {
			mDistanceHintView.setText(R.string.achievement_your_total_distance);
		} else {
			// The cast requires the host to be UserProfileActivity whenever the uid is someone
			// else's; gender 1 selects the "his" string and any other value the "hers" string.
			if (((UserProfileActivity)activity).mUserinfo.gender == 1) {
				mDistanceHintView
						.setText(R.string.achievement_his_total_distance);
			} else {
				mDistanceHintView
						.setText(R.string.achievement_hers_total_distance);
			}
		}

		// 从网络获取数据
		getAchievementByNetwork();
	}

	// 获取成就
	private void getAchievementByNetwork() {
		Activity activity = getActivity();
		boolean isConnectNet = Tools.getConnectNetState(activity);

		// Without a connection no request is made, so the value views keep whatever text the
		// layout gives them.
		if (isConnectNet) {
			// Request code 0 comes back as requestCode in postResult, which does not check it.
			GetUserAchievementRequest userAchieveRequest = new GetUserAchievementRequest(
					this, 0);
			userAchieveRequest.setData(mUid);
			userAchieveRequest.execute();
			// Registering cancels any earlier request still held by the base class and lets
			// onDestroy cancel this one.
			setNetworkRequest(userAchieveRequest);
		} else {
			Toast.makeText(activity, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object data) {
		dismissProgressDialog();

		// Result code 0 means success, and data is then expected to be an AchievementModel.
		if (resultCode == 0) {
			AchievementModel achievement = (AchievementModel) data;

			// "%.1f" rounds to one decimal, e.g. 12.345 shows as "12.3"; String.format uses the
			// default locale, so the decimal separator can be a comma.
			mDistanceView.setText(String.format("%.1f", achievement.rideMile));
			mMilestoneView.setText(achievement.milestone);
			mNextMilestoneView.setText(String.format("%.1f",
					achievement.toNextMilestone));

			mMaxSpeedView.setText(String.format("%.1f", achievement.maxSpeed));
			// Concatenating with "" passes a String whatever the field's type; a null field shows
			// as the text "null".
			mMaxSpeedDescView.setText(achievement.maxSpeedDesc + "");

			mAveSpeedView.setText(String.format("%.1f", achievement.aveSpeed));
			mAveSpeedDescView.setText(achievement.aveSpeedDesc + "");

		} else {
			// Nonzero codes are mapped to a message resource by HttpTools.getErrorResId and shown
			// as a short toast.
			showError(resultCode);
		}
	}

}
