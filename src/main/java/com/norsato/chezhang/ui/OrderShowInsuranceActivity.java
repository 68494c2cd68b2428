/*
 * Lists the go-leg insurance entries of the order taken from the "object_id" extra, inflating one
 * row per entry into lo_insurances. A missing order, or a null or empty insurance list, shows a
 * message and closes the screen.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;

import java.util.List;

public class OrderShowInsuranceActivity extends FragmentBaseActivity {

	private Order m_Order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_show_insurance);
		initHeader("保险信息", true);
		String orderId = getIntent().getStringExtra("object_id");
		m_Order = (Order) m_DataSource.getObject(orderId);
		if(m_Order==null){
			showmsg("抱歉，数据丢失~");
			finish();
		}else{
			initInsurance();
		}
	}
	
	protected void initInsurance() {
		List<String> inss = m_Order.getGoInsurances();
		if (inss == null || inss.size() == 0) {
			showmsg("抱歉，数据丢失~");
			finish();
			showAnimationOut();
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout insurances = (LinearLayout) findViewById(R.id.lo_insurances);
		insurances.setVisibility(View.VISIBLE);
		for (String s : inss) {
			// Each entry is pipe-delimited as name, mobile, ID card in fields 0, 1 and 2, so
			// "A|B|C" fills the three views with A, B and C; the escape is needed because split
			// takes a regex and a bare pipe would split between every character.
			String[] msg = s.split("\\|");
			// With a null root the inflated row itself is returned, cast to LinearLayout, and
			// attached by addView below.
			LinearLayout li = (LinearLayout) inflater.inflate(R.layout.insurance_msg,null);
			TextView name = (TextView) li.findViewById(R.id.tv_user_name);
			name.setText(msg[0]);
			TextView mobile = (TextView) li.findViewById(R.id.tv_mobile);
			mobile.setText(msg[1]);
			TextView idCard = (TextView) li.findViewById(R.id.tv_id_card);
			idCard.setText(msg[2]);
			insurances.addView(li);
		}
	}
	
}
