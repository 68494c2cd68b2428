/*
 * Lets the user choose a collection date and half-hour time for a ticket, then submits that
 * reservation. onCreate reads the ticket id from the intent, finishing at once if it is empty, and
 * starts a load operation on a worker thread. The worker calls processLoadReps or
 * ProcessReservate, which post a Message to the handler with the operation code in what and the
 * result in arg1. initViews shows the content, sets the default choice to the first bookable date
 * at the begin hour and minute "00", then marks the bookable days once a short AsyncTask
 * completes. Picking a marked day opens the time dialog, and onTimeSet checks the chosen time
 * against now and the last allowed time.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.ReservationParams;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.CalendarView;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.TimeView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppointmentActivity extends FragmentBaseActivity implements
		View.OnClickListener, CalendarView.OnDateClickListener,
		TimeView.OnTimeSetListener, TimeView.OnTimeViewCloseListener {
	private View contentView;
	private CalendarView calendarView;
	private ImageView commitButton;
	private int importantColor; // 标记颜色
	private int mainColor;
	private ReservationParams ticketData; // 可预约时间数据
	private String ticketId; // 票ID
	private TextView selectedTimeText; // 已选预约时间
	private TextView presetTimeText; // 默认预约时间
	private Date selectedDate; // 已选预约时间
	private FragmentManager fragmentManager; // 用于加载calendar
	private Date tempDate;
	/**
	 * Shared id for showDialog, removeDialog and onCreateDialog.
	 */
	private final int timeDialogId = 1;
	/**
	 * Minute choices given to the time picker; the first one also sets the default minute.
	 */
	private String[] minuteOptions = new String[] { "00", "30" };

	/**
	 * Operation codes travel in Message.what; resultOk and resultNone travel in arg1.
	 */
	private final int loadOperation = 1; // 加载数据+标记
	private final int reserveOperation = 2; // 提交预约
	private final int resultOk = 1;
	private final int resultNone = 0;
	private Thread operationThread;
	/**
	 * Set by startOperation before the worker starts, and copied into the result message so the
	 * handler can tell a load from a reservation.
	 */
	int operationType;
	private Handler handler = new AppointmentHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ticketId = getIntent().getStringExtra("object");
		if (Misc.isEmpty(ticketId)) {
			finish();
			showAnimationOut();
		} else {
			initTicketService();

			importantColor = getResources().getColor(
					R.color.col_importment_jade);
			mainColor = getResources().getColor(R.color.main_color);
			setContentView(R.layout.appointment);
			contentView = findViewById(R.id.content);
			// Stays hidden until initViews runs after a successful load.
			hideView(contentView);
			m_VtitleRight = commitButton = (ImageView) getVTitleRight();
			commitButton.setImageResource(R.drawable.style_btn_commit);
			commitButton.setOnClickListener(this);
			initHeader("预约取票", true);
			startOperation(loadOperation);
		}
	}

	final void initViews() {
		showView(contentView);
		calendarView = (CalendarView) findViewById(R.id.calendarP);
		calendarView.setOnDateClickListener(this);
		// 设置默认选择的时间
		selectedDate = new Date(ticketData.getBeginDate().getTime());
		tempDate = new Date();
		selectedDate.setHours(ticketData.getBeginHour());
		selectedDate.setMinutes(Misc.toInt(minuteOptions[0], 0));
		fragmentManager = getSupportFragmentManager();
		selectedTimeText = (TextView) findViewById(R.id.tv_seletedtime);
		presetTimeText = (TextView) findViewById(R.id.tv_seletedtimepre);
		updateTimeText();
		presetTimeText.setText("默认取票时间：");
		// 延迟加载日历并设置可预约日期标记
		new CalendarLoadTask().execute();
	}

	@Override
	public void onTimeSet(int hourOfDay, int minute) {
		// The booking window ends at lastHour:30 on the last date; with lastHour 18 that is 18:30,
		// and once this has passed every choice is refused.
		Calendar cal = Calendar.getInstance();
		cal.setTime(ticketData.getLastDate());// 可预约最后一天
		cal.set(Calendar.HOUR_OF_DAY, ticketData.getLastHour());// 最后一天最晚可预约时间
		cal.set(Calendar.MINUTE, 30);
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			showmsg("已过可预约时间");
		} else {
			// Tests a copy so that a refused time leaves selectedDate unchanged.
			tempDate = new Date(selectedDate.getTime());
			tempDate.setHours(hourOfDay);
			tempDate.setMinutes(minute);
			if (tempDate.getTime() < System.currentTimeMillis()) {
				showmsg("请选择当前之后的时间");
			} else {
				// The dialog closes only when a time is accepted, so after an error message the
				// user stays in the picker.
				removeDialog(timeDialogId);
				selectedDate.setHours(hourOfDay);
				selectedDate.setMinutes(minute);
				updateTimeText();
			}
		}
	}

	private void updateTimeText() {
		selectedTimeText.setText(PageHelp.getDateText(selectedDate, true));
		presetTimeText.setText("已选取票时间：");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == timeDialogId) {
			Dialog dialog = new Dialog(this, R.style.theme_list_dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_time);
			TimeView timeView = (TimeView) dialog.findViewById(R.id.time);
			// The dialog is removed rather than dismissed, so this runs again on each showDialog
			// and the title shows the current selectedDate.
			timeView.setTitle(selectedDate);
			timeView.setHourData(ticketData.getBeginHour(),
					ticketData.getLastHour());
			timeView.setMinData(minuteOptions);
			timeView.setOnTimeSetListener(this);
			timeView.setOnCloseListener(this);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onClose() {
		removeDialog(timeDialogId);
	}

	private void updatemark() {
		calendarView.removeAllMarks();// 清空数据
		List<Date> days = ticketData.getReservateDates();
		for (Date day : days) {
			calendarView.addMarks(day, importantColor, "可预约");
		}
	}

	@Override
	public void onCalendarClick(Date date, String dayOfMonth, int row,
			LinearLayout parent) {
		if (ticketData.canReservate(date)) {
			// The hour resets to the begin hour, but the minute chosen earlier is kept.
			int minute = selectedDate.getMinutes();
			// The Date passed in by the calendar is used as the selection and changed in place.
			selectedDate = date;
			selectedDate.setHours(ticketData.getBeginHour());
			selectedDate.setMinutes(minute);
			updateTimeText();
			showDialog(timeDialogId);
			// Marks are rebuilt first, so only the newly picked day gets the main-colour mark.
			updatemark();
			calendarView.addMarks(selectedDate, mainColor, "已预约");
			calendarView.notifyChanged();
		}
	}

	@Override
	public void onClick(View view) {
		Date now = new Date();
		if (selectedDate == null) {
			return;
		}
		// Checked again at commit time, because a time that was valid when chosen may have passed
		// since.
		if (selectedDate.before(now)) {
			showmsg("预约取票时间必须在当前时间之后");
		} else {
			if (view == commitButton && ticketData != null) {
				startOperation(reserveOperation);
			}
		}
	}

	private void startOperation(int operType) {
		if (hasNoNet()) {
			return;
		}
		// Only one operation runs at a time; a request made while the worker is alive is dropped.
		if (operationThread == null || !operationThread.isAlive()) {
			operationType = operType;
			showLoading(null);
			operationThread = new Thread(new AppointmentTaskRunnable(this));
			operationThread.start();
		}
	}

	final void processLoadReps() {
		Message msg = handler.obtainMessage();
		if (!hasNoNet()) {
			ticketData = m_TicketService.reservationParams(ticketId);
		}
		msg.what = operationType;
		// arg1 reflects ticketData after the call, so with no network it reports any earlier
		// successful load.
		msg.arg1 = ticketData != null ? resultOk : resultNone;
		handler.sendMessage(msg);
	}

	final void ProcessReservate() {
		Message msg = handler.obtainMessage();
		boolean succeed = false;
		if (!hasNoNet()) {
			// Reads selectedDate on the worker thread, at the moment the request is made.
			succeed = m_TicketService.ticketReservation(ticketId, selectedDate);
		}
		msg.what = operationType;
		msg.arg1 = succeed ? resultOk : resultNone;
		handler.sendMessage(msg);
	}

	private final class CalendarLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Only delays onPostExecute by about 100 ms, so the calendar is shown after initViews
			// has returned.
			SystemClock.sleep(100);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (!needExcute(this)) {
				return;
			}
			updatemark();
			calendarView.show(fragmentManager, selectedDate, true);
			Animation animation = AnimationUtils.loadAnimation(
					AppointmentActivity.this, R.anim.slide_left_in);
			animation.setDuration(400);
			calendarView.startAnimation(animation);
		}

	}

}
