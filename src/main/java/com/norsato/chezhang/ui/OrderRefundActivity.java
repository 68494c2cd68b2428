/*
 * Lets the user pick a refund reason for the order whose id comes in the "object" extra, confirm
 * it in a dialog, and submit it on a background task. initView inflates one row per entry of
 * m_Causes and gives each row its index as its view id. The row click listener and the focus
 * listener of the last row's text box both keep m_CurSelected and the check images in step.
 * onClick builds m_Cause from the selected row and shows the confirmation dialog, whose positive
 * button starts processRefundOrder; on success the activity finishes with RESULT_OK.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.AlertDialog;

public class OrderRefundActivity extends FragmentBaseActivity implements View.OnClickListener {

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_REFUND = 1;
	
	private Order m_Order;
	private Button m_BtnConfirm;
	/**
	 * Order matters: the last entry is the free-text option, the only row whose EditText is shown
	 * and whose typed text can be appended to the reason.
	 */
	private String[] m_Causes = {"赶不上车","计划有变","定错日期","定错路线","重复下单","突然不想买了","其他原因"};
	private ViewGroup m_Vgroup;
	/**
	 * Index into m_Vgroup's children, null until a row is chosen; it equals the chosen row's view
	 * id because rows are given their index as id.
	 */
	private Integer m_CurSelected = null;                  //当前选中的退票原因;
	/**
	 * The reason sent with the refund, set when confirm is pressed.
	 */
	private String m_Cause;
	/**
	 * True while the last row's EditText holds focus; the row click listener reads it to make the
	 * tapped row focusable so focus can leave the text box.
	 */
	private boolean m_hasfocus = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_refund);
		initHeader("退票申请", true);
		String orderid = getIntent().getStringExtra("object");
		// The lookup can return null for an unknown or absent id; then a message is shown and the
		// screen closes before initView, so no view field is set.
		m_Order = (Order) m_DataSource.getPersister(Order.class).get(orderid);
		if(m_Order==null){
			showmsg("数据异常");
			finish();
		}else{
			initView();
		}
	}

	@SuppressWarnings("deprecation")
	private void initView(){
		m_BtnConfirm = (Button) findViewById(R.id.btn_confirm);
		m_BtnConfirm.setOnClickListener(this);
		
		m_Vgroup = (ViewGroup) findViewById(R.id.v_refunditems);
		// Clearing first keeps child index i equal to cause index i, which getChildAt(i) and the
		// row ids rely on.
		m_Vgroup.removeAllViews();
		
		LayoutInflater inflater = getLayoutInflater();
		int i = 0;
		for(;i<m_Causes.length;i++){
			// Passing m_Vgroup as root attaches each inflated row to it, so the next loop can read
			// the rows back by index.
			inflater.inflate(R.layout.order_refund_item, m_Vgroup);
		}
		
		for(i = 0;i<m_Causes.length;i++){
			View itemView  = m_Vgroup.getChildAt(i);
			final TextView tv_content = (TextView) itemView.findViewById(R.id.tv_content);
			final EditText et_content = (EditText) itemView.findViewById(R.id.et_content); 
			// The id equals the index, so m_Listener can store v.getId() directly into
			// m_CurSelected.
			itemView.setId(i);
			tv_content.setText(m_Causes[i]);
			itemView.setOnClickListener(m_Listener);
			
			// Only the last row, the free-text option, shows its input box.
			et_content.setVisibility(i==m_Causes.length-1?View.VISIBLE:View.GONE);
			et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focusing the free-text box selects the last row just as tapping it would:
					// the previous check image is reset and the last row's is set.
					if(hasFocus){
						if(m_CurSelected!=null){
							View lastv = m_Vgroup.getChildAt(m_CurSelected);
							ImageView ivCheck = (ImageView) lastv.findViewById(R.id.iv_check);
							ivCheck.setImageResource(R.drawable.bg_twocoach);
						}
						View cv = m_Vgroup.getChildAt(m_Causes.length-1);
						ImageView civCheck = (ImageView) cv.findViewById(R.id.iv_check);
						civCheck.setImageResource(R.drawable.bg_twocoach_check);
						m_CurSelected = m_Causes.length-1;
						m_hasfocus = true;
					}else{
						m_hasfocus = false;
					}
				}
			});
		}
	}
	
	private View.OnClickListener m_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// While the text box has focus, the tapped row is made focusable so it can take focus
			// from the box, and the flag is cleared.
			if(m_hasfocus){
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				m_hasfocus = false;
			}
			// The previous row's check is cleared before the tapped row is checked; tapping the
			// same row twice clears and re-checks it.
			if(m_CurSelected!=null){
				View view = m_Vgroup.getChildAt(m_CurSelected);
				ImageView ivcheck = (ImageView) view.findViewById(R.id.iv_check);
				ivcheck.setImageResource(R.drawable.bg_twocoach);
			}
			ImageView ivcheck = (ImageView) v.findViewById(R.id.iv_check);
			ivcheck.setImageResource(R.drawable.bg_twocoach_check);
			m_CurSelected = id;
		}
	};
	
	private void closeInputMethod(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		boolean isOpen=imm.isActive();   
		if(isOpen){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	}
	
	@Override
	public void onClick(View v) {
		if(m_BtnConfirm==v){
			if(m_CurSelected==null) {
				showmsg("请选择退票原因");
				return;
			}
			View view = m_Vgroup.getChildAt(m_CurSelected);
			TextView content = (TextView) view.findViewById(R.id.tv_content);
			// Matching the row text against the last cause identifies the free-text row; with text
			// typed, m_Cause becomes the last cause, a comma, then the typed text, and with an
			// empty box it is the last cause alone.
			if(m_Causes[m_Causes.length-1].equals(content.getText())){
				EditText ettext = (EditText) view.findViewById(R.id.et_content);
				m_Cause = m_Causes[m_Causes.length-1];
				if(!Misc.isEmpty(Misc.toString(ettext.getText()))){
					m_Cause = new StringBuilder(m_Cause).append(",").append(Misc.toString(ettext.getText())).toString();
				}
				
			}else{
				m_Cause = Misc.toString(content.getText());
			}
			// showDialog builds the dialog once through onCreateDialog and reuses it, so the
			// positive listener reads m_Cause when clicked, not when created.
			showDialog(DIALOG_REFUND);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(DIALOG_REFUND==id){
			AlertDialog refundDialog = new AlertDialog(OrderRefundActivity.this);
			refundDialog.setContentText("确定要申请退票吗？");
			refundDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view,AlertDialog alertDialog) {
					// A new task instance is made on each confirm, since an AsyncTask can only be
					// executed once.
					new processRefundOrder().execute();
				}
			});
			dialog = refundDialog.create_2();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Runs m_Order.applyRefund with the m_Cause set by onClick on the background thread and
	 * returns its boolean result.
	 */
	protected class processRefundOrder extends AbstractAsyncTask<String, Boolean>{

		public processRefundOrder() {
			super(OrderRefundActivity.this,"退票中" , true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if(m_Order==null){
				return false;
			}
			boolean result = m_Order.applyRefund(m_Cause, false);
			return result;
		}
		
		@Override
		protected void onSuccess() {
			super.onSuccess();
			showmsg("申请退票成功");
			// RESULT_OK tells the launching activity the refund was applied before this screen
			// closes.
			setResult(Activity.RESULT_OK);
			OrderRefundActivity.this.finish();
		}
		
		@Override
		protected void onFailure() {
			super.onFailure();
			showdialog("申请退票失败");
		}
		
	}
	
}
