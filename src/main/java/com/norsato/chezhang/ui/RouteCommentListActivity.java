/*
 * Lists the comments of one route, looked up by the "unite_id" intent extra, one page at a time.
 * ProcessComments fetches page m_CurrPage in the background. On success the adapter replaces its
 * list for page 1 or appends for later pages, and then the page number advances. The footer view
 * is the load-more trigger: scrolling to the bottom performs a click on it, and the click starts
 * another fetch unless m_HasNoMoreData is set. Row icons come from the shared cache or from
 * AsyncImage, whose callbacks are this activity's asyncImage and onloaded. Tapping a row opens
 * RouteCommentDetailActivity, and the rows are redrawn when it returns.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * 点评列表
 *
 */
public class RouteCommentListActivity extends FragmentBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener,AsyncImage.OnAsyncListener{
	/**
	 * A page with fewer comments than this is treated as the last one.
	 */
	private static final int PAGESIZE=15;
	
	private List<Comment> m_CommentList;
	private View m_BtnPublishComment;
	private ListView m_LvRouteComment;
	private CommentAdapter m_CommentAdapter;
	private Route m_Route;
	private TextView m_Tip;
	
	
	View m_VFooter;
	private TextView m_TvFooter;
	/**
	 * The next page to request. It starts at 1, goes up only after a successful fetch, and decides
	 * whether setData replaces the list or appends to it.
	 */
	private int m_CurrPage;
	private final int REQUEST_COMMENT_DETAIL = 1;
	boolean m_HasNoMoreData=false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_CurrPage =1;
		setContentView(R.layout.routecommentlist);
		initHeader(R.string.routecomment,true);
		
		String groupid = Misc.toString(getIntent().getStringExtra("unite_id"));
		this.m_Route = (Route) m_DataSource.getPersister(Route.class).get(groupid);
		if (m_Route == null){
			finish();
			showAnimationOut();
			return;
		}	
		m_Res = getResources();
		m_Tip = (TextView)findViewById(R.id.tv_tip);
		m_BtnPublishComment = findViewById(R.id.btn_publishcomment);
		m_LvRouteComment = (ListView)findViewById(R.id.lv_routecomment);
		
		m_BtnPublishComment.setOnClickListener(this);
		
		initFootButton();
		
		m_CommentAdapter = new CommentAdapter();
		m_LvRouteComment.setAdapter(m_CommentAdapter);
		m_LvRouteComment.setOnItemClickListener(this);
		
