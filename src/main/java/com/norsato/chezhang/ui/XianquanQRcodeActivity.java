/*
 * Shows a QR code for the route group whose id arrives as "object_id", together with its name and
 * a fans/contribution summary. If the data source has no such group, a message is shown and the
 * screen closes; otherwise initPage fills the views. The QR bitmap is built from the group's
 * remote id and cached under "erweima" plus that id, so reopening the same group reuses it.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.ui.app.Erweima;

public class XianquanQRcodeActivity extends FragmentBaseActivity {

	private TextView m_GroupName;
	private TextView m_AttMsg;
	private ImageView m_ImageQRCode;
	private RouteGroup m_Group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xianquan_qrcode);
		initHeader("线圈二维码", true);
		String groupId = getIntent().getStringExtra("object_id");
		m_Group = (RouteGroup) m_DataSource.getObject(groupId);
		if(m_Group ==null){
			showmsg("二维码数据丢失");
			finish();
		}else{
			initPage();
		}				
	}

	private void initPage() {
		m_GroupName = (TextView) findViewById(R.id.tv_group_name);
		m_AttMsg = (TextView) findViewById(R.id.tv_att_msg);
		m_ImageQRCode = (ImageView) findViewById(R.id.iv_code_image);
		m_GroupName.setText(m_Group.getName());
		StringBuilder sb = new StringBuilder();
		// Zero counts are left out, and the separator appears only when both counts appear. For
		// example, 12 fans and 0 contribution give "12 线粉".
		if (m_Group.getFansAmount() > 0) {
			sb.append(m_Group.getFansAmount()).append(" 线粉");
		}
		if (m_Group.getContribute() > 0) {
			if (sb.length()>0) {
				sb.append(" | ");
			}
			sb.append(m_Group.getContribute()).append(" 贡献值");
		}
		m_AttMsg.setText(sb.toString());
		String key = m_Group.getPersistenceId().getRemoteId();
		Bitmap bmp = getCache("erweima"+key);
		if(bmp==null){
			String code = "http://xq.example/"+key+".xq";
			bmp = Erweima.createQRImage(code, 500, 500);
			putCache("erweima"+key, bmp);
		}
		m_ImageQRCode.setImageBitmap(bmp);
	}

}
