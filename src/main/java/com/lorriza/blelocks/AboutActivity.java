/*
 * Shows the about page by loading the HTML location kept in a string resource into the layout's
 * WebView, then sets up the toolbar through ToolbarMenu.showTutorialMenu.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AboutActivity extends Activity  {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		String url = getString(R.string.about_html_path);
		WebView webview = (WebView) findViewById(R.id.about_content_web_view);
		webview.loadUrl(url);
		new ToolbarMenu().showTutorialMenu(this);
	}
}
