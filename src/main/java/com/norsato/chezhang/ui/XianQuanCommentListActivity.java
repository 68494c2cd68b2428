/*
 * Shows a paged list of comments for the route group named by "unite_id" in the intent. If the
 * group is not found locally the screen closes; otherwise onCreate adds a footer, attaches the
 * adapter and starts the first ProcessComment. Scrolling to the bottom or tapping the footer
 * starts the next page unless m_HasNoMoreData is set. Each task fetches page m_CurrPage; on
 * success the adapter replaces its rows on page 1 and appends them after that, and the page
 * counter then advances. A page shorter than PAGESIZE, or a failed later page, marks the end of
 * the list.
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * 线圈评论列表
 */
public class XianQuanCommentListActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener {
	private RouteGroup m_RouteGroup;
	private View m_BtnPublishComment;
	private CommentAdapter m_CommentAdapter;
	/**
	 * Request code for the comment detail screen; when it returns, the rows are redrawn.
	 */
	private final int REQUEST_COMMENT_DETAIL = 1;

	private List<Comment> m_CommentList;
	/**
	 * A page holding fewer comments than this is taken as the last one.
	 */
	private static final int PAGESIZE = 15;
	/**
	 * Next page to fetch, starting at 1. The adapter also reads it to decide between replacing and
	 * appending, so it must not advance until setData has run.
	 */
	private int m_CurrPage;
	private ListView m_LvRouteComment;
	private TextView m_Tip;
	private View m_VFooter;
	private TextView m_TvFooter;
	/**
	 * Set after a short or failed page; the footer click checks it before starting another load.
	 */
	private boolean m_HasNoMoreData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_CurrPage = 1;
		setContentView(R.layout.routecommentlist);
		initHeader(R.string.routegroup_comment, true);
		Intent intent = getIntent();
		String groupid = Misc.toString(intent.getStringExtra("unite_id"));
		m_RouteGroup = m_DataSource.getPersister(RouteGroup.class).get(
				groupid);
		// A missing group closes the screen with its exit animation, and none of the views below
		// are set up.
		if (m_RouteGroup == null) {
			finish();
			showAnimationOut();
		} else {
			m_Res = getResources();
			m_Tip = (TextView) findViewById(R.id.tv_tip);
			m_BtnPublishComment = findViewById(R.id.btn_publishcomment);
			m_LvRouteComment = (ListView) findViewById(R.id.lv_routecomment);
			m_BtnPublishComment.setOnClickListener(this);
			// The footer is added before setAdapter, as addFooterView must precede setAdapter on
			// older platform versions.
			initFootButton();
			m_CommentAdapter = new CommentAdapter();
			m_LvRouteComment.setAdapter(m_CommentAdapter);
			m_LvRouteComment.setOnItemClickListener(this);
			new ProcessComment(this, null).execute();
			// 加载更多
			m_LvRouteComment.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// The view's adapter wraps the footer, so the count includes it. For
						// example, 15 comments give a count of 16, and the load fires when
						// position 15 is the last one visible. The first-position check stops it
						// from firing when the whole list fits on screen.
						if (view.getLastVisiblePosition() == view.getAdapter()
								.getCount() - 1
								&& view.getFirstVisiblePosition() != 0) {
							// Scrolling reuses the footer's click handler, so both ways of loading
							// share the m_HasNoMoreData guard.
							m_VFooter.performClick();
						}
					}

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
		}
	}

	// 评论click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, RouteCommentDetailActivity.class);
		// The footer was added as not selectable, so item clicks only reach comment rows.
		Comment comment = (Comment) ((Adapter) parent.getAdapter()).getItem(position);
		comment.markTimestamp();
		intent.putExtra("object", comment.getPersistenceId().getId());
		startActivityForResult(intent, REQUEST_COMMENT_DETAIL);
	}

	// 发表评论click
	@Override
	public void onClick(View v) {
		if (m_BtnPublishComment == v) {
			m_RouteGroup.markTimestamp();
			Intent intent = new Intent(this, RouteCommontActivity.class);
			intent.putExtra("object", m_RouteGroup.getPersistenceId().getId());
			// Opens the comment composer for this group; it is not started for a result.
			startActivity(intent);
		}
	}

	// 初始化底部按钮
	public void initFootButton() {
		m_VFooter = getLayoutInflater().inflate(
				R.layout.pull_to_refresh_footer, m_LvRouteComment, false);
		m_TvFooter = (TextView) m_VFooter.findViewById(R.id.tv_footer);
		m_VFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(!m_HasNoMoreData){
					new ProcessComment(XianQuanCommentListActivity.this, null).execute();
				}				
			}
		});
		// Passing false for isSelectable keeps the footer out of item clicks; it stays hidden
		// until a page loads successfully.
		m_LvRouteComment.addFooterView(m_VFooter, null, false);
		hideView(m_VFooter);
	}

	// 线程
	protected class ProcessComment extends
			AbstractAsyncTask<String, Boolean> {

		public ProcessComment(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The page is written to the shared field in the background and read by onSuccess.
			m_CommentList = m_RouteGroup.getComments(m_CurrPage);
			// A null or empty page counts as failure and goes to onFailure.
			return m_CommentList != null && m_CommentList.size() > 0 ? true
					: false;
		}

		@Override
		protected void onSuccess() {
			showView(m_LvRouteComment, m_VFooter);
			hideView(m_Tip);
			m_CommentAdapter.setData(m_CommentList);
			// For example, 8 comments on page 1 hide the footer, while 8 on page 3 show "已加载全部".
			// Exactly 15 keeps loading, so the fetch after a final full page returns empty and
			// ends the list through onFailure.
			if (PAGESIZE > m_CommentList.size()) {
				if (1 == m_CurrPage) {
					hideView(m_VFooter);
				} else {
					m_TvFooter.setText("已加载全部");
				}
				m_HasNoMoreData = true;
			} else {
				m_HasNoMoreData = false;
				m_TvFooter.setText("正在加载更多");
			}
			// The page counter advances only after setData, which relies on it still naming the
			// page just loaded.
			m_CurrPage++;
		}

		@Override
		protected void onFailure() {
			// An empty first page shows the tip in place of the list. On a later page the loaded
			// rows stay, and the end of the list is marked.
			if (1 == m_CurrPage) {
				showView(m_Tip);
				hideView(m_LvRouteComment);
			} else {
				showView(m_LvRouteComment);
				hideView(m_Tip);
				m_HasNoMoreData = true;
				m_TvFooter.setText("已加载全部");
			}
		}
	}

	private class CommentAdapter extends BaseAdapter {
		List<Comment> list = new ArrayList<Comment>();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<Comment> list) {
			if (null != list) {
				// Page 1 adopts the returned list itself, and later pages are appended into that
				// same list object.
				if (1 == m_CurrPage) {
					this.list = list;
				} else {
					this.list.addAll(list);
				}
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View cv, ViewGroup parent) {
			Comment ct = list.get(position);
			Holder hd;
			if (cv == null) {
				cv = inflater.inflate(R.layout.routecommentlist_item, null);
				hd = new Holder();
				hd.usericon = (ImageView) cv
						.findViewById(R.id.iv_routecom_usericon);
				hd.username = (TextView) cv
						.findViewById(R.id.tv_routecom_username);
				hd.time = (TextView) cv.findViewById(R.id.tv_routecom_time);
				hd.num = (TextView) cv.findViewById(R.id.tv_routecom_num);
				hd.content = (TextView) cv.findViewById(R.id.tv_routecom_content);
				hd.desc = (TextView) cv.findViewById(R.id.tv_routecom_desc);
				hd.score = (ViewGroup) cv.findViewById(R.id.ll_ch_marks);
				hd.line = cv.findViewById(R.id.v_line);
				hd.routeRef = (TextView) cv.findViewById(R.id.tv_route_ref);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}

			hd.username.setText(PageHelp.disturbNickname(ct.getAuthor().getDisplayName()));
			hd.time.setText(PageHelp.getTimestr(ct.getReleaseTime()));
			hd.num.setText(Misc.toString(ct.getSupportAmount()));
			hd.content.setText(ct.getContent());
			// The divider is hidden on the last row only.
			hd.line.setVisibility(position == getCount() - 1 ? View.GONE
					: View.VISIBLE);
			if (Misc.isEmpty(ct.getDesc())) {
				hd.desc.setVisibility(View.GONE);
			} else {
				hd.desc.setVisibility(View.VISIBLE);
				hd.desc.setText(ct.getDesc());
			}
			if (!Misc.isEmpty(ct.getRefName())) {
				hd.routeRef.setVisibility(View.VISIBLE);
				hd.routeRef.setText("点评线路 " + ct.getRefName());
			} else {
				// INVISIBLE rather than GONE keeps the row's space reserved when there is no route
				// reference.
				hd.routeRef.setVisibility(View.INVISIBLE);
			}
			hd.initScore(ct.getScore());
			// The cache key is the author's persistence id, which onloaded fills in after a
			// download.
			Bitmap bmp = getCache(ct.getAuthor().getPersistenceId().getId());
			if (bmp != null) {
				hd.usericon.setImageBitmap(bmp);
			} else {
				// The placeholder is shown first, so a recycled row does not show another author's
				// avatar while loading.
				hd.usericon.setImageResource(R.drawable.unlogin);
				AsyncImage ai = new AsyncImage(XianQuanCommentListActivity.this, ct
						.getAuthor(), hd.usericon);
				ai.setListener(XianQuanCommentListActivity.this);
				ai.execute();
			}
			return cv;
		}

		private class Holder {
			ImageView usericon;
			TextView username;
			TextView time;//发布时间
			TextView num;
			TextView content;
			TextView desc;//评论说明
			ViewGroup score;
			View line;
			TextView routeRef;

			/**
			 * The score is on a ten-per-star scale, with a half point or more rounding up to one
			 * more full star. For example, 37 gives post 3 and nagt 7, so stars 0–3 are full; 34
			 * fills stars 0–2. A negative score becomes 0, leaving every star empty. Every child
			 * of ll_ch_marks must be an ImageView.
			 */
			public void initScore(int scores) {
				if (scores <= 0) {
					scores = 0;
				}
				int post = scores / 10;
				int nagt = scores % 10;
				for (int i = 0; i < score.getChildCount(); i++) {
					ImageView iv = (ImageView) score.getChildAt(i);
					if (i < post) {
						iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
					} else if (nagt >= 5 && i <= post) {
						iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
					} else {
						iv.setImageDrawable(m_Res
								.getDrawable(R.drawable.star_null));
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_COMMENT_DETAIL == requestCode) {
			// Rebinds the visible rows from the comment objects already held; nothing is fetched
			// again.
			m_CommentAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public Bitmap asyncImage(Object... args) {
		// args[0] is the comment author passed to AsyncImage; returning null while offline skips
		// the download.
		return (hasNoNet()) ? null : ((User) args[0]).loadIconImage(true);
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... args) {
		// On a null bitmap the placeholder set in getView stays in place.
		if (bitmap != null) {
			putCache(((User) args[0]).getPersistenceId().getId(), bitmap);
			((ImageView) args[1]).setImageBitmap(bitmap);
		}
	}
}
