/*
 * Shows the refund terms of an order fetched by the "object_id" extra: the go leg's text in every
 * case, and the back leg's text too when the order has a back coach. onCreate binds the views and
 * then initDate fills them; a missing order shows a message and closes the screen instead.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;

public class OrderRefundMsgActivity extends FragmentBaseActivity{

	private Order m_Order;            //订单;
	private TextView m_TvGoTitle;
	private TextView m_TvGoContent;
	private View m_VBack;
	private TextView m_TvBackContent;
	private View m_VGoTitle;
	private Coach m_BackCoach;
	private boolean m_IsTwo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_refund_msg);
		initHeader("退票方式", true);
		String orderId = getIntent().getStringExtra("object_id");
		m_Order = (Order) m_DataSource.getObject(orderId);
		if(m_Order==null){
			showmsg("抱歉，订单数据丢失~");
			finish();
		} else{
			m_TvGoTitle = (TextView) findViewById(R.id.tv_gotitle);
			m_TvGoContent = (TextView) findViewById(R.id.tv_gocontent);
			m_VBack = findViewById(R.id.v_backmsg);
			m_TvBackContent = (TextView) findViewById(R.id.tv_backcontent);
			m_VGoTitle = findViewById(R.id.v_gotitle);
			initDate();
		}
	}
	
	private void initDate(){
		m_BackCoach = m_Order.getBackCoach();
		// A non-null back coach marks a two-leg order; then the back block and go title are shown
		// and the go title set, otherwise both are hidden and only the go text is filled.
		m_IsTwo = (m_BackCoach!=null);
		if(m_IsTwo){
			showView(m_VBack,m_VGoTitle);
			m_TvGoTitle.setText("去程退票方式");
			m_TvGoContent.setText(m_Order.getGoRfMsg());
			m_TvBackContent.setText(m_Order.getBkRfMsg());
		}else{
			hideView(m_VBack,m_VGoTitle);
			m_TvGoContent.setText(m_Order.getGoRfMsg());
		}
	}
	
}
