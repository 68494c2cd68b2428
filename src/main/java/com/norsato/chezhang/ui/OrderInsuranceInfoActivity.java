/*
 * Edits the insured-person list for a ticket order. The InsuranceHolder passed in the "object"
 * extra sets how many person blocks are shown and which insurance type starts selected. Insurance
 * types load in the background and become radio buttons, and the blocks are then filled from the
 * holder's data. The user can change the count (capped at the ticket number), copy a person in
 * from saved passengers or phone contacts through list dialogs, and commit. Commit validates every
 * block, saves each person on a worker thread and returns the holder as the result for the
 * activity class named in the "from" extra.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.OrderFillActivity.InsuranceHolder;
import com.norsato.chezhang.ui.OrderFillActivity.Passeger;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.NameItem;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.YMDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderInsuranceInfoActivity extends FragmentBaseActivity implements OnClickListener, OnItemClickListener  {
	/**
	 * Both codes are negative so controlViews can tell them apart from the counts 0 to 6, which it
	 * applies directly.
	 */
	private final int TYPE_ADD = -1, TYPE_REDUCE = -2;
	private final int DIALOG_PSG = 1, DIALOG_CTS = 2;
	private ImageButton m_BtnAdd, m_BtnReduce, m_BtnCommit;
	private EditText m_EdNum;
	private RadioGroup m_RGTypes;
	private NameItem[] m_Types;
	private TextView m_TvNeedKnow;
	private View m_GPInsurance;
	private LayoutInflater m_Inflater;
	private List<Passeger> m_ConTacts;
	private List<UsualPassenger> m_Passegers;
	private ListView m_LvUserup, m_LvCTS;
	private String m_Url;
	private String m_From;
	/**
	 * Id of the selected insurance type. It starts from the holder, changes on each radio click
	 * and is written back to the holder on commit.
	 */
	private int m_InsuranceValue;

	private InsuranceHolder m_InsuranceHolder;
	/**
	 * Holds the person block whose pick button was tapped last, so that onItemClick knows which
	 * block to fill once a list entry is chosen.
	 */
	private View m_VmpParent; // 临时变量

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_insuranceinfo);
		m_Inflater = getLayoutInflater();
		initTicketService();
		m_VtitleRight = m_BtnCommit = (ImageButton) findViewById(R.id.v_headRight);
		m_BtnCommit.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_commit));

		Intent intent = getIntent();
		m_From = intent.getStringExtra("from");

		m_InsuranceHolder = (InsuranceHolder) intent.getSerializableExtra("object");
		// Without a holder there is nothing to edit, so the screen closes before any view is set
		// up.
		if (m_InsuranceHolder==null){
			finish();
			showAnimationOut();
		}else{
			m_InsuranceValue = m_InsuranceHolder.insuranceValue;
			
			initHeader(R.string.order_insuranceinfo, true);
			m_TvNeedKnow = (TextView) findViewById(R.id.tv_suranceneedknow);
			m_BtnAdd = (ImageButton) findViewById(R.id.btn_add);
			m_BtnReduce = (ImageButton) findViewById(R.id.btn_reduce);
			m_EdNum = (EditText) findViewById(R.id.ed_num);
			m_RGTypes = (RadioGroup) findViewById(R.id.rg_types);
			if (hasLogin())
				m_Passegers = m_LoginUser.getUsualPassengers();
	
			// Sets the initial number of person blocks. editView builds them at once, so they
			// exist before fillData runs after the types finish loading.
			int number = m_InsuranceHolder.getInsuranceSize();
			m_EdNum.setText(Misc.toString(number));
			m_GPInsurance = findViewById(R.id.gp_insurance);
	
			m_BtnCommit.setOnClickListener(this);
			m_TvNeedKnow.setOnClickListener(this);
			m_BtnAdd.setOnClickListener(this);
			m_BtnReduce.setOnClickListener(this);
			getSlidingLayout().hideIMMOnSlide(true);
	
			editView(number);
			// Loading the types shows a loading indicator that cannot be cancelled, and the screen
			// closes if the list comes back null.
			new ProcessLoadEnsurance().execute();
		}
	}

	/**
	 * Adds one radio button per type, each 70dp wide with a 10dp left margin, and checks the one
	 * whose id matches m_InsuranceValue. If nothing matches, the first type is checked and
	 * adopted. For example, with type ids 2 and 5 and a value of 5, the second button is checked.
	 * With a value of 9, the first button is checked and the value becomes 2.
	 */
	private void initTypesView() {
		LayoutParams lp = new LayoutParams(PageHelp.dip2px(getMetrics(), 70), LayoutParams.WRAP_CONTENT);
		lp.leftMargin = PageHelp.dip2px(getMetrics(), 10);
		boolean haschecked = false;
		for (int i = 0; i < m_Types.length; i++) {
			// The id is copied into a final local so each click listener keeps its own type id.
			final int id = m_Types[i].id;
			RadioButton rb = (RadioButton) m_Inflater.inflate(R.layout.insurance_types, null);
			rb.setText(m_Types[i].name);
			rb.setTag(id);
			rb.setLayoutParams(lp);
			rb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					m_InsuranceValue = id;
				}
			});
			m_RGTypes.addView(rb);
			if (m_InsuranceValue==m_Types[i].id){
				rb.setChecked(true);
				m_InsuranceValue = m_Types[i].id;
				haschecked = true;
			}
		}
		
		if (!haschecked){
			((RadioButton)m_RGTypes.getChildAt(0)).setChecked(true);
			m_InsuranceValue = m_Types[0].id;
		}
	}
	
	// 把已有的被保险人信息填入输入框
	private void fillData(){
		List<Passeger> psgs = new ArrayList<Passeger>();
		if (m_InsuranceHolder.hasFillInSurance())
			psgs = m_InsuranceHolder.insurance;
		else
			psgs.add(m_InsuranceHolder.defaultInsurance);
		
		ViewGroup vg = (ViewGroup) m_GPInsurance;
		Passeger psg;
		EditText tvname;
		EditText tvidcard;
		EditText tvmobile;
		ViewGroup vp;
		int count = vg.getChildCount();
		for (int i = 0; i < psgs.size(); i++) {
			if (i < count) {
				psg = psgs.get(i);
				vp = (ViewGroup) vg.getChildAt(i);
				tvname = (EditText) vp.findViewById(R.id.ed_name);
				tvidcard = (EditText) vp.findViewById(R.id.ed_idcard);
				tvmobile = (EditText) vp.findViewById(R.id.ed_mobile);
				tvname.setText(psg.name);
				tvidcard.setText(psg.idcard);
				tvmobile.setText(psg.mobile);
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (v==m_BtnAdd){
			controlViews(TYPE_ADD);
		}else if (v == m_BtnReduce) {
			controlViews(TYPE_REDUCE);
		}else if (v == m_BtnCommit) {
			commit();
		}else if (v == m_TvNeedKnow) { // 查看保险说明
			// The notice link is fetched only once. After that the cached m_Url opens the page
			// directly.
			if (Misc.isEmpty(m_Url))
				new ProcessUrl().execute();
			else
				shownotices();
		}else if (id == R.id.btn_addfrompasseger) {
			if (m_Passegers == null || m_Passegers.size() == 0)
				showmsg("你还没有保存过常用取票人");
			else {
				// Each pick button sits two levels below its person block, so two getParent calls
				// reach the block root that fillPsg searches.
				m_VmpParent = (View) v.getParent().getParent();
				showDialog(DIALOG_PSG);
			}
		}else if (id == R.id.btn_addfromphone) {
			m_VmpParent = (View) v.getParent().getParent();
			readContacts();
		}
	}
	
	private void readContacts() {
		// Contacts are read only while no non-empty list is cached. Later taps reuse m_ConTacts.
		if (m_ConTacts == null || m_ConTacts.size() == 0)
			new ProcessLoadContas().execute();
		else
			showDialog(DIALOG_CTS);
	}

	/**
	 * Builds a list dialog for the saved passengers or the phone contacts. The adapter keeps a
	 * reference to the activity's list. When a list has more than 8 entries, its height is fixed
	 * at 320dp.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_PSG) {
			YMDialog ymdialog = new YMDialog(this);
			dialog = ymdialog.createListDialog("请选择联系人", false, false);
			m_LvUserup = ymdialog.getListView();
			PassegerAdapter adt = new PassegerAdapter();
			m_LvUserup.setAdapter(adt);
			if (m_Passegers.size() > 8) {
				ymdialog.setListHeight(PageHelp.dip2px(getMetrics(), 320));
			}
			adt.setData(m_Passegers);
			m_LvUserup.setOnItemClickListener(this);
		}else if (id == DIALOG_CTS) {
			YMDialog ymdialog = new YMDialog(this);
			dialog = ymdialog.createListDialog("请选择联系人", false, false);
			m_LvCTS = ymdialog.getListView();
			ContactAdapter adt = new ContactAdapter();
			adt.setData(m_ConTacts);
			m_LvCTS.setAdapter(adt);
			m_LvCTS.setOnItemClickListener(this);
			if (m_ConTacts.size() > 8) {
				ymdialog.setListHeight(PageHelp.dip2px(getMetrics(), 320));
			}
			adt.setData(m_ConTacts);
		}else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	private void commit(){
		// A count above zero requires every block to pass checkfillin. A null result stops the
		// commit and keeps the screen open. A count of zero clears any earlier insured people.
		if (Misc.toInt(Misc.toString(m_EdNum.getText()), 0)>0){
			List<Passeger> list = checkfillin();
			if (list==null)
				return;
			m_InsuranceHolder.insurance = list;
			// 保存联系人
			savePasseger(list);

		}else
			m_InsuranceHolder.insurance.clear();

		m_InsuranceHolder.insuranceValue = m_InsuranceValue;
		try {
			// The result intent targets the class named by the "from" extra. If that name cannot
			// be resolved, an error message is shown and no result is set.
			Intent intent = new Intent(this, Class.forName(m_From));
			intent.putExtra("object",m_InsuranceHolder);
			setResults(Activity.RESULT_OK, intent);
		} catch (ClassNotFoundException e) {
			showmsg("联系人存储异常");
		}
	}
	
	private void savePasseger(final List<Passeger> list){
		// Saving runs off the UI thread so that creating each person on the login user does not
		// block the commit.
		new Thread(new Runnable() {
			public void run() {
				for (Passeger psg : list)
					m_LoginUser.createPassenger(psg.name, psg.idcard, psg.mobile);
			}
		}).start();
	}

	/**
	 * 增减被保险人数量，增加时不超过票数
	 */
	private void controlViews(int type) {
		// Only codes -2 to 6 are accepted. For example, with the text "2" and a ticket number of
		// 2, TYPE_ADD leaves 2. TYPE_REDUCE gives 1, and it never goes below 0. Text that is not a
		// number is read as 1.
		if (type < TYPE_REDUCE || type > 2 * 3)
			return;
		int num = Misc.toInt(Misc.toString(m_EdNum.getText()), 1);
		if (type == TYPE_ADD){
			if (num < m_InsuranceHolder.ticketNumber)
				num++;
		}else if (type == TYPE_REDUCE){
			if (num>0)
				num --;
		}else
			num = type;
		m_EdNum.setText(Misc.toString(num));
		editView(num);
	}

	/**
	 * Adds or removes person blocks at the end of m_GPInsurance until their number equals num. For
	 * example, going from 3 blocks to 1 removes the blocks at index 2 and then 1. Going from 1 to
	 * 3 adds blocks labelled 2 and 3.
	 */
	private synchronized void editView(int num) {
		ViewGroup vg = (ViewGroup) m_GPInsurance;
		int count = vg.getChildCount();
		if (count != num) {
			boolean isadd;
			if (count - num >= 0 && count != 0)
				isadd = false;
			else
				isadd = true;

			for (int i = 0; i < Math.abs(count - num); i++) {
				if (isadd) {
					View view = m_Inflater.inflate(R.layout.include_order_fillinsurance, null);
					((TextView) view.findViewById(R.id.tv_name)).setText("被保险人" + (count + i + 1) + ":");
					view.findViewById(R.id.btn_addfrompasseger).setOnClickListener(this);
					view.findViewById(R.id.btn_addfromphone).setOnClickListener(this);
					vg.addView(view);
				} else
					vg.removeViewAt(count - i - 1);
			}
		}
	}

	/**
	 * 校验所有填写保险信息，并自动提示错误
	 */
	private List<Passeger> checkfillin() {
		ViewGroup vg = (ViewGroup) m_GPInsurance;
		if (vg.getChildCount() == 0)
			return null;
		List<Passeger> list = new ArrayList<Passeger>();
		ClearEditText tvname, tvidcard, tvmobile;
		String name, idcard, mobile;
		ViewGroup vp, checkvp;
		Passeger psg ;
		for (int i=0;i<vg.getChildCount();i++) {
			vp = (ViewGroup) vg.getChildAt(i);
			tvname = (ClearEditText) vp.findViewById(R.id.ed_name);
			tvidcard = (ClearEditText) vp.findViewById(R.id.ed_idcard);
			tvmobile = (ClearEditText) vp.findViewById(R.id.ed_mobile);
			name = PageHelp.trim(tvname.getText());
			idcard = PageHelp.trim(tvidcard.getText());
			mobile = PageHelp.trim(tvmobile.getText());

			if (Misc.isEmpty(name)) {
				tvname.shake("被保险人貌似漏掉了");
				return null;
			} else if (!name.equals(Misc.filterScpecialChar(name))) {
				tvname.shake("亲，您的姓名里有特殊字符！");
				return null;
			} else if (Misc.isEmpty(idcard)) {
				tvidcard.shake("身份证号貌似漏掉了");
				return null;
			} else if (!PageHelp.verifyIdCard(idcard)) {
				tvidcard.shake("再仔细检查一下身份证有没有写错吧");
				return null;
			} else if (!PageHelp.verifyAgeByIdCard(idcard)) {
				tvidcard.shake("被保人年龄需要满足3-75周岁");
				return null;
			} else if (Misc.isEmpty(mobile)) {
				tvmobile.shake("手机号貌似漏掉了");
				return null;
			} else if (!PageHelp.isMobilePhone(mobile)) {
				tvmobile.shake("再仔细检查一下手机号有没有写错吧");
				return null;
			} else {
				// 验证身份证是否相同
				for (int j=i+1;j<vg.getChildCount();j++){
					checkvp = (ViewGroup) vg.getChildAt(j);
					ClearEditText checktvidcard = (ClearEditText) checkvp.findViewById(R.id.ed_idcard);
					String checkidcard = PageHelp.trim(checktvidcard.getText());
					if (checkidcard.equalsIgnoreCase(idcard)) {
						checktvidcard.shake("亲，身份证号码重复了");
						return null;
					}
				}
				psg = new Passeger(name, idcard, mobile);
				list.add(psg);
			}
		}
		return list;
	}

	/**
	 * The dialog is dismissed before the fields are filled. A saved passenger is first converted
	 * into a Passeger, and a contact is used as it is.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == m_LvUserup){
			dismissDialog(DIALOG_PSG);
			Passeger psg = new Passeger(m_Passegers.get(position));
			fillPsg(m_VmpParent,psg);
		}else if (parent==m_LvCTS){
			dismissDialog(DIALOG_CTS);
			fillPsg(m_VmpParent,m_ConTacts.get(position));
		}
	}

	/**
	 * 从常用取票人或者联系人填写信息，仅需要填写姓名、身份证号和手机号码
	 */
	private void fillPsg(View pview, Passeger psg){
		((EditText) pview.findViewById(R.id.ed_name)).setText(psg.name);
		((EditText) pview.findViewById(R.id.ed_idcard)).setText(psg.idcard);
		((EditText) pview.findViewById(R.id.ed_mobile)).setText(psg.mobile);
	}
	
	private void shownotices() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", m_Url);
		intent.putExtra("title", "保险说明");
		startActivity(intent);
	}

	/**
	 * Both adapters use the same row layout and the shared Holder, and recycle row views through
	 * the view tag.
	 */
	private class PassegerAdapter extends BaseAdapter {
		List<UsualPassenger> list = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<UsualPassenger> list) {
			// A null list is ignored, so the adapter keeps its empty default rather than failing
			// in getCount.
			if (list!=null){
				this.list = list;
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return list.size();
		}

		public UsualPassenger getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View cv, ViewGroup parent) {
			UsualPassenger pg = list.get(position);
			Holder holder;
			if (cv == null) {
				cv = inflater.inflate(R.layout.passeger_select_item, null);
				holder = new Holder();
				holder.name = (TextView) cv.findViewById(R.id.tv_psg_name);
				holder.mobile = (TextView) cv.findViewById(R.id.tv_psg_mobile);
				cv.setTag(holder);
			} else {
				holder = (Holder) cv.getTag();
			}
			holder.name.setText(pg.getName());
			holder.mobile.setText(pg.getMobile());
			return cv;
		}
	}

	private class ContactAdapter extends BaseAdapter {
		List<Passeger> list = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();
		public void setData(List<Passeger> list) {
			if (list!=null){
				this.list = list;
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return list.size();
		}

		public Passeger getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View cv, ViewGroup parent) {
			Passeger pg = list.get(position);
			Holder holder;
			if (cv == null) {
				cv = inflater.inflate(R.layout.passeger_select_item, null);
				holder = new Holder();
				holder.name = (TextView) cv.findViewById(R.id.tv_psg_name);
				holder.mobile = (TextView) cv.findViewById(R.id.tv_psg_mobile);
				cv.setTag(holder);
			} else {
				holder = (Holder) cv.getTag();
			}
			holder.name.setText(pg.name);
			holder.mobile.setText(pg.mobile);
			return cv;
		}
	}

	private class Holder {
		TextView name, mobile;
	}

	// 加载保险方式
	private class ProcessLoadEnsurance extends AbstractAsyncTask<Void, Integer> {
		private NameItem[] ni;

		public ProcessLoadEnsurance(Activity activity, String msg, boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public ProcessLoadEnsurance() {
			this(OrderInsuranceInfoActivity.this, null, true, false);
		}

		protected Boolean doInBackground(Void... params) {
			ni = m_TicketService.insuranceList();
			return ni != null ? true : false;
		}

		/**
		 * The types must be built before fillData, which runs only after a successful load.
		 */
		protected void onSuccess() {
			m_Types = ni;
			initTypesView();
			fillData();
		}
		
		protected void onFailure(){
			finish();
			showAnimationOut();
		}
	}

	// 保险说明网页
	private class ProcessUrl extends AbstractAsyncTask<Void, Void> {

		public ProcessUrl() {
			super(OrderInsuranceInfoActivity.this, null, true, true);
		}

		protected Boolean doInBackground(Void... params) {
			// A link that comes back empty counts as a failure, so the notice page is not opened.
			m_Url = m_TicketService.loadInsuranceTipsLink();
			return !Misc.isEmpty(m_Url);
		}

		protected void onSuccess() {
			shownotices();
		}
	}

	// 读取本地联系人
	private class ProcessLoadContas extends AbstractAsyncTask<Void, Integer> {
		private List<Passeger> list;

		public ProcessLoadContas() {
			super(OrderInsuranceInfoActivity.this, "读取中", true, false);
		}

		protected Boolean doInBackground(Void... params) {
			list = PageHelp.getPassegerFromContact(OrderInsuranceInfoActivity.this);
			return list != null ? true : false;
		}

		/**
		 * Overrides onPostExecute, so this task handles both success and failure itself and must
		 * dismiss the progress dialog on its own. An empty contact list is reported as a likely
		 * missing contacts permission.
		 */
		protected void onPostExecute(Boolean result) {
			if (list != null && list.size() > 0) {
				m_ConTacts = list;
				showDialog(DIALOG_CTS);
			} else {
				showmsg("您可能关闭了联系人的读取权限");
			}
			m_processDiao.dismiss();
		}
	}
}