		m_LvRouteComment.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// view.getAdapter() includes the footer, so this fires when the footer itself is
				// the last visible item. The check on the first visible position keeps a list that
				// fits on one screen from loading more on its own.
				if(SCROLL_STATE_IDLE == scrollState){
					if(view.getLastVisiblePosition() == view.getAdapter().getCount()-1&&
						view.getFirstVisiblePosition() != 0)
						m_VFooter.performClick();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
        new ProcessComments(this, null).execute();
	}
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(this, RouteCommentDetailActivity.class);
		Comment cm = (Comment) parent.getAdapter().getItem(position);
		// The detail screen reloads the comment through the persister by this id, not through the
		// object in the intent.
		cm.markTimestamp();
		intent.putExtra("object",cm.getPersistenceId().getId());
		startActivityForResult(intent, REQUEST_COMMENT_DETAIL);
	}
	
	public void initFootButton(){
		// The footer is inflated without being attached so that addFooterView can add it, and it
		// is not selectable. It stays hidden until the first successful fetch shows it.
		m_VFooter = getLayoutInflater().inflate(R.layout.pull_to_refresh_footer, m_LvRouteComment,false);
		m_TvFooter = (TextView)m_VFooter.findViewById(R.id.tv_footer);

		m_VFooter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!m_HasNoMoreData)
				new ProcessComments(RouteCommentListActivity.this, null).execute();
			}
		});
		m_LvRouteComment.addFooterView(m_VFooter,null,false);
		hideView(m_VFooter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The rows are redrawn on return from the detail screen so that they read each comment's
		// fields again.
		if (REQUEST_COMMENT_DETAIL == requestCode)
			m_CommentAdapter.notifyDataSetChanged();
	}
	
	private class CommentAdapter extends BaseAdapter{
		List<Comment> list = new ArrayList<Comment>();
		LayoutInflater inflater = getLayoutInflater();
		

		/**
		 * A null list is ignored. Page 1 keeps the passed list itself rather than a copy, so later
		 * pages append into that same list object.
		 */
		public void setData(List<Comment> list) {
			if (list != null){
				if (1== m_CurrPage){
					this.list =list;
				}else {
					this.list.addAll(list);
				}
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			Comment ct = list.get(position);
			Holder hd;
			if (cv == null){
				cv = inflater.inflate(R.layout.routecommentlist_item, null);			
				hd = new Holder();
				hd.usericon = (ImageView)cv.findViewById(R.id.iv_routecom_usericon);
				hd.username = (TextView)cv.findViewById(R.id.tv_routecom_username);
				hd.time = (TextView)cv.findViewById(R.id.tv_routecom_time);
				hd.num = (TextView)cv.findViewById(R.id.tv_routecom_num);
				hd.content = (TextView)cv.findViewById(R.id.tv_routecom_content);
				hd.desc = (TextView)cv.findViewById(R.id.tv_routecom_desc);
				hd.score = (ViewGroup)cv.findViewById(R.id.ll_ch_marks);				
				hd.line= cv.findViewById(R.id.v_line);
				
				cv.setTag(hd);
			}else{
				hd = (Holder) cv.getTag();
			}	
			// The row's icon view is tagged with the author's id. onloaded then sets a bitmap only
			// if the recycled view still belongs to that author.
			hd.usericon.setTag(ct.getAuthor().getPersistenceId().getId());
			hd.username.setText(PageHelp.disturbNickname(ct.getAuthor().getDisplayName()));
			hd.time.setText(PageHelp.getTimestr(ct.getReleaseTime()));
			hd.num.setText(Misc.toString(ct.getSupportAmount()));
			hd.content.setText(ct.getContent());
			// The divider is hidden on the last row.
			hd.line.setVisibility(position == getCount()-1?View.GONE:View.VISIBLE);
			if (Misc.isEmpty(ct.getDesc())){
				hd.desc.setVisibility(View.GONE);
			}else{
				hd.desc.setVisibility(View.VISIBLE);
				hd.desc.setText(ct.getDesc());
			}
			
			hd.initScore(ct.getScore());
			// The icon is reset to the placeholder first, so a recycled row never shows the
			// previous author's icon while the new one loads.
			hd.usericon.setImageResource(R.drawable.unlogin);

			Bitmap bmp = getCache(ct.getAuthor().getPersistenceId().getId());
			if (bmp!= null)
				hd.usericon.setImageBitmap(bmp);
			else{
				hd.usericon.setImageResource(R.drawable.unlogin);
				AsyncImage ai = new AsyncImage(
						RouteCommentListActivity.this, ct.getAuthor(), hd.usericon);
				ai.setListener(RouteCommentListActivity.this);
				ai.execute();
			}
				
			return cv;
		}
		
		private class Holder{
			ImageView usericon;
			TextView username;
			TextView time;
			TextView num;
			TextView content;
			TextView desc;
			ViewGroup score;
			View line;
			
			/**
			 * Uses the same rounding as the detail screen: a score of 35 gives four full stars and
			 * 34 gives three.
			 */
			public void initScore(int scores){
				if (scores <= 0)
					scores = 0;
				int post = scores/10;
				int nagt = scores%10;
				for (int i = 0; i < score.getChildCount(); i++) {
					ImageView iv = (ImageView)score.getChildAt(i);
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
		}
	}
	
	protected class ProcessComments extends AbstractAsyncTask<String, Boolean>{
	
		public ProcessComments(Activity activity,String msg) {
			super(activity,msg,true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			m_CommentList = m_Route.getComments(m_CurrPage);
			// An empty page counts as a failure, so onSuccess can rely on m_CommentList being
			// non-null.
			return (m_CommentList!=null && m_CommentList.size() > 0) ? true:false;
		}
		
		@Override
		protected void onSuccess() {
			showView(m_LvRouteComment,m_VFooter);
			hideView(m_Tip);
			m_CommentAdapter.setData(m_CommentList);
			// On a short page the paging stops. On page 1 the footer is hidden entirely; on later
			// pages it shows that everything has been loaded.
			if(PAGESIZE > m_CommentList.size()){
				if (1== m_CurrPage)
					hideView(m_VFooter);
				else
					m_TvFooter.setText("已加载全部");
				m_HasNoMoreData = true;
			}else{
				m_HasNoMoreData = false;
				m_TvFooter.setText("正在加载更多");
			}
				
			m_CurrPage++;			
		}		
		
		@Override
		protected void onFailure() {
			// A failure on the first page swaps the list for the tip view. A failure on a later
			// page keeps the list and stops paging. m_CurrPage is not advanced in either case.
			if (1 == m_CurrPage){
				showView(m_Tip);
				hideView(m_LvRouteComment);
			}else{
				showView(m_LvRouteComment);
				hideView(m_Tip);
				m_HasNoMoreData = true;
				m_TvFooter.setText("已加载全部");
			}
		}
	}
	
	@Override
	public Bitmap asyncImage(Object... obj) {
		// Runs for AsyncImage. It returns null without a network; otherwise it loads the full icon
		// rather than the thumbnail that the detail screen uses.
		return hasNoNet() ? null : ((User)obj[0]).loadIconImage(true);
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		// The bitmap is always cached, but it is applied only when the view's tag still matches
		// this author.
		if(bitmap != null){
			putCache(((User)obj[0]).getPersistenceId().getId(), bitmap);
			Object id = ((User)obj[0]).getPersistenceId().getId();
			if (id.equals(((ImageView)obj[1]).getTag()))
				((ImageView)obj[1]).setImageBitmap(bitmap);
		}
		
	}
	
}
