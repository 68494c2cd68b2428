/*
 * Shows the logged-in user's nickname, intro and thumbnail for editing, and saves changes. Fields
 * are filled by initparam, either at creation or after a successful login result. The thumbnail
 * comes from the cache keyed by user id, or else from AsyncImage, which calls asyncImage and hands
 * the bitmap to onloaded. Tapping the icon opens MineEditUsericonActivity; a RESULT_OK from it
 * triggers a reload with m_userCache cleared. Saving checks the nickname first, and
 * ProcessSaveUserinfo changes the local user only after the server call succeeds.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.Date;

public class MineEditUserinfoActivity extends FragmentBaseActivity implements
		View.OnClickListener, AsyncImage.OnAsyncListener {
	private EditText m_EtUsername, m_EtIntro;
	private ImageButton m_TvPick;
	private ImageView m_IvUserIcon;
	static final int REQUEST_EDIT_USERIOCN = 1;
	private View m_ChangeIcon;
	/**
	 * Passed to loadThumbNailIconImage. It is cleared after an icon edit and set back to true by
	 * the next successful load in onloaded.
	 */
	private boolean m_userCache = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_edituserinfo);
		m_EtUsername = (EditText) findViewById(R.id.et_username);
		m_EtIntro = (EditText) findViewById(R.id.et_intro);
		m_IvUserIcon = (ImageView) findViewById(R.id.iv_usericon);
		m_ChangeIcon = findViewById(R.id.v_changeicon);
		this.m_VtitleRight = m_TvPick = (ImageButton) findViewById(R.id.v_headRight);
		m_TvPick.setImageDrawable(getResources().getDrawable(
				R.drawable.style_btn_commit));
		initHeader(R.string.mine_edituserinfo, true);
		m_TvPick.setOnClickListener(this);
		m_ChangeIcon.setOnClickListener(this);

		if (hasLogin()) {
			initparam();
		} else {
			this.goToLogin(REQUEST_LOGIN);
		}
	}

	private void initparam() {
		String name = m_LoginUser.getNickName();
		m_EtUsername.setText(name);
		if (!Misc.isEmpty(m_LoginUser.getInfo())) {
			m_EtIntro.setText(Misc.toString(m_LoginUser.getInfo()));
		}
		m_EtIntro.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Swallows Enter key events in the intro field; returning false lets every other
				// editor action go through normally.
				if ((event != null) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		// Same key that MineEditUsericonActivity uses for the thumbnail, so a freshly uploaded
		// icon shows without a network load.
		Bitmap bmp = getCache(m_LoginUser.getPersistenceId().getId());
		if (bmp != null) {
			m_IvUserIcon.setImageBitmap(bmp);
		} else {
			// 头像
			loadHeader();
		}

	}

	@Override
	public void onClick(View v) {
		if (m_TvPick == v) {
			String username = m_EtUsername.getText().toString().trim();
			String intro = m_EtIntro.getText().toString().trim();

			// Returns null for an acceptable nickname, otherwise a message to show.
			String checkname = PageHelp.checkNickName(username);
			if (checkname != null) {
				this.showmsg(checkname);
			} else {
				new ProcessSaveUserinfo().execute(username, intro);
			}

		} else if (m_ChangeIcon == v) {
			Intent intent = new Intent(MineEditUserinfoActivity.this,
					MineEditUsericonActivity.class);
			startActivityForResult(intent, REQUEST_EDIT_USERIOCN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_LOGIN == requestCode) {
			if (RESULT_OK == resultCode) {
				this.updateLoginUser();
				initparam();
			} else {
				// Any login result other than RESULT_OK closes this page, since it has nothing to
				// show without a user.
				showAnimationOut();
				finish();
			}
			return;
		}

		if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT_USERIOCN) {
			// Marks the icon as modified before reloading the thumbnail.
			m_LoginUser.setImgModify(new Date());
			loadHeader();
			m_userCache = false;
		}
	}

	private void loadHeader() {
		AsyncImage ai = new AsyncImage(this);
		ai.setListener(this);
		ai.execute();
	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		return m_LoginUser.loadThumbNailIconImage(m_userCache);
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		if (bitmap != null) {
			putCache(m_LoginUser.getPersistenceId().getId(), bitmap);
			m_IvUserIcon.setImageBitmap(bitmap);
			m_userCache = true;
		}
	}

	protected class ProcessSaveUserinfo extends
			AbstractAsyncTask<String, Boolean> {
		/**
		 * Start as the user's current values, so an empty input keeps the old value locally. An
		 * empty intro leaves info unchanged, though modiyInfo still receives the raw inputs.
		 */
		String nickName = m_LoginUser.getNickName();
		String info = m_LoginUser.getInfo();

		public ProcessSaveUserinfo() {
			super(MineEditUserinfoActivity.this, "保存中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			nickName = Misc.isEmpty(params[0]) ? nickName : params[0];
			info = Misc.isEmpty(params[1]) ? info : params[1];
			return m_LoginUser.modiyInfo(params[0], params[1]);
		}

		@Override
		protected void onSuccess() {
			// The local user is only changed after the server accepted the edit, then timestamped,
			// flushed and reported with RESULT_OK.
			m_LoginUser.setInfo(info);
			m_LoginUser.setNickName(nickName);
			m_LoginUser.markTimestamp();
			m_LoginUser.flush();
			setResults(RESULT_OK);
		}

		@Override
		protected void onFailure() {
			showmsg("保存信息失败");
		}
	}
}
