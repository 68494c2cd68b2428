/*
 * Displays voucher amounts passed in by the caller. Four string extras fill the total, valid,
 * frozen and waiting-to-be-valid price views. Then either the content area or a no-network message
 * is shown, depending on connectivity.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

public class MyCouponVoucherActivity extends FragmentBaseActivity {
	
	private TextView m_TvPrice;
	private TextView m_TvFreezePrice;
	private TextView m_TvWatingValidPrice;
	private TextView m_TvValidPrice;
	private TextView m_TvNoata;
	private View m_Vcontent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycoupon_voucher);
		initHeader(R.string.dj_coupon, true);
		m_TvNoata=(TextView) findViewById(R.id.tv_nodata);
		m_Vcontent=findViewById(R.id.v_content);
		// Each extra goes through Misc.toString before use, and the "object" extra carries the
		// main price.
		String price=Misc.toString(getIntent().getStringExtra("object"));
		String vprice=Misc.toString(getIntent().getStringExtra("vprice"));
		String fprice=Misc.toString(getIntent().getStringExtra("fprice"));
		String wprice=Misc.toString(getIntent().getStringExtra("wprice"));
		m_TvPrice=(TextView) findViewById(R.id.tv_voucher_price);
		m_TvValidPrice=(TextView) findViewById(R.id.tv_valid_price);
		m_TvFreezePrice=(TextView) findViewById(R.id.tv_freeze_price);
		m_TvWatingValidPrice=(TextView) findViewById(R.id.tv_waitingvalid_price);
		
		// Only non-empty values replace the text, so a missing extra leaves the layout's own text
		// in place.
		if(!Misc.isEmpty(price)){
			m_TvPrice.setText(price);
		}
		if(!Misc.isEmpty(vprice)){
			m_TvValidPrice.setText(vprice);
		}
		if(!Misc.isEmpty(fprice)){
			m_TvFreezePrice.setText(fprice);
		}
		if(!Misc.isEmpty(wprice)){
			m_TvWatingValidPrice.setText(wprice);
		}
		// With no network the content is hidden and the no-data view shows a fixed message.
		// Otherwise the no-data view is hidden and the content shown.
		if(hasNoNet()){
			m_TvNoata.setText("网络不给力");
			this.hideView(m_Vcontent);
			this.showView(m_TvNoata);
		}else{
			this.hideView(m_TvNoata);
			this.showView(m_Vcontent);
		}
	}
}
