/*
 * Edits the height, weight, birth year and bicycle size index kept by the watch service. On
 * binding, the current values are read from the binder, zeros are replaced by defaults, and the
 * checked radio button's value is shown. One scroll control is shared by all four settings:
 * updateContent turns the checked value into a scroll fraction, and onScrollChange turns the
 * fraction back into a value using the same ranges. Save sends all four values through the binder.
 */
package com.talletia.Talletia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.MyScrollView;

public class WatchUserInformationActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        MyScrollView.onScrollChangeListener, View.OnClickListener {
    private ImageView mMaleView;
    private ImageView mUnitView;
    private ImageView mBicycleView;
    private ImageView mScrollView;
    private RadioGroup mRadioGroup;
    private MyScrollView mScrollLayout;
    private RadioButton mBirthRadio;
    private RadioButton mWeightRadio;
    private RadioButton mHeightRadio;
    private RadioButton mBicycleSizeRadio;
    private TextView mValueView;

    /**
     * Read from preferences only to pick default height and weight when the watch reports none.
     */
    private int mUserGender;
    private int mUserBirth;
    private int mUserWeight;
    private int mUserHeight;
    /**
     * Index into mBicycleSizeArray, loaded from the binder rather than defaulted.
     */
    private int mBicycleSizeIndex;

    private String[] mBicycleSizeArray;

