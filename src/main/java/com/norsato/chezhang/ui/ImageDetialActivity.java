/*
 * Shows one image at full size with its title and description, looked up through ImageInfo from
 * the id in the intent's "object" extra. onCreate starts PosscessLoadingImage, which takes the
 * bitmap from the cache or loads it, and on success stores it in m_Image and shows it. The back
 * button closes the screen. The share button sends a web page that carries the image id. The
 * download button saves m_Image as a JPEG, so it reports failure until loading has succeeded.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageDetialActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private String m_ImageId;
	private ImageInfo m_ImageInfo;
	private GestureImageView m_ImageView;
	Bitmap m_Image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detial);
		m_ImageId = getIntent().getStringExtra("object");
		m_ImageInfo = ImageInfo.valueOf(m_ImageId); 
		// Listeners are set before the null check, so back still works when the image info cannot
		// be resolved.
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_download).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		// Without ImageInfo nothing is loaded, and share then returns early.
		if(m_ImageInfo==null){
			showmsg("数据丢失,图片加载失败");
			return;
		}
		m_ImageView = (GestureImageView) findViewById(R.id.dmImageView);
		TextView tvTitle=(TextView) findViewById(R.id.tv_image_title);
		TextView tvDesc=(TextView) findViewById(R.id.tv_image_descri);
		tvTitle.setText(m_ImageInfo.getResourceName());
		tvDesc.setText(m_ImageInfo.getImageDescr());
		new PosscessLoadingImage(this, null).execute();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.btn_back == id) {
			finish();
			showAnimationOut();
		} else if(R.id.btn_share==id){
			if(m_ImageInfo==null){
				return;
			}
			BuyApplication by=getBuyApplication();
			SendToWX wx=by.getSendToWX();
			if(!wx.checkWX()){
				showmsg("未安装微信，或微信版本不支持分享到朋友圈");
				return;
			}
			// The shared page uses a bundled app icon and a link built from the image id and the
			// current formatted time.
			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_xq);
			wx.sendWebPage(bm,//图标   
					"http://share.example/sns/wxshare/picture.jspx?id="+m_ImageInfo.getImageId()+"&date="+PageHelp.formatLongTime(new Date()), 
					"分享一张有趣的照片", 
					"我发现线圈客户端里面的这张照片太有趣了，大家也来看看吧！", 
					true);
				
		}else if(R.id.btn_download==id){
			saveBitmap();
		}
	}

	public void saveBitmap() {
		if(m_Image==null){
			showmsg("图片加载失败,无法保存");
			return;
		}
		// The file name comes from the current compact GMT time, so two saves within the same time
		// unit go to the same name, and the older file is deleted first.
		String name = "XQ" + Misc.formatCompactGMT(new Date());
		File f = new File("/sdcard/xianquan/images", name + ".jpg");
		if (f.exists()) {
			f.delete();
		}
		try {
			// If the target directory does not exist, opening the stream throws
			// FileNotFoundException and the failure message is shown.
			FileOutputStream out = new FileOutputStream(f);
			// JPEG at quality 90.
			m_Image.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			showmsg("图片无法保存");
			e.printStackTrace();
			return ;
		} catch (IOException e) {
			e.printStackTrace();
			showmsg("图片无法保存");
			return ;
		}
		showmsg("已成功保存图片");
	}

	protected class PosscessLoadingImage extends
			FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {
		Bitmap image;

		public PosscessLoadingImage(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String id=m_ImageInfo.getImageId();
			// The cache key is the image id with a "big" prefix.
			image = getCache("big"+id);
			if (image == null) {
				// The id is passed twice, along with whether the network is absent.
				image = m_SystemService.loadImage(id, id, hasNoNet());
				putCache("big"+id, image);
			}
			// The task reports true only when a bitmap was obtained.
			return image != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			// m_Image is assigned only here, which is what saveBitmap checks.
			m_Image=image;
			m_ImageView.setImageBitmap(m_Image);
		}

		@Override
		protected void onFailure() {
			showmsg("图片加载失败");
		}
	}
}
