/*
 * Lets the user add a new ticket collector or edit a stored one by entering a name, ID card number
 * and mobile number. The "type" extra picks the mode: "add" starts with empty fields, and "edit"
 * loads the UsualPassenger named by the "upid" extra and fills the fields from it. The header's
 * right button submits. It checks the name, ID card and mobile in that order, then runs
 * CreatePassengerTask or EditPassengerTask. Each task calls the login user in the background and,
 * on success, stamps and flushes the returned record, shows a message and sets RESULT_OK.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norsato.chezhang.R;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

/**
 * 添加取票人
 */
public class AddPassengerActivity extends FragmentBaseActivity implements
		View.OnClickListener {
	private ImageButton m_TvPick;
	/**
	 * Any value other than "add" or "edit" leaves the fields blank, and submitting then passes
	 * validation without starting a task.
	 */
	private String type;
	private EditText m_EtName;
	private EditText m_EtIdCard;
	private EditText m_EtPhone;
	
	/**
	 * Stays null in add mode and when the edit lookup finds nothing, so onClick checks it again
	 * before starting an edit.
	 */
	private UsualPassenger editpassenger; // 被编辑的取票人信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addpassenger);
		// The same button is stored as the header's right view and as the submit button, and
		// onClick matches it by identity.
		m_VtitleRight = m_TvPick = (ImageButton) findViewById(R.id.v_headRight);
		m_TvPick.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_commit));
		initHeader(R.string.editnews, true);
		m_TvPick.setOnClickListener(this);
		m_EtName = (EditText) findViewById(R.id.et_name);
		m_EtIdCard = (EditText) findViewById(R.id.et_idcard);
		m_EtPhone = (EditText) findViewById(R.id.et_phone);
		Intent intent = getIntent();
		type = Misc.toString(intent.getStringExtra("type"));
		if ("add".equals(type)) {
			m_TvHeaderTitle.setText(R.string.addpassenger);
			m_EtName.setText("");
			m_EtIdCard.setText("");
			m_EtPhone.setText("");
		} else if("edit".equals(type)){
			String upid = Misc.toString(intent.getStringExtra("upid"));
			editpassenger = m_DataSource.getPersister(UsualPassenger.class).get(upid);
			if(editpassenger == null){
				showmsg("取票人信息有误");
			} else{
				m_EtName.setText(editpassenger.getName());
				m_EtIdCard.setText(editpassenger.getIdCard());
				m_EtPhone.setText(editpassenger.getMobile());
			}
		}
	}
	@Override
	public void onClick(View v) {
		if(m_TvPick == v){ // 提交
			String name = Misc.toString(m_EtName.getEditableText()).trim();
			String idCard = Misc.toString(m_EtIdCard.getEditableText()).trim();
			String mobile = Misc.toString(m_EtPhone.getEditableText()).trim();
			String checkname = PageHelp.checkPassengerName(name);
			// Only the first failing check shows a message, so the user fixes one field at a time.
			if(checkname != null){
				showmsg(checkname);
			} else if(!PageHelp.verifyIdCard(idCard)){
				showmsg("请输入正确的身份证号");
			} else if(!PageHelp.isMobilePhone(mobile)){
				showmsg("请输入正确的手机号码");
			} else if("edit".equals(type)){
				if(editpassenger == null){
					showmsg("取票人信息有误");
				} else{
					new EditPassengerTask().execute(name,idCard,mobile);
				}
			} else if("add".equals(type)){
				new CreatePassengerTask().execute(name,idCard,mobile);
			}
		}
		
	}
	protected class CreatePassengerTask extends
			AbstractAsyncTask<String, Boolean> {
		UsualPassenger up;
		public CreatePassengerTask(Activity activity, String msg,
				boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public CreatePassengerTask() {
			this(AddPassengerActivity.this, "更新中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			 // up stays null when createPassenger returns nothing, and the task then reports
			 // false.
			 up = m_LoginUser.createPassenger(params[0], params[1], params[2]);
			return up != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			up.markTimestamp();
			up.flush();
			showmsg("添加取票人信息成功");
			setResults(RESULT_OK);
			finish();
		}

	}

	protected class EditPassengerTask extends
			AbstractAsyncTask<String, Boolean> {
		UsualPassenger up;
		public EditPassengerTask(Activity activity, String msg,
				boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public EditPassengerTask() {
			this(AddPassengerActivity.this, "更新中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			// The loaded record is changed in memory before the server call, so it holds the new
			// values even when modifyPassenger returns null.
			editpassenger.setName(params[0]);
			editpassenger.setIdCard(params[1]);
			editpassenger.setMobile(params[2]);
			up = m_LoginUser.modifyPassenger(editpassenger);
			return up != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			up.markTimestamp();
			up.flush();
			showmsg("保存信息成功");
			// Unlike the create path, this path does not call finish. The result intent carries
			// the saved record's ordinal under "uid".
			Intent intent = new Intent(AddPassengerActivity.this,EditPassengerActivity.class);
			intent.putExtra("uid", up.getPersistenceId().getOrdinal());
			setResults(RESULT_OK, intent);
		}

	}
}
