/*
 * Shows the go passenger's name, mobile and ID card for the order given by the "object_id" extra,
 * all read from one pipe-delimited string. A missing order or an empty passenger string shows a
 * message and closes the screen.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.util.Misc;

public class OrderShowPassengerActivity extends FragmentBaseActivity{

	private Order m_Order;
	private TextView m_TvName;
	private TextView m_TvCard;
	private TextView m_TvMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_show_passenger);
		initHeader("取票人信息", true);
		String orderId = getIntent().getStringExtra("object_id");
		m_Order = (Order) m_DataSource.getObject(orderId);
		if(m_Order==null){
			showmsg("抱歉，数据丢失~");
			finish();
		}else{
			m_TvName = (TextView) findViewById(R.id.tv_name);
			m_TvCard = (TextView) findViewById(R.id.tv_idcard);
			m_TvMobile = (TextView) findViewById(R.id.tv_mobile);
			initPage();
		}
	}
	
	private void initPage(){
		String psg = m_Order.getGoPassenger();
		if(Misc.isEmpty(psg)){
			showmsg("数据丢失");
			finish();
			showAnimationOut();
		}else{
			// Field order is name|mobile|ID card, so index 1 goes to m_TvMobile and index 2 to
			// m_TvCard; "A|B|C" sets name A, mobile B, card C.
			String[] passengerMsg = psg.split("\\|");
			m_TvName.setText(passengerMsg[0]);
			m_TvMobile.setText(passengerMsg[1]);
			m_TvCard.setText(passengerMsg[2]);
		}
	}
	
}
