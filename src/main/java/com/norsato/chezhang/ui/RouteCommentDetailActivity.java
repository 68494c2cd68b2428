/*
 * Shows a single route comment, looked up by the id passed in the "object" intent extra, and
 * closes at once if it cannot be found. onCreate fills in the author, time, support count,
 * content, description, route name, score stars and tag grid, then starts ImageProvider to load
 * the author's icon through the shared bitmap cache. The support button runs SupportTask and
 * updates the count on screen when it succeeds; the share button needs a login and sends a web
 * page through SendToWX. A long press on the content opens a one-button copy menu, and the pressed
 * view is stored on that menu so onMenuButtonClick can read its text.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.ContextMenuView;
import com.norsato.ui.myview.WindowButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RouteCommentDetailActivity extends FragmentBaseActivity implements View.OnClickListener,ContextMenuView.OnMenuButtonClickListener{
	private ViewGroup m_GPMaks;
	private View m_BtnSupprotcmt;
	private ImageView m_Usericon;
	private Comment m_CurComment;
	/**
	 * Local copy of the support count. SupportTask increments it and writes it back into the
	 * comment, so it has to be seeded from the comment before any support happens.
	 */
	private int CurSupNum=0;
	private GridView m_Tags;
	private WindowButton m_Wb;
	private ImageButton m_IbShare;
	private SnsService m_SnsService;
	private View m_Line;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routecommentdetail);
		
		// One button is kept both in the inherited header field and in m_IbShare, and its default
		// image is replaced by the share drawable.
		m_VtitleRight = m_IbShare =(ImageButton)findViewById(R.id.v_headRight);
		m_IbShare.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_share));
		
		initHeader(R.string.commentdetail,true);
		
		m_SnsService = m_DataSource.getService(SnsService.class);
		
		m_Wb = new WindowButton(this);
		// The menu has a single copy button, which is why onMenuButtonClick ignores the position
		// it is given.
		m_Wb.getMenu().addButton("复制");
		m_Wb.getMenu().setOnMenuButtonClickListener(this);
		
		m_Usericon =(ImageView)findViewById(R.id.iv_cmt_usericon);
		m_Tags = (GridView)findViewById(R.id.gv_tags);
		m_GPMaks = (ViewGroup)findViewById(R.id.ll_ch_marks);
		
		String commentId = Misc.toString(getIntent().getStringExtra("object"));
		this.m_CurComment = (Comment) m_DataSource.getPersister(Comment.class).get(commentId);
		// Finishes before any listener or view is bound, so the rest of onCreate can assume
		// m_CurComment is non-null.
		if (m_CurComment == null){
			finish();
			showAnimationOut();
			return;
		}	

		m_BtnSupprotcmt = findViewById(R.id.btn_supprotcmt);		
		m_IbShare.setOnClickListener(this);
		m_BtnSupprotcmt.setOnClickListener(this);
		// The author of the comment never sees the support button. onClick still checks again,
		// because the user may log in after this screen is built.
		if (hasLogin()&&m_CurComment.getAuthor().getPersistenceId().getId().equals(m_LoginUser.getPersistenceId().getId()))
			m_BtnSupprotcmt.setVisibility(View.GONE);
		
		m_Line = findViewById(R.id.v_line);
		
		((TextView)findViewById(R.id.tv_cmt_title)).setText(PageHelp.disturbNickname(m_CurComment.getAuthor().getDisplayName()));
		((TextView)findViewById(R.id.tv_cmt_time)).setText(PageHelp.getTimestr(m_CurComment.getReleaseTime()));
		CurSupNum = m_CurComment.getSupportAmount();
		((TextView)findViewById(R.id.tv_cmt_num)).setText(Misc.toString(CurSupNum));	
		TextView content = (TextView)findViewById(R.id.tv_cmt_content);
		content.setText(m_CurComment.getContent());		
		content.setOnLongClickListener(m_LongClick);
		
		if (Misc.isEmpty(m_CurComment.getDesc())){
			((TextView)findViewById(R.id.tv_departtime)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.tv_departtime)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_departtime)).setText(m_CurComment.getDesc());
		}
		if (!Misc.isEmpty(m_CurComment.getRefName())){
			TextView refRoute = ((TextView)findViewById(R.id.tv_ref_route));
			refRoute.setText(m_CurComment.getRefName());
			refRoute.setVisibility(View.VISIBLE);
		}
		
		// initScore reads m_Res, so m_Res must be assigned before the call.
		m_Res = getResources();	
		initScore();
		
		
		String[] tags = m_CurComment.getTags();
		ArrayList<Map<String, Object>> listitems = new ArrayList<Map<String,Object>>();
		// The divider is shown only when there are tags. The adapter is set even when the list is
		// empty, so the grid simply shows nothing.
		if(tags !=null && tags.length > 0){
			m_Line.setVisibility(View.VISIBLE);
			for (int i = 0; i < tags.length; i++) {
		    	Map<String, Object> item = new HashMap<String, Object>();
		    	item.put("name", tags[i]);
		    	listitems.add(item);
			}
		}else{
			m_Line.setVisibility(View.GONE);
		}
		        
        SimpleAdapter spadapter = new SimpleAdapter(
        		this,
        		listitems,
        		R.layout.comment_detail_tag_item,
        		new String[]{"name"},
        		new int[]{ R.id.tv_tagname });    		
		m_Tags.setAdapter(spadapter);
		// The route name is also written into a second label, with a prefix, in addition to
		// tv_ref_route.
		if (!Misc.isEmpty(m_CurComment.getRefName())){
			findViewById(R.id.tv_route_ref).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_route_ref)).setText("点评线路 "+ m_CurComment.getRefName());
		}
		
		new ImageProvider(m_CurComment.getAuthor(), m_Usericon).execute();
	}

	@Override
	public void onClick(View v) {
		// Three outcomes: a guest is sent to log in, the author is told they cannot support their
		// own comment, and anyone else starts SupportTask.
		if (m_BtnSupprotcmt == v){		
			if(!hasLogin())
				goToLogin(REQUEST_LOGIN);
			else if (m_CurComment.getAuthor().getPersistenceId().getId().equals(m_LoginUser.getPersistenceId().getId()))
				showmsg("亲，不能赞自己哦~");
			else
				new SupportTask(this,null).execute();
		}else if (m_IbShare == v){	
			if(!hasLogin()){
				showmsg("请先登录线圈客户端");
				goToLogin(REQUEST_LOGIN);
			}else{
				BuyApplication by = getBuyApplication();
				SendToWX wx = by.getSendToWX();
				if(!wx.checkWX()){
					showmsg("未安装微信，或微信版本不支持分享到朋友圈");
				}else{		
					// The title gets the route name as a prefix when the comment has one. The page
					// link carries the comment's remote id and the current time.
					String title = "坐车点评";
					if (!Misc.isEmpty(m_CurComment.getRefName()))
						title =m_CurComment.getRefName()+"的"+title;
					wx.sendWebPage(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_xq),"http://share.example/sns/wxshare/comment.jspx?id="+m_CurComment.getPersistenceId().getRemoteId()+"&date="+ PageHelp.formatLongTime(new Date())
							,title,"线圈客户端里的这条点评很实用！大家也来看看吧！",true);
				}
			}
		}
	}
	
	/**
	 * Converts a score on a ten-per-star scale into full or empty stars, rounding halves up.
	 * Example: a score of 35 gives post=3 and nagt=5, so stars 0 to 2 are full, star 3 is full
	 * through i<=post, and the rest are empty, which makes four stars. A score of 34 gives three.
	 * A negative score shows no stars.
	 */
	private void initScore(){
		int scores = m_CurComment.getScore();
		if (scores <= 0)
			scores = 0;
		int post = scores/10;
		int nagt = scores%10;
		for (int i = 0; i < m_GPMaks.getChildCount(); i++) {
			ImageView iv = (ImageView)m_GPMaks.getChildAt(i);
			if (i < post)
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
			else if (nagt >= 5){
				if (i<=post)
					iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
				else
					iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_null));
			}else
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_null));
		}
		
	}
	
	/**
	 * Only a TextView opens the menu. Any other view returns false, so its long press is not
	 * consumed.
	 */
	private View.OnLongClickListener m_LongClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			boolean flag = false;
			if (v instanceof TextView){		
				m_Wb.getMenu().setTag(R.id.longclickview, v);	
				m_Wb.show(v);
				flag=true;
			}			
			return flag;
		}
	};

	@Override
	public void onMenuButtonClick(View v, int position) {
		// Reads back the view that the long-click handler stored on the menu and copies its
		// current text.
		TextView eventView = (TextView)(m_Wb.getMenu().getTag(R.id.longclickview));
		String copytext = Misc.toString(eventView.getText());
		m_Wb.getMenu().copyToClipboard(copytext);
	}
	
	
	/**
	 * Calls toSupport in the background. On success it raises the on-screen count by one locally
	 * instead of reloading the comment, then records the updated amount on the comment.
	 */
	protected class SupportTask extends AbstractAsyncTask<String, Boolean>{
		public SupportTask(Activity activity,String msg) {
			super(activity,msg,true, true);
		}
	
		@Override
		protected Boolean doInBackground(String... params) {
			return m_CurComment.toSupport();
		}
		
		@Override
		protected void onSuccess() {
			super.onSuccess();
			TextView view = ((TextView)findViewById(R.id.tv_cmt_num));
			view.setText(Misc.toString((++CurSupNum)));	
			m_CurComment.setSupportAmount(CurSupNum);
			m_CurComment.markTimestamp();
			showmsg("点赞成功~");
			onEventLog("TO_PRAISE", m_CurComment.getPersistenceId().getRemoteId());
		}
	}
	
	
	/**
	 * Loads the author's icon with no loading indicator. The cache is keyed by the user's id, and
	 * on a miss it loads the thumbnail and stores it, so later screens for the same author can
	 * reuse it.
	 */
	private class ImageProvider extends RouteCommentDetailActivity.AbstractAsyncTask<Void, Integer>{

		Bitmap bm;
		private User user;
		private ImageView view;

		public ImageProvider(Activity activity, String msg,boolean showLoading,boolean cancelable) {
			super(activity,msg,showLoading,cancelable);
		}
		/**
		 * 构造方法，耗时的操作在子线程中运行
		 */
		public ImageProvider(User user,ImageView view) {
			this(RouteCommentDetailActivity.this,null,false,false);
			this.view = view;
			this.user = user;
		}

		@Override
		protected Boolean doInBackground(Void... params) {					
			// With no user the task returns null rather than a result.
			if (user == null)
				return null;
			else{
				String key = user.getPersistenceId().getId();
				bm = getCache(key);
				if (bm == null){
					bm = user.loadThumbNailIconImage(true);
					putCache(key,bm);
				}
				
				return bm != null ? true : false;
			}					
		}

		@Override
		protected void onSuccess() {
			view.setImageBitmap(bm);
		}

	}
	
	/**
	 * 处理异步的分享任务
	 *
	 */
	private class ProcessShareDealing extends AbstractAsyncTask<Void, Void>{

		public ProcessShareDealing() {
			super(RouteCommentDetailActivity.this,null,false,false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Passes the comment's route group to the SNS service and reports true whatever that
			// call does.
			m_SnsService.shareDealing(m_CurComment.getRouteGroup());
			return true;
		}
		
	}
}
