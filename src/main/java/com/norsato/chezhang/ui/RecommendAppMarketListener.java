/*
 * Click handler that opens a market details page for the stored package, falling back to
 * WebViewActivity with the stored url in its "url" extra.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class RecommendAppMarketListener implements View.OnClickListener {
	final RecommendAppActivity.AppListAdapter adapter;
	private final String packageName;
	private final String url;

	RecommendAppMarketListener(RecommendAppActivity.AppListAdapter adapter,
			String packageName, String url) {
		this.adapter = adapter;
		this.packageName = packageName;
		this.url = url;
	}

	// Opens the market page, falling back to the web page if no market app exists
	public void onClick(View paramView) {
		try {
			Uri uri = Uri.parse("market://details?id=" + this.packageName);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			this.adapter.activity.startActivity(intent);
		} catch (Exception localException) {
			Intent intent = new Intent(this.adapter.activity,
					WebViewActivity.class);
			intent.putExtra("url", this.url);
			this.adapter.activity.startActivity(intent);
		}
	}
}
