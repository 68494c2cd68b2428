/*
 * Shows a download button and two tappable views, each opening a fixed web address in an external
 * viewer through an ACTION_VIEW intent and logging its own event name first.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.norsato.chezhang.R;

public class AboutZuoCheActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private ImageButton m_BtnDl;

	private View m_VPc, m_VWap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutzuoche);
		initHeader(R.string.aboutzuoche, true);

		m_BtnDl = (ImageButton) findViewById(R.id.btn_dlclient);
		m_VPc = findViewById(R.id.v_pc);
		m_VWap = findViewById(R.id.v_wap);

		m_BtnDl.setOnClickListener(this);
		m_VPc.setOnClickListener(this);
		m_VWap.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The default address belongs to the download button; the pc and wap views replace it
		// before the intent is built.
		String url = "http://transit-app.example/ardownload.jspx?os=android&channel=XIANQUAN";
		if (v == m_VPc) {
			url = "http://www.transit-app.example";
			onEventLog("ZUOCHE_PC", null);
		} else if (v == m_VWap) {
			url = "http://m.transit-app.example";
			onEventLog("ZUOCHE_WAP", null);
		} else {
			onEventLog("DL_ZUOCHE_APK", null);
		}
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}
}
