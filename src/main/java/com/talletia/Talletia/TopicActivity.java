/*
 * Shows the web page named by the "url" extra in a WebView, under the title given by the "title"
 * extra. The back button closes the screen.
 */
package com.talletia.Talletia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a topic's web page, with extras "url" and "title".
 */
public class TopicActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		setTitle(getIntent().getStringExtra("title"));
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.activity_topic_webpage);
		// With a WebViewClient set, links followed on the page load inside this WebView and are
		// not handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
