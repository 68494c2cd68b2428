package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

public class AboutActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private TextView m_TvIntroduce, m_TvTestNew, m_TvAboutZuoche, m_TvVersion;

	private String m_NewVersionUrl;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; any other id is handed to the
	 * superclass.
	 */
	private final int DIALOG_UPDATE = 2, DIALOG_RESULT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initHeader(R.string.about, true);

		m_TvIntroduce = (TextView) findViewById(R.id.tv_introduce);
		m_TvTestNew = (TextView) findViewById(R.id.tv_testnew);
		m_TvAboutZuoche = (TextView) findViewById(R.id.tv_aboutzuoche);
		m_TvVersion = (TextView) findViewById(R.id.tv_version);

		m_TvVersion.setText(m_DataSource.getVersion());

		m_TvIntroduce.setOnClickListener(this);
		m_TvTestNew.setOnClickListener(this);
		m_TvAboutZuoche.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Only three views register this listener, so the final else branch serves m_TvIntroduce.
		if (m_TvAboutZuoche == v) {
			Intent intent = new Intent(this, AboutZuoCheActivity.class);
			startActivity(intent);
		} else if (m_TvTestNew == v) { // 检测更新版本
			onEventLog("CHECK_NEWVERSION", null);
			new ProcessCheckVersion().execute();
		} else { // 功能介绍
			Intent intent = new Intent(this, FunctionIntroduceActivity.class);
			intent.putExtra("object", true);
			startActivity(intent);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_RESULT:
			final AlertDialog resultDialog = new AlertDialog(this, "温馨提示",
					"当前使用的已是最新版本~");
			resultDialog.setPostiveText("确定");
			resultDialog
					.setOnNegativeClickListener(null);
			resultDialog
					.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
						@Override
						public void onPositiveClick(View view,
								AlertDialog alertDialog) {
							alertDialog.cancel();
						}
					});
			dialog = resultDialog.create_2();
			break;
		case DIALOG_UPDATE:

			Uri uri = Uri.parse(m_NewVersionUrl);
			final String version = PageHelp.getQueryParameter(uri, "version");
			String content = PageHelp.getQueryParameter(uri, "content");
			String encodePath = uri.getEncodedPath();
			String tempUrl = m_NewVersionUrl;
			// With an empty path the whole original link is kept, query included.
			if (!Misc.isEmpty(encodePath)) {
				tempUrl = m_NewVersionUrl.substring(0, m_NewVersionUrl.indexOf(encodePath) + encodePath.length());
				tempUrl += "?version=" + version;
			}
			final Uri newUrl = Uri.parse(tempUrl);
			StringBuilder sb = new StringBuilder();
			// The message is "v" plus the version, then a tab and the changelog heading with the
			// content; a missing part is left out.
			if (version != null && version.length() > 0) {
				sb.append("v").append(version);
			}
			if (content != null && content.length() > 0) {
				sb.append("\t").append("更新日志：\n").append(content);
			}
			final AlertDialog alert = new AlertDialog(this, "有新的版本，是否更新", sb.toString());
			alert.setPostiveText("更新");
			alert.setContentSize(14);
			// The dialog can only be closed through its buttons, not by tapping outside it.
			alert.setCanceledOnTouchOutside(false);
			alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					startDownLoad(newUrl);
				}
			});
			dialog = alert.create_2();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public void startDownLoad(Uri uri) {
		// Any failure to start the viewer, such as no activity handling the link, is turned into a
		// short message instead of a crash.
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Throwable e) {
			showmsg("更新下载链接异常");
		}
	}

	protected class ProcessCheckVersion extends
			AbstractAsyncTask<String, Boolean> {

		String updateUrl;

		public ProcessCheckVersion(Activity activity, String msg,
				boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public ProcessCheckVersion() {
			// The default check shows a cancellable loading indicator with its own message.
			this(AboutActivity.this, "新版本检测中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			updateUrl = m_SystemService.getNewVersionUrl();
			// Any non-null string counts as success here, so onSuccess only runs with a non-null
			// link.
			return updateUrl != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			if (updateUrl.indexOf("http://") == 0) {
				m_NewVersionUrl = updateUrl;
				showDialog(DIALOG_UPDATE);
			} else {
				showDialog(DIALOG_RESULT);
			}
		}
	}
}
