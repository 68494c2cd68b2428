/*
 * Asks the system service to refresh its city list when run.
 */
package com.norsato.chezhang.ui;

/**
 * 更新热门城市
 */
final class WelcomeUpdateCitysTask implements Runnable {

	final WelcomeActivity activity;

	WelcomeUpdateCitysTask(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.systemService.updateCitys();
	}

}
