/*
 * Shows how to collect and refund tickets for an outbound coach and an optional return coach. Both
 * are looked up in the persisted Coach store by the intent extras "goid" and "backid". A missing
 * outbound coach closes the page with a message. With no return coach only one section, titled
 * one-way, is shown.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.tern.util.Misc;

public class CoachGetRefundMsgActivity extends FragmentBaseActivity {
	private Coach goCoach;
	private Coach backCoach;

	private TextView goTitleView;
	private TextView backTitleView;
	private TextView goContentView;
	private TextView backContentView;
	private View backMsgView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_refund_msg);

		initHeader("取票退票说明", true);

		String goCode = getIntent().getStringExtra("goid");
		String backCode = getIntent().getStringExtra("backid");
		goCoach = (Coach) m_DataSource.getPersister(Coach.class).get(goCode);
		// An unknown id closes the page before any view is bound, so initData always has an
		// outbound coach.
		if (goCoach == null) {
			showmsg("班次信息有误");
			// 有误就关闭页面
			finish();
			return;
		}
		// An empty backid leaves backCoach null; an unknown one may too, and either way the return
		// section stays hidden.
		if (!Misc.isEmpty(backCode)) {
			backCoach = (Coach) m_DataSource.getPersister(Coach.class)
					.get(backCode);

		}

		goTitleView = (TextView) findViewById(R.id.tv_gotitle);
		backTitleView = (TextView) findViewById(R.id.tv_backtitle);
		goContentView = (TextView) findViewById(R.id.tv_gocontent);
		backMsgView = findViewById(R.id.v_backmsg);
		backContentView = (TextView) findViewById(R.id.tv_backcontent);

		initData();
	}

	private void initData() {
		// Hidden first and shown only when a return coach exists.
		backMsgView.setVisibility(View.GONE);
		goTitleView.setText(backCoach == null ? "单程" : "去程");
		StringBuffer sb = new StringBuffer();
		// An empty pickup or refund text becomes an empty string, so both labels still appear.
		sb.append("").append("取票：\r\n")
				.append(Misc.isEmpty(goCoach.getGetTicketWay()) ? "" : goCoach
						.getGetTicketWay());
		sb.append("\r\n\n").append("退票：\r\n")
				.append(Misc.isEmpty(goCoach.getRefoundWay()) ? "" : goCoach
						.getRefoundWay());
		goContentView.setText(sb.toString());
		
		if(backCoach!=null){
			backMsgView.setVisibility(View.VISIBLE);
			backTitleView.setText("返程");
			sb =new StringBuffer();
			sb.append("").append("取票：\r\n")
			.append(Misc.isEmpty(backCoach.getGetTicketWay()) ? "" : backCoach
					.getGetTicketWay());
	       sb.append("\r\n\n").append("退票：\r\n")
			.append(Misc.isEmpty(backCoach.getRefoundWay()) ? "" : backCoach
					.getRefoundWay());
	      backContentView.setText(sb.toString());
		}
	}

}
