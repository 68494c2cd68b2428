/*
 * Shows one question with its paged replies and lets the logged-in user answer, attach up to three
 * pictures, accept a reply, join the question's group and share. onCreate loads the AppealMessage
 * named by the "unite_id" extra and fills the header. It then starts background tasks for the
 * author icon and the question thumbnails, and fetches the first reply page through
 * ProcessAppealReply. The paging state (m_CurrPage, m_HasNoMoreData, m_IsLoadingMore) is shared by
 * the footer click, the scroll listener, the broadcast receiver and each task that reloads from
 * page 1. Bitmaps go through getCache/putCache, keyed by user id for icons, by image id for
 * thumbnails and by "big" plus image id for full images.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.AppealReply;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.ui.background.AsyncImage.OnAsyncListener;
import com.norsato.chezhang.ui.background.ReplyImgUploadService;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.AlertDialog.OnNegativeClickListener;
import com.norsato.ui.myview.AlertDialog.OnPositiveClickListener;
import com.norsato.ui.myview.ContextMenuView.OnMenuButtonClickListener;
import com.norsato.ui.myview.ImagePreviousView;
import com.norsato.ui.myview.ImagePreviousView.OnImageClickListener;
import com.norsato.ui.myview.ImagePreviousView.OnRemoveImageListener;
import com.norsato.ui.myview.ListButtonDialog;
import com.norsato.ui.myview.ListButtonDialog.OnDialogItemClick;
import com.norsato.ui.myview.WindowButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for buttons, dialog items, preview images, list items, async
 * icon loading and the copy menu, so each callback below serves one of these roles.
 */
