/*
 * Page shown after a comment has been posted. It loads the CommentParams record whose id arrives
 * as the "object" extra, and the start and destination photo buttons send that record's GIS ids to
 * StationImagesActivity. The enter button closes the page.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.params.CommentParams;

/**
 * 点评成功
 * 
 */
public class CommentSucesssActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private CommentParams m_Params;

	private Button m_BtnEnter;
	private Button m_BtnUpLoadStartPhoto;
	private Button m_BtnUpLoadBusPhoto;
	private Button m_BtnUpLoadDestPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comment_success);

		Intent intent = getIntent();
		String paramid = intent.getStringExtra("object");
		// m_Params is dereferenced later by the upload handlers, so the id in the intent must
		// refer to a stored record.
		m_Params = m_DataSource.getPersister(CommentParams.class).get(paramid);

		initHeader("点评成功", true);
		initViews();
	}

	private void initViews() {
		m_BtnEnter = (Button) findViewById(R.id.btn_enter);

		// 上传图片
		m_BtnUpLoadStartPhoto = (Button) findViewById(R.id.btn_startphoto);
		m_BtnUpLoadBusPhoto = (Button) findViewById(R.id.btn_busphoto);
		m_BtnUpLoadDestPhoto = (Button) findViewById(R.id.btn_destphoto);

		m_BtnEnter.setOnClickListener(this);
		m_BtnUpLoadStartPhoto.setOnClickListener(this);
		m_BtnUpLoadBusPhoto.setOnClickListener(this);
		m_BtnUpLoadDestPhoto.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in initViews, so initViews must
		// run before any click arrives.
		if (m_BtnEnter == v) {
			// 完成操作，返回
			onBackPressed();
		} else if (m_BtnUpLoadStartPhoto == v) {// 上传起点
			uploadStartStionPhoto();
		} else if (m_BtnUpLoadBusPhoto == v) {// 上传汽车
			uploadBusPhoto();
		} else if (m_BtnUpLoadDestPhoto == v) {// 上传终点
			uploadDestStationPhoto();
		}
	}

	// 上传终点站图片
	private void uploadDestStationPhoto() {
		Intent intent = new Intent(this, StationImagesActivity.class);
		intent.putExtra("object", m_Params.getArrivedGisId());
		startActivity(intent);
	}

	private void uploadBusPhoto() {
		showmsg("功能待实现");
	}

	// 上传起点站图片
	private void uploadStartStionPhoto() {
		Intent intent = new Intent(this, StationImagesActivity.class);
		intent.putExtra("object", m_Params.getStartGisId());
		startActivity(intent);
	}
}
