/*
 * A test screen that checks sharing support and sends sample text, a web page, an image or app
 * data through the application's SendToWX instance.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.wxapi.SendToWX;

public class WXTestActivity extends FragmentBaseActivity implements View.OnClickListener {

	private Button m_BtnWXTest;
	private Button m_BtnTxt;
	private CheckBox cb_group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_test);
		initHeader("微信测试", !false);
		m_BtnWXTest = (Button) findViewById(R.id.btn_wx_test);
		m_BtnTxt=(Button) findViewById(R.id.btn_wx_share_text);
		cb_group=(CheckBox) findViewById(R.id.cb_group);
		// The box starts checked, so toGroup is true unless the user clears it.
		cb_group.setChecked(true);
		m_BtnWXTest.setOnClickListener(this);
		m_BtnTxt.setOnClickListener(this);
		findViewById(R.id.btn_wx_sharetimgext).setOnClickListener(this);
		findViewById(R.id.btn_wx_sharetimg).setOnClickListener(this);
		findViewById(R.id.btn_wx_sharetAppdata).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		BuyApplication app=(BuyApplication) getApplication();
		// The sender is fetched from the application on each click, and toGroup is read from the
		// checkbox at that moment, so it applies to whichever share runs.
		SendToWX send=app.getSendToWX();
		boolean toGroup=cb_group.isChecked()?true:false;
		// The first two buttons are matched by reference to their fields, and the rest by view id.
		if (m_BtnWXTest == v) {
			if(send.checkWX()){
				showmsg("支持~");
			}else{
				showmsg("不支持~");
			}
		}else if(m_BtnTxt==v){
			send.sendText("Orz....", toGroup);
		}else if(R.id.btn_wx_sharetimgext==v.getId()){
			// The same long title is passed as both the title and the description.
			String title="一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.icon_zuoche_square);
			send.sendWebPage(bmp, 
					"http://www.rideway.example/", 
					title, 
					title, 
					toGroup);
		}else if(R.id.btn_wx_sharetimg==v.getId()){
			// Each image share decodes the drawable again for that one send.
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.icon_zuoche_square);
			send.sendImg(bmp, toGroup);
		}else if(R.id.btn_wx_sharetAppdata==v.getId()){
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.icon_zuoche_square);
			send.sendAppData(bmp, toGroup);
		}
	}
}
