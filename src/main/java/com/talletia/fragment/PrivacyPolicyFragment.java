/*
 * Shows the bundled privacy policy HTML in a WebView under a title bar whose back and close
 * buttons both pop the fragment back stack.
 */
package com.talletia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talletia.Talletia.R;
import com.talletia.tools.TitleLibTools;

/**
 * The privacy policy, shown over the login guide; back or close returns to it.
 */
public class PrivacyPolicyFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragement_privacy_policy, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Views are looked up here, after onCreateView has supplied the layout.
		super.onActivityCreated(savedInstanceState);
		((TextView) findViewById(R.id.layout_fragment_dialog_title)).setText(R.string.title_privacy_policy);
		findViewById(R.id.layout_fragment_dialog_title_back_btn).setOnClickListener(this);
		findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.fragment_privacy_policy_webview);
		// The raw resource text is loaded as UTF-8 HTML with no base URL.
		webView.loadDataWithBaseURL(null, TitleLibTools.readRawResource(getActivity(), R.raw.privacy_policy),
				"text/html", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		// Both title buttons share this handler, so either one returns to the previous back-stack
		// entry.
		getFragmentManager().popBackStack();
	}
}
