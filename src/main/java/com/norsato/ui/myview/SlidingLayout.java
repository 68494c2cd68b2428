/*
 * A RelativeLayout that lets the user drag its parent's content to the right and, on a far enough
 * release, animates it off screen and notifies a SlideFinishListener. onInterceptTouchEvent
 * records the down point and claims a mostly horizontal move; onTouchEvent then scrolls the parent
 * by each move delta and, on release, either settles it out or snaps it back. A Scroller drives
 * both animations through computeScroll. The parent and width captured in onLayout must be set
 * before any touch is handled.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 实现侧滑关闭Activity的了Layout。
 *
 */
public class SlidingLayout extends RelativeLayout {
	/**
	 * 动画滚屏幕持续的时间（毫秒数）
	 */
	private int animDuration = 400;

	/**
	 * 手指第一次按下时的横坐标
	 */
	private int downX;

	/**
	 * 上一次触摸时的横坐标
	 */
	private int lastX;

	/**
	 * 手指第一次按下时的纵坐标
	 */

	private int downY;

	/**
	 * touchSlop 系统所能识别的最小滑动距离
	 */
	private int touchSlop;

	/**
	 * 内容布局的父ViewGroup
	 */

	private ViewGroup contentView;

	/**
	 * 判断刚才是否在滚动屏幕中
	 */

	private boolean settling;

	/**
	 * 是否正在进行拖动
	 */
	private boolean dragging;

	/**
	 * 是否隐藏键盘
	 */
	private boolean hideKeyboardOnScroll;

	/**
	 * 用来滚动屏幕的Sroller
	 */
	private Scroller scroller;


	/**
	 * 当前Layout的宽度
	 */
	private int contentWidth;


	private AlphaAnimation fadeInAnimation;

	private AlphaAnimation fadeOutAnimation;

	public interface SlideFinishListener {
		void onSlideFinished();
	}

	private SlideFinishListener defaultListener = new FinishOnSlideListener(this);
	/**
	 * Set to defaultListener by the constructor; if it is null, a finished settle snaps back
	 * instead.
	 */
	private SlideFinishListener finishListener;

	/**
	 * When non-negative, a gesture is handled only when its down X is at or below this value;
	 * a negative value places no limit on the down X.
	 */
	private int edgeThreshold=-30;

	/**
	 * Copies edgeThreshold's value, -30, at construction and is not linked to it afterwards; as a
	 * vertical distance, -30 lets any move hide the keyboard.
	 */
	private int moveThreshold= edgeThreshold;

	Activity activity;
	private Context context;

	InputMethodManager inputMethodManager;

	public SlidingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// The cast means this layout only works when inflated with an Activity context; any other
		// Context throws ClassCastException here.
		activity = (Activity) this.context;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
		finishListener = defaultListener;
		inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	}

	/**
	 * 滑动时是否隐藏键盘
	 */
	public final void hideIMMOnSlide(boolean hide) {
		hideKeyboardOnScroll = hide;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// lastX starts at the down point, so the first delta in onTouchEvent is measured
				// from there.
				lastX = downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int currentX = (int) event.getRawX();
				int currentY = (int) event.getRawY();
				if(hideKeyboardOnScroll){
					//隐藏键盘
					View v=activity.getCurrentFocus();
					if(v instanceof EditText &&Math.abs(downY-currentY)>moveThreshold){
						inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
					}
				}
				//只有不是在边界上滑动的，才有效。
				if (!isOutsideEdge()) {
					// Example with touchSlop 8: a move 20 px right and 3 px down is claimed, while
					// 20 px right and 10 px down is left to the children.
					if (Math.abs(currentX - downX) > touchSlop
							&& Math.abs((int) event.getRawY() - downY) < touchSlop) {
						//在X轴上滑动距离大于最小距离，则拦截该事件
						//背景变暗
						fadeOut();
						// Returning true routes the rest of this gesture to onTouchEvent.
						return true;
					}
				}
				break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				//只有不是在边界上滑动的，才有效。
				if (!isOutsideEdge()) {
					int moveX = (int) event.getRawX();
					int deltaX = lastX - moveX;
					lastX = moveX;
					if (Math.abs(moveX - downX) > touchSlop
							&& Math.abs((int) event.getRawY() - downY) < touchSlop) {
						dragging = true;
					}
					// 往左侧滑，不允许
					if (moveX - downX >= 0 && dragging) {
						contentView.scrollBy(deltaX, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!isOutsideEdge()) {
					dragging = false;
					// With contentWidth 1080, a scrollX of -324 or less settles the page out, and
					// anything short of that snaps back.
					if (contentView.getScrollX() <= -contentWidth * 0.3) {
						settling = true;
						// The remaining distance to a full width: width 1080 and scrollX -400 give
						// 680, so the scroll runs by -679 and ends at -1079, one pixel short of
						// the full width.
						int scrollXDelta = (contentWidth + contentView.getScrollX());
						scroller.startScroll(contentView.getScrollX(), 0, -scrollXDelta + 1, 0, animDuration);
						postInvalidate();
					} else {
						snapBack();
						fadeIn();
						settling = false;
					}
				}
				break;
		}
		// Always consuming keeps the later events of the gesture, including ACTION_UP, coming
		// here.
		return true;
	}

	private boolean isOutsideEdge(){
		// With the default of -30 this is always false; a threshold of 50 would ignore gestures
		// whose downX is 60.
		return edgeThreshold >= 0 && downX>edgeThreshold;
	}

	private synchronized void fadeIn() {
		// Built once and reused; fill-after keeps the end alpha, so the layout stays at 0.85 after
		// fadeOut until fadeIn restores it.
		if (fadeInAnimation == null) {
			fadeInAnimation = new AlphaAnimation(0.85f, 1f);
			fadeInAnimation.setDuration(animDuration);
			fadeInAnimation.setFillAfter(true);
		}
		startAnimation(fadeInAnimation);
	}

	private synchronized void fadeOut() {
		if (fadeOutAnimation == null) {
			fadeOutAnimation = new AlphaAnimation(1f, 0.85f);
			fadeOutAnimation.setDuration(animDuration);
			fadeOutAnimation.setFillAfter(true);
		}
		startAnimation(fadeOutAnimation);
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int r, int b) {
		super.onLayout(changed, left, top, r, b);
		if (changed) {
			// The parent, not this view, is scrolled, so the whole parent content moves; both
			// values are refreshed only when the layout changes.
			contentView = (ViewGroup) getParent();
			contentWidth = this.getWidth();
		}
	}

	/**
	 * 恢复位置
	 */
	private void snapBack() {
		fadeIn();
		int scrollX = contentView.getScrollX();
		// Returns the offset to zero, so a scrollX of -200 scrolls by +200.
		scroller.startScroll(contentView.getScrollX(), 0, -scrollX, 0, animDuration);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Each frame applies the scroller position to the parent and requests another draw
			// until the scroll ends.
			contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
			// computeScrollOffset still returns true on the frame where it marks the scroll
			// finished, so this branch runs once, on that last frame, and only for a settle.
			if (scroller.isFinished() && settling) {
				if (finishListener != null) {
					finishListener.onSlideFinished();
				} else {
					snapBack();
					settling = false;
				}
			}
		}
	}
}
