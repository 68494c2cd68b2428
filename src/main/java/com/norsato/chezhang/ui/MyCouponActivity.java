/*
 * Shows the logged-in user's usable voucher amount and usable coupon count, and opens the voucher
 * and coupon pages. Without a login it opens the login page, loads after RESULT_OK, and closes on
 * any other result. Loading reads both values on a new thread and posts them to the UI thread
 * through a view. m_Loaded decides whether onClick passes the amounts on.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.ui.app.PageHelp;

/**
 * 我的优惠：代金券余额和可用优惠券张数，进入代金券和优惠券页面
 */
public class MyCouponActivity extends FragmentBaseActivity implements View.OnClickListener {

	private View m_VDjCoupon, m_VYhCoupon;
	private TextView m_TvDjNum, m_TvYhNum;
	/** 代金券金额：可用、冻结中、待生效（User.getValidVoucher） */
	private double[] m_Prices;
	/** 可用优惠券张数 */
	private int m_CouponCount;
	/** 金额和张数已载入 */
	private boolean m_Loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycoupon);
		initHeader(R.string.myprivilege, true);
		m_VDjCoupon = findViewById(R.id.v_dj_coupon);
		m_VYhCoupon = findViewById(R.id.v_yh_coupon);
		m_TvDjNum = (TextView) findViewById(R.id.tv_djnum);
		m_TvYhNum = (TextView) findViewById(R.id.tv_yhnum);
		m_VDjCoupon.setOnClickListener(this);
		m_VYhCoupon.setOnClickListener(this);
		if (hasLogin()) {
			loadCouponCount();
		} else {
			goToLogin(REQUEST_LOGIN);
		}
	}

	/**
	 * 登录返回后载入金额和张数；没有登录就关闭
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_LOGIN == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// updateLoginUser runs first so the worker thread reads m_LoginUser for the user
				// who just logged in.
				updateLoginUser();
				loadCouponCount();
			} else {
				finish();
			}
		}
	}

	/**
	 * 后台读取代金券金额和优惠券张数，完成后在界面线程显示
	 */
	private void loadCouponCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both reads run on the worker thread; showCouponCount and onClick later read
				// indexes 0 to 2 of this array.
				final double[] prices = m_LoginUser.getValidVoucher();
				final int count = m_LoginUser.loadValidCouponCount();
				// Checked on the worker thread before posting; the posted Runnable does not check
				// again.
				if (!isFinishing() && !isDestroyed()) {
					// Posting through a view runs the update on the UI thread.
					m_VDjCoupon.post(new Runnable() {
						@Override
						public void run() {
							// All three fields are written together on the UI thread, with
							// m_Loaded set last, so onClick sees either no values or all of them.
							m_Prices = prices;
							m_CouponCount = count;
							m_Loaded = true;
							showCouponCount();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 可用代金券显示为"X元"，优惠券为"N张"；为0（或读取失败）时不显示
	 */
	private void showCouponCount() {
		// Both are hidden first, so a reload that yields zero clears text left from an earlier
		// load.
		hideView(m_TvDjNum, m_TvYhNum);
		if (m_Prices[0] > 0) {
			// Example: amounts 12.5, 3 and 0 show formatFee(12.5) followed by "元"; the frozen 3 is
			// not included.
			m_TvDjNum.setText(PageHelp.formatFee(Double.valueOf(m_Prices[0])) + "元");
			showView(m_TvDjNum);
		}
		if (m_CouponCount > 0) {
			m_TvYhNum.setText(m_CouponCount + "张");
			showView(m_TvYhNum);
		}
	}

	/**
	 * 代金券页面收到余额（可用加冻结）、可用、冻结中、待生效四个金额；尚未载入时不带金额
	 */
	@Override
	public void onClick(View v) {
		if (m_VDjCoupon == v) {
			Intent intent = new Intent(this, MyCouponVoucherActivity.class);
			// Before loading finishes, the voucher page opens without any amount extras.
			if (m_Loaded) {
				// The balance is usable plus frozen: 12.5 and 3 give formatFee(15.5).
				intent.putExtra("object", PageHelp.formatFee(Double.valueOf(m_Prices[0] + m_Prices[1])));
				intent.putExtra("vprice", PageHelp.formatFee(Double.valueOf(m_Prices[0])));
				intent.putExtra("fprice", PageHelp.formatFee(Double.valueOf(m_Prices[1])));
				intent.putExtra("wprice", PageHelp.formatFee(Double.valueOf(m_Prices[2])));
			}
			startActivity(intent);
		} else if (m_VYhCoupon == v) {
			startActivity(new Intent(this, MyCouponCponActivity.class));
		}
	}
}
