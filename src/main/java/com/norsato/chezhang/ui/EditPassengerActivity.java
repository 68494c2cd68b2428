/*
 * Shows one saved ticket-collecting passenger read-only and offers edit and delete. onCreate loads
 * the UsualPassenger whose id arrives in the "upid" extra and fills three disabled fields. The
 * edit button opens AddPassengerActivity in "edit" mode for a result, and onActivityResult reloads
 * the passenger by the returned "uid" and refreshes the fields. The header's delete button opens a
 * confirmation dialog whose positive choice runs DeletePassengerTask, which removes the passenger
 * through m_LoginUser, sets an OK result and finishes.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norsato.chezhang.R;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.AlertDialog;

public class EditPassengerActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	// 修改联系人按钮
	private View m_BtnEditPassenger;

	/**
	 * The current passenger; replaced after a successful edit so that later edits and deletion act
	 * on the reloaded record.
	 */
	private UsualPassenger editpassenger;
	/**
	 * Request code matched in onActivityResult to recognise the edit screen's reply.
	 */
	private final int REQUEST_EDIT_PASSENGER = 1;

	private EditText m_EtName;
	private EditText m_EtIdCard;
	private EditText m_EtPhone;

	private ImageButton m_TvDelete;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_DEL_PASSENGER = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editpassenger);
		m_VtitleRight = m_TvDelete = (ImageButton) findViewById(R.id.v_headRight);
		m_TvDelete.setImageDrawable(getResources().getDrawable(
				R.drawable.style_btn_delete));
		initHeader(R.string.passengernews, true);
		m_TvDelete.setOnClickListener(this);
		m_BtnEditPassenger = (View) findViewById(R.id.btn_editpassenger);

		m_EtName = (EditText) findViewById(R.id.et_name);
		m_EtIdCard = (EditText) findViewById(R.id.et_idcard);
		m_EtPhone = (EditText) findViewById(R.id.et_phone);

		final Intent dataIntent = getIntent();
		// The id extra is passed through Misc.toString before the persister lookup.
		final String upid = Misc.toString(dataIntent.getStringExtra("upid"));

		editpassenger = (UsualPassenger) m_DataSource.getPersister(UsualPassenger.class).get(
				upid);
		// When the lookup fails, a message is shown, the fields stay empty and the edit button
		// gets no listener.
		if (editpassenger == null) {
			showmsg("取票人信息有误");
		} else {
			m_EtName.setText(editpassenger.getName());
			m_EtIdCard.setText(editpassenger.getIdCard());
			m_EtPhone.setText(editpassenger.getMobile());
			m_BtnEditPassenger.setOnClickListener(this);
			// The fields are read-only; changes happen only through AddPassengerActivity.
			m_EtName.setEnabled(false);
			m_EtIdCard.setEnabled(false);
			m_EtPhone.setEnabled(false);
		}
	}

	@Override
	public void onClick(final View v) {
		if (m_TvDelete == v) {
			showDialog(DIALOG_DEL_PASSENGER);
		}

		if (m_BtnEditPassenger == v) {
			final Intent intent = new Intent(this, AddPassengerActivity.class);
			intent.putExtra("type", "edit");
			// Passes the persistent id of the currently loaded passenger, which after an edit is
			// the reloaded record rather than the original extra.
			intent.putExtra("upid", editpassenger.getPersistenceId().getId());
			showAnimationEnter();
			startActivityForResult(intent, REQUEST_EDIT_PASSENGER);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		if (DIALOG_DEL_PASSENGER == id) {
			final AlertDialog alert2 = new AlertDialog(this);
			alert2.setContentText("确定要删除该联系人吗？");
			alert2.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

				@Override
				public void onPositiveClick(final View v,
						final AlertDialog dialog) {
					// removeDialog drops the managed dialog rather than only hiding it, so
					// onCreateDialog builds a fresh one the next time.
					new DeletePassengerTask().execute();
					removeDialog(DIALOG_DEL_PASSENGER);
				}
			});
			alert2.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {

				@Override
				public void onNegativeClick(final View v,
						final AlertDialog dialog) {
					removeDialog(DIALOG_DEL_PASSENGER);
				}
			});
			dialog = alert2.create_2();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (REQUEST_EDIT_PASSENGER == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// The reply carries the id under "uid"; if no passenger is found for it, the old
				// passenger and field values are kept.
				final String id = data.getStringExtra("uid");

				final UsualPassenger up = (UsualPassenger) m_DataSource.getPersister(
						UsualPassenger.class).get(id);
				if (up != null) {
					editpassenger = up;
					m_EtName.setText(up.getName());
					m_EtIdCard.setText(up.getIdCard());
					m_EtPhone.setText(up.getMobile());
				}
			}
		}
	}

	protected class DeletePassengerTask extends
			AbstractAsyncTask<String, Boolean> {

		public DeletePassengerTask(final Activity activity, final String msg,
				final boolean showloading, final boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}
		
		public DeletePassengerTask() {
			// The no-argument form binds the task to this activity with a loading message and sets
			// it as cancelable.
			this(EditPassengerActivity.this, "更新中", true, true);
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			// Runs off the UI thread; the Boolean from removePassenger goes back to
			// AbstractAsyncTask.
			return m_LoginUser.removePassenger(editpassenger);
		}

		@Override
		protected void onSuccess() {
			// Reports RESULT_OK to the caller and closes this screen once deletion succeeds.
			showmsg("删除取票人信息成功");
			setResults(Activity.RESULT_OK);
			finish();
		}
	}
}
