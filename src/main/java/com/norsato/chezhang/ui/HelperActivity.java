/*
 * Runs a chat screen with an assistant and with carriers. A background thread loads stored consult
 * talks and passes the list to the main thread through m_Handler, and MsgAdapter draws each entry
 * as a left or right bubble. Sent text is either handled on the device, when the target is
 * "norsato0001" and the text is one of four keywords, or echoed into the list and posted by
 * ProcessConsultTalk. The @ button toggles a carrier list filled by ProcessCompanys, and picking a
 * carrier sets m_AtCompanyId as the send target. m_List is shared by the loader result, the
 * broadcast receiver, chat() and dealNative, and stays null until the first MSG_LOADMSG is
 * handled.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.company.CompanyService;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.sns.params.ConsultParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.ContextMenuView;
import com.norsato.ui.myview.ListButtonDialog;
import com.norsato.ui.myview.MyProgressDialog;
import com.norsato.ui.myview.WindowButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HelperActivity extends FragmentBaseActivity implements
		View.OnClickListener, ListButtonDialog.OnDialogItemClick, AsyncImage.OnAsyncListener,
		AdapterView.OnItemClickListener, TextWatcher, ContextMenuView.OnMenuButtonClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Pixel bound used to derive inSampleSize for picked or captured photos; for example, a
	 * 3000x2000 photo has w >= h, so the sample size becomes 3000 / 100 = 30.
	 */
	private static final int IMAGE_SIZE = 100;
	/**
	 * Dialog ids shared by onCreateDialog and onDialogItemClick; DIALGO_SHOWIMG is passed straight
	 * to the superclass.
	 */
	private static final int DIALGO_OPATION = 1;
	private static final int DIALGO_SHOWIMG = 2;
	private static final int DIALGO_ASK = 3;
	/**
	 * The camera intent is told to write here, and onActivityResult reads the same path back and
	 * deletes the file once it is decoded.
	 */
	private static final String CAMERA_OUTPUT_URI = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/zuoche_tmp.jpg";
	/**
	 * HTML text (lines joined with <br>) rendered through Html.fromHtml by MsgAdapter; it is shown
	 * as an assistant reply when no stored messages exist or when the help keyword is sent.
	 */
	public final static String XIAOQUAN_HELP = "你好，我是你的坐车助手小圈，感谢你的关注和支持！在未来的旅程中，小圈都将为你提供出发提醒、目的地天气报告、坐车进度报告以及人工客服咨询等服务。"
			+ "<br>你可以按以下方式和小圈互动："
			+ "<br>1. @小圈 并输入“"
			+ PageHelp.addMainToText("出发提醒")
			+ "”，即可设置购票后小圈为你提供出发提醒及目的地天气报告的时间。"
			+ "<br>2. @小圈 并输入“"
			+ PageHelp.addMainToText("订单")
			+ "”，即可查阅过往的订单记录。"
			+ "<br>3. @小圈 并输入“"
			+ PageHelp.addMainToText("反馈")
			+ "”，即可向小圈反馈您对“线圈”客户端的宝贵意见或建议。 "
			+ "<br>4. @小圈 并输入需要咨询的内容，小圈就会即时为你进行解答（工作时间：08:30-18:00。18:00-23:30 急事可致电13800000000）。"
			+ "<br>5. 假如你忘记了上述内容，请@小圈 并输入“"
			+ PageHelp.addMainToText("帮助") + "”，即可重新查阅。";

	/**
	 * Four shortcut views whose clicks are dispatched in onClick; the order and ticket shortcuts
	 * send the user to login first when no one is logged in.
	 */
	private View m_VshowOrder;
	private View m_VshowTicket;
	private View m_Vfeedback;
	private View m_Vquestion;
	private Button m_BtnAt;
	private EditText m_EdMsg;
	private ListView m_LvCdat;
	private ListView m_LvSellers;
	private MsgAdapter m_Adapter;
	private SnsService m_SnsService;
	private SellersAdapter m_SellersAdapter;
	/**
	 * Popup shown on a long press of a message; its menu buttons are "复制" at position 0 and "短信"
	 * at position 1, matching the branches in onMenuButtonClick.
	 */
	private WindowButton m_Wb;
	/**
	 * Extra-function panel that the send button toggles while the input is empty; scrolling,
	 * tapping the input, back and most shortcuts hide it.
	 */
	private View m_VFN;
	/**
	 * True while the input holds text and the send button shows the send icon, so onTextChanged
	 * swaps the icon only when the empty/non-empty state flips.
	 */
	boolean m_IsStateAdd;
	private ImageButton m_Send;
	/**
	 * Backing list handed to MsgAdapter; it holds ConsultTalk objects or a single login prompt
	 * String.
	 */
	private List<Object> m_List;
	/**
	 * Maximum bubble width, set in initView and read by every Holder constructor; it is the screen
	 * width minus twice the pixel value of 40dp.
	 */
	private static int m_MaxWidth;
	/**
	 * Lets onDestroy unregister m_Receiver only when initAction actually registered it.
	 */
	private boolean m_HasResgisterReciver;
	/**
	 * Send target: passed to ConsultParams.setCarrier in chat() and compared with "norsato0001" to
	 * decide local keyword handling.
	 */
	private String m_AtCompanyId;
	/**
	 * Content of the "object" extra; a stored talk with the same content is moved to the end of
	 * the loaded list.
	 */
	private String m_GuideContent;
	/**
	 * Set after a successful login; laodtemmsg appends it only to the not-logged-in placeholder
	 * list.
	 */
	private ConsultTalk m_GuideTalk;

	/**
	 * Request codes for onActivityResult; MSG_LOADMSG reuses the value 1, but it is only compared
	 * with Message.what, so it cannot clash with them.
	 */
	private final int REQUEST_PICK = 1;
	private final int REQUEST_CAMERA = 2;
	private final int MSG_LOADMSG = 1;
	private InputMethodManager m_InputManager;
	private List<Carrier> m_Companylist;
	private CompanyService m_CompanyService;
	private ImageView m_BtnSetting;
	private TextView m_TvAsk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helper);
		// initParam, initView and initAction must run in this order: initAction starts loadMsg,
		// which uses m_SnsService and m_Adapter created in initView.
		initParam();
		initView();
		initAction();
	}

	private void initParam() {
		m_HasResgisterReciver = false;
		// The title bar's right view is reused as the settings button that opens
		// BusHelperActivity.
		m_BtnSetting = (ImageView) getVTitleRight();
		m_BtnSetting.setImageResource(R.drawable.style_btn_help_set);
		m_BtnSetting.setOnClickListener(this);
	}

	private void initView() {
		initHeader(R.string.bushelper, true);
		m_VFN = findViewById(R.id.v_fn);
		m_VFN.setVisibility(View.GONE);
		m_VshowOrder = findViewById(R.id.v_showorder);
		m_VshowTicket = findViewById(R.id.v_showticket);
		m_Vfeedback = findViewById(R.id.v_feedback);
		m_Vquestion = findViewById(R.id.v_question);
		m_VshowOrder.setOnClickListener(this);
		m_VshowTicket.setOnClickListener(this);
		m_Vfeedback.setOnClickListener(this);
		m_Vquestion.setOnClickListener(this);
		m_Wb = new WindowButton(this);
		m_Wb.getMenu().addButton("复制", "短信");
		m_Wb.getMenu().setOnMenuButtonClickListener(this);
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_Send = (ImageButton) findViewById(R.id.btn_send);
		m_EdMsg = (EditText) findViewById(R.id.ed_msg);
		m_EdMsg.addTextChangedListener(this);
		m_EdMsg.setHint("向在线客服咨询");
		m_EdMsg.setOnClickListener(this);
		m_InputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m_LvCdat = (ListView) findViewById(R.id.lv_chat);
		m_LvCdat.setOnScrollListener(this);
		// The footer is added as not selectable and only adds blank space below the last bubble;
		// setData scrolls by m_List size, so it never targets the footer.
		View view = getLayoutInflater().inflate(R.layout.list_empty_foot, null);
		m_LvCdat.addFooterView(view, null, false);
		m_Adapter = new MsgAdapter();
		m_LvCdat.setAdapter(m_Adapter);
		m_Send.setOnClickListener(this);
		m_LvSellers = (ListView) findViewById(R.id.lv_sellers);
		// Hidden until the @ button toggles it; typing also hides it via beforeTextChanged.
		m_LvSellers.setVisibility(View.GONE);
		m_SellersAdapter = new SellersAdapter();
		m_LvSellers.setAdapter(m_SellersAdapter);
		m_LvSellers.setOnItemClickListener(this);
		m_BtnAt = (Button) findViewById(R.id.btn_at);
		m_BtnAt.setText("@小圈");
		m_BtnAt.setOnClickListener(this);
		m_BtnAt.setVisibility(View.VISIBLE);
		// Messages go to "norsato0001" until another carrier is chosen from the @ list.
		m_AtCompanyId = "norsato0001";
		m_CompanyService = m_DataSource.getService(CompanyService.class);
		m_Companylist = new ArrayList<Carrier>();
		// Half-width margins of 40dp on each side leave room for the avatars beside a bubble.
		m_MaxWidth = getMetrics().widthPixels
				- PageHelp.dip2px(getMetrics(), 40) * 2;
	}

	private void initAction() {
		m_GuideContent = getIntent().getStringExtra("object");
		// Without login only the placeholder is loaded: no receiver is registered and no carriers
		// are fetched.
		if (!hasLogin()) {
			loadMsg();
		} else {
			registerReceiver(m_Receiver, new IntentFilter("helper_item"));
			m_HasResgisterReciver = true;
			loadMsg();
			// Prefetches carriers so the @ list and the assistant avatar long press (which reads
			// m_Companylist.get(0)) have data.
			new ProcessCompanys(this).execute();
		}
	}

	/**
	 * Hides the soft keyboard bound to the message input's window.
	 */
	public void blurFocus() {
		m_InputManager.hideSoftInputFromWindow(m_EdMsg.getWindowToken(), 0);
	}

	/**
	 * Builds and persists a guide talk keyed by the current milliseconds, marked read, of client
	 * type and flagged with 1 as a guide message.
	 */
	private ConsultTalk createGuideTalk(String content) {
		ConsultTalk consult = m_SnsService.createNativeTalk(String
				.valueOf(System.currentTimeMillis()));
		consult.setContent(content);
		consult.setCreateTime(new Date());
		consult.setType(ConsultTalk.TYPE_CLIENT.id);
		consult.setIsGuidemsg(1); // 1标志为导引消息
		consult.beReaded();
		consult.flush();
		return consult;
	}

	/**
	 * Runs on a new thread and builds a fresh list. m_List and the adapter are only updated through
	 * m_Handler, which was created on the main thread, so the list reaches the ListView on the UI
	 * thread.
	 */
	private void loadMsg() {
		// Runs off the main thread and builds a fresh list; m_List and the adapter are changed
		// only when m_Handler delivers the result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<ConsultTalk> talks = null;
				boolean result = false;
				boolean temp = false;
				List<Object> list = new ArrayList<Object>();
				// Not logged in: the list holds only the login prompt String, and temp makes the
				// handler append m_GuideTalk.
				if (!hasLogin()) {
					list.add("使用“坐车助手”，请先登录线圈，点击登录");
					temp = true;
					result = true;
				} else {
					ConsultTalk t = null;
					talks = m_SnsService.loadAssistantMessages();
					if (talks != null && talks.size() > 0) {
						for (ConsultTalk talk : talks) {
							if (talk != null) {
								boolean needflush = false;
								boolean needadd = true;
								// A stored talk matching the guide content gets a new create time
								// and is withheld here, so it can be appended last.
								if (!Misc.isEmpty(m_GuideContent)
										&& m_GuideContent.equals(talk
												.getContent())) {
									needflush = true;
									needadd = false;
									t = talk;
									t.setCreateTime(new Date());
								}
								// Unread talks are marked read; either change is written back with
								// markTimestamp and flush.
								if (talk.getReaded() == 0) {
									needflush = true;
									talk.setReaded(1);
								}
								if (needflush) {
									talk.markTimestamp();
									talk.flush();
								}
								if (needadd) {
									list.add(talk);
								}
							}
						}
					} else {
						// Empty history: a help reply with a null author is stored and shown, and
						// the null author makes it render as the assistant.
						ConsultTalk ct = createTempTalk(XIAOQUAN_HELP);
						ct.setAuthor(null);
						ct.setType(ConsultTalk.TYPE_RELPY.id);
						ct.beReaded();
						ct.flush();
						list.add(ct);
					}
					// Guide talk goes last, reusing the stored match when found; for example,
					// history [A, G, B] with G matching becomes [A, B, G], and with no match a new
					// guide talk is created and appended.
					if (!Misc.isEmpty(m_GuideContent)) {
						if (t == null) {
							t = createGuideTalk(m_GuideContent);
						}
						list.add(t);
					}
					// list was created above and is non-null here, so a logged-in load always
					// posts its result.
					result = (list != null);
				}

				if (result) {
					// arg1 is 1 only for the placeholder list, which tells the handler to call
					// laodtemmsg.
					m_Handler.obtainMessage(MSG_LOADMSG, temp ? 1 : 0, 0, list).sendToTarget();
					// Ten seconds after a load, the service marks consult talks read; the Runnable
					// runs on the main thread through m_Handler.
					m_Handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							m_SnsService.markConsultTalkReaded();
						}
					}, 10000);
				}
			}
		}).start();
	}

	/**
	 * Appends the guide talk created after login; it is only called for the placeholder list,
	 * where m_GuideTalk is not already present.
	 */
	private void laodtemmsg() {
		if (m_GuideTalk != null) {
			m_List.add(m_GuideTalk);
		}
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread;
	 * messages arriving after the activity is finishing or destroyed are dropped.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing() || isDestroyed() || m_Handler == null
					|| msg == null) {
				return;
			}
			if (msg.what == MSG_LOADMSG) {
				@SuppressWarnings("unchecked")
				List<Object> loaded = (List<Object>) msg.obj;
				// Replaces m_List with the loaded list instead of merging, so the adapter shows
				// exactly what the loader built.
				m_List = loaded;
				if (msg.arg1 == 1) {
					laodtemmsg();
				}
				m_Adapter.setData(m_List);
			}
		};
	};
	/**
	 * The "helper_item" broadcast either asks for a full reload via the "refresh" extra or names a
	 * stored talk by "object_id", which is appended to m_List.
	 */
	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String consultId = intent.getStringExtra("object_id");
			ConsultTalk ct = (ConsultTalk) m_DataSource.getPersister(
					ConsultTalk.class).get(consultId);
			if (intent != null && intent.getBooleanExtra("refresh", false)) {
				loadMsg();
			} else if (ct != null) {
				m_List.add(ct);
				m_Adapter.setData(m_List);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters only if registered; unregistering a receiver that was never registered would
		// throw.
		if (m_Receiver != null && m_HasResgisterReciver) {
			unregisterReceiver(m_Receiver);
			m_HasResgisterReciver = false;
		}
		super.onDestroy();
	};

	@Override
	public void onClick(View v) {
		// Branch order matters: the input tap and settings work with no network and no login, and
		// later branches first pass the network and login checks.
		if (m_EdMsg == v && m_VFN.getVisibility() == View.VISIBLE) {
			m_VFN.setVisibility(View.GONE);
		} else if (m_BtnSetting == v) {
			startActivity(new Intent(this, BusHelperActivity.class));
		} else if (hasNoNet() && !isnativeCMD()) {
			showdialog("请查看是否开启了网络");
		} else if (!hasLogin()) {
			showmsg("登录后就能向在线客服咨询了");
		} else if (m_LvCdat == v && m_VFN.getVisibility() == View.VISIBLE) {
			blurFocus();
		} else if (m_Send == v) {
			// With empty input the send button acts as a toggle for the extra-function panel
			// rather than sending.
			if (Misc.isEmpty(Misc.toString(m_EdMsg.getText()))) {
				m_VFN.setVisibility(m_VFN.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				blurFocus();
			} else {
				chat();
			}
		} else if (m_TvAsk == v) {
			showDialog(DIALGO_ASK);
		} else if (m_BtnAt == v) {
			blurFocus();
			hidemorefn();
			// Toggles the carrier list and reloads carriers on each press so the list reflects the
			// service's current order.
			m_LvSellers.setVisibility(!m_LvSellers.isShown() ? View.VISIBLE
					: View.GONE);
			new ProcessCompanys(this).execute();
		} else if (m_VshowOrder == v) {
			hidemorefn();
			if (!hasLogin()) {
				goToLogin(REQUEST_LOGIN);
			} else {
				startActivity(new Intent(this, MyOrderActivity.class));
			}
		} else if (m_VshowTicket == v) {
			hidemorefn();
			if (!hasLogin()) {
				goToLogin(REQUEST_LOGIN);
			} else {
				showRecentlyTicket();
			}
		} else if (m_Vfeedback == v) {
			hidemorefn();
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (m_Vquestion == v) {
			startActivity(new Intent(this, ActivityRulesActivity.class));
		}
	}

	private void hidemorefn() {
		if (m_VFN.getVisibility() == View.VISIBLE) {
			m_VFN.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a progress dialog, fetches the nearest waiting order off the main thread, then posts
	 * the outcome back through m_Handler.
	 */
	private void showRecentlyTicket() {
		final Dialog dialog = MyProgressDialog.create(this, "查询中…", false,
				false);
		dialog.setOwnerActivity(this);
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Order o = m_LoginUser.getRecentlyWaitGetOnOrder();
				if (m_Handler != null) {
					m_Handler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
							if (o == null) {
								showdialog("最近没有待坐车的车票");
							} else {
								Intent intent = new Intent(HelperActivity.this,
										ElectronicTicketActivity.class);
								intent.putExtra("object", o.getPersistenceId()
										.getId());
								Date cur = new Date();
								// isGo is false only when a return coach departs in the future and
								// the outbound one has already left; for example, outbound
								// yesterday and return tomorrow gives false, and a one-way order
								// gives true.
								if (o.getBackCoach() != null
										&& o.getBackCoach().getDepartTime()
												.after(cur)) {
									if (o.getGoCoach().getDepartTime()
											.before(cur)) {
										intent.putExtra("isGo", false);
									} else {
										intent.putExtra("isGo", true);
									}
								} else {
									intent.putExtra("isGo", true);
								}
								startActivity(intent);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Same keyword set as shouldDealNative, but without checking the target, so it only decides
	 * whether the network check is skipped.
	 */
	private boolean isnativeCMD() {
		String msg = Misc.toString(m_EdMsg.getText());
		return "订单".equals(msg) || "反馈".equals(msg) || "帮助".equals(msg)
				|| "出发提醒".equals(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (m_LvSellers == parent) {
			// position indexes m_Companylist directly; SellersAdapter shows at most the first five
			// entries, so positions stay within the list.
			Carrier cr = m_Companylist.get(position);
			m_BtnAt.setText("@" + cr.getName());
			// Carriers for which isZuocheCarrier() is true are addressed with the fixed id
			// "norsato0001". All others use their remote id.
			if (cr.isZuocheCarrier()) {
				m_AtCompanyId = "norsato0001";
			} else {
				m_AtCompanyId = cr.getPersistenceId().getRemoteId();
			}
			// Passes the carrier's local id to the service, which loadable order in later
			// ProcessCompanys results may depend on.
			m_CompanyService.updateCarrierList(cr.getPersistenceId().getId());
			hideView(m_LvSellers);
		} else {
			blurFocus();
			if (m_VFN.getVisibility() == View.VISIBLE) {
				m_VFN.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				// After login the guide talk is flushed to storage, so the following loadMsg finds
				// it by content and moves it to the end.
				updateLoginUser();
				if (!Misc.isEmpty(m_GuideContent)) {
					m_GuideTalk = createGuideTalk(m_GuideContent);
				}
				loadMsg();
			}
		} else if (REQUEST_CAMERA == requestCode && RESULT_OK == resultCode) {
			try {
				File image = new File(CAMERA_OUTPUT_URI); // 获得照片
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Two-pass decode: the first pass reads only width and height, the second decodes
				// with the computed inSampleSize; images up to 100 pixels on both sides keep the
				// default sample size.
				opt.inJustDecodeBounds = true; // 获取图片的宽高，而不是分配在内存
				BitmapFactory.decodeStream(new FileInputStream(image), null,
						opt);
				int w = opt.outWidth;
				int h = opt.outHeight;
				if (w > IMAGE_SIZE && w >= h) {
					opt.inSampleSize = w / IMAGE_SIZE;
				} else if (h > IMAGE_SIZE && h > w) {
					opt.inSampleSize = h / IMAGE_SIZE;
				}
				opt.inJustDecodeBounds = false;
				Bitmap m_BmPhoto = BitmapFactory.decodeStream(
						new FileInputStream(image), null, opt);
				// The temporary camera file is removed once decoded, so the next capture starts
				// from an empty path.
				image.delete();
				chat(m_BmPhoto);
			} catch (Exception e) {
				BuyApplication._Logger.error(e.toString(), e);
				showmsg("加载图片失败");
			}

		} else if (REQUEST_PICK == requestCode && RESULT_OK == resultCode) {
			try {
				Uri uri = data.getData();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true; // 获取图片的宽高，而不是分配在内存
				// The first decode only fills opt and returns no bitmap; the stream is opened
				// again for the second pass because the first one has been read.
				@SuppressWarnings("unused")
				Bitmap m_BmPhoto = BitmapFactory.decodeStream(
						getContentResolver().openInputStream(uri), null, opt);
				int w = opt.outWidth;
				int h = opt.outHeight;
				if (w > IMAGE_SIZE && w >= h) {
					opt.inSampleSize = w / IMAGE_SIZE;
				} else if (h > IMAGE_SIZE && h > w) {
					opt.inSampleSize = h / IMAGE_SIZE;
				}
				opt.inJustDecodeBounds = false;
				m_BmPhoto = BitmapFactory.decodeStream(getContentResolver()
						.openInputStream(uri), null, opt);
				chat(m_BmPhoto);
			} catch (FileNotFoundException e) {
				showmsg("找不到图片");
			} catch (OutOfMemoryError e) {
				showmsg("图片太大，内存不足");
			}
		}

	}

	/**
	 * Local handling applies only while the target is "norsato0001" and the text is exactly one of
	 * the four keywords.
	 */
	private boolean shouldDealNative(String at, String msg) {
		return "norsato0001".equals(at)
				&& ("出发提醒".equals(msg) || "订单".equals(msg)
						|| "反馈".equals(msg) || "帮助".equals(msg));
	}

	/**
	 * Maps each keyword to an action: the reminder keyword opens BusHelperActivity, order and
	 * feedback reuse the shortcut views' click handling, and help appends a stored help reply.
	 */
	private void dealNative(String at, String msg) {
		if ("norsato0001".equals(at)) {
			if ("出发提醒".equals(msg)) {
				Intent intent = new Intent(this, BusHelperActivity.class);
				startActivity(intent);
			} else if ("订单".equals(msg)) {
				m_VshowOrder.performClick();
			} else if ("反馈".equals(msg)) {
				m_Vfeedback.performClick();
			} else if ("帮助".equals(msg)) {
				// Null author and reply type make the help text render on the assistant side.
				ConsultTalk ct = createTempTalk(XIAOQUAN_HELP);
				ct.setAuthor(null);
				ct.setType(ConsultTalk.TYPE_RELPY.id);
				ct.markTimestamp();
				ct.flush();
				m_List.add(ct);
				m_Adapter.setData(m_List);
			}
		}
	}

	/**
	 * Sends the input: keywords for "norsato0001" are echoed and handled locally, all other text
	 * is echoed as a native talk and sent to the server.
	 */
	private void chat() {
		String msg = Misc.toString(m_EdMsg.getText());
		if (!Misc.isEmpty(msg)) {
			String atStr = Misc.toString(m_BtnAt.getText());
			if (shouldDealNative(m_AtCompanyId, msg)) {
				// The echo carries the @ label, for example "@小圈 帮助", and is stored as an ask so
				// it shows on the user's side.
				ConsultTalk talk = createTempTalk(atStr + " " + msg);
				talk.setType(ConsultTalk.TYPE_ASK.id);
				talk.markTimestamp();
				talk.flush();
				m_List.add(talk);
				m_Adapter.setData(m_List);
				dealNative(m_AtCompanyId, msg);
				m_EdMsg.setText("");
			} else {
				// 加入消息到list界面显示
				ConsultTalk ct;
				// The echo is prefixed with the current @ label when there is one, while the
				// server receives only the typed text in ConsultParams.
				if (!Misc.isEmpty(atStr)) {
					ct = createTempTalk(atStr + " " + msg);
				} else {
					ct = createTempTalk(msg);
				}

				m_List.add(ct);
				m_Adapter.setData(m_List);
				m_EdMsg.setText("");
				// 发送消息到服务器
				ConsultParams cp = new ConsultParams();
				cp.setContent(msg);
				if (m_AtCompanyId != null) {
					cp.setCarrier(m_AtCompanyId);
				}
				// The echoed talk is passed along so the task can restamp it on success or mark it
				// failed.
				new ProcessConsultTalk(ct, cp).execute();
			}
		} else {
			showmsg("请输入咨询内容");
		}
	}

	private void chat(Bitmap image) {
	}

	/**
	 * Builds an unsaved native talk for the logged-in user, already marked read; its id is the GMT
	 * string of the current time, and callers decide whether to flush it.
	 */
	private ConsultTalk createTempTalk(String msg) {
		Date date = new Date();
		ConsultTalk talk = m_SnsService.createNativeTalk(date.toGMTString());
		talk.setCreateTime(date);
		talk.setContent(msg);
		talk.setReaded(1);
		talk.setAuthor(m_LoginUser);
		talk.setType(ConsultTalk.TYPE_NATIVE.id);
		return talk;
	}

	/**
	 * Sends one consult: carrier consults return only a success flag, while assistant consults
	 * return a remote talk that replaces the local echo's role.
	 */
	protected class ProcessConsultTalk extends
			AbstractAsyncTask<Void, Integer> {

		private ConsultParams chatParams;
		private ConsultTalk remoteMessage;
		private ConsultTalk localMessage;

		public ProcessConsultTalk(Activity activity, String msg) {
			super(activity, msg, false, false);
		}

		public ProcessConsultTalk(ConsultTalk message, ConsultParams cParams) {
			this(HelperActivity.this, null);
			this.localMessage = message;
			this.chatParams = cParams;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (chatParams.isForCarrier()) {
				return m_SnsService.carrierConsultTalk(chatParams);
			} else {
				remoteMessage = m_SnsService.askForAssistant(chatParams); // 询问答复过程
				return (remoteMessage != null);
			}
		}

		@Override
		protected void onSuccess() {
			if (!chatParams.isForCarrier()) {
				// The server's copy is retyped as an ask and given the text shown locally, which
				// includes the @ label.
				remoteMessage.setType(ConsultTalk.TYPE_ASK.id);
				remoteMessage.setContent(localMessage.getContent());
				remoteMessage.beReaded();
				remoteMessage.flush();
			} else {
				localMessage.setAuthor(m_LoginUser);
				localMessage.setType(ConsultTalk.TYPE_ASK.id);
				localMessage.beReaded();
				localMessage.flush();
			}
		}

		@Override
		protected void onFailure() {
			// Records the failed send state on the echoed talk so it is kept in storage.
			localMessage.setSendState(ConsultTalk.NAVITE_ASK_FAILE.id);
			localMessage.flush();
		}
	}

	/**
	 * Loads available carriers in the background; success requires a non-empty list, so an empty
	 * result leaves m_Companylist unchanged.
	 */
	private class ProcessCompanys extends AbstractAsyncTask<String, Boolean> {

		private List<Carrier> loaded;

		public ProcessCompanys(Activity activity) {
			super(activity);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (m_CompanyService == null) {
				return false;
			} else {
				loaded = m_CompanyService.listValiableCarrier();
				return loaded != null && loaded.size() > 0 ? true
						: false;
			}
		}

		@Override
		protected void onSuccess() {
			m_Companylist = loaded;
			m_SellersAdapter.setData(m_Companylist);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (DIALGO_OPATION == id) {
			ListButtonDialog dialog2 = new ListButtonDialog(this, id);
			dialog2.setOnDialogItemClickListener(this);
			dialog2.addButton("相册上传");
			dialog2.addButton("拍照上传");
			dialog = dialog2.create_2();
		} else if (DIALGO_SHOWIMG == id) {
			dialog = super.onCreateDialog(id);
		} else if (DIALGO_ASK == id) {
			ListButtonDialog dialog2 = new ListButtonDialog(this, id);
			dialog2.addButton("致电坐车网");
			dialog2.addButton("致电出发站点");
			dialog2.addButton("致电车队");
			dialog2.setOnDialogItemClickListener(this);
			dialog = dialog2.create_2();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onDialogItemClick(int dialogId, int position) {
		// Positions 1 and 2 of the photo dialog start the gallery picker and the camera; their
		// results return to onActivityResult under REQUEST_PICK and REQUEST_CAMERA.
		if (DIALGO_OPATION == dialogId && 1 == position) {
			try {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_PICK);
			} catch (ActivityNotFoundException e) {
				showmsg("找不到文件浏览器");
			}
		} else if (DIALGO_OPATION == dialogId && 2 == position) {
			try {
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				// The camera app writes the full photo to CAMERA_OUTPUT_URI instead of returning a
				// thumbnail in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(CAMERA_OUTPUT_URI)));
				startActivityForResult(intent, REQUEST_CAMERA);
			} catch (ActivityNotFoundException e) {
				showmsg("找不到相机程序");
			}
		}
	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		Object refrence = obj[0];
		return refrence instanceof User ? ((User) refrence)
				.loadIconImage(true) : refrence instanceof Carrier ? ((Carrier) refrence)
				.loadIconImage() : null;
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		ImageView iv = (ImageView) obj[1];
		Object refrence = obj[0];
		String key = null;
		if(refrence instanceof User){
			key = ((User)refrence).getPersistenceId().getId();
		}else if(refrence instanceof Carrier){
			key = ((Carrier)refrence).getPersistenceId().getId();
		}
		putCache(key, bitmap);
		if (bitmap != null && !Misc.isEmpty(key)) {
			iv.setImageBitmap(bitmap);
			iv.setBackgroundResource(R.drawable.style_bg_imageshadow);
		}
	}

	/**
	 * Feeds the @ carrier list from m_Companylist, starting with an empty list until
	 * ProcessCompanys succeeds.
	 */
	private class SellersAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Carrier> list;

		public SellersAdapter() {
			list = Collections.emptyList();
			inflater = getLayoutInflater();
		}

		public void setData(List<Carrier> list) {
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// Shows at most five carriers: eight carriers give 5 rows, three give 3.
			int count = 5;
			return count >= list.size() ? list.size() : count;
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
			Carrier cr = list.get(position);
			Holder hd;
			if (cv == null) {
				hd = new Holder();
				cv = inflater.inflate(R.layout.group_chat_selleritem, null);
				hd.name = (TextView) cv.findViewById(R.id.tv_seller_name);
				hd.line = cv.findViewById(R.id.v_sellerline);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			hd.name.setText(cr.getName());
			// The divider is hidden on the last visible row.
			hd.line.setVisibility(position == getCount() - 1 ? View.GONE
					: View.VISIBLE);
			return cv;
		}

		private class Holder {
			TextView name;
			View line;
		}

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Any edit closes the carrier list.
		hideView(m_LvSellers);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Swaps the send button icon between the extra-function and send images as the input
		// becomes empty or non-empty.
		boolean nomsg = Misc.isEmpty(Misc.toString(m_EdMsg.getText()));
		if (nomsg && m_IsStateAdd) {
			m_IsStateAdd = false;
			m_Send.setImageResource(R.drawable.bg_morefn);
		} else if (!nomsg && !m_IsStateAdd) {
			m_IsStateAdd = true;
			m_Send.setImageResource(R.drawable.bg_send);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the panel; when PageHelp.getRunningNumber reports one screen or fewer,
		// it opens IndexActivity instead of leaving the app.
		if (m_VFN.getVisibility() == View.VISIBLE) {
			m_VFN.setVisibility(View.GONE);
		} else if (PageHelp.getRunningNumber(this) > 1) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, IndexActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent, true);
			finish();
		}
	}

	/**
	 * Renders m_List as chat bubbles, reusing row views through Holder.
	 */
	private class MsgAdapter extends BaseAdapter {

		private List<Object> list;
		private LayoutInflater inflater;

		public MsgAdapter() {
			list = new ArrayList<Object>();
			inflater = getLayoutInflater();
		}

		/**
		 * Callers pass m_List, so the scroll target computed from m_List matches the data just
		 * set.
		 */
		public synchronized void setData(List<Object> list) {
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
				if (m_List.size() > 0) {
					int last = m_List.size() - 1;
					m_LvCdat.setSelection(last);
				}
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
			Object ct = list.get(position);
			Holder hd;
			if (cv == null) {
				cv = inflater.inflate(R.layout.group_chat_item, null);
				hd = new Holder(cv);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			// Clears a click listener left on a recycled row before initView assigns the one for
			// this item.
			hd.yourmsg.setOnClickListener(null);
			hd.initView(ct, position);
			return cv;
		}

		private class Holder {
			/**
			 * Avatar role of the bound item: 0 for a user, 1 for the assistant, 2 for a carrier;
			 * atlistener reads it on a long press.
			 */
			int usertype = 0;
			View your;
			TextView yourmsg;
			ImageView yourheader;
			TextView yourname;
			TextView yourdate;
			View my;
			TextView mymsg;
			ImageView myheader;
			TextView myname;
			TextView mydate;
			int position;

			public Holder(View cv) {
				your = cv.findViewById(R.id.v_their);
				yourname = (TextView) cv.findViewById(R.id.tv_their_name);
				yourmsg = (TextView) cv.findViewById(R.id.tv_theirmsg);
				yourdate = (TextView) cv.findViewById(R.id.tv_their_date);
				yourheader = (ImageView) cv.findViewById(R.id.iv_theirheader);
				my = cv.findViewById(R.id.v_my);
				mymsg = (TextView) cv.findViewById(R.id.tv_mymsg);
				myheader = (ImageView) cv.findViewById(R.id.iv_myheader);
				myname = (TextView) cv.findViewById(R.id.tv_my_name);
				mydate = (TextView) cv.findViewById(R.id.tv_my_date);
				yourmsg.setMaxWidth(m_MaxWidth);
				mymsg.setMaxWidth(m_MaxWidth);
			}

			/**
			 * A null author means the assistant icon with the @ long press; otherwise the avatar
			 * comes from cache or is loaded by AsyncImage, which updates the view through
			 * onloaded.
			 */
			private void setHeader(User author, ImageView iv) {
				iv.setTag(null);
				if (author == null) {
					usertype = 1;
					iv.setImageResource(R.drawable.icon_xiaoquan);
					iv.setOnLongClickListener(null);
				} else {
					usertype = 0;
					String key = author.getPersistenceId().getId();
					Bitmap bmp = getCache(key);
					if (bmp != null) {
						iv.setImageBitmap(bmp);
					} else {
						iv.setImageResource(R.drawable.unlogin);
						AsyncImage ai = new AsyncImage(HelperActivity.this,
								author, iv);
						ai.setListener(HelperActivity.this);
						ai.execute();
					}
				}

				if (usertype == 1) {
					iv.setOnLongClickListener(atlistener);
				}
			}

			/**
			 * Carriers for which isZuocheCarrier() is true, and null carriers, use the helper
			 * icon; others load their own icon.
			 */
			private void setCarrierHeader(Carrier carrier, ImageView iv) {
				if (carrier != null && !carrier.isZuocheCarrier()) {
					String key = carrier.getPersistenceId().getOrdinal();
					Bitmap bmp = getCache(key);
					if (bmp != null) {
						iv.setImageBitmap(bmp);
					} else {
						iv.setImageResource(R.drawable.unlogin);
						AsyncImage ai = new AsyncImage(HelperActivity.this,
								carrier, iv);
						ai.setListener(HelperActivity.this);
						ai.execute();
					}
				} else {
					iv.setImageResource(R.drawable.index_helper);
				}
				iv.setOnLongClickListener(atlistener);
			}

			/**
			 * A long press on an assistant or carrier avatar makes it the send target: carrier
			 * talks use their own carrier, the assistant uses the first loaded carrier.
			 */
			private View.OnLongClickListener atlistener = new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (usertype != 0) {
						Object obj = MsgAdapter.this.getItem(position);
						Carrier cr;
						if (obj == null || obj instanceof String) {
							return false;
						}
						if (usertype == 2) {
							cr = ((ConsultTalk) obj).getCarrier();
						} else {
							if (m_Companylist.isEmpty()) {
								return false;
							}
							cr = m_Companylist.get(0);
						}
						if (cr.isZuocheCarrier()) {
							m_AtCompanyId = "norsato0001";
						} else {
							m_AtCompanyId = cr.getPersistenceId()
									.getRemoteId();
						}
						m_CompanyService.updateCarrierList(cr.getPersistenceId()
								.getId());
						m_BtnAt.setText("@" + cr.getName());
						return true;
					} else {
						return false;
					}
				}
			};

			/**
			 * Only comment and order-detail commands make the bubble clickable, and the clickable
			 * background reflects that.
			 */
			private void initCommand(ConsultTalk ct, View tvmsg) {
				boolean hascmd = true;
				if (ct.getCommand() == ConsultTalk.CMD_COMMENT.id) {
					cmdComment(ct, tvmsg);
				} else if (ct.getCommand() == ConsultTalk.CMD_ORDER_DETAIL.id) {
					cmdOrderChange(ct, tvmsg);
				} else {
					hascmd = false;
				}
				yourmsg.setBackgroundResource(hascmd ? R.drawable.style_btn_chat_dialog_left_click
						: R.drawable.bg_chat_dialog_left);
				if (!hascmd) {
					tvmsg.setOnClickListener(null);
				}
			}

			private View.OnClickListener cmdcomment = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String[] ids = (String[]) v.getTag();
					Intent intent = new Intent(HelperActivity.this,
							RouteCommontActivity.class);
					intent.putExtra("object", ids[0]);
					intent.putExtra("unite_id", ids[1]);
					intent.putExtra("fromhelper", true);
					startActivity(intent);
				}
			};

			/**
			 * The command ids hold the route at 0, the unite id at 1 and the stored CommentParams
			 * key at 2; the bubble stays clickable unless those params exist and have been sent.
			 */
			private void cmdComment(ConsultTalk cm, View cv) {
				String[] ids = cm.getCommandObjectId();
				CommentParams cp = (CommentParams) m_DataSource.getPersister(
						CommentParams.class).get(ids[2]);
				if ((cp != null && !cp.hasSent()) || cp == null) {
					cv.setTag(ids);
					cv.setOnClickListener(cmdcomment);
				}
			}

			private View.OnClickListener cmdorderdetail = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String orderid = Misc.toString(v.getTag());
					if (Misc.isEmpty(orderid)) {
						showmsg("订单数据丢失了");
					} else {
						Intent intent = new Intent(HelperActivity.this,
								OrderActivity.class);
						intent.putExtra("object", orderid);
						startActivity(intent);
					}
				}
			};

			/**
			 * An order-detail bubble becomes clickable only when the first command id is
			 * non-empty; the id travels in the view tag to cmdorderdetail.
			 */
			private void cmdOrderChange(ConsultTalk cm, View cv) {
				String[] cmds = cm.getCommandObjectId();
				if (cmds == null || cmds.length == 0
						|| Misc.isEmpty(cmds[0])) {
				} else {
					cv.setTag(cm.getCommandObjectId()[0]);
					cv.setOnClickListener(cmdorderdetail);
				}
			}

			private View.OnClickListener cmdLogin = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goToLogin(REQUEST_LOGIN);
				}
			};

			private void cmdLogin(View cv) {
				cv.setOnClickListener(cmdLogin);
			}

			/**
			 * Only the login command attaches a listener; any other value clears it.
			 */
			private void initFunctionCommand(int cmd, View tvmsg) {
				if (cmd == ConsultTalk.CMD_LOGIN.id) {
					cmdLogin(tvmsg);
				} else {
					tvmsg.setOnClickListener(null);
				}
			}

			/**
			 * Binds one item: talks by the logged-in user use the right-side views, others the
			 * left-side views, and the String case is the login prompt.
			 */
			private void initView(Object obj, int position) {
				this.position = position;
				hideView(your, my);
				if (obj instanceof ConsultTalk) {
					ConsultTalk ct = (ConsultTalk) obj;
					TextView tvmsg;
					ImageView header;
					User author = ct.getAuthor();
					boolean ismy = m_LoginUser.isSameUser(author);
					String msg = Misc.toString(ct.getContent());
					if (ismy) {
						tvmsg = mymsg;
						header = myheader;
						myname.setText(PageHelp.disturbNickname(author
								.getDisplayName()));
						showView(my, myheader, myname, mydate);
						usertype = 0;
						mydate.setText(PageHelp.getTimestr(ct.getCreateTime()));
					} else {
						tvmsg = yourmsg;
						header = yourheader;
						if (ct.getCarrier() != null) {
							yourname.setText(ct.getCarrier().getName());
							showView(your, yourheader, yourname);
						} else {
							usertype = 1;
							yourname.setText("小圈");
							showView(your, yourheader, yourname, yourdate);
						}
						yourdate.setText(PageHelp.getTimestr(ct
								.getCreateTime()));
					}
					if (!Misc.isEmpty(msg)) {
						if (ismy) {
							tvmsg.setText(Html.fromHtml(msg));
						} else {
							// On the other side, each "点击" is colored so it reads as a link.
							tvmsg.setText(Html.fromHtml(msg.replace("点击",
									PageHelp.addColorToText("点击", "0000FF"))));
						}
						showView(tvmsg);
					}
					// Carrier-typed talks switch the role to 2 before the avatar is set, so the
					// avatar long press uses the talk's carrier.
					if (ct.isType(ConsultTalk.TYPE_CARRIER)) {
						usertype = 2;
						setCarrierHeader(ct.getCarrier(), header);
					} else {
						setHeader(author, header);
					}
					initCommand(ct, tvmsg);
					tvmsg.setTag(R.id.longclickargs, position);
					tvmsg.setOnLongClickListener(longclick);
					// Each bind restamps and stores the talk.
					ct.markTimestamp();
					ct.flush();
				} else if (obj instanceof String) {
					hideView(your, my);
					TextView tvmsg = yourmsg;
					ImageView header = yourheader;
					showView(your, yourheader, yourdate);
					yourdate.setText("刚刚");
					String msg = Misc.toString(obj);
					if (!Misc.isEmpty(msg)) {
						tvmsg.setText(Html.fromHtml(msg.replace("点击",
								PageHelp.addColorToText("点击", "#0000FF"))));
						showView(tvmsg);
					}
					setHeader(null, header);
					// The login prompt is clickable only while no one is logged in.
					if (!hasLogin()) {
						initFunctionCommand(ConsultTalk.CMD_LOGIN.id,
								tvmsg);
					}
					tvmsg.setTag(R.id.longclickargs, position);
					tvmsg.setOnLongClickListener(longclick);
				}
			}

			/**
			 * Stores the pressed TextView on the popup menu so onMenuButtonClick can read its
			 * text.
			 */
			private View.OnLongClickListener longclick = new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (v instanceof TextView) {
						m_Wb.getMenu().setTag(R.id.longclickview, v);
						m_Wb.show((View) v);
						return true;
					}
					return false;
				}
			};
		}
	}

	@Override
	public void onMenuButtonClick(View v, int position) {
		TextView eventView = (TextView) m_Wb.getMenu().getTag(
				R.id.longclickview);
		String content = Misc.toString(eventView.getText());
		if (position == 0) {
			m_Wb.getMenu().copyToClipboard(content);
		} else if (1 == position) {
			Uri smsToUri = Uri.parse("smsto:");
			Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", content);
			startActivity(mIntent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A touch scroll of the chat closes the keyboard and the extra-function panel.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			blurFocus();
			if (m_VFN.getVisibility() == View.VISIBLE) {
				m_VFN.setVisibility(View.GONE);
			}
		}
	}
}
