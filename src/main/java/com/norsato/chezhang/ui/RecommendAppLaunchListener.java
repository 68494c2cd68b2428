/*
 * Click handler that launches an explicit component built from the package and class names given
 * at construction, using the adapter's activity to start it.
 */
package com.norsato.chezhang.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

final class RecommendAppLaunchListener implements View.OnClickListener {
	final RecommendAppActivity.AppListAdapter adapter;
	private final String packageName;
	private final String className;

	RecommendAppLaunchListener(
			RecommendAppActivity.AppListAdapter adapter, String packageName,
			String className) {
		this.adapter = adapter;
		this.packageName = packageName;
		this.className = className;
	}

	public void onClick(View paramView) {
		Intent intent = new Intent();
		ComponentName cn = new ComponentName(this.packageName, this.className);
		intent.setComponent(cn);
		// The flag value replaces any flags on the intent; the intent carries only the component
		// and this value, with no data or extras.
		intent.setFlags(268435456);
		adapter.activity.startActivity(intent);
	}
}
