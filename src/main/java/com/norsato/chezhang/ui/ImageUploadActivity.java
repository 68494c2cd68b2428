/*
 * Lets a logged-in user collect images from the gallery or the camera, shows a small square
 * preview of each, and on commit hands the full-image URIs to a background service and then
 * finishes. The add button opens an option dialog; onDialogItemClick starts the picker or the
 * camera, and onActivityResult turns each result into a thumbnail passed to addimg. m_Uri and
 * m_Small are parallel lists, so every add and remove must touch both at the same index. If no
 * user is logged in, the login screen opens at once, and a cancelled login closes this activity.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.ImagePreviousView;
import com.norsato.ui.myview.ListButtonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageUploadActivity extends FragmentBaseActivity implements
		View.OnClickListener, ListButtonDialog.OnDialogItemClick,
		ImagePreviousView.OnRemoveImageListener {
	
	/**
	 * Request codes let onActivityResult tell a gallery result from a camera result.
	 */
	private final int REQUEST_PICK = 1; 
	private final int REQUEST_CAMERA = 2;
	private static final int DIALGO_OPATION = 1;
	private static final int DIALOG_NOPROMOTING= 2;
	
	/**
	 * Set before the camera starts and read again in onActivityResult, so it must still hold the
	 * same path when the camera returns.
	 */
	private String m_CurUri; // camera的返回大图
	/**
	 * Index i here pairs with thumbnail i in m_Small.
	 */
	private ArrayList<String> m_Uri;// 所有大图
	private List<Bitmap> m_Small;// 所有的小图
	/**
	 * Edge length in pixels of the square thumbnails, derived from 50dp for the current screen.
	 */
	private int SIZE_SMALL;
	private String m_SourceId;
	private ImageView  m_BtnCommit;
	private int m_ImageType;
	private String m_UploadService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_upload);
		Intent intent = getIntent();
		String title=intent.getStringExtra("title");
		if(Misc.isEmpty(title)){
			title="图片上传";
		}
		SIZE_SMALL = PageHelp.dip2px(getMetrics(), 50);
		
		// Defaults to -1 when the extra is absent; it is passed to the upload service unchanged.
		m_ImageType=intent.getIntExtra("image_type", -1);
		m_SourceId=intent.getStringExtra("object");
		
		// Fully qualified class name of the upload service, resolved with Class.forName in
		// uploadImage.
		m_UploadService=intent.getStringExtra("background_service");
		
		// The same header-right view serves as the base class's right header view and as the
		// commit button.
		m_VtitleRight=m_BtnCommit=(ImageView ) findViewById(R.id.v_headRight);
		m_BtnCommit.setImageResource(R.drawable.style_btn_commit);
		m_BtnCommit.setOnClickListener(this);
		
		initHeader(title, true);
		initImageList();
		initImageControl();
		
		// Runs after the views are set up; the login result is handled in onActivityResult.
		if(!hasLogin()){
			goToLogin(REQUEST_LOGIN);
		}
	}

	private void initImageList() {
		// 存放图片
		m_Uri = new ArrayList<String>();
		m_Small = new ArrayList<Bitmap>();

	}
	
	private void initImageControl() {
		TextView btn = (TextView) findViewById(R.id.btn_addimg);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the preview is shaking, a tap only stops the shaking and does not open the
				// option dialog.
				if (!checkShaking()) {
					showImgOpation();
				}
			}
		});
		ImagePreviousView ipv=(ImagePreviousView)findViewById(R.id.sl_imgs);
		ipv.setOnRemoveShakeImageListener(this);
	}
	
	/**
	 * Returns true when the tap was used to stop the shaking.
	 */
	private boolean checkShaking(){
		ImagePreviousView ipv = (ImagePreviousView) findViewById(R.id.sl_imgs);
		if (ipv != null && ipv.isShaking()) {
			ipv.stopShake();
			return true;
		}else{
			return false;
		}
	}
	
	private void showImgOpation(){ //弹出选择框
		showDialog(DIALGO_OPATION);
	}


	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALGO_OPATION) {
			ListButtonDialog dia = new ListButtonDialog(this, id);
			dia.setOnDialogItemClickListener(this);
			dia.addButton("相册上传");
			dia.addButton("拍照上传");
			return dia.create_2();
		}else if(id == DIALOG_NOPROMOTING){
			AlertDialog alert=new AlertDialog(this, "温馨提示","图片正在后台上传，下拉通知栏可以查看上传状态。");
			alert.setPostiveText("不再提示");
			alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				
				@Override
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					// Storing false makes uploadImage skip this prompt on later uploads.
					m_Sp.edit().putBoolean("system_uploadimgpromot", false).commit();
					finish();
					showAnimationOut();
				}
			});
			alert.setNegativeText("我知道了");
			alert.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {
				
				@Override
				public void onNegativeClick(View view, AlertDialog alertDialog) {
					finish();
					showAnimationOut();
				}
			});
			return alert.create_2();
		}else{
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onRemoveShakeImage(int pid, int position) {
		removeImg(position);
	}
	

	@Override
	public void onDialogItemClick(int dialogId, int position) {
		// Positions follow the addButton order: 0 is the gallery and 1 is the camera.
		if (DIALGO_OPATION == dialogId && position == 0) {
			try {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_PICK);
			} catch (ActivityNotFoundException e) {
				showmsg("找不到文件浏览器");
			}
		} else if (DIALGO_OPATION == dialogId && 1 == position) {
			try {
				// 从now()设置路径
				m_CurUri = ActivityHelper.getURIFromNow();
				/* 启动相机，照片保存到上面的路径 */
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image to m_CurUri, so the camera
				// branch of onActivityResult reads that file and not the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(new String(m_CurUri))));
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, REQUEST_CAMERA);

			} catch (ActivityNotFoundException e) {
				showmsg("找不到相机程序");
			}
		}
	}

	private void removeImg(int position) {
		// Both lists lose the same index so they stay aligned with the preview positions.
		m_Uri.remove(position);
		m_Small.remove(position);
	}

	private void addimg(String uri, Bitmap small) {
		ImagePreviousView pv = (ImagePreviousView) findViewById(R.id.sl_imgs);

		pv.addImage(small);
		m_Uri.add(uri);
		m_Small.add(small);
	}	

	private void uploadImage() {
		if (m_Uri.size() == 0) {
			showmsg("请先选择上传的图片");
		} else {
			// Only the URIs go to the service; the thumbnails are no longer needed.
			m_Small.clear();
			try {
				// ClassNotFoundException here, from a wrong service name, reaches the catch below
				// and shows an error message.
				Intent intents=new Intent(this, Class.forName(m_UploadService));
				intents.putExtra("object_id", m_SourceId);
				intents.putExtra("image_type", m_ImageType);
				intents.putStringArrayListExtra("object", m_Uri);
				
				startService(intents);
				
				// Defaults to true, so the prompt shows until the user picks its positive button.
				boolean promoting=m_Sp.getBoolean("system_uploadimgpromot", true);

				if(promoting){
					showDialog(DIALOG_NOPROMOTING);
				}else{
					finish();
					showAnimationOut();
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				showmsg("图片上传失败");
			}
			
		}
		
	}
	

	@Override
	public void onClick(View v) {
		if(m_BtnCommit == v){
			uploadImage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_LOGIN == requestCode) {
			if (RESULT_OK == resultCode) {
				updateLoginUser();
			} else {
				finish();
				showAnimationOut();
			}
		} else if (REQUEST_CAMERA == requestCode) {
			if (RESULT_OK == resultCode) {
				Bitmap smallimg;
				try {

					File f = new File(m_CurUri);
					// The file is first reduced with compressBitmap, then forced to exactly
					// SIZE_SMALL by SIZE_SMALL pixels, which stretches images that are not square.
					smallimg = PageHelp.compressBitmap(f, SIZE_SMALL);
					smallimg = Bitmap.createScaledBitmap(smallimg, SIZE_SMALL,
							SIZE_SMALL, true);
					addimg(Uri.parse(m_CurUri).toString(), smallimg);

				} catch (Exception e) {
					BuyApplication._Logger.error(e.toString(), e);
					showmsg("加载图片失败");
				}

			}
		} else if (REQUEST_PICK == requestCode) {
			if (RESULT_OK == resultCode) {
				try {
					// A successful result without an intent gets a message and adds nothing.
					if (data == null) {
						showmsg("选择图片出错了，请稍后再试~");
					} else {
						Uri uri = data.getData();
						Bitmap smallimg = PageHelp.compressBitmap(this, uri,
								SIZE_SMALL);
						smallimg = Bitmap.createScaledBitmap(smallimg,
								SIZE_SMALL, SIZE_SMALL, true);
						addimg(uri.toString(), smallimg);
					}

				} catch (OutOfMemoryError e) {
					showmsg("图片太大，内存不足");
				}

			}
		}
	}
}
