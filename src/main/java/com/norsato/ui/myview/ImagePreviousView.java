/*
 * Shows a horizontally scrolling row of image items that the user can open with a tap or delete
 * after a long press. Each addImage call inflates one item whose first child shows the picture and
 * whose second child is a delete button, hidden at first; tags on these two views route every
 * click through onClick. A long press puts the whole row into shaking mode, held in m_IsShaking,
 * which shows every delete button and blocks image taps until stopShake runs or the last item is
 * removed. Deletion plays a shrink animation and only then takes the item out of the row,
 * reporting its position to the remove listener.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

/**
 * 预览大图自定义控件
 *
 */
public class ImagePreviousView extends HorizontalScrollView implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Tags that tell onClick and onLongClick whether a view is an item root or its delete button.
	 */
	private final String DEL_TAG="del",SHAKE_TAG="shake";
	
	private Activity m_Activity;
	private ViewGroup m_GpImages;
	private RotateAnimation m_AniShake;
	/**
	 * True from a long press until stopShake or until the row empties; while it is set, taps on
	 * images are ignored.
	 */
	private boolean m_IsShaking;
	private OnImageClickListener m_ImageClickListener;
	private Resources m_Res;
	private int m_Pid;//控件id
	private OnRemoveImageListener m_RemoveListerner;
	
	public ImagePreviousView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResurce(context, attrs);
	}
	
	public ImagePreviousView(Context context){
		super(context);
		initResurce(context, null);
	}
	
	/**
	 * 初始化资源
	 */
	private void initResurce(Context context, AttributeSet attrs){
		m_Activity=(Activity) context;
		m_Res=m_Activity.getResources();
		// The id is read from the layout attributes by the super constructor, so it must be set in
		// XML. A view made in code gets its id from setId afterwards, so the callbacks read getId().
		m_Pid=getId();
		// getId() returns -1 when no id is set, so a view inflated from XML without an android:id
		// fails here, while a view built in code (attrs null) passes.
		if(m_Pid==-1&&attrs!=null)
			throw new NullPointerException("该控件必须设置id");
		// Rocks each item between -1 and 1 degrees about its centre; CycleInterpolator(2) gives
		// two swings per 300 ms, and the animation repeats until cleared. One instance is shared
		// by all items.
		m_AniShake = new RotateAnimation(-1f , 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		m_AniShake.setInterpolator(new CycleInterpolator(2f));
		m_AniShake.setDuration(300);
		m_AniShake.setRepeatCount(Animation.INFINITE);
		
		//隐藏滑动条
		this.setHorizontalScrollBarEnabled(false);
		
		//初始化容器
		LinearLayout imagesLayout=new LinearLayout(m_Activity);
		// The inner row wraps its width so it can grow past the screen and be scrolled; a
		// HorizontalScrollView allows only this one direct child.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		imagesLayout.setOrientation(LinearLayout.HORIZONTAL);
		imagesLayout.setLayoutParams(lp);
		m_GpImages=imagesLayout;
		addView(imagesLayout);
	}
	
	/**
	 * 添加一张图片
	 * @param drawable
	 */
	public void addImage(Drawable drawable){
		//加载单个图片项布局，后面编辑其子控件时用
		ViewGroup gp=(ViewGroup) m_Activity.getLayoutInflater().inflate(R.layout.include_shakelayout_item, null);
		// The root was inflated with no parent, so its own layout_ attributes are not applied and
		// the row's defaults are used. Its tag marks it as a tappable image for onClick and
		// onLongClick.
		gp.setTag(SHAKE_TAG);
		gp.setOnLongClickListener(this);
		gp.setOnClickListener(this);
		
		View view=gp.getChildAt(0);
		view.setBackgroundDrawable(drawable);
		
		view=gp.getChildAt(1);
		view.setOnClickListener(this);
		// The delete button starts hidden; toggleShakeViews shows it on every item.
		view.setTag(DEL_TAG);
		view.setVisibility(GONE);
		
		m_GpImages.addView(gp);
		// New items are appended at the end and grow from zero to full size around their centre
		// over 300 ms.
		showImage(gp);
	}
	
	/**
	 * 添加一张图片
	 * @param bitmap 图片
	 */
	public void addImage(Bitmap bitmap){
		addImage(new BitmapDrawable(PageHelp.toRadiusBitmap(bitmap, 5)));
	}
	
	/**
	 * 添加一张图片
	 * @param drawbleId res->drawble中的图片id
	 */
	public void addImage(int drawbleId){
		addImage(m_Res.getDrawable(drawbleId));
	}
	
	/**
	 * 移除一张图片
	 * @param view
	 */
	private synchronized void removeShakeImage(final View view){
		// The shake animation is dropped first, then the item shrinks to nothing. The item stays
		// in the container until the animation ends, so the positions of the other items don't
		// shift meanwhile.
		view.clearAnimation();
		ScaleAnimation anidel=new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		anidel.setDuration(300);
		anidel.setFillAfter(true);
		anidel.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				view.setVisibility(View.GONE);
				// The view is taken out of the container by ProcessDel, which sleeps 10 ms in the
				// background and hands the view back to the UI thread in onPostExecute.
				new ProcessDel().execute(view);
			}
		});
		view.setAnimation(anidel);
	}
	
	/**
	 * 添加图片时 展示动画
	 * @param view
	 */
	private synchronized void showImage(View view){
		view.clearAnimation();
		ScaleAnimation anishow=new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		anishow.setDuration(300);
		anishow.setFillAfter(true);
		view.startAnimation(anishow);
	}
	
	/**
	 * 删除图片异步类
	 *
	 */
	private class ProcessDel extends AsyncTask<View, Integer, View>{
		
		@Override
		protected void onPostExecute(View result) {
			m_GpImages.removeView(result);
			// Emptying the row leaves shake mode, so the next long press can start it again.
			if(m_GpImages.getChildCount()==0)
				m_IsShaking=false;
		}
		
		@Override
		protected View doInBackground(View... params) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return params[0];
		}
	}

	@Override
	public synchronized void onClick(View v) {
		String tag=Misc.toString(v.getTag());
		if(DEL_TAG.equals(tag)){//del
			View gpItem=(View) v.getParent();
			// The position is read before the shrink starts. Because removal waits for the
			// animation, the index is the item's place at the moment of the click, e.g. 1 for the
			// second image.
			int index=getPosition(gpItem);
			removeShakeImage(gpItem);
			if(m_RemoveListerner!=null)
				this.m_RemoveListerner.onRemoveShakeImage(getId(), index);
		}else if(!isShaking()&&SHAKE_TAG.equals(tag)){
			if(m_ImageClickListener!=null){
				int index=getPosition(v);
				this.m_ImageClickListener.onImageClick(getId(), index);
			}
		}
	}
	
	/**
	 * 获取点击图片的位置
	 * @param child
	 * @return  -1无
	 */
	private synchronized int getPosition(View child){
		for (int i = 0; i < m_GpImages.getChildCount(); i++) {
			if(m_GpImages.getChildAt(i)==child)
				return i;
		}
		// -1 when the view is not a direct child of the row.
		return -1;
	}
	
	/**
	 * 移除视图item 监听
	 * @param removeListerner
	 */
	public void setOnRemoveShakeImageListener(OnRemoveImageListener removeListerner) {
		this.m_RemoveListerner = removeListerner;
	}
	
	/**
	 * 图片点击监听
	 * @param imageClickListener
	 */
	public void setOnImageClickListener(OnImageClickListener imageClickListener) {
		this.m_ImageClickListener = imageClickListener;
	}
	
	/**
	 * 长按开始晃动
	 */
	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press so no click follows it; during shake mode it
		// returns false.
		if(!isShaking()&&SHAKE_TAG.equals(Misc.toString(v.getTag()))){
			toggleShakeViews(true);
			return true;
		}
		return false;
	}
	
	/**
	 * 切换抖动
	 * @param isshake
	 */
	private synchronized void toggleShakeViews(boolean isshake){
		for (int i = 0; i < m_GpImages.getChildCount(); i++) {
			
			//---根视图
			View view=m_GpImages.getChildAt(i);
			//---根视图的del按钮
			final View del=((ViewGroup)view).getChildAt(1);
			
			if(isshake) {
				del.setVisibility(View.VISIBLE);
				// Every item starts the same shared rotate animation.
				view.startAnimation(m_AniShake);
			}else{
				ScaleAnimation anihide=new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anihide.setDuration(300);
				anihide.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						del.setVisibility(View.GONE);
						del.clearAnimation();
					}
				});
				// Leaving shake mode stops the item rotation at once. The delete button shrinks
				// for 300 ms and is hidden only when that ends.
				view.clearAnimation();
				del.startAnimation(anihide);
			}
		}
		// The flag is set even when the row has no items.
		m_IsShaking=isshake;
	}
	/**
	 * 停止晃动
	 */
	public void stopShake(){
		toggleShakeViews(false);
	}
	
	/**
	 * 是否正在晃动
	 * @return
	 */
	public boolean isShaking(){
		return m_IsShaking;
	}
	
	/**
	 * 清除全部图片
	 */
	public void clear(){
		// removeShakeImage detaches an item only after its animation, so the child count stays
		// fixed during this loop and every item is scheduled.
		for (int i = 0; i < m_GpImages.getChildCount(); i++) {
			View inculeVew=m_GpImages.getChildAt(i);
			removeShakeImage(inculeVew);
		}
	}
	
	public static interface OnRemoveImageListener {
		void onRemoveShakeImage(int paneId,int pos);
	}
	
	public static interface OnImageClickListener {
		void onImageClick(int paneId, int pos);
	}
}
