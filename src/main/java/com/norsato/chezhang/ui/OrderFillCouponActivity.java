/*
 * Lets the user pick how much voucher balance and which coupons to apply to a coach order, and
 * returns that choice to the calling screen as an activity result. onCreate reads the promo, the
 * earlier selection and the coach keys from the intent. ProcessCoupons then loads coupons and
 * balances off the UI thread, and only its success reveals the content through initPage and
 * initData. CouponsAdapter moves entries of m_ALLCoupons in and out of m_UserdCoupons, which
 * submit later prices through countfee. A separate row lets the user follow the coaches' lines,
 * and both exit paths report whether a follow happened.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.activity.Promo;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.user.Coupon;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OrderFillCouponActivity extends FragmentBaseActivity implements View.OnClickListener{
	
	/**
	 * Result extra key. It is true when the count of unfollowed line ids changed while this screen
	 * was open, meaning at least one line was followed here.
	 */
	public static final String HAS_CARDXIANQUAN="has_cardxianquan";
	
	final int DIALOG_ATTEND_TIPS=10;
	public static final String CAREDID="caredid";
	private final int RQUEST_CARE=1;
	
	private Promo m_Promo;
	private GridView m_GdCoupou;
	private double m_UsedVoucher;
	private ActivityService m_ActivityService;
	
	private TextView m_TvRemain;
	private TextView m_TvDesc;
	private TextView m_TvNoCoupon;
	private ClearEditText m_EdUserRemain;
	
	private CouponsAdapter m_Adapter;
	private LayoutInflater m_Inflater;
	private View m_Content;
	private ImageView m_BtnSubmit;
	
	private List<Coupon> m_UserdCoupons=new ArrayList<Coupon>();
	private List<Coupon> m_ALLCoupons=new ArrayList<Coupon>();
	/**
	 * Balances by index: 0 available, 1 frozen, 2 pending, as labelled in initData. The whole
	 * array is replaced by the loaded result.
	 */
	private double[] m_Voucher={0,0,0};
	/**
	 * Line ids of the go and back coaches whose line the user does not yet follow, so at most two
	 * entries. onActivityResult removes ids as they get followed.
	 */
	private ArrayList<String> m_XqIds=new ArrayList<String>(2);
	private Coach m_GoCoach;
	private Coach m_BackCoach;
	private View m_VBeFans;
	private int m_Purchase;
	/**
	 * Set once the user confirms the over-discount warning, so the re-triggered submit skips that
	 * warning. It stays set for the rest of this activity.
	 */
	private boolean m_UsepresentIgnore;
	/**
	 * Size of m_XqIds right after onCreate. It is compared with the current size to build the
	 * has_cardxianquan flag.
	 */
	private int m_InitXQnum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_Promo=(Promo)getIntent().getSerializableExtra("promo");
		m_UsedVoucher=getIntent().getDoubleExtra("usedVoucher", m_UsedVoucher);
		CouponlistModel couponModel = (CouponlistModel) getIntent().getSerializableExtra("object");
		
		// Pre-selects coupons chosen on an earlier visit; without the model the selection starts
		// empty.
		if(couponModel!=null && couponModel.list!=null){
			m_UserdCoupons= couponModel.list;
		}
		
		// Without a promo there is nothing to price, so the screen closes at once.
		if(m_Promo==null){
			finish();
			showAnimationOut();
		}else{
			String goCoach = getIntent().getStringExtra("goCoach");
			String backCoach = getIntent().getStringExtra("backCoach");
			
			if(!Misc.isEmpty(goCoach)){
				m_GoCoach=(Coach) m_DataSource.getObject(goCoach);
				if(m_GoCoach!=null && m_GoCoach.isFans()==false && !Misc.isEmpty(m_GoCoach.getXianQuan())){
					m_XqIds.add(m_GoCoach.getXianQuan());
				}
			}
			if(!Misc.isEmpty(backCoach)){
				m_BackCoach=(Coach) m_DataSource.getObject(backCoach);
				if(m_BackCoach!=null && m_BackCoach.isFans()==false && !Misc.isEmpty(m_BackCoach.getXianQuan())){
					m_XqIds.add(m_BackCoach.getXianQuan());
				}
			}
			m_InitXQnum=m_XqIds.size();
			
			m_Purchase = getIntent().getIntExtra("purchasenum",1);
			// A missing or non-positive count is treated as one ticket, so the fee multiplier
			// never zeroes or negates prices.
			if(m_Purchase<=0) m_Purchase=1;
			
			m_ActivityService = m_DataSource.getService(ActivityService.class);
			setContentView(R.layout.order_coupon);
			
			m_Inflater=getLayoutInflater();
			m_VtitleRight=m_BtnSubmit=(ImageView) findViewById(R.id.v_headRight);
			m_BtnSubmit.setOnClickListener(this);
			m_BtnSubmit.setImageResource(R.drawable.style_btn_commit);
			
			m_Content = findViewById(R.id.v_content);
			// Content and the submit button stay hidden until ProcessCoupons succeeds. onClick
			// relies on this GONE state to turn submit into a back press.
			m_Content.setVisibility(View.GONE);
			
			m_VBeFans=findViewById(R.id.lv_be_fans);
			m_VBeFans.setOnClickListener(this);
			
			m_VtitleRight.setVisibility(View.INVISIBLE);
			initHeader("优惠选项", true);
			
			updateCareView();
			loadCoupons();
			
		}
	}
	/**
	 * Shows the follow row only while unfollowed line ids remain.
	 */
	private void updateCareView(){
			if(m_XqIds.size()>0) m_VBeFans.setOnClickListener(this);
			m_VBeFans.setVisibility(m_XqIds.size()>0?View.VISIBLE:View.GONE);
	}
	
	
	
	
	private void initPage(){
		showView(m_Content,m_VtitleRight);
		m_TvNoCoupon=(TextView) findViewById(R.id.tv_nocoupon);
		m_TvRemain=(TextView) findViewById(R.id.tv_remain);
		m_TvDesc=(TextView) findViewById(R.id.tv_desc);
		m_EdUserRemain = (ClearEditText) findViewById(R.id.ed_usereremain);
		m_GdCoupou=(GridView) findViewById(R.id.gd_coupou);
	}
	
	private void loadCoupons(){
		new ProcessCoupons().execute();
	}
	/**
	 * Loads coupons (only when the promo allows them) and the voucher balances in the background.
	 * onSuccess runs only when the list is non-null and the available balance is not negative.
	 */
	private class ProcessCoupons extends AbstractAsyncTask<Void, String>{

		private List<Coupon> list;
		private double voucher[]={0,0};
		public ProcessCoupons() {
			super(OrderFillCouponActivity.this, "获取代金券余额…", true, true);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			if(m_Promo.isCanUseCoupon()){
				list = m_ActivityService.getTradeValidCoupon(m_GoCoach, m_BackCoach);
			}else{
				list=new ArrayList<Coupon>();
			}
			publishProgress("优惠券加载中…");
			voucher = m_LoginUser.getValidVoucher();
			
			boolean ok=list!=null&& voucher[0]>=0;
			if(ok) publishProgress("加载完毕");
			else publishProgress("数据加载失败");
			
			return ok;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			setProcessText(values[0]);
		}
		@Override
		protected void onSuccess() {
			
			int giftcount=0;
			// Only entries of the coupon type go into the selectable list; other types never reach
			// the grid.
			for(Coupon cp:list){
				if(cp.getType()==Coupon.TYPE_COUPON.id){
					m_ALLCoupons.add(cp);
				}else if(cp.getType()==Coupon.TYPE_STAMP.id){
					giftcount++;
				}
			}
			
			m_Voucher=voucher;
			
			initPage();
			initData();
		}
	}

	private void initData(){
		boolean can=m_Promo.isCanUserVoucher();
		double ymye = 0.0;
		StringBuilder buf = new StringBuilder();
		// The shown balance is available plus frozen; pending funds appear only in the
		// description. For example, 10.1 available and 5.2 frozen give a balance of 15.3.
		if(m_Voucher[0]>0) {
			ymye = mul(ymye,m_Voucher[0]);
			buf.append(PageHelp.formatFee(Double.valueOf(m_Voucher[0]))).append("元可用");
		}
		if(m_Voucher[1]>0) {
			ymye = mul(ymye,m_Voucher[1]);
			if(buf.length() > 0)buf.append(",");
			buf.append(PageHelp.formatFee(Double.valueOf(m_Voucher[1]))).append("元冻结中");
		}
		
		if(m_Voucher[2] > 0.0){
			if(buf.length() > 0)buf.append(",");
			buf.append(PageHelp.formatFee(Double.valueOf(m_Voucher[2]))).append("元待生效中");
		}
		
		String remain = PageHelp.formatFee(ymye);
		m_TvRemain.setText("余额："+remain+"元");
		
		if(can == true) {
			m_TvRemain.setText("余额："+remain+"元");
			if(buf.length() > 0)m_TvDesc.setText("("+buf.toString()+")");
			// Restores the earlier amount only when it is positive and strictly below the
			// available balance. For example, with 20 available, a previous 20 leaves the field
			// empty.
			m_EdUserRemain.setText((m_UsedVoucher>0 && m_UsedVoucher<m_Voucher[0])?PageHelp.formatFee(Double.valueOf(m_UsedVoucher)):"");
		}else{
			m_TvRemain.setBackgroundColor(getResources().getColor(R.color.white));
			m_TvDesc.setText("(该班次不可使用代金券)");
			hideView(findViewById(R.id.v_uservoucher));
		}
		
		// The empty-state text tells a promo that forbids coupons apart from one that simply has
		// none to offer.
		if(m_Promo.isCanUseCoupon() && m_ALLCoupons.size()>0){
			m_Adapter=new CouponsAdapter();
			m_Adapter.setData(m_ALLCoupons);
			m_GdCoupou.setAdapter(m_Adapter);
			hideView(m_TvNoCoupon);
			showView(m_GdCoupou);
		}else{
			hideView(m_GdCoupou);
			showView(m_TvNoCoupon);
			if(!m_Promo.isCanUseCoupon()) {
				m_TvNoCoupon.setText("该班次不支持使用优惠券");
			}else{
				m_TvNoCoupon.setText("没有可用的优惠券");
			}
		}
		
	}
	/**
	 * Returns v1 + v2, computed with BigDecimal built from each double's decimal string. So 0.1
	 * and 0.2 give 0.3 rather than 0.30000000000000004.
	 */
	public double mul(double v1,double v2){ 
        BigDecimal b1 = new BigDecimal(Double.toString(v1)); 
        BigDecimal b2 = new BigDecimal(Double.toString(v2)); 
        return b1.add(b2).doubleValue(); 
    } 
	private class CouponsAdapter extends BaseAdapter{

		private List<Coupon> list=new ArrayList<Coupon>();
		
		/**
		 * A null list is ignored, keeping the previous data.
		 */
		public void setData(List<Coupon> list){
			if(list!=null){
				this.list=list;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Coupon getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			Coupon cp = getItem(position);
			final String id = cp.getCouponId();
			CheckBox coupon;
			
			if(cv==null){
				cv = m_Inflater.inflate(R.layout.coupon_types, null);
				coupon=(CheckBox) cv.findViewById(R.id.cb_coupon);
				// The CheckBox is stored as the row tag so recycled rows skip findViewById.
				cv.setTag(coupon);
			}else{
				coupon=(CheckBox) cv.getTag();
			}
			
			// The checked state is read from m_UserdCoupons by id on every bind, because recycled
			// views carry an earlier row's state. A new listener per bind keeps the captured id
			// matched to this row.
			coupon.setChecked(beinList(m_UserdCoupons,id)!=null);
			coupon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(((CheckBox)v).isChecked()){
						// The added instance comes from m_ALLCoupons, while removal looks the
						// coupon up by id in m_UserdCoupons itself. So coupons carried in from the
						// intent are removed even though they are different objects.
						m_UserdCoupons.add(beinList(m_ALLCoupons,id));
					}else{
						m_UserdCoupons.remove(beinList(m_UserdCoupons,id));
					}
				}
			});
			coupon.setText(new StringBuilder().append(PageHelp.formatFee(Double.valueOf(cp.getValue()))).append("元").toString());
			
			return cv;
		}
		
	}
	/**
	 * Sums the ticket cost of both legs. A tejia coach with a positive cash fee costs full price
	 * minus that fee per ticket; otherwise it costs full price. For example, full 50, cash fee 10
	 * and 2 tickets give 80. m_GoCoach is dereferenced unconditionally, so a go coach must be
	 * present; the back leg is optional.
	 */
	private double countCoachfee(){
		double ticketfee=0;
			if(m_GoCoach.isTejia() && m_GoCoach.getCashFee()>0){
				ticketfee=(m_GoCoach.getFullPrice()-m_GoCoach.getCashFee())*m_Purchase;
			}else{
				ticketfee=m_GoCoach.getFullPrice()*m_Purchase;
			}
			if(m_BackCoach!=null){
				if(m_BackCoach.isTejia() && m_BackCoach.getCashFee()>0){
					ticketfee+=(m_BackCoach.getFullPrice()-m_BackCoach.getCashFee())*m_Purchase;
				}else{
					ticketfee+=m_BackCoach.getFullPrice()*m_Purchase;
				}
			}
			return ticketfee;
	}
	/**
	 * @return 应付金额、车票金额、代金券、小礼品、优惠券
	 */
	private double[] countfee(){
		// Re-reads the voucher field on each call, with unparsable text counting as 0, and clamps
		// a non-positive present to 0. Result order: payable, tickets, voucher, present, coupons.
		// For example, tickets 100, voucher 20, present 5 and coupons 30 and 60 give {-15, 100,
		// 20, 5, 90}.
		double ticketfee = countCoachfee();
		m_UsedVoucher = Misc.toDouble(Misc.toString(m_EdUserRemain.getText()), 0);
		double voucherFee=m_UsedVoucher;
		double present=m_Promo.getPresentAmount();
		double couponfee=0;
		for(Coupon cp:m_UserdCoupons){
			couponfee+=cp.getValue();
		}
		if(present<=0) present=0;
		return new double[]{ticketfee-voucherFee-present-couponfee,ticketfee,voucherFee,present,couponfee};
	}
	/**
	 * @return 车票金额减小礼品金额
	 */
	private double countOrderfee(){
		// The most the voucher may cover: ticket cost less any positive present amount.
		double ticketfee = countCoachfee();
		
		double present=m_Promo.getPresentAmount();
		if(present>0) ticketfee-=present;
		return ticketfee;
	}
	private void submit(){
		m_UsedVoucher = Misc.toDouble(Misc.toString(m_EdUserRemain.getText()), 0);
		// Balance checks apply only when the promo allows vouchers. An amount that is negative or
		// above the available balance shakes the field and aborts.
		if(m_Promo.isCanUserVoucher()){
			if(m_UsedVoucher < 0.0 ){
				m_EdUserRemain.shake("请填写正确的使用余额");
				return;
			}else if(m_UsedVoucher > m_Voucher[0]){
				m_EdUserRemain.shake("您的余额为" + PageHelp.formatFee(Double.valueOf(m_Voucher[0]))+"元，不足"+m_UsedVoucher+"元");
				return;
			}
		}
		double[] countfee = countfee();
		// A negative payable triggers one of two dialogs. If the voucher alone exceeds ticket cost
		// minus present (e.g. tickets 100, voucher 120), the user must lower it. Otherwise the
		// excess comes from coupons (e.g. voucher 50 plus a 60 coupon on 100). Confirming then
		// sets m_UsepresentIgnore and clicks submit again, so that pass proceeds.
		if(countfee[0]<0){
			AlertDialog alert=getDialog();
			double countorderfee = countOrderfee();
			alert.setTitleText("温馨提示");
			if(countfee[2]-countorderfee>0){
				alert.setContentText("使用的代金券金额不能超过车票的支付总额（"+PageHelp.formatFee(countorderfee)+"元），请酌情使用");
				
				alert.setPostiveText("确定");
				alert.setOnNegativeClickListener(null);
				alert.setOnPositiveClickListener(alert.m_DefaultPositiveListener);
				alert.create_2().show();
				return;
			}else if(!m_UsepresentIgnore){
				alert.setNegativeText("取消");
				alert.setPostiveText("确定");
				alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
					@Override
					public void onPositiveClick(View v, AlertDialog dialog) {
						m_UsepresentIgnore=true;
						m_BtnSubmit.performClick();
					}
				});
				alert.setOnNegativeClickListener(alert.m_DefaultNegativeListener);
				alert.setContentText("单张优惠券不可拆分使用，超额恕不找零！\n确定要使用吗？");
				alert.create_2().show();
				return;
			}
			
		}
		// Hands back the selection, the voucher amount and whether a line was followed, under the
		// same extra keys onCreate reads.
		Intent intent=new Intent(this,OrderFillActivity.class);
		intent.putExtra("object", new CouponlistModel(m_UserdCoupons));
		intent.putExtra("usedVoucher", m_UsedVoucher);
		intent.putExtra("has_cardxianquan", m_InitXQnum!=m_XqIds.size());
		
		setResults(RESULT_OK, intent);
	}
	
	@Override
	public void onClick(View v) {
		if(v==m_BtnSubmit){
			// While the content is hidden (loading failed or not yet done), the submit button acts
			// as back.
			if(m_Content.getVisibility()==View.GONE){
				onBackPressed();
				return;
			}
			submit();
		}else if(m_VBeFans==v){
			// With one line id, its line page opens directly; otherwise a chooser gets the full id
			// list. Both report back through onActivityResult.
			if(1==m_XqIds.size()){
				Intent intent=new Intent(this,XianquanActivity.class);
				intent.putExtra("object", m_XqIds.get(0));
				intent.putExtra("loadNeeded", true);
				intent.putExtra("ask_att", true);
				startActivityForResult(intent, RQUEST_CARE);
			}else{
				Intent intent=new Intent(this,XianQuanChooseActivity.class);
				intent.putStringArrayListExtra("xianquan_ids", m_XqIds);
				startActivityForResult(intent, RQUEST_CARE);
			}
		}
	}
	
	/**
	 * Serializable wrapper so the coupon list can travel as a single intent extra in both
	 * directions.
	 */
	public static class CouponlistModel implements Serializable {
		private static final long serialVersionUID = 1L;
		List<Coupon> list;
		public CouponlistModel(List<Coupon> list) {
			this.list=list;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Both buttons remove the dialog, so a later request builds it afresh with the current
		// promo caption. The positive button opens the go coach's line page.
		if(id==DIALOG_ATTEND_TIPS){
			AlertDialog attendDialog= new AlertDialog(this);
			attendDialog.setContentText("成为线粉可享受如下优惠\n"+m_Promo.getCaption()+"\n 是否成为线粉？");
			attendDialog.setPostiveText("成为线粉");
			attendDialog.setNegativeText("以后再说");
			attendDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View v, AlertDialog dialog) {
					
					Intent inte = new Intent(OrderFillCouponActivity.this,XianquanActivity.class);
					inte.putExtra("object", m_GoCoach.getXianQuan());
					inte.putExtra("loadNeeded", true);
					startActivity(inte);
					
					OrderFillCouponActivity.this.removeDialog(DIALOG_ATTEND_TIPS);
				}
			});
			attendDialog.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {
				@Override
				public void onNegativeClick(View v, AlertDialog dialog) {
					OrderFillCouponActivity.this.removeDialog(DIALOG_ATTEND_TIPS);
				}
			});
			attendDialog.setCancelable(false);
			attendDialog.setCanceledOnTouchOutside(false);
			attendDialog.show();
			return attendDialog.create_2();
		}else{
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The key matches CAREDID. Dropping the followed id shrinks m_XqIds, which hides the row
		// once it is empty and flips the has_cardxianquan flag.
		if(RQUEST_CARE==requestCode && RESULT_OK==resultCode && data!=null){
			String id = data.getStringExtra("caredid");
			if(!Misc.isEmpty(id)) {
				m_XqIds.remove(id);
			}
			updateCareView();
		}
	}
	
	/**
	 * Linear search by coupon id; returns the first match, or null when none matches.
	 */
	private Coupon beinList(List<Coupon> list,String id){
		for(Coupon c:list){
			if(c.getCouponId().equals(id)) return c;
		}
		return null;
	}
	@Override
	public void onBackPressed() {
		// Back still reports whether a line was followed, but with RESULT_CANCELED and no coupon
		// selection attached.
		Intent intent = new Intent().putExtra(HAS_CARDXIANQUAN,m_InitXQnum!=m_XqIds.size());
		setResults(RESULT_CANCELED, intent);
	}
	
}
