/*
 * Swipe-to-delete support for list adapters: a subclass calls enableSlide on each item's sliding
 * view, enableDelete on its delete button, and enableCancelOnTouchOutSide with the list. Dragging
 * left makes the item's leftMargin negative to reveal the button, and on release SlideHoriTask
 * snaps the item fully open or closed. Tapping the button slides the item closed, then
 * SlideVerticalTask shrinks its parent's height to zero and calls onRemove. m_LastView holds the
 * open item, and m_IsAnimation blocks touches while a task runs.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class SlideRemoveAdapter extends BaseAdapter{
	
	/**
	 * Each animation step moves m_MovePx pixels and then sleeps m_SleepTime ms, so closing from
	 * -60 takes 12 steps, about 120 ms.
	 */
	private int m_SleepTime = 10;
	private int m_MovePx = 5;
	/**
	 * -1 marks the button width as not yet measured; it is read from m_BtnDeletel on the first
	 * touch-down.
	 */
	private int m_BtnWidth = -1;
	private ViewGroup m_Parent;
	
	private View m_BtnDeletel;
	private Activity m_Context;
	private View root;
	private int m_Width;
	private int m_SlideViewHeight;
	
	private int m_halfBtnWidth;
	
	private DisplayMetrics m_Metrics;
	/**
	 * 当前显示的view，一般余item布局最外层包裹view 相同
	 */
	private View m_LastView;
	/**
	 * 当前触碰的view位置
	 */
	private int m_CurPosition;
	/**
	 * 是否是动画
	 */
	private boolean m_IsAnimation;
	
	/**
	 * Negative values so they never equal a real adapter position (0 or more); SlideHoriTask
	 * treats any value above -1 as a delete of that item.
	 */
	private final int POSITION_RIGHT = -2;
	private final int POSITION_LEFT = -3;
	private final int POSITION_DELETE= -4;
	
	public SlideRemoveAdapter(Activity context){
		m_Context = context;
		m_Metrics = m_Context.getResources().getDisplayMetrics();
		m_Width = m_Metrics.widthPixels;
	}
	
	private void sleep(){
		try {
			Thread.sleep(m_SleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Gives the starting height for the collapse; the view must have margin-capable layout params.
	 */
	private int getRealHeight(View v){
		ViewGroup.MarginLayoutParams temmlp= (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		return v.getHeight()
				+v.getPaddingTop()
				+v.getPaddingBottom()
				+temmlp.topMargin
				+temmlp.bottomMargin;
	}
		
	private float x;
	/**
	 * After a delete tap this holds the item's position, so onRemove can read it; every new
	 * SlideHoriTask overwrites it, sentinels included.
	 */
	protected int getCurPosition(){
		return m_CurPosition;
	}
	
	private void saveCurPosition(int position){
		m_CurPosition = position;
	}
	
	/**
	 * Runs on the UI thread once the collapse reaches zero height; subclasses drop the item's data
	 * here.
	 */
	protected void onRemove(){};
	
	private void commonTouch(View v, MotionEvent event){
		if (event.getAction()==MotionEvent.ACTION_DOWN&&null!=m_LastView) {
			if (v!=m_LastView) {
				setAniState(false);
				new SlideHoriTask((ViewGroup.MarginLayoutParams) m_LastView.getLayoutParams(), POSITION_DELETE).execute();
			}
		}
	}
	
	/**
	 * Each listener is installed at most once, on the activity's content root and on the first
	 * non-null parent; both return false so the touch still reaches normal handling.
	 */
	protected void enableCancelOnTouchOutSide(ViewGroup parent){
		if (null==root) {
			root = ((ViewGroup)m_Context.findViewById(android.R.id.content)).getChildAt(0);
			if (null!=root) {
				root.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!m_IsAnimation) {
							commonTouch(v, event);
						}
						return false;
					}
				});
			}
		}
		if(null==m_Parent){
			m_Parent = parent;
			if (null!=m_Parent) {
				m_Parent.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!m_IsAnimation) {
							commonTouch(v, event);
						}
						return false;
					}
				});
			}
		}
	}
	
	/**
	 * 
	 * @param btnDelete 删除按钮
	 * @param position 要删除的项的位置
	 */
	protected void enableDelete(View btnDelete,final int position){
		// Only the first button is kept, and only to measure the shared button width.
		if (m_BtnDeletel==null) {
			m_BtnDeletel = btnDelete;
		}
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!m_IsAnimation) {
					setAniState(true);
					// Slides the item held in m_LastView, set by the touch-down on it, and passes
					// a real position so the task goes on to the collapse.
					new SlideHoriTask((ViewGroup.MarginLayoutParams) m_LastView.getLayoutParams(), position).execute();
				}
			}
		});
	}
	/**
	 * 设置是否是运动
	 * 
	 * @param isAnimation
	 */
	private synchronized void setAniState(boolean isAnimation) {
		m_IsAnimation = isAnimation;
	}
	/**
	 * 设置滑动事件
	 * @param slideView 可滑动的item视图
	 */
	protected void enableSlide(View slideView){
		// The parent must be a LinearLayout; the full screen width keeps the delete button past
		// the right edge until the margin turns negative. A positive m_SlideViewHeight overrides
		// the height.
		LinearLayout.LayoutParams temlp = (LinearLayout.LayoutParams) slideView.getLayoutParams();
		temlp.width = m_Width;
		if (m_SlideViewHeight>0) {
			temlp.height = m_SlideViewHeight;
		}
		slideView.setLayoutParams(temlp);
		slideView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!m_IsAnimation) {
					ViewGroup.MarginLayoutParams headerLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						// Touching another item while one is open only closes the open one and
						// declines the gesture.
						if (null!=m_LastView&&(v!=m_LastView)) {
							setAniState(true);
							headerLayoutParams = (ViewGroup.MarginLayoutParams) m_LastView.getLayoutParams();
							new SlideHoriTask(headerLayoutParams, POSITION_DELETE).execute();
							return false;
						}
						if (-1==m_BtnWidth) {
							m_BtnWidth = m_BtnDeletel.getWidth();
							m_halfBtnWidth = m_BtnWidth/2;
						}
						m_LastView = v;
						x = event.getX();
					}else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
						setAniState(true);
						// With a 120 px button, release at -70 passes the 60 px half and opens to
						// -120; release at -40 closes to 0.
						if (Math.abs(headerLayoutParams.leftMargin)>=m_halfBtnWidth) {
							new SlideHoriTask(headerLayoutParams, POSITION_LEFT).execute();
							return false;
						}
						new SlideHoriTask(headerLayoutParams, POSITION_RIGHT).execute();
						return false;
					}else if(event.getAction()==MotionEvent.ACTION_MOVE){
						// x stays at the touch-down point, so each MOVE applies the whole distance
						// since touch-down to the current margin.
						int diff = (int)(event.getX()-x);
						if (diff<0) {
							int mar_left = headerLayoutParams.leftMargin-Math.abs(diff);
							// Moves that would reach the full button width are dropped, keeping
							// the dragged margin above -m_BtnWidth.
							if (mar_left<=-m_BtnWidth) {
								return true;
							}
							headerLayoutParams.leftMargin = mar_left;
							v.setLayoutParams(headerLayoutParams);
						}else if(diff>0){
							int mar_right = headerLayoutParams.leftMargin+Math.abs(diff);
							// Rightward moves apply only while the margin stays at or below zero,
							// so the item never passes its rest position.
							if (mar_right<=0) {
								headerLayoutParams.leftMargin = mar_right;
								v.setLayoutParams(headerLayoutParams);
							}
						}
					}
					return true;
				}
				return false;
			}
		});
	}
	
	private class SlideHoriTask extends AsyncTask<Void, Integer, Integer>{
		
		private ViewGroup.MarginLayoutParams mp;
		private int position;
		public SlideHoriTask(ViewGroup.MarginLayoutParams mp, int position) {
			this.mp = mp;
			this.position = position;
			saveCurPosition(position);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Steps toward 0 for closing and deleting, or toward -m_BtnWidth for opening, clamping
			// the last step to the target; onProgressUpdate applies each published value on the UI
			// thread.
			int leftMargin = mp.leftMargin;
			while(true){
				if (POSITION_RIGHT==position||position>-1||position==POSITION_DELETE) {
					leftMargin+=m_MovePx;
					if (leftMargin>=0) {
						leftMargin = 0;
						publishProgress(leftMargin);
						sleep();
						return leftMargin;
					}
				}else{
					leftMargin-=m_MovePx;
					if (leftMargin<=-m_BtnWidth) {
						leftMargin = -m_BtnWidth;
						publishProgress(leftMargin);
						sleep();
						return leftMargin;
					}
				}
				publishProgress(leftMargin);
				sleep();

			}
		}
		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			try{
				mp.leftMargin = leftMargin[0];
				m_LastView.setLayoutParams(mp);
			}catch(Exception e){
				Log.e("com.norsato.chezhang", e.getMessage());
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			// A real position chains into the collapse, which clears the animation flag itself; an
			// outside-touch close also forgets the open item.
			if (position>-1) {
				new SlideVerticalTask().execute();
			}else if(POSITION_DELETE==position){
				m_LastView = null;
				setAniState(false);
			}else{
				setAniState(false);
			}
		}
	}
	
	private class SlideVerticalTask extends AsyncTask<Void, Integer, Integer>{
		

		private ViewGroup vgp;
		private ViewGroup.LayoutParams gllp;
		@Override
		protected Integer doInBackground(Void... params) {
			// The item's parent is the row that shrinks, starting from the item's full height and
			// losing m_MovePx per step until 0.
			vgp = (ViewGroup)m_LastView.getParent();
			gllp = vgp.getLayoutParams();
			gllp.height = getRealHeight(m_LastView);
			int height = gllp.height;
			while(true){
				height-=m_MovePx;
				if (height<=0) {
					height = 0;
					publishProgress(height);
					sleep();
					return height;
				}
				publishProgress(height);
				sleep();
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			gllp.height = values[0];
			vgp.setLayoutParams(gllp);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// onRemove runs before m_LastView is cleared and touches are allowed again.
			onRemove();
			m_LastView = null;
			setAniState(false);
		}
	}
}
