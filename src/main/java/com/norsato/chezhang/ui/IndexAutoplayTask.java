/*
 * One autoplay step for the top ad pager, which re-arms itself through autoplay() until
 * bottomLoaded is set or the activity closes.
 */
package com.norsato.chezhang.ui;

final class IndexAutoplayTask implements Runnable {
	final IndexActivity activity;

	IndexAutoplayTask(final IndexActivity paramIndexActivity) {
		this.activity = paramIndexActivity;
	}

	@Override
	public void run() {
			if ((!this.activity.bottomLoaded) && (!this.activity.isFinishing()) && (!this.activity.isDestroyed())) {
				int i = this.activity.adapter.getCount() - 1;
				// With 3 pages the index runs 0, 1, 2, 0; a single page (last index 0) ends the
				// cycle.
				if (i != 0) {
					int j = this.activity.topAdPager.getCurrentItem();
					if (j < i)
						j++;
					else
						j = 0;
					this.activity.topAdPager.setCurrentItem(j, true);
					this.activity.autoplay();
				}
			}
	}
}
