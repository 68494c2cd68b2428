/*
 * Fetches the count of local chief routes matching keyword from the SNS service and stores it in
 * the activity's unusedCount. It posts a NearbyCountUpdater to the nearbyGroupNum view only when
 * the count is positive.
 */
package com.norsato.chezhang.ui;

final class NearbyCountTask implements Runnable {
	final BossActivity activity;
	private final String keyword;
	
	NearbyCountTask(BossActivity activity, String keyword) {
		this.activity = activity;
		this.keyword=keyword;
	}

	@Override
	public void run() {
		activity.unusedCount=activity.snsService.localChiefRoutesCount(keyword);
		// When the activity is finishing or destroyed, or the count is zero or less, the label
		// keeps its previous text.
		if(!activity.isFinishing()&&!activity.isDestroyed()&&activity.unusedCount>0){
			activity.nearbyGroupNum.post(new NearbyCountUpdater(this));
		}
	}
}
