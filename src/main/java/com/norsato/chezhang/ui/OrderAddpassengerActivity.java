/*
 * Collects one passenger's name, ID card number and mobile, plus a ticket count, and hands them
 * back as an activity result to the screen whose class name arrives in the "from" extra. The form
 * is pre-filled from the "object" extra, or else from the passenger string saved under
 * "last_passeger" at the last commit. The fields can also be filled from saved usual passengers,
 * which load in the background once logged in, or from device contacts, each picked through a list
 * dialog. The purchase-notice link is fetched on first tap, cached in m_Url and opened in a web
 * view.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.OrderFillActivity.Passeger;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.IDCardUtils;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.YMDialog;

import java.util.Collections;
import java.util.List;

/**
 * One activity handles every button click and both dialog list selections, telling sources apart
 * by comparing the view or list instance.
 */
public class OrderAddpassengerActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView m_TvNeedKnow;
	private ImageButton m_BtnAdd;
	private ImageButton m_BtnReduce;
	private ImageButton m_BtnCommit;
	private ClearEditText m_EdName;
	private ClearEditText m_EdIdCard;
	private ClearEditText m_EdMobile;
	private EditText m_EdNum;
	private TextView m_TvFromPasseger;
	private TextView m_TvFromMobile;
	/**
	 * Stays null until the background load finishes; onActivityResult uses null, not empty, to
	 * decide whether to load again.
	 */
	private List<UsualPassenger> m_Passegers;
	/**
	 * Cached contact list; when it is null or empty, the next tap reads the contacts again.
	 */
	private List<OrderFillActivity.Passeger> m_ConTacts;
	private Passeger m_Passeger;
	private String m_Url;
	/**
	 * Fully qualified class name used as the target of the result Intent on commit.
	 */
	private String m_From;
	private ListView m_LvUserup;
	private ListView m_LvCTS;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTicketService();
		setContentView(R.layout.order_addpassenger);
		// The chained assignment makes the header's right button and the commit button the same
		// view.
		m_VtitleRight =m_BtnCommit= (ImageButton) findViewById(R.id.v_headRight);
		m_BtnCommit.setImageDrawable(getResources().getDrawable(
				R.drawable.style_btn_commit));
		initHeader(R.string.order_addpassenger, true);
		m_TvNeedKnow = (TextView) findViewById(R.id.tv_buyticketneedknow);
		m_BtnAdd = (ImageButton) findViewById(R.id.btn_add);
		m_BtnReduce = (ImageButton) findViewById(R.id.btn_reduce);
		m_TvFromPasseger = (TextView) findViewById(R.id.tv_frompasseger);
		m_TvFromMobile = (TextView) findViewById(R.id.tv_frommobile);
		m_From = getIntent().getStringExtra("from");// 不能为空
		m_TvNeedKnow.setOnClickListener(this);
		m_BtnCommit.setOnClickListener(this);
		m_BtnAdd.setOnClickListener(this);
		m_BtnReduce.setOnClickListener(this);
		m_TvFromPasseger.setOnClickListener(this);
		m_TvFromMobile.setOnClickListener(this);
		// When not logged in, the list is instead loaded after returning from the login screen.
		if(hasLogin()){
			new ProceeLoadPasseger().execute();
		}
		m_EdName = (ClearEditText) findViewById(R.id.ed_name);
		m_EdIdCard = (ClearEditText) findViewById(R.id.ed_idcard);
		m_EdMobile = (ClearEditText) findViewById(R.id.ed_mobile);
		m_EdNum = (EditText) findViewById(R.id.ed_num);
		// Seeds the field so setTicketNum always has a number to parse.
		m_EdNum.setText("1");
		Intent intent=getIntent();
		int number =intent.getIntExtra("ticketnumber", 1);
		
		// A negative count becomes 1 so it can never be taken for the TYPE_ADD or TYPE_REDUCE
		// codes.
		if(number<0){
			number=1;
		}
		setTicketNum(number);
		m_Passeger=(Passeger)intent.getSerializableExtra("object");
		if(m_Passeger==null){
			m_Passeger=new Passeger(m_Sp.getString("last_passeger", null));
		}
		fillPsg(m_Passeger);
	}
	private void fillPsg(Passeger psg){
		m_EdName.setText(psg.name);
		m_EdIdCard.setText(psg.idcard);
		m_EdMobile.setText(psg.mobile);
	}
	/**
	 * Negative codes mark button steps; zero and positive values set the count directly.
	 */
	private final int TYPE_ADD=-1;
	private final int TYPE_REDUCE=-2;
	private void setTicketNum(int type){
		// Anything outside -2..6 is reset to 1: a passed 9 shows as 1, while 6 is kept.
		if(type<TYPE_REDUCE||type>6){
			type=1;
		}
		int num=Misc.toInt(Misc.toString(m_EdNum.getText()),1);
		if(type==TYPE_ADD){
			// Steps are bounded: with "5" showing, add leaves 5 and reduce gives 4. With "1",
			// reduce leaves 1.
			if(num<5){
				num++;
			}
		}else if(type==TYPE_REDUCE){
			if(num>1){
				num--;
			}
		}else{
			num=type;
		}
		m_EdNum.setText(Misc.toString(num));
	}
	@Override
	public void onClick(View v) {
		// Fields are checked in order; the first failing one shakes with its hint or a message,
		// and nothing is returned.
		if (v == m_BtnCommit) {
			String name = PageHelp.trim(m_EdName.getEditableText());
			String idcard = PageHelp.trim(m_EdIdCard.getEditableText());
			String mobile = PageHelp.trim(m_EdMobile.getEditableText());
			if (Misc.isEmpty(name)) {
				m_EdName.shake(Misc.toString(m_EdName.getHint()));
				return;
			}
			// A name is rejected when filtering special characters changes it.
			if(!name.equals(Misc.filterScpecialChar(name))){
				m_EdName.shake("亲，您的姓名里有特殊字符！");
				return;
			}
			if (Misc.isEmpty(idcard)) {
				m_EdIdCard.shake(Misc.toString(m_EdIdCard.getHint()));
				return;
			}else if(!PageHelp.verifyIdCard(idcard)||
					IDCardUtils.getAgeByIdCard(idcard) < 0 || IDCardUtils.getAgeByIdCard(idcard) > 130){
				m_EdIdCard.shake("再仔细检查一下身份证有没有写错吧");
				return;
			}
			if (Misc.isEmpty(mobile)) {
				m_EdMobile.shake(Misc.toString(m_EdMobile.getHint()));
				return;
			}
			if (!PageHelp.isMobilePhone(mobile)) {
				m_EdMobile.shake("再仔细检查一下手机号有没有写错吧");
				return;
			}
			// If the "from" class can't be found, the passenger is neither saved nor returned.
			try {
				Intent intent = new Intent(OrderAddpassengerActivity.this,
						Class.forName(m_From));
				m_Passeger=new Passeger(name, idcard, mobile);
				// commit() writes synchronously so the next opening of this screen can pre-fill
				// from this passenger.
				m_Sp.edit().putString("last_passeger",m_Passeger.toString()).commit();
				// Runs on its own thread, and its outcome is not reported back.
				savePasseger(m_Passeger);
				intent.putExtra("object", m_Passeger);
				intent.putExtra("ticketnumber", Misc.toInt(Misc.toString(m_EdNum.getText())));
				setResults(Activity.RESULT_OK, intent);
			} catch (ClassNotFoundException e) {
				showmsg("联系人存储异常");
			}

		} else if (v == m_BtnAdd) {
			setTicketNum(TYPE_ADD);
		} else if (v == m_BtnReduce) {
			setTicketNum(TYPE_REDUCE);
		} else if (v == m_TvFromPasseger) {
			// Logging in returns through onActivityResult with REQUEST_LOGIN, which triggers the
			// passenger load.
			if(!hasLogin()){
				goToLogin(REQUEST_LOGIN);
				return;
			}
			// While the load is still running the list is null, so the user sees the "none saved"
			// message.
			if (m_Passegers != null && m_Passegers.size() != 0) {
				showDialog(DIALOG_PSG);
			} else {
				showmsg("你还没有保存过常用取票人");
			}

		} else if (v == m_TvFromMobile) {
			readContacts();
		}
		else if(v==m_TvNeedKnow){
			// First tap fetches the link behind a progress dialog; later taps open the cached link
			// at once.
			if(Misc.isEmpty(m_Url)){
				new ProcessUrl().execute();
			}else{
				shownotices();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only if nothing has been loaded yet.
		if (requestCode == REQUEST_LOGIN && m_Passegers == null && hasLogin()) {
			new ProceeLoadPasseger().execute();
		}
	}
	private void savePasseger(final Passeger psg){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				m_LoginUser.createPassenger(psg.name, psg.idcard, psg.mobile);
				
			}
		}).start();
	}
	
	/**
	 * 加载联系人
	 */
	private void readContacts(){
		if(m_ConTacts==null||m_ConTacts.size()==0){
			new ProcessLoadContas().execute();
		}else{
			showDialog(DIALOG_CTS);
		}
	}
	private class ProceeLoadPasseger extends
			AsyncTask<Void, Void, List<UsualPassenger>> {
		@Override
		protected List<UsualPassenger> doInBackground(Void... params) {
			return m_LoginUser.getUsualPassengers();
		}

		@Override
		protected void onPostExecute(List<UsualPassenger> result) {
			// The result is stored only when needExcute accepts this task.
			if (needExcute(this)) {
				m_Passegers = result;
			}
		}

	}
	private final int DIALOG_PSG = 1;
	private final int DIALOG_CTS=2;
	/**
	 * With the showDialog API the framework builds each dialog once per id and reuses it, so each
	 * adapter keeps the list given at first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		if (id == DIALOG_PSG) {
			YMDialog ymdialog = new YMDialog(this);
			 dialog = ymdialog.createListDialog("请选择取票人", false, false);
			m_LvUserup = ymdialog.getListView();
			PassegerAdapter adt = new PassegerAdapter();
			m_LvUserup.setAdapter(adt);
			// Lists longer than 8 rows are capped at a 320dp height so the dialog stays
			// scrollable.
			if(m_Passegers.size()>8){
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
			if(m_ConTacts.size()>8){
				ymdialog.setListHeight(PageHelp.dip2px(getMetrics(), 320));
			}
			adt.setData(m_ConTacts);
		}else{
			dialog=super.onCreateDialog(id);
		}
		return dialog;
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == m_LvUserup) {
			dismissDialog(DIALOG_PSG);
			// Usual passengers are converted to Passeger so fillPsg can take either source.
			Passeger psg= new Passeger(m_Passegers.get(position));
			fillPsg(psg);
		}else if(parent==m_LvCTS){
			dismissDialog(DIALOG_CTS);
			fillPsg(m_ConTacts.get(position));
		}

	}

	/**
	 * setData ignores null, so the adapter keeps its empty list instead of failing in getCount.
	 */
	private class PassegerAdapter extends BaseAdapter {
		List<UsualPassenger> list = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<UsualPassenger> list) {
			if(list!=null){
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public UsualPassenger getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			UsualPassenger pg = list.get(position);
			Holder holder;
			// Rows are inflated once and then recycled, with the Holder tag saving repeated
			// findViewById calls.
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
			if(list!=null){
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Passeger getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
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
		TextView name;
		TextView mobile;
	}
	/**
	 * Runs behind the base class's progress handling; success requires a non-empty link, and only
	 * then does onSuccess open it.
	 */
	private class ProcessUrl extends AbstractAsyncTask<Void, Void>{

		public ProcessUrl() {
			super(OrderAddpassengerActivity.this, null, true, true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			m_Url=m_TicketService.loadBuyTipsLink();
			return !Misc.isEmpty(m_Url);
		}

		@Override
		protected void onSuccess() {
			shownotices();
		}
		
	}
	private void shownotices(){
		Intent intent=new Intent(OrderAddpassengerActivity.this,WebViewActivity.class);
		intent.putExtra("url", m_Url);
		intent.putExtra("title", "购票须知");
		startActivity(intent);
	}
	/**
	 * Reads device contacts as Passeger objects behind a "reading" progress dialog.
	 */
	private class ProcessLoadContas extends AbstractAsyncTask<Void, Integer> {
		private List<Passeger> list;

		public ProcessLoadContas() {
			super(OrderAddpassengerActivity.this,"读取中", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			list = PageHelp.getPassegerFromContact(OrderAddpassengerActivity.this);
			// An empty but non-null list still counts as true here; onPostExecute makes the size
			// check.
			return list!=null?true:false;
		}

		/**
		 * This override replaces the base handling, so it must dismiss the progress dialog itself.
		 * An empty or null result is reported as contact permission being off.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if(list!=null&&list.size()>0){
				m_ConTacts=list;
				showDialog(DIALOG_CTS);
			}else{
				showmsg("您可能关闭了联系人的读取权限");
			}
			m_processDiao.dismiss();
		}

	}

}
