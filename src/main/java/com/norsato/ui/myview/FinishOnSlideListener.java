/*
 * Ends the activity held by a SlidingLayout when that layout reports that a slide has finished.
 */
package com.norsato.ui.myview;

final class FinishOnSlideListener implements SlidingLayout.SlideFinishListener {
    final SlidingLayout slidingLayout;

    FinishOnSlideListener(SlidingLayout slidingLayout) {
        this.slidingLayout = slidingLayout;
    }

    @Override
    public void onSlideFinished() {
        slidingLayout.activity.finish();
    }
}
