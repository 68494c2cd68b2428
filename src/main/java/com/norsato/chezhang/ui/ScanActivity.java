/*
 * Runs a camera preview through the zxing helper classes and turns each decoded code into
 * navigation. The camera opens once a preview surface exists, from onResume or surfaceCreated, and
 * closes in onPause. Decoded text reaches handleDecode: a circle link opens the circle page at
 * once, while any other text goes to SnsService.loadQRCode in the background, and analyzeQrcode
 * parses the returned "content|type" string. Each type leads to a web page, a route search, an
 * order form or a picker dialog. Fields such as m_Carrier, m_Routes and m_Lines carry parsed data
 * from the parsing methods to onCreateDialog and onItemClick.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.tern.NameItem;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.YMDialog;
import com.zxing.camera.CameraManager;
import com.zxing.decoding.CaptureActivityHandler;
import com.zxing.decoding.DecodeHost;
import com.zxing.decoding.InactivityTimer;
import com.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ScanActivity extends FragmentBaseActivity implements SurfaceHolder.Callback,View.OnClickListener,AdapterView.OnItemClickListener,DecodeHost{

	protected final int REQUEST_ATTEND_LOGIN = 2001;
	final String HTTP_MARK = "http://";
	final String WECHAT_MARK = "weixin://wxpay/bizpayurl";
	final String WECHAT_PRO_ID = "productid";
	
	public static final String QRC_MARK = ".gp";
	public static final String QRC_LINK_MARK = "http://qrc.transit.example/";
	
	public static final String XIANQUAN_MARK = ".xq";
	public static final String XIANQUAN_LINK_MARK = "http://xq.transit.example/";
	
	
	/**
	 * Each id is matched against the all-digit suffix after the last '|' in a server-returned
	 * code. Ids 5 and 8 share a label but take different branches. Id 3 has no branch of its own:
	 * such a code is opened as a web page either way.
	 */
	public static NameItem TYPE_FOCUSON_XIANQUAN = new NameItem("关注线圈",1);
	public static NameItem TYPE_BUY_TICKET = new NameItem("购票",2);
	public static NameItem TYPE_URL = new NameItem("打开网址",3);
	public static NameItem TYPE_ROUTE_BUY = new NameItem("线路购票",4);
	public static NameItem TYPE_STATION_BUY = new NameItem("全站购票",5);
	public static NameItem TYPE_COACHES_BUY = new NameItem("班次组购票",6);
	public static NameItem TYPE_ROUTES_BUY = new NameItem("线路组购票",7);
	public static NameItem TYPE_STATION_ALL_BUY = new NameItem("全站购票",8);
	public static NameItem TYPE_OTHER = new NameItem("其它",9);
	public static NameItem[] TYPE_ALL = new NameItem[]{
													TYPE_FOCUSON_XIANQUAN,
													TYPE_BUY_TICKET,
													TYPE_URL,
													TYPE_ROUTE_BUY,
													TYPE_STATION_BUY,
													TYPE_COACHES_BUY,
													TYPE_ROUTES_BUY,
													TYPE_STATION_ALL_BUY,
													TYPE_OTHER
													};
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTicketService();
		setContentView(R.layout.scan);

		// Must run before any CameraManager.get() call in initCamera, onPause or onClick.
		CameraManager.init(getApplication());
		// Both background tasks below call this service, so it must be set before any scan result
		// arrives.
		m_SnsService = m_DataSource.getService(SnsService.class);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		initHeader("扫一扫", true);
		
		initPage();
		
		// Starting false makes the first onResume register the surface callback instead of opening
		// the camera too early.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		
		// The header's right button is reused as the flashlight toggle; flash_open is the icon
		// while the light is off.
		m_FlashLight = (ImageButton)findViewById(R.id.v_headRight);
		m_FlashLight.setOnClickListener(this);
		m_FlashLight.setVisibility(View.VISIBLE);
		m_FlashLight.setImageResource(R.drawable.flash_open);
	}

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		
		// A surface that survived the pause already exists, so the camera can open now; otherwise
		// opening waits for surfaceCreated.
		if (hasSurface) {
			boolean isSucc = initCamera(surfaceHolder);
			if (!isSucc) {
				showmsg("请允许获取摄像头权限");
				finish();
			}
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		// Null formats and character set are passed into the next CaptureActivityHandler built by
		// initCamera.
		decodeFormats = null;
		characterSet = null;

		// playBeep only decides whether initBeepSound builds the beep player; it is false in
		// silent and vibrate ringer modes.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
		initNoticeSound();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Decoding is stopped before the driver closes, and the handler is nulled so the next
		// initCamera builds a fresh one.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	
	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}


	/**
	 * Each decode resets the inactivity timer and vibrates before the text is handled; empty text
	 * only shows a toast.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		if (result.getText().equals("")) {
			Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
		} else {
			dealingScanResult(result.getText());
		}
	}

	/**
	 * Any failure, including a plain Throwable, returns false, and both callers turn that into a
	 * permission message and finish().
	 */
	private boolean initCamera(SurfaceHolder surfaceHolder) {
		boolean ret = false;
		try {
			CameraManager.get().openDriver(surfaceHolder);
			
//Runs on the UI thread + 预览界面创建
			if (handler == null) {
				handler = new CaptureActivityHandler(this, decodeFormats,
						characterSet);
			}
			ret = true;
		} catch (IOException ioe) {
			ret = false;
		} catch (RuntimeException e) {
			ret = false;
		}catch (Throwable e) {
			ret = false;
		}
		
		return ret;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard ensures a repeated surfaceCreated callback opens the camera only once.
		if (!hasSurface) {
			hasSurface = true;
			boolean isSucc = initCamera(holder);
			if (!isSucc) {
				showmsg("请允许获取摄像头权限");
				finish();
			}
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for a new surface before opening the camera.
		hasSurface = false;
	}

	
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}


	public Handler getHandler() {
		return handler;
	}


	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}
	
	
	/**
	 * Shared by the beep player and the success player in initNoticeSound.
	 */
	private static final float BEEP_VOLUME = 0.1F;

	private void initBeepSound() {
		// The player is built and prepared once; an IOException leaves it null, so a later resume
		// tries again.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Only the vibration happens here, for 200 ms when vibrate is set.
	 */
	private void playBeepSoundAndVibrate() {
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}


	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding on completion lets the next start play the sound from the beginning.
			mediaPlayer.seekTo(0);
		}
	};


	/**
	 * An empty hook that onCreate calls after the header is set up.
	 */
	protected void initPage() {
	}
	

	/**
	 * decodeFormats and characterSet are reset to null on every resume.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	protected MediaPlayer succPlayer;
	protected MediaPlayer failePlayer;
	private boolean playBeep;
	private boolean vibrate;
	private String characterSet;
	private ImageButton m_FlashLight;

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.v_headRight:
			try {
				// The light state is read from CameraManager, and the icon is switched to show
				// what the next tap will do; if openLight or closeLight throws, the icon is left
				// unchanged.
				if(CameraManager.get().isLightOn()){
					CameraManager.get().closeLight();
					m_FlashLight.setImageResource(R.drawable.flash_open);
				}else{
					CameraManager.get().openLight();
					m_FlashLight.setImageResource(R.drawable.flash_close);
				}
			} catch (Exception e) {
				e.getCause();
			}
			break;

		default:
			break;
		}
		
	}
	
	private void initNoticeSound() {
		// The success sound is prepared once and kept across resumes; an IOException leaves
		// succPlayer null.
		if(succPlayer == null){
			succPlayer = new MediaPlayer();
			succPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.succ);
			try {
				succPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				succPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				succPlayer.prepare();
			} catch (IOException e) {
				succPlayer = null;
			}
		}
	}
	
	
	// A circle link opens the circle page directly; any other code is resolved by the server
	private void dealingScanResult(String result) {
		// Empty text shows a message and restarts preview decoding so the user can scan again.
		if(Misc.isEmpty(result)){
			showmsg("扫描异常，请重试试试");
			if(handler != null){
				handler.restartPreviewAndDecode();
			}
		}else{
			final int xqIdx = result.indexOf(XIANQUAN_MARK);
			final int linkIdx = result.indexOf(XIANQUAN_LINK_MARK);
			if(-1 != linkIdx && -1 != xqIdx && xqIdx > linkIdx + XIANQUAN_LINK_MARK.length() ){
				final String id = result.substring(linkIdx + XIANQUAN_LINK_MARK.length(), xqIdx);
				Intent intent = new Intent(this,XianquanActivity.class);
				intent.putExtra("object", id);
				intent.putExtra("loadNeeded", true);
				intent.putExtra("fromscan", true);
				intent.putExtra("ask_att", true);
				startActivity(intent);
			}else{
				// The raw scan text is sent to the server, and the returned string is parsed by
				// analyzeQrcode in onSuccess.
				new ProcessCodeLoading(this,null,result).execute();
			}
		}
	}

	
	private void analyzeQrcode(String qrcode) {
		int lastSpilt = qrcode.lastIndexOf('|');
		if(-1 == lastSpilt){
			if(qrcode.startsWith(HTTP_MARK)){
				goweb(qrcode);
				return;
			}else{
				showmsg("扫描异常，请重扫试试");
				if(handler != null){
					handler.restartPreviewAndDecode();
				}
				return;
			}
		}
		
		// A suffix that is not all digits keeps type 9. For example "a|b|x" shows "a|b" as a
		// message, while "a|b|4" gives type 4 with content "a|b".
		int type = TYPE_OTHER.id;
		final String last = qrcode.substring(lastSpilt+1);
		if(last.matches("[0-9]+")){
			type = Misc.toInt(last);
		}
		
		final String content = qrcode.substring(0,lastSpilt);
		if(TYPE_OTHER.id == type){
			showmsg(content);
			if(handler != null){
				handler.restartPreviewAndDecode();
			}
		}else {
			//如果是网址
			if(qrcode.indexOf(HTTP_MARK) == 0){
				String url = null;
				final String urls[] = qrcode.split("\\|");
				url = qrcode.substring(0,qrcode.length() - 2);
				if(urls.length > 0){
					Intent intent = new Intent(this,WebViewActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}else{
					if(handler != null){
						handler.restartPreviewAndDecode();
					}
					showmsg("扫描异常，请重试试试");
				}
			}
			else if(TYPE_BUY_TICKET.id == type){
				Intent it = new Intent(this,RouteResultActivity.class);
				// Content is split at its first '|': "A|B|2" gives content "A|B", so start is "A"
				// and dest is "B".
				int i1 = content.indexOf('|');
				if(-1 == i1){
					showmsg("扫描异常，请重试试试");
				}else{
					it.putExtra("start", content.substring(0,i1));
					it.putExtra("dest", content.substring(i1+1));
					it.putExtra("goDate", new Date());
					startActivity(it);
				}
			}
			else if(TYPE_STATION_BUY.id == type){
				Intent it = new Intent(this,RouteResultActivity.class);
				Calendar cl = Calendar.getInstance();
				cl.add(Calendar.DATE, 0);     
				// The whole content is the start station, with no destination and the current time
				// as goDate.
				it.putExtra("start", content);
				it.putExtra("dest", "");
				it.putExtra("goDate", cl.getTime());
				startActivity(it);
			}else if( TYPE_ROUTE_BUY.id == type){
				Calendar cl = Calendar.getInstance();
				cl.add(Calendar.DATE, 0); 
				// The content string itself is the route key given to CoachSearchParams.
				CoachSearchParams sp = new CoachSearchParams(content,cl.getTime()); 
				Intent it = new Intent(this,OrderFillActivity.class);
				it.putExtra(OrderFillActivity.GO_COACH_SERACH_PARAM, sp);
				startActivity(it);

			}
			else if(TYPE_STATION_ALL_BUY.id == type){
				Intent it = new Intent(this,RouteResultActivity.class);
				// Exactly two parts are needed: "C|S|8" gives carrier "C" and start "S"; any other
				// count only shows a message.
				String [] ar = content.split("\\|");
				if(ar == null || 2 != ar.length){
					showmsg("扫描异常，请重试试试");
				}else{
					Calendar cl = Calendar.getInstance();
					cl.add(Calendar.DATE, 0); 
					it.putExtra("start", ar[1]);
					it.putExtra("qrscan", true);
					it.putExtra("carrier", ar[0]);
					it.putExtra("dest", "");
					it.putExtra("goDate", cl.getTime());
					startActivity(it);
				}
			}else if(TYPE_ROUTES_BUY.id == type){
				qrCodeRoutesBuying(content);
			}
			else if(TYPE_COACHES_BUY.id == type ){
				qrCodeCoachesBuying(content);
			}
			else if(TYPE_FOCUSON_XIANQUAN.id == type){
				// The full code, type suffix included, goes to the server in the background.
				new ProcessCodeDealing(this,null).execute(qrcode);
			}
			else{
				// Any other numeric type, including id 3 and unknown ids, opens the raw code in
				// the web view.
				goweb(qrcode);
			}
			
		}
	}

	
	private void goweb(String uri) {
		Intent it = new Intent(this,WebViewActivity.class);
		it.putExtra("url", uri);
		startActivity(it);
	}
	
	
	private void qrCodeRoutesBuying(String content) {
		// Expects "carrier|id|id...". For example "C|r1|r2" stores carrier "C" and loads ids [r1,
		// r2]. "C|" splits to ["C"] because Java drops trailing empty strings, so it is rejected.
		String [] routes = content.split("\\|");
		if(null != routes && routes.length >= 2){
			m_Carrier = routes[0];
			final List<String> tmp = new ArrayList<String>(routes.length);
			for(int i = 1;i < routes.length;i++){
				tmp.add(routes[i]);
			}
			new ProcessRoutesLoading(this, routes[0], tmp).execute();
		}else{
			showmsg("数据异常");
		}
	}


	

	

	private void qrCodeCoachesBuying(String content) {
		String [] routes = content.split("\\|");
		if(routes != null && routes.length >= 2){
			// Exactly two parts means a single "start_dest" pair that opens a search directly;
			// three or more parts list every pair in the picker dialog.
			if(2 != routes.length){
				m_Carrier = routes[0];
				final List<String> tmp = new ArrayList<String>(routes.length);
				for(int i = 1;i < routes.length;i++){
					tmp.add(routes[i]);
				}
				m_Lines = tmp;
				// Built anew for each code, so the list is never an earlier code's.
				removeDialog(DIALOG_LINES);
				showDialog(DIALOG_LINES);
			}else{
				// "C|A_B" gives start "A", dest "B" and carrier "C"; a pair without exactly one
				// '_' is rejected.
				String [] tmp = routes[1].split("_");
				if(2 != tmp.length){
					showmsg("数据异常");
				}else{
					Intent it = new Intent(this,RouteResultActivity.class);
					Calendar cl = Calendar.getInstance();
					cl.add(Calendar.DATE, 0);     
					it.putExtra("start", tmp[0]);
					it.putExtra("dest", tmp[1]);
					it.putExtra("carrier", routes[0]);
					it.putExtra("goDate", cl.getTime());
					it.putExtra("qrscan", true);
					startActivity(it);
				}
			}

		}else{
			showmsg("数据异常");
		}
	}
	
	
	public void dealingRoutes(List<Route> routes) {
		// A null or empty list only shows a message; one route goes straight to the order form;
		// several routes open the picker.
		if(null == routes || 0 == routes.size()){
			showmsg("数据异常~");
			return;
		}
		if(1 == routes.size()){
			Calendar cl = Calendar.getInstance();
			cl.add(Calendar.DATE, 0);     
			// The single route is identified by its remote id, with m_Carrier from the parsed code
			// attached.
			CoachSearchParams sp  = new CoachSearchParams(routes.get(0).getPersistenceId().getRemoteId(),cl.getTime());
			sp.setCarrier(m_Carrier);
			Intent it = new Intent(this,OrderFillActivity.class);
			it.putExtra("qrscan", true);
			it.putExtra(OrderFillActivity.GO_COACH_SERACH_PARAM, sp);
			startActivity(it);
		}else{
			m_Routes = routes;
			// Built anew for each code, so the list is never an earlier code's.
			removeDialog(DIALOG_ROUTES);
			showDialog(DIALOG_ROUTES);
		}
	}
	
	
	protected class ProcessRoutesLoading extends AbstractAsyncTask<String, Boolean>{
		List<Route> routes ;
		String carrier;
		List<String> ids;
		public ProcessRoutesLoading(Activity ctx,String carrier,List<String> ids) {
			super(ctx, "数据加载中", true, true);
			this.carrier = carrier;
			this.ids = ids;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (m_TrafficService == null) {
				m_TrafficService = m_DataSource.getService(TrafficService.class);
			}
			routes = m_TrafficService.tryLoadRoutes(ids);
			if (routes != null && routes.size() > 0) {
				for (Route l : routes) {
					if(l != null){
						l.markTimestamp();
						l.flush();
					}
				}
				return true;
			}
			return false;
		}
		
		@Override
		protected void onSuccess() {
			super.onSuccess();
			// Hands the loaded routes to dealingRoutes.
			dealingRoutes(routes);
		}
		
	}
	
	
	protected class ProcessCodeLoading extends AbstractAsyncTask<String, Boolean>{
		String id;
		String qrcode;
		public ProcessCodeLoading(Activity ctx,String msg,String id) {
			super(ctx, msg, true, true);
			this.id = id;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			qrcode = m_SnsService.loadQRCode(id);
			return qrcode != null ? true : false;
		}
		
		@Override
		protected void onSuccess() {
			super.onSuccess();
			analyzeQrcode(qrcode);
		}
	};
	
	protected class ProcessCodeDealing extends AbstractAsyncTask<String, Boolean>{

		public ProcessCodeDealing(Activity ctx,String msg) {
			super(ctx, msg, true, true);
		}
		Object obj ;
		@Override
		protected Boolean doInBackground(String... params) {
			obj = m_SnsService.dealWithQRCode(params[0]);
			return obj != null ? true : false;
		}
		
		@Override
		protected void onSuccess() {
			super.onSuccess();
			// A RouteGroup opens its circle page and, when the user is not logged in, also shows a
			// message. A String reply is shown as a message, and any other result type is ignored.
			if(obj instanceof RouteGroup){
				RouteGroup rg = (RouteGroup)obj;
				rg.markTimestamp();
				Intent intent = new Intent(ScanActivity.this, XianquanActivity.class);
				intent.putExtra("object", rg.getPersistenceId().getId());
				startActivity(intent);
				if(!hasLogin()){
					showmsg("当前未登录线圈，加入线圈失败~可先登录，再重新扫一扫，或者点击线圈主页右上角的关注按钮进行加入~");
				}
			}else if(obj instanceof String){
				showmsg((String)obj);
			}
		}
		
	};

	/**
	 * Set by qrCodeRoutesBuying and qrCodeCoachesBuying, then read later by dealingRoutes and
	 * onItemClick.
	 */
	private String m_Carrier;
	private ListView m_LvLines;
	private ListView m_LvRoutes;
	private List<Route> m_Routes;
	private List<String> m_Lines;
	private TrafficService m_TrafficService;
	private SnsService m_SnsService;
	
	private final int DIALOG_ROUTES = 1;
	private final int DIALOG_LINES = 2;
	
	/**
	 * Reads m_Routes or m_Lines, so the matching field must be set before showDialog. Lists longer
	 * than 8 entries get a fixed height of 320 dp. The ListView is kept so onItemClick can tell
	 * the source list.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == DIALOG_ROUTES){
			final YMDialog ymdialog = new YMDialog(this);
			dialog = ymdialog.createListDialog("请选择线路", false, false);
			m_LvRoutes = ymdialog.getListView();
			RouteAdapter adt = new RouteAdapter();
			m_LvRoutes.setAdapter(adt);
			if(m_Routes.size() > 8){
				ymdialog.setListHeight(PageHelp.dip2px(getMetrics(),320));
			}
			adt.setData(m_Routes);
			m_LvRoutes.setOnItemClickListener(this);
		}else if(id == DIALOG_LINES){
			final YMDialog ymdialog = new YMDialog(this);
			dialog = ymdialog.createListDialog("请选择线路", false, false);
			m_LvLines = ymdialog.getListView();
			LineAdapter adt = new LineAdapter();
			adt.setData(m_Lines);
			m_LvLines.setAdapter(adt);
			m_LvLines.setOnItemClickListener(this);
			if(m_Lines.size() > 8){
				ymdialog.setListHeight(PageHelp.dip2px(getMetrics(),320));
			}
			adt.setData(m_Lines);
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) {
		// The clicked list is identified by comparing it with the ListViews that onCreateDialog
		// stored.
		if(parent == m_LvRoutes){
			dismissDialog(DIALOG_ROUTES);
			Route r = (Route)((Adapter)parent.getAdapter()).getItem(pos);
			Calendar cl = Calendar.getInstance();
			cl.add(Calendar.DATE, 0);     
			CoachSearchParams sp  = new CoachSearchParams(r,cl.getTime());
			sp.setCarrier(m_Carrier);
			Intent it = new Intent(this,OrderFillActivity.class);
			it.putExtra("qrscan", true);
			it.putExtra(OrderFillActivity.GO_COACH_SERACH_PARAM, sp);
			it.putExtra("carrier", m_Carrier);
			startActivity(it);
		}else if(parent == m_LvLines){
			// Raw line strings are split on '_': "A_B" gives start "A" and dest "B", while "A_B_C"
			// only shows a message and leaves the dialog open.
			String [] tmp = ((String)((Adapter)parent.getAdapter()).getItem(pos)).split("_");
			if(null != tmp && 2 == tmp.length){
				dismissDialog(DIALOG_LINES);
				Intent it = new Intent(this,RouteResultActivity.class);
				it.putExtra("qrscan", true);
				Calendar cl = Calendar.getInstance();
				cl.add(Calendar.DATE, 0);     
				it.putExtra("start", tmp[0]);
				it.putExtra("dest", tmp[1]);
				it.putExtra("carrier", m_Carrier);
				it.putExtra("goDate", cl.getTime());
				startActivity(it);
			}else{
				showmsg("数据异常");
			}
		}
	}
	
	/**
	 * Caches the row's TextView in the view tag so a reused row skips findViewById.
	 */
	private class Holder
	{
		TextView name;
	}
	
	private class RouteAdapter extends BaseAdapter
	{

		List<Route> list = Collections.emptyList();
		LayoutInflater inflater;

		public RouteAdapter()
		{
			inflater = getLayoutInflater();
		}

		public void setData(List<Route> list)
		{
			// A null list is ignored, and the previous list is kept (initially an empty one).
			if (null != list)
			{
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Route getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent)
		{
			final Route route = list.get(position);
			Holder holder;
			if (cv == null)
			{
				cv = inflater.inflate(R.layout.simple_data_item, null);
				holder = new Holder();
				holder.name = (TextView) cv.findViewById(R.id.tv_name);
				cv.setTag(holder);
			} else
			{
				holder = (Holder) cv.getTag();
			}

			holder.name.setText(route.getRouteName());
			return cv;
		}

	}
	
	private class LineAdapter extends BaseAdapter
	{

		List<String> list = Collections.emptyList();
		LayoutInflater inflater;

		public LineAdapter()
		{
			inflater = getLayoutInflater();
		}

		public void setData(List<String> list)
		{
			if (null != list)
			{
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public String getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent)
		{
			String route = list.get(position);
			Holder holder;
			if (cv == null)
			{
				cv = inflater.inflate(R.layout.simple_data_item, null);
				holder = new Holder();
				holder.name = (TextView) cv.findViewById(R.id.tv_name);
				cv.setTag(holder);
			} else
			{
				holder = (Holder) cv.getTag();
			}
			// Only the displayed text shows the arrow, "A_B" appearing as "A→B"; getItem still
			// returns "A_B" for the split in onItemClick.
			route = route.replace("_", "→");
			holder.name.setText(route);
			return cv;
		}

	}
}
