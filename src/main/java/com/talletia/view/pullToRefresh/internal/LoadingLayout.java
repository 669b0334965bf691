/*
 * Shows the state of one end of a pull-to-refresh view: PullToRefreshBase calls pull while the
 * user drags, refreshing once a refresh starts, and reset when it ends or springs back. The
 * constructor inflates one shared layout for header and footer and picks the label strings by the
 * fromStart flag. The label setters only store text, which appears at the next pull, refreshing or
 * reset call.
 */
package com.talletia.view.pullToRefresh.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talletia.Talletia.R;
import com.talletia.view.pullToRefresh.ILoadingLayout;

/**
 * The header or footer of a pull-to-refresh view: an arrow that turns while pulling, a spinner
 * while refreshing, and the label of the current state.
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private final ImageView mImage;
	private final ProgressBar mProgress;
	private final TextView mText;
	private final TextView mSubText;
	private CharSequence mPullLabel;
	private CharSequence mRefreshingLabel;
	private CharSequence mReleaseLabel;

	public LoadingLayout(Context context, boolean fromStart) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
		mImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
		mProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		mText = (TextView) findViewById(R.id.pull_to_refresh_text);
		mSubText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
		setLoadingDrawable(context.getResources().getDrawable(R.drawable.default_ptr_rotate));
		setPullLabel(context.getString(fromStart ? R.string.pull_to_refresh_pull_label
				: R.string.pull_to_refresh_from_bottom_pull_label));
		setRefreshingLabel(context.getString(fromStart ? R.string.pull_to_refresh_refreshing_label
				: R.string.pull_to_refresh_from_bottom_refreshing_label));
		setReleaseLabel(context.getString(fromStart ? R.string.pull_to_refresh_release_label
				: R.string.pull_to_refresh_from_bottom_release_label));
		// Puts the view in its idle state so that the pull label shows before the first drag.
		reset();
	}

	/** Shows the pull or, once pulled far enough, the release label; the arrow turns with the distance. */
	public void pull(int distance, boolean canRelease) {
		// Two degrees per pixel: a 45-pixel pull turns the arrow 90 degrees, and 180 pixels a full
		// turn.
		mImage.setRotation(distance * 2);
		mText.setText(canRelease ? mReleaseLabel : mPullLabel);
	}

	public void refreshing() {
		// INVISIBLE keeps the arrow's space in the layout while the spinner shows.
		mImage.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.VISIBLE);
		mText.setText(mRefreshingLabel);
	}

	public void reset() {
		// Rotation goes back to zero, so the next pull starts from the drawable's unrotated
		// position.
		mImage.setRotation(0);
		mImage.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mText.setText(mPullLabel);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mText.setTypeface(tf);
		mSubText.setTypeface(tf);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mImage.setImageDrawable(drawable);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubText.setText(label);
		// An empty or null label makes the sub text GONE, so it takes no space.
		mSubText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}
}
