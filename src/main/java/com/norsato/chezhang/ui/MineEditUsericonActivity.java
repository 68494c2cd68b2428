/*
 * Lets the logged-in user pick a new avatar from the gallery or the camera, crop it, preview it
 * and upload it. onCreate shows the current icon through AsyncImage, which calls asyncImage for
 * the bitmap and passes the result to onloaded. Each pick stores a fresh file path in m_CameraUri.
 * onActivityResult rejects images smaller than HEADER_SIZE and asks for a crop written back to
 * that same path, which showPreviousImage then decodes into m_Bm. The commit button uploads m_Bm
 * through ProcessHeader, which refreshes both cache entries and deletes the file.
 */
package com.norsato.chezhang.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;

import java.io.File;

public class MineEditUsericonActivity extends FragmentBaseActivity implements
		View.OnClickListener, AsyncImage.OnAsyncListener {
	private ImageButton m_TvPick;
	private TextView m_TvSmallText, m_TvBigText;
	private ImageView m_VPreviousBig, m_VPreviousSmall;
	private View m_VFromPhoto, m_VFromCamera;
	private Bitmap m_Bm;
	/**
	 * Persistence id of the logged-in user; the full image is cached under "big" plus this id and
	 * the thumbnail under the bare id.
	 */
	private String m_key;
	/**
	 * A file path, not a URI: camera output, crop output and the preview decode all use it, and
	 * each pick replaces it.
	 */
	private String m_CameraUri;
	private static final int REQUREST_FROM_PHOTO = 0;
	private static final int REQUREST_FROM_CAMEAR = 1;
	private static final int REQUREST_PHOTOZOOM = 2;
	/**
	 * Minimum width and height in pixels, and also the size passed to the crop request; an 800x250
	 * image is rejected because 250 < 300.
	 */
	private final int HEADER_SIZE = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_editusericon);
		this.m_VtitleRight = m_TvPick = (ImageButton) findViewById(R.id.v_headRight);
		m_TvPick.setImageDrawable(getResources().getDrawable(
				R.drawable.style_btn_commit));
		initHeader(R.string.mine_editusericon, true);
		m_TvPick.setOnClickListener(this);

		m_TvSmallText = (TextView) findViewById(R.id.tv_bigtext);
		m_TvBigText = (TextView) findViewById(R.id.tv_smalltext);

		m_VFromPhoto = findViewById(R.id.v_fromphoto);
		m_VFromCamera = findViewById(R.id.v_fromcamera);
		m_VPreviousBig = (ImageView) findViewById(R.id.iv_previous_big);
		m_VPreviousSmall = (ImageView) findViewById(R.id.iv_previous_small);
		m_VFromPhoto.setOnClickListener(this);
		m_VFromCamera.setOnClickListener(this);

		hideView(m_TvBigText, m_TvSmallText);

		// The current icon is only loaded when a user is already logged in at creation.
		if (!hasLogin()) {
			this.goToLogin(REQUEST_LOGIN);
		} else {
			m_key = m_LoginUser.getPersistenceId().getId();
			AsyncImage ai = new AsyncImage(this, m_VPreviousBig,
					m_VPreviousSmall, m_LoginUser);

			ai.setListener(this);
			ai.execute();
		}
	}

	@Override
	public synchronized void onClick(View v) {
		if (m_TvPick == v) {
			// m_Bm is set only by showPreviousImage after a finished crop, so committing needs a
			// crop first. Disabling the button blocks a second upload; onCancel and onFailure
			// enable it again.
			if (m_Bm == null) {
				this.showmsg("请选择一个头像");
			} else {
				m_TvPick.setEnabled(false);
				new ProcessHeader().execute();
			}
		} else if (m_VFromPhoto == v) {
			// The gallery path also needs a fresh file, because the crop step writes its output
			// there.
			m_CameraUri = ActivityHelper.getURIFromNow();
			try {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUREST_FROM_PHOTO);
			} catch (ActivityNotFoundException e) {
				this.showmsg("找不到文件浏览器");
			}
		} else if (m_VFromCamera == v) {
			m_CameraUri = ActivityHelper.getURIFromNow();
			try {
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full-size photo into the file at m_CameraUri, which the
				// result handler reads back.
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(new String(m_CameraUri))));
				startActivityForResult(intent, REQUREST_FROM_CAMEAR);
			} catch (ActivityNotFoundException e) {
				this.showmsg("找不到相机程序");
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_LOGIN == requestCode) {
			if (RESULT_CANCELED == resultCode) {
				this.onBackPressed();
			} else {
				this.updateLoginUser();
			}
			return;
		}
		// A cancelled pick, capture or crop leaves m_Bm and the preview unchanged.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		if (requestCode == REQUREST_FROM_PHOTO) {
			Bitmap bt = PageHelp.compressBitmap(this, data.getData(), 800);
			if (bt == null) {
				this.showmsg("图片数据丢失");
			} else {
				if (bt.getWidth() < HEADER_SIZE
						|| bt.getHeight() < HEADER_SIZE) {
					this.showmsg("图片太小，请选择一张大图");
				} else {
					// The decoded bitmap was only needed for its size check; the crop reads the
					// image again from the returned URI.
					bt.recycle();
					PageHelp.requestPhotoCut(data.getData(),
							MineEditUsericonActivity.this, REQUREST_PHOTOZOOM,
							HEADER_SIZE, Uri.fromFile(new File(m_CameraUri)));
				}
			}
		} else if (requestCode == REQUREST_FROM_CAMEAR) {
			try {
				File file = new File(m_CameraUri);
				Bitmap bt = PageHelp.compressBitmap(file, 800);
				if (bt == null) {
					this.showmsg("图片数据丢失");
				} else {
					if (bt.getWidth() < HEADER_SIZE
							|| bt.getHeight() < HEADER_SIZE) {
						this.showmsg("图片太小，请选择一张大图");
					} else {
						bt.recycle();
						PageHelp.requestPhotoCut(Uri.fromFile(file),
								MineEditUsericonActivity.this,
								REQUREST_PHOTOZOOM, HEADER_SIZE,
								Uri.fromFile(new File(m_CameraUri)));
					}
				}
			} catch (Exception e) {
				this.showmsg("找不到图片");
			}

		} else if (requestCode == REQUREST_PHOTOZOOM) {
			showPreviousImage(data);
		}
	}

	private void showPreviousImage(Intent data) {
		// Reads the crop output from m_CameraUri instead of from the result intent; both previews
		// share one drawable.
		m_Bm = BitmapFactory.decodeFile(m_CameraUri);

		if (m_Bm != null) {
			Drawable drawable = new BitmapDrawable(m_Bm);
			m_VPreviousBig.setImageDrawable(drawable);
			m_VPreviousSmall.setImageDrawable(drawable);

			// The labels hidden in onCreate are shown once there is an image to describe.
			if (View.GONE == m_TvBigText.getVisibility()) {
				showView(m_TvBigText, m_TvSmallText);
			}

		} else {
			this.showmsg("图片信息丢失");
		}
	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		// Prefers the cached full image stored after an earlier upload, and otherwise loads it
		// through loadIconImage(false).
		Bitmap bigbmp = getCache("big" + m_key);
		if (bigbmp == null) {
			bigbmp = m_LoginUser.loadIconImage(false);
		}
		return bigbmp;
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		if (bitmap != null) {
			if (View.GONE == m_TvBigText.getVisibility()) {
				showView(m_TvBigText, m_TvSmallText);
			}
			// The big view prefers the cached full image. The loaded bitmap goes to the small view
			// and is stored under the thumbnail key.
			Bitmap bp = getCache("big" + m_key);
			if (bp != null) {
				m_VPreviousBig.setImageBitmap(bp);
			} else {
				m_VPreviousBig.setImageBitmap(bitmap);
			}
			putCache(m_key, bitmap);
			m_VPreviousSmall.setImageBitmap(bitmap);
		}
	}

	private class ProcessHeader extends AbstractAsyncTask<Void, Void> {
		public ProcessHeader() {
			super(MineEditUsericonActivity.this, "头像更新中", true, true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// On success the new image is cached as the full image and a fresh thumbnail is
			// fetched, so other screens reading these keys see the change.
			boolean result = m_LoginUser.upLoadIcon(PageHelp.bitmap2Bytes(m_Bm));
			if (result) {
				putCache("big" + m_key, m_Bm);
				putCache(m_key, m_LoginUser.loadThumbNailIconImage(true));
			}
			return result;
		}

		@Override
		protected void onCancel() {
			super.onCancel();
			m_TvPick.setEnabled(true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Runs after success or failure, so the temporary file is removed either way;
				// delete errors are ignored.
				new File(m_CameraUri).delete();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onSuccess() {
			showmsg("头像更新成功");
			// The "filter_mine_icon" broadcast tells registered receivers the icon changed, and
			// RESULT_OK lets MineEditUserinfoActivity reload its thumbnail.
			sendBroadcast(new Intent("filter_mine_icon"));
			Intent intent = new Intent(
					MineEditUsericonActivity.this,
					MineEditUserinfoActivity.class);
			setResults(RESULT_OK, intent);
		}

		@Override
		protected void onFailure() {
			m_TvPick.setEnabled(true);
			showmsg("头像更新失败");
		}
	}
}
