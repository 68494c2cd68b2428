/*
 * Lists system messages, marks each one read when the list loads, and lets the user swipe a row
 * left to reveal a delete button or tap it to open the detail screen. onResume reloads the list
 * through ProcessSystemMessage every time the screen returns. One set of fields tracks a single
 * gesture: where the touch went down, whether a drag is under way, which row is slid (m_VSliding),
 * whether that row is open (m_isLeft) and whether an animation is running (m_IsSliding).
 * Animations are Runnables that repost themselves every 10 ms, moving a row's left margin or
 * height by m_Speed pixels per step; the delete animation shrinks the row to zero height and then
 * removes the message from the list and the persister.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.MyListView;

import java.util.Collections;
import java.util.List;

/**
 * 显示系统消息列表
 */
public class SystemMsgActivity extends FragmentBaseActivity implements View.OnTouchListener {
	/**
	 * Used to size each row's left part to the full screen width.
	 */
	private int m_ScreenWidth;
	/**
	 * Width in pixels of the revealed delete area (80 dp); the most a row's left margin may go
	 * negative.
	 */
	private int m_DelWidth;
	private boolean m_IsMoving;
	private boolean m_IsSliding;
	private boolean m_HasMoved;
	/**
	 * 10 dp in pixels, used both as the drag threshold before sliding starts and as the step size
	 * of every animation.
	 */
	private int m_Speed;
	private DisplayMetrics m_DM;
	private View m_VSliding;
	/**
	 * True while m_VSliding is slid open to show its delete button.
	 */
	private boolean m_isLeft;
	/**
	 * m_DeltaX and m_DeltaY hold the raw touch-down coordinates that later move and up events are
	 * compared to.
	 */
	private int m_DeltaX;
	private int m_DeltaY;
	private MyListView m_LvSystemMsg;
	private List<SystemMessage> m_MsgList;
	private SystemMsgAdapter m_MsgAdapter;
	private SnsService m_SnsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemmsg);
		initHeader(R.string.systemmsg, true);
		m_DM = getMetrics();
		m_ScreenWidth = m_DM.widthPixels;
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_LvSystemMsg = (MyListView) findViewById(R.id.lv_systemmsg);
		m_DelWidth = PageHelp.dip2px(m_DM, 80);
		m_Speed = PageHelp.dip2px(m_DM, 10);
		m_MsgAdapter = new SystemMsgAdapter();
		m_LvSystemMsg.setAdapter(m_MsgAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on each resume so read and opened state and deletions made elsewhere appear when
		// the screen comes back.
		new ProcessSystemMessage(this, null).execute();
	}

	protected class ProcessSystemMessage extends AbstractAsyncTask<String, Boolean> {
		public ProcessSystemMessage(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			m_MsgList = m_SnsService.listSystemMessages();
			// A null list marks the load as failed.
			return (m_MsgList != null) ? true : false;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			// An empty list does not call setData, so the previously shown rows stay; every loaded
			// message is marked read and flushed before it is displayed.
			if (m_MsgList.size() > 0) {
				for (SystemMessage gm : m_MsgList) {
					gm.beReadded();
					gm.flush();
				}
				m_MsgAdapter.setData(m_MsgList);
			}
		}
	}

	private class SystemMsgAdapter extends BaseAdapter {
		private List<SystemMessage> list;
		LayoutInflater inflater;
		View.OnClickListener m_Ls;

		{
			list = Collections.emptyList();
			inflater = getLayoutInflater();
			m_Ls = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the delete button's parent, whose tag must hold the row position read
					// at the end of the delete animation.
					delete((View) v.getParent());
				}
			};
		}

		public void setData(List<SystemMessage> list) {
			if (list != null) {
				this.list = list;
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
			SystemMessage msg = list.get(position);
			Holder hd;
			if (cv == null) {
				hd = new Holder();
				cv = inflater.inflate(R.layout.systemmsg_item, null);
				hd.msgtitle = (TextView) cv.findViewById(R.id.tv_sysmsg_title);
				hd.msgcontent = (TextView) cv.findViewById(R.id.tv_sysmsg_content);
				hd.msgtime = (TextView) cv.findViewById(R.id.tv_sysmsg_date);
				hd.left = cv.findViewById(R.id.v_left);
				hd.delete = (TextView) cv.findViewById(R.id.tv_delete);
				hd.item = cv.findViewById(R.id.v_item);
				hd.delete.setText("删除");
				cv.setTag(hd);
				// Touches on the row body go to the activity's onTouch, which handles both swipes
				// and taps.
				hd.item.setOnTouchListener(SystemMsgActivity.this);
				// The left part fills the screen width, so the delete area lies past the right
				// edge until the row's left margin goes negative.
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(m_ScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				hd.left.setLayoutParams(ll);
				hd.delete.setOnClickListener(m_Ls);
			} else {
				hd = (Holder) cv.getTag();
			}
			// A recycled view may still carry the slide offset or shrunk height of the row it
			// showed before, so the margin and height are reset on every bind.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) hd.item.getLayoutParams();
			if (lp == null) {
				lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.leftMargin = 0;
			hd.item.setLayoutParams(lp);
			// The position tag is how onTouch and the delete animation find the message in
			// m_MsgList.
			hd.item.setTag(position);
			hd.msgtitle.setText(msg.getTitle());
			hd.msgcontent.setText("点击查看详情");
			hd.msgtime.setText(PageHelp.formatDate(msg.getSendTime()));
			// Opened messages get the col_second title colour and unopened ones col_first.
			hd.msgtitle.setTextColor(getResources().getColor(
					msg.isOpened() ? R.color.col_second : R.color.col_first));
			return cv;
		}

		private class Holder {
			TextView msgtitle, msgcontent, msgtime;
			TextView delete;
			View item, left;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking with 0xff drops the pointer-index bits so multi-touch events still match the
		// plain action constants.
		switch (event.getAction() & 0xff) {
		case MotionEvent.ACTION_DOWN: {
			m_DeltaX = (int) event.getRawX();
			m_DeltaY = (int) event.getRawY();
			// Returning true on down is what makes this view receive the move and up events that
			// follow.
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			int del = (int) event.getRawX();
			// diff is positive when the finger moves left; for example, starting at x=300 and
			// moving to x=250 gives diff=50.
			int diff = m_DeltaX - del;
			// Moves are ignored while under m_Speed before a drag has begun, when larger than
			// m_DelWidth in either direction, or while an animation runs.
			if (Math.abs(diff) < m_Speed && !m_IsMoving) {
				// ignore!!!!!
			} else if (Math.abs(diff) > m_DelWidth) {
				// ignore!!!!!
			} else if (m_DelWidth + diff <= 0) {
				// ignore!!!!!
			} else if (m_IsSliding) {
				// ignore!!!!!
			} else {
				if (m_VSliding != null) {
					// While one row is slid, drags on any other row are ignored.
					if (v != m_VSliding) {
						// ignore!!!!!
						break;
					}
				}
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				if (diff > 0) {
					// With m_DelWidth=160, a 50 px left drag sets the margin to -50, capped at
					// -160.
					lp.leftMargin = -diff;
					if (lp.leftMargin < -m_DelWidth) {
						lp.leftMargin = -m_DelWidth;
					}
				} else {
					// On a right drag an open row follows the finger back from -m_DelWidth: a 30
					// px drag gives -130; a closed row stays at 0.
					lp.leftMargin = m_isLeft ? -m_DelWidth - diff : 0;
					if (lp.leftMargin > 0) {
						lp.leftMargin = 0;
					}
				}
				m_IsMoving = true;
				m_HasMoved = true;
				v.setLayoutParams(lp);
				v.invalidate();
			}
			break;
		}
		// There is no break here, so up is handled by the same code as cancel.
		case MotionEvent.ACTION_UP: {
			;
		}
		case MotionEvent.ACTION_CANCEL: {
			m_IsMoving = false;
			int position = Misc.toInt(Misc.toString(v.getTag()), 0);
			int deltax = (int) event.getRawX();
			int deltay = (int) event.getRawY();
			if (m_IsSliding) {
				m_HasMoved = false;
			} else {
				int slidediff = m_DeltaX - deltax;
				int slidediffy = m_DeltaY - deltay;
				// A left swipe longer than m_Speed opens a closed row; otherwise, touching the
				// slid row closes it if open, touching another row closes the open one, and
				// movement under 5 px on both axes with no drag counts as a tap that opens the
				// detail.
				if (slidediff > m_Speed && !m_isLeft) {
					m_HasMoved = false;
					slideLeft(v);
					return true;
				} else if (v == m_VSliding) {
					if (m_isLeft) {
						slideRight(v);
					} else {
						if (!m_HasMoved && Math.abs(slidediff) < 5 && Math.abs(slidediffy) < 5) {
							gotoDetail(v, position);
						} else {// ignore!!!!!
						}
					}
				} else {
					if (m_isLeft) {
						m_HasMoved = false;
						slideRight(m_VSliding);
						return true;
					} else {
						if (!m_HasMoved && Math.abs(slidediff) < 5 && Math.abs(slidediffy) < 5) {
							gotoDetail(m_VSliding, position);
						} else {// ignore!!!!!
						}
					}
				}
				m_HasMoved = false;
			}
			break;
		}
		default:
			break;
		}
		// Returns true only for the down event and for the up or cancel branches that start a
		// slide.
		return false;
	}

	private void gotoDetail(View v, int position) {
		Intent intent = new Intent(this, SystemMsgDetailActivity.class);
		SystemMessage msg = m_MsgList.get(position);
		// The message is marked opened and its title recoloured at once, without waiting for the
		// next reload.
		msg.beOpened();
		msg.flush();
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.tv_sysmsg_title);
			tv.setTextColor(tv.getResources().getColor(R.color.col_second));
		}
		intent.putExtra("object", msg.getPersistenceId().getId());
		startActivity(intent);
	}

	private void slideRight(View v) {
		if (v != null) {
			m_isLeft = false;
			m_IsSliding = true;
			m_VSliding = v;
			// Each step posts again through slideRight or slideLeft, so the animation runs as a
			// chain of 10 ms steps.
			m_VSliding.postDelayed(m_RBRight, 10);
		}
	}

	private void slideLeft(View v) {
		if (v != null) {
			m_isLeft = true;
			m_IsSliding = true;
			m_VSliding = v;
			m_VSliding.postDelayed(m_RBLeft, 10);
		}
	}

	private Runnable m_RBLeft = new Runnable() {
		@Override
		public void run() {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_VSliding.getLayoutParams();
			if (lp.leftMargin > -m_DelWidth) {
				// With m_DelWidth=160 and m_Speed=20, opening from margin 0 takes 8 steps and ends
				// exactly at -160.
				lp.leftMargin -= m_Speed;
				if (lp.leftMargin <= -m_DelWidth) {
					lp.leftMargin = -m_DelWidth;
				}
				m_VSliding.setLayoutParams(lp);
				m_VSliding.invalidate();
				if (lp.leftMargin > -m_DelWidth) {
					slideLeft(m_VSliding);
				} else {
					m_IsSliding = false;
				}
			} else {
				m_IsSliding = false;
			}
		}
	};
	private Runnable m_RBRight = new Runnable() {
		@Override
		public void run() {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_VSliding.getLayoutParams();
			if (lp.leftMargin <= 0) {
				lp.leftMargin += m_Speed;
				if (lp.leftMargin > 0) {
					lp.leftMargin = 0;
				}
				m_VSliding.setLayoutParams(lp);
				m_VSliding.invalidate();
				if (lp.leftMargin < 0) {
					slideRight(m_VSliding);
				} else {
					m_IsSliding = false;
					// m_VSliding is cleared only when the row is fully closed, which lets other
					// rows take touches again.
					m_VSliding = null;
				}
			} else {
				m_IsSliding = false;
				m_VSliding = null;
			}
		}
	};

	private Runnable m_RBDelete = new Runnable() {
		@Override
		public void run() {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_VSliding.getLayoutParams();
			int height = lp.height;
			// A negative height is the WRAP_CONTENT or MATCH_PARENT constant, so the measured
			// height is used; getView always sets WRAP_CONTENT, so the first step reads the real
			// height.
			if (height < 0) {
				height = ((LinearLayout) m_VSliding).getHeight();
			}
			if (height >= 0) {
				// A 120 px row shrinks by m_Speed each step, for example in 6 steps at 20 px.
				lp.height = height - m_Speed;
				if (lp.height < 0) {
					lp.height = 0;
				}
				m_VSliding.setLayoutParams(lp);
				m_VSliding.invalidate();
				if (lp.height > 0) {
					delete(m_VSliding);
				} else {
					m_IsSliding = false;
				}
			} else {
				m_IsSliding = false;
			}
			// After the last step the message at the row's tagged position is removed from the
			// list and the persister, the slide state is reset and the adapter rebinds.
			if (!m_IsSliding) {
				int position = Misc.toInt(Misc.toString(m_VSliding.getTag()), 0);
				SystemMessage sms = m_MsgList.get(position);
				if (sms != null) {
					UniteId id = sms.getPersistenceId();
					m_MsgList.remove(position);
					m_DataSource.getPersister(SystemMessage.class).remove(id);
					m_isLeft = false;
					m_VSliding = null;
					m_MsgAdapter.setData(m_MsgList);
				}
			}
		}
	};

	private void delete(View v) {
		if (v != null) {
			m_IsSliding = true;
			m_VSliding = v;
			m_VSliding.postDelayed(m_RBDelete, 10);
		}
	}

}