    private TalletiaWatchConnectingService.WatchConnectingBinder mBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_user_information);

        mUserGender = SharedPreferencesTools.getUserGender(this);
        mBicycleSizeArray = getResources().getStringArray(R.array.watch_info_bicycle_size);
        initView();

        Intent intent = new Intent(this, TalletiaWatchConnectingService.class);
        bindService(intent, mBleServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mBleServiceConnection);
    }

    private void initView() {
        findViewById(R.id.content_title_back_btn).setOnClickListener(this);
        findViewById(R.id.activity_watch_userinfo_save_btn).setOnClickListener(this);
        mRadioGroup = (RadioGroup) findViewById(R.id.activity_watch_userinfo_radio);
        mRadioGroup.setOnCheckedChangeListener(this);
        mMaleView = (ImageView) findViewById(R.id.activity_watch_userinfo_male);
        mBicycleView = (ImageView) findViewById(R.id.activity_watch_userinfo_bicycle);
        mScrollLayout = (MyScrollView) findViewById(R.id.activity_watch_user_info_scroll_layout);
        mScrollLayout.setOnScrollChangeListener(this);
        mScrollView = (ImageView) findViewById(R.id.activity_watch_user_info_scroll);
        mBirthRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_birth);
        mWeightRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_weight);
        mHeightRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_height);
        mBicycleSizeRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_bicycle_size);
        mValueView = (TextView) findViewById(R.id.activity_watch_user_info_value);
        mUnitView = (ImageView) findViewById(R.id.activity_watch_user_info_unit);
    }

    @Override
    public void onScrollChange(float scrollValue) {
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.activity_watch_userinfo_radio_birth:
                int birth = 1950 + (int) (scrollValue * 60);
                if (mUserBirth != birth) {
                    mValueView.setText(String.valueOf(birth));
                    mBirthRadio.setText(String.valueOf(birth));
                    mUserBirth = birth;
                }
                break;
            case R.id.activity_watch_userinfo_radio_height:
                mUserHeight = 120 + (int) (scrollValue * 90);
                mValueView.setText(String.valueOf(mUserHeight));
                mHeightRadio.setText(String.valueOf(mUserHeight));
                break;
            case R.id.activity_watch_userinfo_radio_weight:
                mUserWeight = 30 + (int) (scrollValue * 90);
                mValueView.setText(String.valueOf(mUserWeight));
                mWeightRadio.setText(String.valueOf(mUserWeight));
                break;
            case R.id.activity_watch_userinfo_radio_bicycle_size:
                // Truncation means the last size is reached only at a fraction of 1.0; with five
                // sizes, 0.5 gives index 2.
                int index = (int) ((mBicycleSizeArray.length - 1) * scrollValue);
                if (index != mBicycleSizeIndex) {
                    mValueView.setText(mBicycleSizeArray[index]);
                    mBicycleSizeRadio.setText(mBicycleSizeArray[index]);
                    mBicycleSizeIndex = index;
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateContent(checkedId);
    }

    /**
     * Sets the scroll artwork and unit for the chosen setting and positions the scroller at the
     * value's fraction of its range, e.g. height 175 gives (175 - 120) / 90, about 0.61.
     */
    private void updateContent(int checkId) {
        int minValue, maxValue;
        switch (checkId) {
            case R.id.activity_watch_userinfo_radio_birth:
                minValue = 1950;
                maxValue = 2010;
                mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_birth);
                mUnitView.setBackgroundResource(R.drawable.watch_userinfo_unit_birth);
                // Birth 1990 maps to 40 / 60, about 0.67.
                mScrollLayout.scrollTo(1.0f * (mUserBirth - minValue) / (maxValue - minValue));
                mValueView.setText(String.valueOf(mUserBirth));
                break;
            case R.id.activity_watch_userinfo_radio_height:
                minValue = 120;
                maxValue = 210;
                mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_height);
                mUnitView.setBackgroundResource(R.drawable.watch_userinfo_unit_height);
                mScrollLayout.scrollTo((float) (mUserHeight - minValue) / (maxValue - minValue));
                mValueView.setText(String.valueOf(mUserHeight));
                break;
            case R.id.activity_watch_userinfo_radio_weight:
                minValue = 30;
                maxValue = 120;
                mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_weight);
                mUnitView.setBackgroundResource(R.drawable.watch_userinfo_unit_weight);
                mScrollLayout.scrollTo((float) (mUserWeight - minValue) / (maxValue - minValue));
                mValueView.setText(String.valueOf(mUserWeight));
                break;
            case R.id.activity_watch_userinfo_radio_bicycle_size:
                minValue = 0;
                maxValue = mBicycleSizeArray.length - 1;
                mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_bicycle_size);
                // Resource 0 clears the unit background, since sizes have no unit image.
                mUnitView.setBackgroundResource(0);
                mScrollLayout.scrollTo((float) (mBicycleSizeIndex - minValue) / (maxValue - minValue));
                mValueView.setText(mBicycleSizeArray[mBicycleSizeIndex]);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_watch_userinfo_save_btn:
                // Without a bound service the save click does nothing and the screen stays open.
                if (mBinder != null) {
                    mBinder.updateUserInfo(mUserHeight, mUserWeight, mUserBirth, mBicycleSizeIndex);
                    finish();
                }
                break;
            case R.id.content_title_back_btn:
                finish();
                break;
        }
    }

    private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;

            mBicycleSizeIndex = mBinder.getBicycleSize();
            mUserHeight = mBinder.getUserHeight();
            mUserWeight = mBinder.getUserWeight();
            mUserBirth = mBinder.getUserBirth();
            // Unset values fall back to defaults; height and weight depend on the user's gender
            if (mUserHeight == 0) {
                // Gender 1 selects the larger default pair, 175 and 60; any other value gives 160
                // and 45.
                mUserHeight = mUserGender == 1 ? 175 : 160;
            }
            if (mUserWeight == 0) {
                mUserWeight = mUserGender == 1 ? 60 : 45;
            }
            if (mUserBirth == 0) {
                mUserBirth = 1990;
            }
            mBicycleSizeRadio.setText(mBicycleSizeArray[mBicycleSizeIndex]);
            mBirthRadio.setText(String.valueOf(mUserBirth));
            mWeightRadio.setText(String.valueOf(mUserWeight));
            mHeightRadio.setText(String.valueOf(mUserHeight));
            // Called last so the scroller and value view show the loaded values; when no button is
            // checked the id is -1 and no case matches.
            updateContent(mRadioGroup.getCheckedRadioButtonId());
        }
    };
}
