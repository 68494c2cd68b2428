/*
 * Shows a row of checkable stars with a name and a text that describes the chosen level. Star
 * views are tagged with their index at construction. A tap turns that index into a zero-based
 * level, checks that star and every one before it, updates the text and m_RatingScore, and
 * notifies the listener. Setting the score from code uses 1 to 5 instead and does not notify.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

/**
 * 评分控件
 *
 */
public class RatingView extends LinearLayout{

	int m_ChildCount;
	private OnRatingChangedListener m_ChangedListener;
	private TextView m_TvRatingName,m_TvRatingType;
	private ViewGroup m_VRating;
	/**
	 * Zero-based level; -1 until the first rating, so getRatingScore returns 0 until then.
	 */
	private int m_RatingScore=-1;
	private String [] m_Descriptions = new String[]{"差", "一般", "好", "很好", "非常好"};
	
	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	/**
	 * 初始化控件
	 * @param context
	 */
	private void initViews(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.ratingview, null);
		addView(rootView);
		
		m_TvRatingName=(TextView) findViewById(R.id.tv_ratingname);
		m_TvRatingType=(TextView) findViewById(R.id.tv_ratingtype);
		m_VRating=(ViewGroup) findViewById(R.id.v_rateting);
		
		// The star count is read once from the inflated layout; later methods cast each of these
		// children to CheckBox.
		m_ChildCount=m_VRating.getChildCount();
		
		for(int i=0;i<m_ChildCount;i++){
			View view=m_VRating.getChildAt(i);
			view.setTag(i);
			view.setOnClickListener(m_ClickListener);
		}
	}
	
	/**
	 * 更新标星的视图
	 * @param lev
	 * @param userCallBack
	 */
	void updateViewScore(int lev,boolean userCallBack){
		if(!userCallBack){
			// Scores set from code are 1-based: 3 becomes level 2 and checks the first three
			// stars. 0, negatives and anything above 5 are ignored.
			if(lev<=0||lev>5) return;
			lev=lev-1;
		}
		for(int i=0;i<m_ChildCount;i++){
			CheckBox cb=(CheckBox) m_VRating.getChildAt(i);
			cb.setChecked(i<=lev);
		}
		updateRatingInfo(lev);
		if(m_ChangedListener!=null&&userCallBack){
			this.m_ChangedListener.onRatingChanged(this, lev);
		}
	}
	
	/**
	 * 设置等级
	 * @param score
	 */
	public void updateViewScore(int score){
		updateViewScore(score, false);
	}
	
	/**
	 * 设置评估名称
	 * @param ratingname
	 */
	public void setRatingName(String ratingname){
		m_TvRatingName.setText(ratingname);
	}
	
	/**
	 * 更新评论信息
	 * @param lev
	 */
	private void updateRatingInfo(int lev){
		m_TvRatingType.setText(m_Descriptions[lev]);
		m_RatingScore=lev;
	}
	
	/**
	 * 获取评分等级 1-5
	 * @return
	 */
	public int getRatingScore(){
		return m_RatingScore+1;
	}
	
	/**
	 * 设置评分描述
	 * @param descriptions
	 */
	public void setRatingDescription(String[] descriptions){
		// Accepted only with exactly one description per star; otherwise the current texts stay.
		if(descriptions!=null&&m_ChildCount==descriptions.length)
			this.m_Descriptions=descriptions;
	}
	
	private OnClickListener m_ClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the star's index, so tapping the first star gives level 0.
			// m_ChildCount is passed as the default.
			int lev=Misc.toInt(Misc.toString(v.getTag()), m_ChildCount);
			updateViewScore(lev, true);
		}
	};
	
	public void setOnChangedListener(OnRatingChangedListener changedListener){
		this.m_ChangedListener=changedListener;
	}
	
	public static interface OnRatingChangedListener {
		/**
		 * 等级变化监听 
		 * @param ratingView
		 * @param lev 从0开始
		 */
		void onRatingChanged(RatingView ratingView,int lev);
	}

}