public class QuestionDetailActivity extends FragmentBaseActivity implements OnClickListener, OnDialogItemClick,
		OnRemoveImageListener, OnImageClickListener, OnItemClickListener, OnAsyncListener,OnMenuButtonClickListener {
	/**
	 * Request codes for onActivityResult; gallery and camera results are told apart by these
	 * values.
	 */
	private final int REQUEST_PICK = 1;
	private final int REQUEST_CAMERA = 2;
	/**
	 * Path of the file the camera writes into; it is set in onDialogItemClick before the camera
	 * starts and read back in onActivityResult. Being static, it is shared by all instances of
	 * this activity.
	 */
	private static String m_ImageUri;
	private List<ImageInfo> m_QtImgList;
	/**
	 * Ids for showDialog/onCreateDialog: the picture source chooser, an enlarged preview of a
	 * picked picture, the join prompt and the share prompt.
	 */
	private final static int DIALGO_OPATION = 1;
	private final static int DIALGO_SHOWIMG = 2;
	private final static int DIALOG_APPEAL = 3;
	private final static int DIALOG_SHARE = 4;
	private SnsService m_SnsService;
	/**
	 * Replies per page; a page shorter than this is treated as the last one.
	 */
	private static final int PAGESIZE = 15;

	private EditText m_EtContent;// 回答内容
	private TextView m_TvAskTime, m_TvAskNum;// 提问时间,回答数
	private TextView m_TvAskUsername, m_TvAskContent;// 问题用户名,问题内容
	private ImageButton m_BtnSelectpic, m_BtnSendAnswer, m_BtnShare;// 选择图片,发表按钮
	private ImageView m_IvUsericon;
	private ListView m_LvReplys;
	private ReplyAdapter m_ReplyAdapter;
	private AppealMessage m_CurAmsg;
	/**
	 * m_CurrPage is the next page to fetch and is reset to 1 before any full reload; m_CurPosition
	 * is the preview chosen for DIALGO_SHOWIMG; m_CurCmtNum is the reply count shown in the
	 * header.
	 */
	private int m_CurrPage, m_CurPosition = 0, m_CurCmtNum = 0;
	/**
	 * Set in ProcessAcceptReply before the server call, so a second accept started while the first
	 * is running does nothing; it is cleared again only if the accept fails.
	 */
	private boolean m_AcceptFlag = false;
	/**
	 * Id of the accepted reply; while it is null, the question author sees accept buttons.
	 */
	private String m_AcceptReplyId;
	private List<AppealReply> m_ReplyList;
	/**
	 * URIs of the pictures chosen for the next answer, kept in the same order as the thumbnails in
	 * m_SL, at most three.
	 */
	private ArrayList<String> m_Uris;
	private ImagePreviousView m_SL;
	/**
	 * Thumbnail edge in pixels, derived from 50 dp in onCreate.
	 */
	private int SIZE_SMALL;
	private ViewGroup m_VQuestionImg;
	private View m_VFooter;
	private TextView m_TvFooter;
	private WindowButton m_Wb;
	/**
	 * True only when the logged-in user wrote the question and no reply is accepted yet; getView
	 * uses it to choose between accept buttons and the accepted mark.
	 */
	private boolean m_MyselfAccept = false;
	private LayoutInflater inflater;
	/**
	 * Tracks whether m_ShareResultReciver is registered, so it is unregistered at most once.
	 */
	private boolean hasRegist = false;
	/**
	 * m_HasNoMoreData and m_IsLoadingMore gate the footer click, so only one page load runs at a
	 * time and none runs past the last page.
	 */
	private boolean m_HasResgisterReciver, m_HasAttend,m_HasNoMoreData=false, m_IsLoadingMore=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paging starts at page 1, so the first ProcessAppealReply replaces the adapter list
		// rather than appending to it.
		m_CurrPage = 1;
		m_SnsService = m_DataSource.getService(SnsService.class);
		setContentView(R.layout.questiondetail);
		SIZE_SMALL = PageHelp.dip2px(getMetrics(), 50);
		m_BtnShare = (ImageButton) findViewById(R.id.v_headRight);
		m_BtnShare.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_share));
		m_BtnShare.setOnClickListener(this);
		m_VtitleRight = m_BtnShare;
		 initHeader(R.string.questiondetail, true);
		// Misc.toString turns the extra into the lookup key; an absent or unknown id leaves
		// m_CurAmsg null.
		String msgid = Misc.toString(getIntent().getStringExtra("unite_id"));
		m_CurAmsg = m_DataSource.getPersister(AppealMessage.class).get(msgid);
		inflater = getLayoutInflater();
		// Without the question there is nothing to show, so the activity closes and none of the
		// views, tasks or receiver below are set up.
		if (m_CurAmsg == null) {
			this.showmsg("问答信息有误，请稍后再试");
			this.finish();
			this.showAnimationOut();
		} else {
			// Membership flag passed in by the caller; it decides whether answering opens the join
			// prompt.
			m_HasAttend = getIntent().getBooleanExtra("hasAttend", false);
			m_Wb = new WindowButton(this);
			m_Wb.getMenu().addButton("复制");
			m_Wb.getMenu().setOnMenuButtonClickListener(this);
			m_TvAskTime = (TextView) findViewById(R.id.tv_ask_time);
			m_TvAskNum = (TextView) findViewById(R.id.tv_ask_num);
			m_TvAskUsername = (TextView) findViewById(R.id.tv_ask_username);
			m_TvAskContent = (TextView) findViewById(R.id.tv_ask_content);
			// 给文本框注册长按事件
			m_TvAskContent.setOnLongClickListener(m_Longclick);
			m_IvUsericon = (ImageView) findViewById(R.id.iv_ask_usericon);

			m_LvReplys = (ListView) findViewById(R.id.lv_qt_replys);
			m_BtnSelectpic = (ImageButton) findViewById(R.id.btn_selectpic);
			m_BtnSendAnswer = (ImageButton) findViewById(R.id.btn_send_answer);
			m_EtContent = (EditText) findViewById(R.id.et_answer_content);

			m_SL = (ImagePreviousView) findViewById(R.id.sl_chat);
			m_VQuestionImg = (ViewGroup) findViewById(R.id.v_questionimg);
			m_BtnSelectpic.setOnClickListener(this);
			m_BtnSendAnswer.setOnClickListener(this);
			m_SL.setOnRemoveShakeImageListener(this);
			m_SL.setOnImageClickListener(this);
			m_Uris = new ArrayList<String>();
			m_ReplyAdapter = new ReplyAdapter();
			m_TvAskTime.setText(PageHelp.getTimestr(m_CurAmsg.getReleaseTime()));
			((TextView) (findViewById(R.id.tv_ask_ctime))).setText(PageHelp.getTimestr(m_CurAmsg.getReleaseTime()));
			// The count is kept locally so ProcessReply can increment it after each posted answer.
			m_CurCmtNum = m_CurAmsg.getReplyTotal();
			m_TvAskNum.setText(Misc.toString(m_CurCmtNum));
			m_TvAskUsername.setText(PageHelp.disturbNickname(m_CurAmsg.getAuthor().getDisplayName()));
			m_TvAskContent.setText(m_CurAmsg.getContent());
			new UsericonProvider(m_IvUsericon, m_CurAmsg.getAuthor()).execute();
			m_QtImgList = m_CurAmsg.getImageList();
			// Question thumbnails are fetched only when the question has images;
			// ProcessQuestionImage adds them to m_VQuestionImg.
			if (m_QtImgList != null && m_QtImgList.size() > 0) {
				// 如果有提问图片
				new ProcessQuestionImage(m_QtImgList).execute();
			}
			// The footer is added before setAdapter, which older ListView versions require.
			initFootButton();
			m_LvReplys.setAdapter(m_ReplyAdapter);
			new ProcessAppealReply(this).execute();

			// The receiver reloads replies from page 1 when a "reply_item" broadcast arrives; the
			// flag lets onDestroy unregister it only when this branch ran.
			registerReceiver(m_Receiver, new IntentFilter(BROADCAST_REPLY_ITEM));
			m_HasResgisterReciver = true;
			m_LvReplys.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:
						// Loads the next page when scrolling stops with the last row, which is the
						// footer, in view. For example, 15 replies plus the footer give a count of
						// 16, so a last visible position of 15 triggers the load; the first-row
						// check skips the case where the top row is still visible.
						if (view.getFirstVisiblePosition() != 0) {
							if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1) {
								// 判断滚动到底部
								m_VFooter.performClick();
							}
						}
						break;
					default:
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});
		}

	}
	

	@Override
	public void onClick(View v) {
			// Every button here, sharing included, needs a logged-in user first.
			if (!hasLogin()) {
				showmsg("请先登录线圈客户端");
				goToLogin(REQUEST_LOGIN);
			}else{
				// 回答问题
				if (m_BtnSendAnswer == v) {
					// Non-members get the join prompt instead of posting.
					if (!m_HasAttend) {
						//关注
						showDialog(DIALOG_APPEAL);
					} else {
						String content = m_EtContent.getEditableText().toString();
						// Blank content is refused before any network call.
						if (Misc.isEmpty(content)) {
							// 显示提示语
							showmsg("内容不能为空");
						} else {
							new ProcessReply().execute(content);
						}
					}
				} else if (m_BtnSelectpic == v) {// 选择图片
					if (!m_HasAttend) {
						showDialog(DIALOG_APPEAL);
					} else {
						showDialog(DIALGO_OPATION);
					}
				}else if(m_BtnShare==v){
					BuyApplication app = getBuyApplication();
					SendToWX sendToWX = app.getSendToWX();
					// checkWX decides whether sharing is possible; if it is not, only a message is
					// shown.
					if (!sendToWX.checkWX()) {
						this.showmsg("未安装微信，或微信版本不支持分享到朋友圈");
					} else {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_question);
						// The shared page link carries the question's ordinal and the current time
						// formatted by PageHelp.formatLongTime.
						sendToWX.sendWebPage(bm,"http://wxshare.example/sns/wxshare/question.jspx?id="+m_CurAmsg.getPersistenceId().getOrdinal()+"&date="+PageHelp.formatLongTime(new Date()), m_CurAmsg.getContent(), "线圈客户端里面的这条问题超有趣！大家也来看看吧！", true);
					}
				}
			}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Managed dialogs are created once per id and reused by showDialog until removeDialog is
		// called. That is why DIALGO_SHOWIMG and DIALOG_SHARE are removed before they are rebuilt.
		Dialog dialog = null;
		switch (id) {
		case DIALGO_OPATION: {
			ListButtonDialog listDialog = new ListButtonDialog(this, id);
			listDialog.setOnDialogItemClickListener(this);
			listDialog.addButton("相册上传");
			listDialog.addButton("拍照上传");
			dialog = listDialog.create_2();
			break;
		}
		case DIALGO_SHOWIMG: {
			dialog = new Dialog(this, R.style.theme_list_dialog);
			GestureImageView view = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
			// Shows the picture at m_CurPosition, which onImageClick sets right before showing the
			// dialog.
			view.setImageURI(Uri.parse(m_Uris.get(m_CurPosition)));
			final Dialog imageDialog = dialog;
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					imageDialog.dismiss();
				}
			});
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			break;
		}
		case DIALOG_APPEAL:{
			AlertDialog confirmDialog = new AlertDialog(this);
			confirmDialog.setContentText("加入线圈即可进行回答~是否加入？");
			confirmDialog.setPostiveText("立即加入");
			confirmDialog.setNegativeText("以后再说");
			confirmDialog.setOnPositiveClickListener(new OnPositiveClickListener() {
				
				@Override
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					// Joining runs in ProcessCare; its success opens DIALOG_SHARE.
					new ProcessCare().execute();
				}
			});
			dialog = confirmDialog.create_2();
			break;
		}
		case DIALOG_SHARE:{
			AlertDialog confirmDialog = new AlertDialog(this);
			confirmDialog.setContentText("恭喜你成为这个线圈的线粉，可以享受这个线圈的线粉福利了！是否立即将这个消息分享到朋友圈？");
			confirmDialog.setNegativeText("以后再说");
			confirmDialog.setPostiveText("立即分享");
			confirmDialog.setOnPositiveClickListener(new OnPositiveClickListener() {
				
				@Override
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					share();
				}
			});
			confirmDialog.setOnNegativeClickListener(new OnNegativeClickListener() {
				
				@Override
				public void onNegativeClick(View view, AlertDialog alertDialog) {
					// Removing the dialog drops the cached instance, so the next showDialog builds
					// a fresh one.
					removeDialog(DIALOG_SHARE);
					
				}
			});
			dialog = confirmDialog.create_2();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	

	@Override
	public void onDialogItemClick(int dialogId, int position) {
		// Position 0 is the gallery button and 1 the camera button, in the order they were added
		// in onCreateDialog.
		if (position == 0) {
			try {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_PICK);
			} catch (ActivityNotFoundException e) {
				this.showmsg("找不到文件浏览器");
			}
		} else if (1 == position) {
			// A new file path is taken for each photo; the camera writes the full-size image there
			// through EXTRA_OUTPUT.
			m_ImageUri = ActivityHelper.getURIFromNow();
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(new String(m_ImageUri))));
				startActivityForResult(intent, REQUEST_CAMERA);
			} catch (ActivityNotFoundException e) {
				this.showmsg("找不到相机程序");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The three-picture limit is checked before the request code, so once three pictures are
		// chosen any further result is dropped with a message.
		if (null != m_Uris && m_Uris.size() >= 3) {
			this.showmsg("最多只能上传3张图片");
			return;
		} else {
			if (REQUEST_CAMERA == requestCode && RESULT_OK == resultCode) {
				try {
					File file = new File(m_ImageUri);
					// The photo is decoded reduced toward SIZE_SMALL and then scaled to an exact
					// square of SIZE_SMALL pixels for the preview strip.
					Bitmap smallimg = PageHelp.compressBitmap(file, SIZE_SMALL);
					smallimg = Bitmap.createScaledBitmap(smallimg, SIZE_SMALL, SIZE_SMALL, true);
					// The URI string and the thumbnail are appended together, which keeps m_Uris
					// and m_SL in the same order.
					m_Uris.add(Uri.parse((String) m_ImageUri).toString());
					m_SL.addImage(smallimg);
				} catch (Exception exception) {
					// Any failure decoding the photo is logged and reported; nothing is added, so
					// the two lists stay aligned.
					BuyApplication._Logger.error(exception.toString(), exception);
					this.showmsg("加载图片失败");
				}
			} else if (REQUEST_PICK == requestCode && RESULT_OK == resultCode) {
				try {
					// A gallery result gives a content URI in data; its string is kept for the
					// upload service.
					Uri uri = data.getData();
					Bitmap smallimg = PageHelp.compressBitmap(this, uri, SIZE_SMALL);
					smallimg = Bitmap.createScaledBitmap(smallimg, SIZE_SMALL, SIZE_SMALL, true);
					m_Uris.add(uri.toString());
					m_SL.addImage(smallimg);
				} catch (OutOfMemoryError error) {
					this.showmsg("噢，图片太大，内存不足");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A shaking preview strip is stopped first; only the next back press leaves the screen.
		if (m_SL.isShaking()) {
			m_SL.stopShake();
		} else {
			// The membership state is returned under "hasCare", so the calling screen learns about
			// a join made here.
			Intent intent=new Intent(this, QuestionAnswerActivity.class);
			intent.putExtra("hasCare", m_HasAttend);
			this.setResults(RESULT_OK, intent);
			super.onBackPressed();
		}
	}

	@Override
	public void onRemoveShakeImage(int pid, int position) {
		// This is the same index as the thumbnail removed from m_SL, since both lists were filled
		// in step.
		m_Uris.remove(position);
	}

	@Override
	public void onImageClick(int pid, int position) {
		m_CurPosition = position;
		// The old dialog is removed so onCreateDialog runs again and shows the newly clicked
		// picture instead of the one cached earlier.
		this.removeDialog(DIALGO_SHOWIMG);
		showDialog(DIALGO_SHOWIMG);
	}

	/*
	 * showdialog show bigimage, the cache key is "big" + image id
	 */
	private OnClickListener showbigimgListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the ImageInfo set when the thumbnail view was built. A full image already
			// in the cache is shown at once; otherwise ProcessLoadBigImg downloads and caches it.
			ImageInfo ii = (ImageInfo) v.getTag();
			if (null != ii) {
				Bitmap bt = getCache("big" + ii.getImageId());
				if (null != bt) {
					showBigImg(bt);
				} else {
					new ProcessLoadBigImg(QuestionDetailActivity.this, ii).execute();
				}
			}
		}
	};

	/**
	 * Builds an unmanaged dialog on each call; tapping the image dismisses it.
	 */
	private void showBigImg(Bitmap bt) {
		final Dialog dialog = new Dialog(this, R.style.theme_list_dialog);
		GestureImageView view = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
		view.setImageBitmap(bt);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.show();
	}

	/**
	 * Holds the loaded replies; setData replaces them on page 1 and appends on later pages,
	 * reading m_CurrPage before ProcessAppealReply increments it.
	 */
	private class ReplyAdapter extends BaseAdapter {
		private class Holder {
			ImageView usericon;
			TextView username, replytime, replycontent;
			ImageButton btn_accept;
			ImageView iv_accept;
			View line;
			private ViewGroup replyimg;
		}

		private List<AppealReply> list;

		public ReplyAdapter() {
			super();
			list = new ArrayList<AppealReply>();
		}

		/**
		 * A null list leaves the rows unchanged. For example, page 1 returning 15 replies gives 15
		 * rows, and page 2 returning 7 more gives 22.
		 */
		public void setData(List<AppealReply> list) {
			if (list != null) {
				if (1 == m_CurrPage) {
					// On page 1 the adapter takes the passed list reference itself, so later
					// addAll calls add to that same list object.
					this.list = list;
				} else {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// convertView is reused across rows, so every view state below is set on each bind,
			// not only when the row is inflated.
			final AppealReply reply = list.get(position);
			List<ImageInfo> replypicsList = Collections.emptyList();
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.questiondetail_replyitem, null);
				holder.usericon = (ImageView) convertView.findViewById(R.id.iv_answer_useicon);
				holder.username = (TextView) convertView.findViewById(R.id.tv_answer_username);
				holder.replytime = (TextView) convertView.findViewById(R.id.tv_answer_time);
				holder.replycontent = (TextView) convertView.findViewById(R.id.tv_answer_content);
				holder.replycontent.setOnLongClickListener(m_Longclick);
				holder.replycontent.setOnLongClickListener(m_Longclick);
				holder.btn_accept = (ImageButton) convertView.findViewById(R.id.btn_answer_accept);
				holder.iv_accept = (ImageView) convertView.findViewById(R.id.iv_answer_accept);
				holder.replyimg = (ViewGroup) convertView.findViewById(R.id.iv_replyimg);
				holder.line = convertView.findViewById(R.id.v_line);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (reply != null) {
				// Icons are cached by the author's id. When an icon is not cached, the default
				// picture is shown first so a reused row does not keep the previous author's icon,
				// and AsyncImage loads the real one and calls back onloaded.
				Bitmap bmp = getCache(reply.getAuthor().getPersistenceId().getId());
				if (bmp != null) {
					holder.usericon.setImageBitmap(bmp);
				} else {
					holder.usericon.setImageResource(R.drawable.unlogin);
					AsyncImage ai = new AsyncImage(QuestionDetailActivity.this, reply.getAuthor(), holder.usericon);
					ai.setListener(QuestionDetailActivity.this);
					ai.execute();
				}
				holder.username.setText(PageHelp.disturbNickname(reply.getAuthor().getDisplayName()));
				holder.replytime.setText(PageHelp.getTimestr(reply.getReplyTime()));
				holder.replycontent.setText(reply.getContent());
				// The divider is hidden under the last reply; with 5 replies, position 4 has no
				// line.
				holder.line.setVisibility((position == getCount() - 1) ? View.GONE : View.VISIBLE);
				// The question author, before accepting anything, sees an accept button on each
				// reply except their own.
				if (m_MyselfAccept) {
					if (reply.getAuthor().getPersistenceId().getId().equals(m_LoginUser.getPersistenceId().getId())) {
						holder.btn_accept.setVisibility(View.GONE);
					} else {
						holder.btn_accept.setVisibility(View.VISIBLE);
						holder.btn_accept.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// The reply is read by position from the adapter list when the
								// button is tapped.
								new ProcessAcceptReply(QuestionDetailActivity.this, list.get(position)).execute();
							}
						});
					}
				} else {
					// Otherwise only the accepted reply gets the mark, found by comparing the
					// ordinals of m_AcceptReplyId and the reply's id.
					holder.btn_accept.setVisibility(View.GONE);
					UniteId uid = UniteId.valueOf(m_AcceptReplyId);
					if (uid != null && uid.getOrdinal().equals(reply.getPersistenceId().getOrdinal())) {
						holder.iv_accept.setVisibility(View.VISIBLE);
					} else {
						holder.iv_accept.setVisibility(View.GONE);
					}
				}
				replypicsList = reply.getImages();
				// Old thumbnails are cleared because the row may have shown another reply.
				holder.replyimg.removeAllViews();
				if (replypicsList != null && replypicsList.size() > 0) {
					List<ImageInfo> needload = new ArrayList<ImageInfo>();
					// Cached thumbnails are added now. The rest are collected and loaded by one
					// ProcessReplyImage, which refreshes the list when done so this loop runs
					// again with them cached.
					for (ImageInfo ui : replypicsList) {
						String key = ui.getImageId();
						Bitmap bitmap = getCache(key);
						if (bitmap != null) {
							ImageView iv = new ImageView(QuestionDetailActivity.this);
							int size = PageHelp.dip2px(getMetrics(), 50);
							LayoutParams llp = new LayoutParams(size, size);
							// Each thumbnail is a 50 dp square with a 10 pixel right gap, the same
							// layout as the question thumbnails.
							llp.setMargins(0, 0, 10, 0);
							iv.setLayoutParams(llp);
							iv.setScaleType(ScaleType.CENTER_CROP);
							iv.setImageBitmap(bitmap);
							holder.replyimg.addView(iv);
							iv.setTag(ui);
							// The ImageInfo tag is what showbigimgListener reads to find the full
							// image.
							iv.setOnClickListener(showbigimgListener);
						} else {
							needload.add(ui);
						}
					}
					if (needload.size() > 0) {
						new ProcessReplyImage(needload).execute();
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * listview 点击事件显示大图
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Takes the bitmap already shown in the clicked row's iv_showimg and opens it full screen;
		// if that view has no drawable, no dialog is shown.
		ImageView imageView = (ImageView) v.findViewById(R.id.iv_showimg);
		final Dialog dialog = new Dialog(this, R.style.theme_list_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		GestureImageView view = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
		if (imageView.getDrawable() != null) {
			Bitmap bm = ((BitmapDrawable) (imageView.getDrawable())).getBitmap();
			view.setImageBitmap(bm);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			dialog.show();
		}

	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only when onCreate found the question, so the flag keeps this
		// from unregistering a receiver that was never registered.
		if (m_Receiver != null && m_HasResgisterReciver) {
			unregisterReceiver(m_Receiver);
			m_HasResgisterReciver = false;
		}
		super.onDestroy();
	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		// Runs in the background for AsyncImage; with no network it returns null and the
		// placeholder stays.
		if (hasNoNet()) {
			return null;
		} else {
			User u = (User) obj[0];
			return  u.loadIconImage(true);
		}
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		// A null bitmap changes nothing. Otherwise obj[1] is the row's ImageView and obj[0] the
		// User whose id keys the cache, the same order as the arguments AsyncImage is built with
		// in getView.
		if (bitmap != null) {
			((ImageView)obj[1]).setImageBitmap(bitmap);
			putCache(((User) obj[0]).getPersistenceId().getId(), bitmap);
		}
	}

	/**
	 * 按钮长按事件监听
	 */
	private OnLongClickListener m_Longclick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The pressed view is stored on the menu under R.id.longclickview so onMenuButtonClick
			// knows which text to copy; returning true consumes the press.
			m_Wb.getMenu().setTag(R.id.longclickview, v);
			m_Wb.show(v);
			return true;
		}
	};

	/**
	 * Accepts one reply on the server, then stores the accepted id on the question, saves it and
	 * reloads replies from page 1.
	 */
	protected class ProcessAcceptReply extends AbstractAsyncTask<String, Boolean> {

		AppealReply reply;

		public ProcessAcceptReply(Activity activity, AppealReply reply) {
			super(activity, "请稍候", true, true);
			this.reply = reply;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// 判断 reply 是否为null, 防止重复点击按钮采纳
			Boolean success = false;
			// reply.toAccept is attempted only when no accept is already running; a failed call
			// clears the flag so the user can retry.
			if (null != reply && m_AcceptFlag == false) {
				m_AcceptFlag = true;
				if (reply.toAccept()) {
					success = true;
				} else {
					m_AcceptFlag = false;
					success = false;
				}
			}
			return success;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			showmsg("采纳成功~");

			// Setting m_AcceptReplyId makes the reload below compute m_MyselfAccept as false, so
			// the accept buttons disappear and the mark appears.
			m_AcceptReplyId = reply.getPersistenceId().getId();
			m_CurAmsg.setAcceptId(m_AcceptReplyId);
			m_CurAmsg.markTimestamp();
			m_CurAmsg.flush();
			m_CurrPage = 1;
			new ProcessAppealReply(QuestionDetailActivity.this).execute();
			onEventLog("TO_ADOPT", reply.getPersistenceId().getRemoteId());
		}

	}

	protected class ProcessAppealReply extends AbstractAsyncTask<String, Boolean> {

		public ProcessAppealReply(Activity activity) {
			super(activity);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Fetches the page named by m_CurrPage; a null or empty page counts as failure.
			m_ReplyList = m_CurAmsg.getAppealReply(m_CurrPage);
			return m_ReplyList == null || m_ReplyList.size() <= 0 ? false : true;
		}

		@Override
		protected void onSuccess() {
			m_IsLoadingMore = false;
			// The accepted id is taken from the question only if none is known yet, so an id set
			// by ProcessAcceptReply is kept.
			if (null == m_AcceptReplyId) {
				m_AcceptReplyId = m_CurAmsg.getAcceptId();
			}

			if (m_CurAmsg.getAuthor().getPersistenceId().getId().equals(m_LoginUser.getPersistenceId().getId())
					&& m_AcceptReplyId == null) {
				m_MyselfAccept = true;
			} else {
				m_MyselfAccept = false;
			}
			m_ReplyAdapter.setData(m_ReplyList);
			showView(m_VFooter);
			// A page shorter than PAGESIZE is the last one. For example, page 1 with 8 replies
			// hides the footer, page 3 with 7 replies shows the loaded-all text, and a full page
			// of 15 keeps loading enabled.
			if(PAGESIZE>m_ReplyList.size()){
				if(1==m_CurrPage){
					hideView(m_VFooter);
				}else{
					m_TvFooter.setText("已加载全部");
				}
				m_HasNoMoreData=true;
			}else{
				m_HasNoMoreData=false;
				m_TvFooter.setText("正在加载更多");
			}
			
			// The page number advances only after success, so a failed fetch retries the same
			// page.
			m_CurrPage++;
		}

		@Override
		protected void onFailure() {
			m_IsLoadingMore = false;
			// An empty later page ends paging; an empty first page leaves the footer hidden as
			// initFootButton set it.
			if(1!=m_CurrPage){
				m_HasNoMoreData=true;
				m_TvFooter.setText("已加载全部");
			}
		}

	}

	/**
	 * Posts the answer text and hands any chosen pictures to ReplyImgUploadService with the new
	 * reply's id. It then clears the input and reloads replies from page 1.
	 */
	protected class ProcessReply extends AbstractAsyncTask<String, Boolean> {
		private AppealReply reply;
		private boolean hasImg;

		public ProcessReply(Activity activity, String msg, boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public ProcessReply() {
			this(QuestionDetailActivity.this, "发送中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			reply = m_CurAmsg.replyAppeal(params[0]);
			// The pictures are only checked here; the upload starts after the reply exists, since
			// it needs the reply id.
			if (null != m_Uris && m_Uris.size() > 0) {
				hasImg = true;
			}
			return reply != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			boolean needshowdialog = true;
			if (hasImg) {
				// The service is started here, before m_Uris is cleared a few lines below.
				reply.markTimestamp();
				Intent intent = new Intent(QuestionDetailActivity.this, ReplyImgUploadService.class);
				intent.putStringArrayListExtra("object", m_Uris);
				intent.putExtra("object_id", reply.getPersistenceId().getId());
				startService(intent);
			}

			m_EtContent.setText("");
			m_Uris.clear();
			m_SL.clear();
			// The header count goes up by one, for example from 4 to 5, and the new total is
			// written back to the question.
			m_TvAskNum.setText(Misc.toString(++m_CurCmtNum));
			m_CurAmsg.setReplyTotal(m_CurCmtNum);
			m_CurAmsg.markTimestamp();
			m_CurrPage = 1;
			new ProcessAppealReply(QuestionDetailActivity.this).execute();
			// The class name is the preference key for the tip; the tip appears after each answer
			// until the user closes it with the checkbox ticked.
			String key = QuestionDetailActivity.class.getName();
			needshowdialog = !(m_Sp.getBoolean(key, false));
			if (needshowdialog) {
				String content = "感谢您的回复~\n分享出去让更多人看到您辛苦劳作的成果吧！\n如果您有上传图片，可以在通知栏查看详情。";
				AlertDialog alert = new AlertDialog(QuestionDetailActivity.this, "温馨提示", content);
				alert.setExtraCheckBox(null, false);
				alert.setOnNegativeClickListener(null);
				alert.setPostiveText("关闭");
				alert.setCanceledOnTouchOutside(false);
				alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
					@Override
					public void onPositiveClick(View view, AlertDialog alertDialog) {
						m_Sp.edit().putBoolean(key, alertDialog.isChecked()).commit();
					}
				});
				alert.show();
			}
		}
	}

	/**
	 * Downloads reply thumbnails that are not yet cached; the adapter is refreshed only if at
	 * least one arrived, so getView can add them.
	 */
	private class ProcessReplyImage extends AsyncTask<Void, Bitmap, Void> {
		private List<ImageInfo> imginfos;
		private boolean loaded = false;

		public ProcessReplyImage(List<ImageInfo> imginfos) {
			this.imginfos = imginfos;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (ImageInfo ii : imginfos) {
				String key = ii.getImageId();
				Bitmap bmp = getCache(key);
				// Nothing is fetched without a network connection.
				if (null == bmp && !hasNoNet()) {
					bmp = m_SystemService.loadThumbNailImage(key, key, hasNoNet());
					putCache(key, bmp);
					if (null != bmp) {
						loaded = true;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// needExcute(this) decides whether the result is still wanted before the list is
			// refreshed.
			if (needExcute(this) && loaded) {
				m_ReplyAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Loads the question's thumbnails into the cache, then adds one 50 dp view per cached image to
	 * m_VQuestionImg, each with showbigimgListener attached.
	 */
	private class ProcessQuestionImage extends AsyncTask<Void, Bitmap, Void> {
		private List<ImageInfo> imginfos;

		public ProcessQuestionImage(List<ImageInfo> imginfos) {
			this.imginfos = imginfos;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (ImageInfo ii : imginfos) {
				String key = ii.getImageId();
				Bitmap bitmap = QuestionDetailActivity.this.getCache(key);
				if (bitmap == null) {
					bitmap = m_SystemService.loadThumbNailImage(key, key, hasNoNet());
					putCache(key, bitmap);
				} 
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (needExcute(this)) {
				for(ImageInfo ii : imginfos){
					String key = ii.getImageId();
					Bitmap bmp = getCache(key);
					// Images that failed to load are left out.
					if (null != bmp) {
						ImageView iv = new ImageView(QuestionDetailActivity.this);
						int size = PageHelp.dip2px(getMetrics(), 50);
						LayoutParams llp = new LayoutParams(size, size);
						llp.setMargins(0, 0, 10, 0);
						iv.setLayoutParams(llp);
						iv.setScaleType(ScaleType.CENTER_CROP);
						iv.setImageBitmap(bmp);
						m_VQuestionImg.addView(iv);
						iv.setTag(ii);
						iv.setOnClickListener(showbigimgListener);
					}
				}
			}
		}
	}


	/**
	 * Downloads the full image for a tapped thumbnail and caches it under "big" plus the image id,
	 * so showbigimgListener finds it next time. It then shows the image.
	 */
	private class ProcessLoadBigImg extends AbstractAsyncTask<String, Boolean> {

		ImageInfo imginfo;
		Bitmap bt;

		public ProcessLoadBigImg(Activity activity, ImageInfo imginfo) {
			super(activity, "大图加载中", true, true);
			this.imginfo = imginfo;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			// No download starts once the activity is finishing or the task is cancelled; that
			// case counts as failure.
			if (!isFinishing() && !isCancelled()) {

				String key = imginfo.getImageId();
				bt = m_SystemService.loadImage(imginfo.getImageId(), key, hasNoNet());
				if (null != bt) {
					result = true;
				} else {
					result = false;
				}
				if (result) {
					putCache("big" + key, bt);
				}
			}

			return result;
		}

		@Override
		protected void onSuccess() {
			showBigImg(bt);
		}

		@Override
		protected void onFailure() {
			showmsg("噢，加载大图失败~");
		}
	}

	/**
	 * Joins the question's group, named by getXuanQuan, through SnsService; its loading dialog
	 * cannot be cancelled.
	 */
	private class ProcessCare extends AbstractAsyncTask<Void, Void> {
		
		public ProcessCare() {
			super(QuestionDetailActivity.this, "正在入驻", true,false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success;
			// Without the service or a group id, the join fails without any call.
			if(m_SnsService==null||Misc.isEmpty(m_CurAmsg.getXuanQuan())){
				success=false;
			}else{
				// m_HasAttend takes the server result directly; shareDealing runs only after a
				// successful join.
				m_HasAttend = m_SnsService.attendXianQuan(m_CurAmsg.getXuanQuan());
				if (m_HasAttend) {
					m_SnsService.shareDealing(m_CurAmsg.getXuanQuan());
				onEventLog("XIANQUAN_UNATTEND", m_CurAmsg.getXuanQuan());
				}
				success=m_HasAttend;
			}
			return success;
		}

		
		@Override
		protected void onSuccess() {
			// Success opens the share prompt, whose positive button calls share.
			m_HasAttend = true;
			showDialog(DIALOG_SHARE);
		}
		
		@Override
		protected void onFailure() {
			showmsg("加入失败");
			m_HasAttend = false;
		}
	}

	/**
	 * Loads the question author's icon into the header image, from the cache or through
	 * loadThumbNailIconImage, with no loading dialog.
	 */
	private class UsericonProvider extends AbstractAsyncTask<Void, Integer> {
		Bitmap bm;
		private ImageView view;
		private User user;

		public UsericonProvider(Activity activity, String msg, boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public UsericonProvider(ImageView view, User user) {
			this(QuestionDetailActivity.this, null, false, false);
			this.view = view;
			this.user = user;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success;
			if (user == null) {
				// A null user gives null rather than true or false.
				success = null;
			} else {
				String key = user.getPersistenceId().getId();
				bm = getCache(key);
				if (bm == null) {
					bm = user.loadThumbNailIconImage(true);
					putCache(key, bm);
				}
				success = bm != null ? true : false;
			}
			return success;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			view.setImageBitmap(bm);
		}
	}

	@Override
	public void onMenuButtonClick(View v, int position) {
		// The tag holds the view stored by the long-click listener, and its text is copied.
		// Position is not checked because the menu has only the one button added in onCreate.
		TextView eventView=(TextView) (m_Wb.getMenu().getTag(R.id.longclickview));
		String copytext = Misc.toString(eventView.getText());
		m_Wb.getMenu().copyToClipboard(copytext);
	}
	public void initFootButton(){
		// The footer is inflated with the list as its parent but not attached. It is then added as
		// a non-selectable footer and hidden until the first page arrives.
		m_VFooter = getLayoutInflater().inflate(R.layout.pull_to_refresh_footer, m_LvReplys, false);
		m_TvFooter = (TextView) m_VFooter.findViewById(R.id.tv_footer);
		m_VFooter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the next page only when more data may exist and no load is running; the
				// task clears m_IsLoadingMore on both success and failure.
				if(!m_HasNoMoreData && !m_IsLoadingMore){
					m_IsLoadingMore = true;
					new ProcessAppealReply(QuestionDetailActivity.this).execute();
				}
				
			}
		});
		m_LvReplys.addFooterView(m_VFooter, null, false);
		hideView(m_VFooter);
	}
	
	
	public static final String BROADCAST_REPLY_ITEM = "reply_item";
	/**
	 * Each broadcast with BROADCAST_REPLY_ITEM restarts the reply list from page 1.
	 */
	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			m_CurrPage = 1;
			new ProcessAppealReply(QuestionDetailActivity.this).execute();
		}
	};
	public static final String FILTER_SHARE_RESULT = "filter_share_result";

	private void share() {
		// The share-result receiver is registered before sending; it unregisters itself when a
		// result arrives, or onStop does it.
		registerReceiver(m_ShareResultReciver, new IntentFilter(FILTER_SHARE_RESULT));
		hasRegist = true;
		BuyApplication app = getBuyApplication();
		SendToWX sendToWX = app.getSendToWX();
		if (!sendToWX.checkWX()) {
			this.showmsg("未安装微信，或微信版本不支持分享到朋友圈");
		} else {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_xq);
			// The link carries the group id and the formatted current time.
			sendToWX.sendWebPage(bm,"http://wxshare.example/sns/wxshare/focus.jspx?id="+m_CurAmsg.getXuanQuan()+"&date="+PageHelp.formatLongTime(new Date()), "做线粉，享优惠，低价购买长途车票", "我刚成为了线粉，可以以超低价购买这条线路的长途车票哦！大家快来下载线圈客户端，加入线圈做线粉，购票更省钱，每笔订单至少返现1元！", true);
		}
	}

	BroadcastReceiver m_ShareResultReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// hasRegist prevents a second unregisterReceiver call, which would throw for a
			// receiver that is no longer registered.
			if (hasRegist && m_ShareResultReciver != null) {
				unregisterReceiver(m_ShareResultReciver);
				hasRegist = false;
			}
		}
	};
	@Override
	protected void onStop() {
		super.onStop();
		// Same guard as in the receiver, so whichever runs first does the unregistering.
		if (hasRegist && m_ShareResultReciver != null) {
			unregisterReceiver(m_ShareResultReciver);
			hasRegist = false;
		}
	}
}
