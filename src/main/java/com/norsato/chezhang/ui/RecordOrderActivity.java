/*
 * Lets a logged-in user pick a date and time and record a phone-booking order for the route text
 * passed in the intent. The date and time fields open custom dialogs whose callbacks write into
 * one shared Calendar and fill in the text fields. The commit button checks that both fields are
 * filled and that the chosen moment is not in the past before asking the ticket service to add the
 * order. On success it sets the result, starts AwokeService with an immediate-update flag and
 * finishes. Without a login it opens the login screen first, and it finishes if the login does not
 * complete.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ui.background.AwokeService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.DateView;
import com.norsato.ui.myview.TimeView;

import java.util.Calendar;
import java.util.Date;

public class RecordOrderActivity extends FragmentBaseActivity implements View.OnClickListener, 
		TimeView.OnTimeSetListener,DateView.OnTimeSetListener {
	private String m_RouteMsg;
	private ImageButton m_BtnPick;
	private TextView  m_EtRecordDate,m_EtRecordTime;
	/**
	 * These ids must match the literals 1 and 2 tested in onCreateDialog.
	 */
	private final int DATE_DIALOG = 1;
	private final int TIME_DIALOG = 2;
	private Calendar m_Calendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordorder);
		// Starts at the current moment; the dialogs overwrite only year, month, day, hour and
		// minute, so seconds and milliseconds keep their values from this call.
		m_Calendar = Calendar.getInstance();
		// The title's right button is reused as the commit button and stored in both fields.
		m_VtitleRight = m_BtnPick = (ImageButton)getVTitleRight();
		m_BtnPick.setImageResource(R.drawable.style_btn_commit);
		initHeader(R.string.recordorder, true);
		initTicketService();
		m_EtRecordDate = (TextView)findViewById(R.id.et_record_date);
		m_EtRecordTime = (TextView)findViewById(R.id.et_record_time);
		m_EtRecordDate.setOnClickListener(this);
		m_EtRecordTime.setOnClickListener(this);
		m_BtnPick.setOnClickListener(this);
		if(!hasLogin()){
			goToLogin(REQUEST_LOGIN);
		}
		m_RouteMsg = Misc.toString(getIntent().getStringExtra("route"));

	}
	
	@Override
	public void onClick(View v) {
		if (m_EtRecordDate == v) {
			showDialog(DATE_DIALOG);
		}else if(m_EtRecordTime == v){
			showDialog(TIME_DIALOG);
		}else if(m_BtnPick == v){
			// Filled-in state is judged by the text fields rather than the Calendar, because the
			// Calendar always holds a value even before the user picks one.
			if(Misc.isEmpty(m_EtRecordDate.getText().toString())){
				showmsg("请选择日期");
			}else if(Misc.isEmpty(m_EtRecordTime.getText().toString())){
				showmsg("请选择时间");
			}else{
				Date sltdate = m_Calendar.getTime();  //所选时间 
				Date curdate = new Date();            //当前时间
				// E.g. picking today at 08:00 when it is 09:00 is rejected; picking the current
				// minute can also be rejected, because the seconds kept from activity creation lie
				// behind the clock.
				if(sltdate.getTime()<curdate.getTime()){
					showmsg("选择的时间不能早于当前时间");		
				}else{
					Order order = m_TicketService.addBookOnPhoneOrder(sltdate,m_RouteMsg);
					if(order != null){
						showmsg("记录成功");
						// -1 is the value of Activity.RESULT_OK.
						this.setResults(-1);
						Intent intent = new Intent(this,AwokeService.class);//启动服务
						intent.putExtra("updaterightnow", true);
						startService(intent);
						this.finish();
					}else{
						showmsg("记录失败");
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 1 builds the date dialog and id 2 the time dialog; showDialog caches each dialog, so
		// this runs once per id.
		if(1 == id){
			dialog = new Dialog(this,R.style.theme_list_dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_date);
			DateView dv = (DateView)dialog.findViewById(R.id.date);
			dv.setOnDateSetListener(this);
			dv.setOnCloseListener(new DateView.OnDateViewCloseListener() {
				
				@Override
				public void onClose() {
					dismissDialog(DATE_DIALOG);
				}
			});
			dv.setTitle("请设置发车日期");
		}else if(2 == id){
			dialog = new Dialog(this,R.style.theme_list_dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_time);
			TimeView tp = (TimeView)dialog.findViewById(R.id.time);
			tp.setOnTimeSetListener(this);
			tp.setOnCloseListener(new TimeView.OnTimeViewCloseListener() {
				@Override
				public void onClose() {
					dismissDialog(TIME_DIALOG);
				}
			});
			tp.setTitle("请设置发车时间");
			// Only the time dialog stays open on outside touches; the date dialog keeps the
			// default behaviour.
			dialog.setCanceledOnTouchOutside(false);
		}else{
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	public void onTimeSet(int hour, int minute) {
		// HOUR_OF_DAY takes 0 to 23, so 14 means two in the afternoon.
		m_Calendar.set(Calendar.HOUR_OF_DAY, hour);
		m_Calendar.set(Calendar.MINUTE, minute);
		m_EtRecordTime.setText(PageHelp.formatShortTime(m_Calendar.getTime()));
		dismissDialog(TIME_DIALOG);
	}
	
	@Override
	public void onDateSet(int year, int month, int date) {
		m_Calendar.set(Calendar.YEAR, year);
		// Calendar months count from 0, so the DateView must pass 0 for January.
		m_Calendar.set(Calendar.MONTH, month);
		m_Calendar.set(Calendar.DAY_OF_MONTH, date);
		m_EtRecordDate.setText(PageHelp.formatDate(m_Calendar.getTime()));
		dismissDialog(DATE_DIALOG);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled login closes this screen, because an order is recorded only for a logged-in
		// user.
		if (requestCode == REQUEST_LOGIN) {
			if(resultCode == Activity.RESULT_OK){
				updateLoginUser();
			}else{
				this.finish();
				showAnimationOut();
			}
		}
	}
}
