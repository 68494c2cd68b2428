/*
 * Static helpers for an Android app: date, duration, distance and price formatting, input and
 * phone validation, settings kept in the "share_value" preferences, an HTTP client that may route
 * through the carrier APN proxy, contact import, bitmap decoding and compression, and alarm
 * scheduling through AlarmManager. Each method stands alone, but several share lazily created
 * statics (the preferences, the toast and its views, the activity manager), and the first Context
 * passed in decides which instance is cached for later calls. Date formatting uses the shared
 * SimpleDateFormat fields, so every caller goes through the same formatter objects.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.Awoker;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ui.OrderFillActivity;
import com.norsato.util.DateUtil;
import com.norsato.tern.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class AppUtil {
	private static Toast toast;
	private static View toastView;
	private static TextView toastText;
	private static AlarmManager alarmManager;
	/**
	 * Shared formatters used by the format* helpers; each returns "" for a null Date instead of
	 * formatting.
	 */
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日");
	/**
	 * Indexed by relative day offset plus two: index 0 is two days back and index 4 is two days
	 * ahead, matching the switch cases in getRelativeDayName and getDayLabel.
	 */
	public static final String[] relativeDayNames = { "前天", "昨天", "今天", "明天", "后天" };
	/**
	 * Indexed by Date.getDay(), where 0 is Sunday.
	 */
	public static final String[] weekDayNames = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	static HttpRequestRetryHandler retryHandler = new ConnectRetryHandler();
	private static final Map cache = new HashMap();
	/**
	 * Matches an eight-digit yyyyMMdd run in the years 1900 to 2099, with month-specific day
	 * limits; February is allowed up to day 29 here.
	 */
	private static final Pattern datePattern = Pattern.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|[1-2][0-9]))");
	/**
	 * Same as datePattern, except February stops at day 28.
	 */
	private static final Pattern strictDatePattern = Pattern.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|1[0-9]|2[0-8]))");
	private static ActivityManager activityManager;

	private static SharedPreferences prefs;

	/**
	 * Keys run from 1 to 7; randomLoadingTip can ask for key 8, which has no entry.
	 */
	private static final Map loadingTips = new HashMap();
	static {
		loadingTips.put(1, "小圈正在努力加载中");
		loadingTips.put(2, "正在拉取数据，先喝杯茶吧");
		loadingTips.put(3, "数据有点多，需要消化一下");
		loadingTips.put(4, "查询的人很多，没事，我们给你安排插队");
		loadingTips.put(5, "正在努力加载剩余节操...");
		loadingTips.put(6, "等会！我在吃树叶...");
		loadingTips.put(7, "你能先给我织条围巾吗");
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. density 1.5 and 11 dp
	 * gives 16.5 + 0.5 = 17.
	 */
	public static final int dpToPx(DisplayMetrics displaymetrics, int dp) {
		return (int) (displaymetrics.density * dp + 0.5F);
	}

	public static final String formatDate(Date date) {
		return date == null ? "" : dayFormat.format(date);
	}

	public static final String formatCompactDateTime(Date date) {
		return date == null ? "" : compactDateTimeFormat.format(date);
	}

	public static final String formatHourMinute(Date date) {
		return date == null ? "" : hourMinuteFormat.format(date);
	}

	public static final String formatDateMinute(Date date) {
		return date == null ? "" : dateMinuteFormat.format(date);
	}

	/**
	 * Any exception from parsing the query is logged and treated as absent, and an absent key
	 * yields "", so callers never receive null.
	 */
	public static final String getQueryParam(Uri uri, String key) {
		String value = null;
		try {
			value = uri.getQueryParameter(key);
		} catch (Exception e) {
			StringUtil.logger.error(e.toString(), e);
		}
		return value == null ? "" : value;
	}

	/**
	 * The list always starts with AlarmSoundInfo.DEFAULT, followed by one entry (title, file path)
	 * for each row of external audio media; a null cursor leaves only the default.
	 */
	public static final List getRingtones(Context ctx) {
		List result = new ArrayList();
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, null, null, null);
		result.add(AlarmSoundInfo.DEFAULT);
		if (cursor != null) {
			while (cursor.moveToNext()) 
				result.add(new AlarmSoundInfo(cursor.getString(0), cursor.getString(1)));
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Fallback order: the sound saved under "default_ring", then the first external audio file,
	 * then the first internal audio file, and finally AlarmSoundInfo.DEFAULT.
	 */
	public static final AlarmSoundInfo getDefaultRingtone(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences("share_value", 0x1);
		String ring = sp.getString("default_ring", null);
		AlarmSoundInfo ret = AlarmSoundInfo.parse(ring);
		if(ret != null)
			return ret;
		
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, null, null, null);
		
		if (cursor != null) {
			if( cursor.moveToNext() )
				ret =  new AlarmSoundInfo(cursor.getString(0), cursor.getString(1));
			cursor.close();
		}
		if(ret != null )
			return ret;
		
		cr = ctx.getContentResolver();
		cursor = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, null, null, null);

		if (cursor != null) {
			if( cursor.moveToNext() )
				ret =  new AlarmSoundInfo(cursor.getString(0), cursor.getString(1));
			cursor.close();
		}
		return ret != null ? ret : AlarmSoundInfo.DEFAULT;
	}
	
	/**
	 * Caches the preferences from the first Context seen; later calls ignore their ctx argument
	 * for this lookup.
	 */
	private static SharedPreferences getPrefs(Context ctx) {
		if(prefs == null){
			prefs = ctx.getSharedPreferences("share_value", 0x1);
		}
		return prefs;
	}
	
	public static final void saveDefaultRingtone(Context ctx, AlarmSoundInfo sound) {
		getPrefs(ctx).edit().putString("default_ring", sound.toString()).commit();
	}
	/**
	 * Both toggles default to true when never set; the "joined" and "scanned" markers below
	 * default to false.
	 */
	public static final boolean isAwokeEnabled(Context ctx) {
		return getPrefs(ctx).getBoolean("toggle_awoke", true);
	}
	
	public static final void setAwokeEnabled(Context ctx,boolean enable){
		getPrefs(ctx).edit().putBoolean("toggle_awoke", enable).commit();
	}
	
	public static final boolean isGuideEnabled(Context ctx) {
		return getPrefs(ctx).getBoolean("toggle_guide", true);
	}
	
	public static final void markJoinedXq(Context ctx) {
		getPrefs(ctx).edit().putBoolean("had_join_xq", true).commit();
	}
	
	public static final boolean hasJoinedXq(Context ctx) {
		return getPrefs(ctx).getBoolean("had_join_xq", false);
	}
	
	/**
	 * Returned when nothing is saved, so every such caller gets the same four-zero array instance.
	 */
	private static final int[] defaultOrderNumbers = new int[4];
	/**
	 * Parses the comma-separated string stored by saveValidOrderNumbers; each element that fails
	 * to parse becomes 0, e.g. "3,x,5,1" gives {3,0,5,1}.
	 */
	public static final int[] getValidOrderNumbers(Context ctx) {
		int[] ret;
		String num = getPrefs(ctx).getString("saved_validorder_number", "");
		if(!StringUtil.isEmpty(num)){
			String[] arr = num.split(",");
			ret = new int[arr.length];
			for(int i=0;i<ret.length;i++){
				ret[i] = StringUtil.toInt(arr[i], 0);
			}
			return ret;
		}
		return defaultOrderNumbers;
	}
	/**
	 * Writes only indices 0 to 3, so the array must have at least four elements; a null array
	 * saves nothing.
	 */
	public static final void saveValidOrderNumbers(Context ctx,int[] nums){
		if(nums != null){
			String toSave = nums[0]+","+nums[1]+","+nums[2]+","+nums[3];
			getPrefs(ctx).edit().putString("saved_validorder_number", toSave).commit();
		}
	}
	
	public static final void markScanStations(Context ctx){
		getPrefs(ctx).edit().putBoolean("had_scan_stations", true).commit();
	}
	public static final boolean hasScannedStations(Context ctx){
		return getPrefs(ctx).getBoolean("had_scan_stations", false);
	}
	public static final void setGuideEnabled(Context ctx,boolean enable){
		getPrefs(ctx).edit().putBoolean("toggle_guide", enable).commit();
	}
	
	/**
	 * Builds a client with a 10 s connect timeout, a 20 s read timeout, HTTP/1.1 and UTF-8
	 * content, sharing connections through a thread-safe manager and retrying through
	 * retryHandler. Any exception during setup is logged and a plain DefaultHttpClient without
	 * these settings is returned instead.
	 */
	public static HttpClient createHttpClient(Context ctx){
		try{
			final BasicHttpParams p = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(p, 10000);
			HttpConnectionParams.setSoTimeout(p, 20000);
			HttpProtocolParams.setVersion(p, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(p, "UTF-8");
			final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null input creates an empty key store, which is what TrustSocketFactory
			// receives.
			ks.load(null, null);
			final SSLSocketFactory sslsf = new TrustSocketFactory(ks);      
			final SchemeRegistry sr = new SchemeRegistry();
			sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			sr.register(new Scheme("https", sslsf, 443));
			
			final ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(p, sr);
			
			final DefaultHttpClient client = new DefaultHttpClient(ccm, p);
			client.setHttpRequestRetryHandler(retryHandler);
			Cursor cursor = null;
			HttpHost routePoxy = null;
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			// The APN proxy is only consulted when Wi-Fi is switched off; on Wi-Fi routePoxy stays
			// null.
			if (!wifiManager.isWifiEnabled()) {
				try {
					Uri uri = Uri.parse("content://telephony/carriers/preferapn");
					cursor = ctx.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							String host = cursor.getString(cursor.getColumnIndex("proxy"));
							if (host != null && host.trim().length() > 0) {
								// Only the proxy host is read from the preferred APN; port 80 is
								// assumed.
								routePoxy = new HttpHost(host, 80);
							}
						}
					}
				} catch (Exception e) {
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// Set even when null, in which case no default proxy is used and requests go directly.
			client.getParams().setParameter("http.route.default-proxy", routePoxy);
			return client;
		}catch(Exception e){
			StringUtil.logger.error(e.toString(), e);
		}
		return new DefaultHttpClient();
	}
	
	/**
	 * SSL factory whose sockets come from its own TLS context rather than from the key store
	 * passed to the parent constructor.
	 */
	static final class TrustSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			// system default trust managers
			sslContext.init(null, null, null);
		}

		@Override
		public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public final Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	/**
	 * Returns null when the name is acceptable, otherwise a message to show: empty, longer than 15
	 * characters, or containing one of the listed symbols (the first such symbol ends the scan).
	 */
	public static String validateName(String name) {
		String alter;
		if (StringUtil.isEmpty(name)) {
			alter = "请输入姓名信息";
		} else if (name.length() > 15) {
			alter = "姓名不能超过15个字符";
		} else {
			char elements[] = name.toCharArray();
			for (char t : elements) {
				if (t == '~' || t == '!' || t == '#' || t == '$' || t == '%' || t == '^' || t == '*' || t == '=' || t == ':' || t == ';' || t == '"' || t == '?' || t == '<' || t == '>'
						|| t == '|' || t == '\\' || t == '/') {
					alter = "姓名不能包含 ~ ! # $ % ^ * = : ; \" ? < > | \\ / 等特殊字符";
					return alter;
				}
			}
			alter = null;
		}
		return alter;
	}
	/**
	 * Same rules and return convention as validateName, with nickname wording in the messages.
	 */
	public static String validateNickname(String nickName) {
		String alter;
		if (StringUtil.isEmpty(nickName)) {
			alter = "请输入昵称";
		} else if (nickName.length() > 15) {
			alter = "昵称不能超过15个字符";
		} else {
			char elements[] = nickName.toCharArray();
			for (char t : elements) {
				if (t == '~' || t == '!' || t == '#' || t == '$' || t == '%' || t == '^' || t == '*' || t == '=' || t == ':' || t == ';' || t == '"' || t == '?' || t == '<' || t == '>'
						|| t == '|' || t == '\\' || t == '/') {
					alter = "昵称不能包含 ~ ! # $ % ^ * = : ; \" ? < > | \\ / 等特殊字符";
					return alter;
				}
			}
			alter = null;
		}
		return alter;
	}

	/**
	 * Offsets -2 to 2 map to the relative names; any other offset falls back to the weekday of
	 * date, so date may be null only when diff is in that range.
	 */
	public static final String getRelativeDayName(Date date, int diff) {
		String label;
		switch (diff) {
			case -2 : {
				label = relativeDayNames[0];
				break;
			}
			case -1 : {
				label = relativeDayNames[1];
				break;
			}
			case 0 : {
				label = relativeDayNames[2];
				break;
			}
			case 1 : {
				label = relativeDayNames[3];
				break;
			}
			case 2 : {
				label = relativeDayNames[4];
				break;
			}
			default : {
				label = weekDayNames[date.getDay()];
				break;
			}
		}
		return label;
	}
	/**
	 * Like getRelativeDayName, but the fallback is "MM月dd日" plus two spaces and the weekday, e.g.
	 * "05月03日  周六".
	 */
	public static final String getDayLabel(Date date, int diff) {
		String label;
		switch (diff) {
			case -2 : {
				label = relativeDayNames[0];
				break;
			}
			case -1 : {
				label = relativeDayNames[1];
				break;
			}
			case 0 : {
				label = relativeDayNames[2];
				break;
			}
			case 1 : {
				label = relativeDayNames[3];
				break;
			}
			case 2 : {
				label = relativeDayNames[4];
				break;
			}
			default : {
				label = new StringBuilder(String.valueOf(date == null ? "" : monthDayFormat.format(date))).append("  ").append(weekDayNames[date.getDay()]).toString();
				break;
			}
		}
		return label;
	}
	/**
	 * Requires exactly 11 characters starting with 13, 14, 15, 17 or 18 followed only by digits,
	 * e.g. "13812345678" passes and "12812345678" fails.
	 */
	public static final boolean isValidPhone(String phone) {
		boolean ret = false;
		if (phone != null && 11 == phone.length()) {
			ret = phone.matches("^13\\d+$|^14\\d+$|^15\\d+$|^17\\d+$|^18\\d+$");
		}
		return ret;
	}
	
	/**
	 * Strips every character of the class below, trims, and compares lengths; any removal,
	 * including leading or trailing whitespace removed by trim, rejects the name. Returns null
	 * when the name passes.
	 */
	public static String validateUsername(String username) {
		if(StringUtil.isEmpty(username))
			return "请输入用户名";
		int origin = username.length();
		String regEx = "[`~!#$%^&*()+=|{}':;',//[//]<>/?~！#￥%……&*（）——+|{}【】‘；：”“’。，、？]";          
		Pattern p = Pattern.compile(regEx);          
		Matcher m = p.matcher(username);          
		String newStr= m.replaceAll("").trim();
		if(origin != newStr.length() )
			return "用户名中请勿包含特殊字符";
		return null;
	}

	/**
	 * Builds "year-month-day " with unpadded month and day, then the label chosen from the day
	 * offset computed by DateUtil.daysBetween, and when withTime is set, two spaces and
	 * zero-padded "HH:mm".
	 */
	public static final String formatDateWithTime(Date date, boolean withTime) {
		int diff = DateUtil.daysBetween(date, new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(date.getYear() + 1900).append("-").append(date.getMonth() + 1).append("-");
		sb.append(date.getDate()).append(" ");
		String dayName = getRelativeDayName(date, diff);
		sb.append(dayName);
		if (withTime) {
			int hours = date.getHours();
			int minutes = date.getMinutes();
			sb.append("  ").append(hours < 10 ? "0" + hours : hours).append(":").append(minutes < 10 ? "0" + minutes : minutes);
		}
		return sb.toString();
	}

	/**
	 * One toast and its inflated view are built on first use and reused afterwards, so a new
	 * message replaces the text of the same toast. Strings are shown as is, Integers go through
	 * StringUtil.resolveText, and any other type keeps the previous text.
	 */
	public static void showToast(Context ctx, Object message, int duration) {
		if (toast == null) {
			toastView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast, null);
			toastText = (TextView) toastView.findViewById(R.id.message);
			toast = new Toast(ctx);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(toastView);
		}
		toast.setDuration(duration);
		if (message instanceof String) {
			toastText.setText(StringUtil.stringOf(message));
		} else if (message instanceof Integer) {
			toastText.setText(StringUtil.resolveText(StringUtil.stringOf(message)));
		}
		toast.show();
	}

	public static final boolean isValidInput(String name) {
		return InputValidator.isValid(name);
	}

	/**
	 * Accepts lengths from 3 to 75 inclusive as measured by InputValidator.lengthOf.
	 */
	public static final boolean isValidLength(String name) {
		int length = InputValidator.lengthOf(name);
		return length >= 3 && length <= 75;
	}
	
	/**
	 * Merges phone-book and SIM entries, either of which may be null, then sorts them with a
	 * TreeMap keyed by name plus number under the locale collator. Entries whose keys compare
	 * equal collapse into one, the later one winning. Every call also increments the
	 * "isfirt_loadcontact" counter.
	 */
	public static final List getContacts(Context ctx) {
		List<OrderFillActivity.Passenger> ret = new ArrayList<OrderFillActivity.Passenger>();
		List<OrderFillActivity.Passenger> phoneData = readPhoneContacts(ctx);
		List<OrderFillActivity.Passenger> simData = readSimContacts(ctx);
		
		if( phoneData!= null )
			ret.addAll(phoneData );
		if( simData != null )
			ret.addAll( simData );
		
		if ( ret.size() > 0)  {
			final CollationComparator com = new CollationComparator();
			final Map<String,OrderFillActivity.Passenger> ordered = new TreeMap<String,OrderFillActivity.Passenger>(com);
			for(OrderFillActivity.Passenger p : ret)
				ordered.put(p.name + p.mobile, p);
			ret.clear();
			for(String key : ordered.keySet()){
				ret.add(ordered.get(key));
			}
		}
		SharedPreferences pref = getPrefs(ctx);
		int isFirstTime = pref.getInt("isfirt_loadcontact", 0);
		pref.edit().putInt("isfirt_loadcontact", ++isFirstTime).commit();
		return ret;
	}

	/**
	 * Returns null if any query or read throws, after logging the message; getContacts skips a
	 * null list.
	 */
	private static final List readPhoneContacts(Context ctx) {
		List ret = new ArrayList();
		Exception error;
		try {
			String[] projection = new String[]{"display_name","has_phone_number","_id"};
			String[] phoneNumberProjection = new String[]{"data1","display_name","data2"};
			Cursor cursor = ctx.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, 
					projection, 
					"((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '' ))", 
					null, 
			"display_name COLLATE LOCALIZED ASC");
			// An empty result returns the empty list before moveToFirst.
			if(cursor == null || cursor.getCount() == 0) return ret;
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				int hasPhoneNumber = cursor.getInt(1);
				if(hasPhoneNumber >0){
					String contactName = cursor.getString(0);
					if( StringUtil.toString(contactName).contains("毛") )
						Log.i("", "")	;
					// Numbers for each contact come from a second query on the phone data table
					// filtered by that contact's id.
					Cursor r = ctx.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							phoneNumberProjection,
							"contact_id="+_id,
							null, 
							null);
					if( r.moveToFirst() ) {
						do {
							String rawNum = r.getString(0);
							// Keeps only the last 11 characters so prefixes such as a country code
							// are dropped before isValidPhone checks the rest.
							if( rawNum.length() > 11 )
								rawNum = rawNum.substring(rawNum.length()-11,rawNum.length());
							if( !isValidPhone(rawNum) )
								continue ;
							OrderFillActivity.Passenger p = new OrderFillActivity.Passenger();
							p.mobile = rawNum;
							p.idCard = "";
							// Spaces are removed from the name for every number stored under this
							// contact.
							p.name = contactName.replace(" ", "");
							ret.add(p);
						} while (r.moveToNext());
					}
					if( r != null )
						r.close();
				}
				cursor.moveToNext();
			}
			if(cursor != null)
				cursor.close();
			return ret;
		} catch (Exception e) {
			error = e;
		}
		BuyApplication.logger.warn(error.getMessage());
		return null;
	}

	/**
	 * Reads the SIM phone book only when getSimState returns 5 (SIM_STATE_READY). Any exception is
	 * swallowed and the entries gathered so far are returned, never null.
	 */
	private static final List readSimContacts(Context ctx) {
		List ret = new ArrayList();

		try {
			final String simContactUri = "content://icc/adn";
			TelephonyManager teleMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if(5 == teleMgr.getSimState()) {
				Uri uri = Uri.parse(simContactUri);
				Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String mobile = cursor.getString(cursor.getColumnIndex("number"));
					// Same 11-character tail rule as readPhoneContacts.
					if( mobile.length() > 11 )
						mobile = mobile.substring(mobile.length()-11,mobile.length());
					if( isValidPhone(mobile))
						ret.add(new OrderFillActivity.Passenger(name, "", mobile));
				}
				cursor.close();
			}
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * Takes minutes and omits zero parts, e.g. 1500 gives 1 day (1500 / 24 / 60), remainder 1500 %
	 * 1440 = 60, i.e. 1 hour and 0 minutes, so "1天1小时"; zero or negative input gives "".
	 */
	public final static String formatDuration(int duration) {
		if (duration <= 0)
			return "";
		StringBuilder sb = new StringBuilder();
		int day = duration / 24 / 60;
		int minuts = duration % (24 * 60);
		int hour = minuts / 60;
		minuts = minuts % 60;
		if (day > 0) {
			sb.append(day).append("天");
		}
		if (hour > 0) {
			sb.append(hour).append("小时");
		}
		if (minuts > 0) {
			sb.append(minuts).append("分钟");
		}
		return sb.toString();
	}

	/**
	 * Divides the input by 1000 and rounds to a whole number before appending "公里", e.g. 2500
	 * gives "3公里". Zero or negative input, or a result above 10000, gives "".
	 */
	public final static String formatDistance(double distance) {
		if (distance <= 0)
			return "";
		double dis2 = 1D;
		if (distance / 1000 > 0) {
			dis2 = distance / 1000;
		}
		if (dis2 > 10000)
			return "";
		String dis2Str = String.format(new StringBuilder("%.0f").toString(), dis2);
		return new StringBuilder(dis2Str).append("公里").toString();
	}

	/**
	 * Chooses a wording by elapsed milliseconds from now: beyond the largest threshold the plain
	 * date, then whole days, then whole hours, then minutes, and under one minute "刚刚".
	 */
	public final static String formatRelativeTime(Date target) {
		String ret;
		long interval = System.currentTimeMillis() - target.getTime();
		if (interval > 423L * 1000L * 1000L) ret = formatDate(target);
		else if (interval > 846L * 100L * 1000L) ret = new StringBuilder(String.valueOf((int) interval / (846 * 100 * 1000))).append("天前").toString();
		else if (interval > 1L * 3600 * 1000) ret = new StringBuilder(String.valueOf((int) interval / (3600 * 1000))).append("小时前").toString();
		else 
		{
			int mins = (int) interval / (60 * 1000);
			ret = mins > 0 ? new StringBuilder(String.valueOf(mins)).append("分钟前").toString() : "刚刚";
		}
		return ret;
	}

	/**
	 * Drops an all-zero fraction ("12.0" becomes "12"). A fraction whose parsed value has text
	 * longer than three characters is cut to two decimals, e.g. "12.345" has fraction 345 and
	 * becomes "12.34". Other prices keep their full text.
	 */
	public final static String formatPrice(Double price) {
		String dlPrice = StringUtil.stringOf(price);
		if (dlPrice.contains(".")) {
			int idx = dlPrice.indexOf(".");
			double de = StringUtil.toDouble(dlPrice.substring(idx + 1, dlPrice.length()));
			if (de == 0)
				return dlPrice.substring(0, idx);
			else if (de > 0 && StringUtil.stringOf(de).length() > 3) {
				dlPrice = dlPrice.substring(0, idx + 3);
				return dlPrice;
			}
		}
		return StringUtil.stringOf(price);
	}

	/**
	 * Prefixes the yuan sign and sizes only that sign at 14 dip, leaving the amount at the view's
	 * own size.
	 */
	public final static SpannableStringBuilder formatPriceSpan(String rel) {
		rel = new StringBuilder("￥").append(rel).toString();
		SpannableStringBuilder ret = new SpannableStringBuilder(rel);
		int start = rel.indexOf("￥");
		int end = start + "￥".length();
		ret.setSpan(new AbsoluteSizeSpan(14, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ret;
	}

	/**
	 * Only valid mobile numbers are masked, e.g. "13812345678" becomes "138****5678"; other text
	 * comes back unchanged and empty input gives "".
	 */
	public final static String maskPhone(String phoneNum) {
		String ret = "";
		if (StringUtil.isEmpty(phoneNum))
			return ret;
		ret = phoneNum;
		if (isValidPhone(phoneNum))
			ret = new StringBuilder(phoneNum.substring(0, 3)).append("****").append(phoneNum.substring(phoneNum.length() - 4, phoneNum.length())).toString();
		return ret;
	}

	public static String toTrimmedString(Object obj) {
		String ret = StringUtil.stringOf(obj);
		return ret.replaceAll(" " , "");
	}
	
	/**
	 * Removes dashes and spaces, then opens the dialer with the number filled in; ACTION_DIAL does
	 * not place the call.
	 */
	public static void dialPhone(Activity atv, String phoneNum) {
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(" ", "");
		Intent intent = new Intent();
		intent.setAction("android.intent.action.DIAL");
		intent.setData(Uri.parse("tel:" + phoneNum));
		atv.startActivity(intent);
	}

	/**
	 * Result arrives in onActivityResult with request code 1.
	 */
	public static void sendSms(Activity atv, String phoneNum, String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));
		intent.putExtra("sms_body", content);
		atv.startActivityForResult(intent, 1);
	}

	/**
	 * First pass decodes only the bounds; the sample size is the longer side divided by max, e.g.
	 * 4000x3000 with max 1000 gives 4. The file is opened again for the real decode because the
	 * first stream has been read. Any error returns null.
	 */
	public static final Bitmap decodeSampledFile(File file, int max) {
		Bitmap bitmap = null;
		if (file == null)
			return bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		while (true) {
			Exception error;
			try {
				BitmapFactory.decodeStream(new FileInputStream(file), null, options);
				int width = options.outWidth;
				int height = options.outHeight;
				if (width > max && width >= height)
					options.inSampleSize = width / max;
				else if (height > max && height > width)
					options.inSampleSize = height / max;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
				return bitmap;
			} catch (Exception e) {
				error = e;
			}
			error.printStackTrace();
			return bitmap;
		}
	}

	/**
	 * Same sampling rule as decodeSampledFile; the stream is closed and reopened from the resolver
	 * after the bounds pass since that pass consumes it.
	 */
	public static final Bitmap decodeSampledUri(Context ctx, Uri uri, int max) {
		Bitmap bitmap = null;
		InputStream is;
		try {
			is = ctx.getContentResolver().openInputStream(uri);
			if (is == null)
				return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return bitmap;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		int width = options.outWidth;
		int height = options.outHeight;
		while (true) {
			Exception error;
			if (width > max && width >= height) {
				try {
					options.inSampleSize = width / max;
				} catch (Exception e) {
					error = e;
					continue ;
				}
			} else if (height > max && height > width) {
				try {
					options.inSampleSize = height / max;
				} catch (Exception e) {
					error = e;
					continue;
				}
			}
			try {
				options.inJustDecodeBounds = false;
				is.close();
				is = ctx.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				return bitmap;
			} catch (Exception e) {
				error = e;
			}
			return bitmap;
		}
	}

	/**
	 * Paints a black rounded rectangle with a 5 px corner radius, then draws the bitmap with
	 * SRC_IN so only pixels inside that shape remain. If anything throws, the original bitmap is
	 * returned.
	 */
	public final static Bitmap toRoundedBitmap(final Bitmap bitmap) {
		Bitmap ret;
		try {
			ret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			Paint paint = new Paint();
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect srcBig = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
			float roundPx = 5f;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, srcBig, src, paint);
		} catch (Exception error) {
			ret = bitmap;
		}
		return ret;
	}

	public final static byte[] bitmapToJpegBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Requests a 1:1 crop at 300x300, written as JPEG to out rather than returned in the result;
	 * the chooser result comes back with request code 2.
	 */
	public static final void startCropImage(Uri uri, Activity activity, Uri out) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("output", out);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		Intent chooserIntent = Intent.createChooser(intent, "选择工具裁剪高亮区域");
		activity.startActivityForResult(chooserIntent, 2);
	}

	/**
	 * Produces an HTML font tag, meant for text rendered as HTML.
	 */
	public final static String wrapColorText(String text, String color) {
		return new StringBuilder("<font color='").append(color).append("'>").append(text).append("</font>").toString();
	}

	public final static String highlightText(String text) {
		return wrapColorText(text, "#fa6648");
	}

	/**
	 * Broadcasts "action.awoke" carrying the target id at the awoker's time. The request code from
	 * createId keeps separate alarms from sharing one PendingIntent, and type 0 is RTC_WAKEUP,
	 * wall-clock time that wakes the device.
	 */
	public static final boolean scheduleAwoke(Awoker awoker, Context ctx) {
		alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("action.awoke");
		intent.putExtra("aid", awoker.getTarget().getId());
		PendingIntent operation = PendingIntent.getBroadcast(ctx, awoker.createId(), intent, 0x10000000);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(awoker.getTime());
		alarmManager.set(0, calendar.getTimeInMillis(), operation);
		return true;

	}

	/**
	 * Schedules the reminder relative to departure (awoker.getTime()) and returns false only when
	 * departure has passed on an ordinary ticket. The message joins the awoker detail with either
	 * the departure time or, when the outbound coach has a notice, a fixed text carrying the date.
	 */
	public static final boolean scheduleTicketAlarm(Awoker awoker, Context ctx, int alarmTime, Order ticket) {
		alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("action.awoke");
		String tmp = new StringBuilder(String.valueOf(formatDateMinute(awoker.getTime()))).append("发车").toString();
		String notice = (ticket.getGoCoach() == null || StringUtil.isEmpty(ticket.getGoCoach().getNotice())) ? tmp : 
			new StringBuilder("本票为特价通票，发车日期为").append(formatDate(awoker.getTime())).append("请根据所选班次发车时间提前做好出发准备！").toString();
		intent.putExtra("msg", new StringBuilder(String.valueOf(awoker.getDetail())).append("\n").append(notice).toString());
		intent.putExtra("aid", awoker.getTarget().getId());
		PendingIntent operation = PendingIntent.getBroadcast(ctx, awoker.createId(), intent, 0x10000000);
		Calendar cal = Calendar.getInstance();
		Date triggerTime = awoker.getTime();
		Date startBuy = ticket.getCreateTime();
		long duration = triggerTime.getTime() - cal.getTimeInMillis();
		Coach goCoach = ticket == null ? null : ticket.getGoCoach();
		if (goCoach == null || StringUtil.isEmpty(goCoach.getNotice())) {
			// Ordinary ticket: with alarmTime 1 and departure 5 hours away, the alarm fires 2
			// hours before departure with seconds zeroed; departure within alarmTime + 1 hours
			// fires 10 seconds from now.
			if (duration <= 0)
				return false;
			else if (duration < (alarmTime + 1) * 60 * 60 * 1000)
				cal.add(Calendar.SECOND, 10);
			else {
				cal.setTime(awoker.getTime());
				cal.add(Calendar.MINUTE, -60 * (alarmTime + 1));
				cal.set(Calendar.SECOND, 0);
			}
		} else {
			// Notice ticket: bought on the departure day, or after 18:00 on the day before, fires
			// 10 minutes from now; otherwise it fires at 18:00 on the day before departure.
			Calendar testCal = getStartOfDay(triggerTime);
			testCal.add(Calendar.DATE, -1);
			testCal.set(Calendar.HOUR_OF_DAY, 18);
			boolean bAfter6PM = (startBuy.getDate()) == (testCal.getTime().getDate()) && startBuy.after(testCal.getTime());
			boolean bInTime = DateUtil.isSameDay(triggerTime, startBuy);
			if (bInTime || bAfter6PM) {
				cal.add(Calendar.MINUTE, 10);
				cal.set(Calendar.SECOND, 0);
			} else {
				cal.setTime(triggerTime);
				cal.add(Calendar.DATE, -1);
				cal = getStartOfDay(cal.getTime());
				cal.set(Calendar.HOUR_OF_DAY, 18);
			}
		}
		alarmManager.set(0, cal.getTimeInMillis(), operation);
		return true;
	}

	/**
	 * Returns a new Calendar at midnight of the given date in the default time zone.
	 */
	private static final Calendar getStartOfDay(Date from) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Orders objects by their toString text under the default-locale Collator, so Chinese names
	 * sort by collation rather than by code point.
	 */
	public static final class CollationComparator implements Comparator {
		private Collator collator = Collator.getInstance();

		@Override
		public final int compare(Object lhs, Object rhs) {
			CollationKey key = collator.getCollationKey(lhs.toString());
			return key.compareTo(collator.getCollationKey(rhs.toString()));
		}
	}
	
	/**
	 * Starts at quality 100 and, while the result exceeds size kilobytes, re-encodes at 80, 60,
	 * 40, 20 and 0, at most five more passes; the last attempt is returned even if still too
	 * large.
	 */
	public static byte[] compressToSize(Bitmap bitmap, Integer size) {
		byte[] bytes = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		int compressCnt = 80;
		while (stream.toByteArray().length / 1024 > size && compressCnt >= 0) {// 如果压缩后图片仍然大于要压缩到的size，继续压缩
			stream.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, compressCnt, stream);
			compressCnt = compressCnt - 20;
		}
		bytes = stream.toByteArray();
		return bytes;
	}
	
	/**
	 * Asks for only the top task and returns its numRunning, or 0 when no info is available.
	 */
	public static int getRunningTaskCount(Context ctx) {
		if (activityManager == null) {
			activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		}
		ActivityManager.RunningTaskInfo info = (activityManager.getRunningTasks(1) != null && activityManager
				.getRunningTasks(1).get(0) != null) ? activityManager.getRunningTasks(1).get(
						0) : null;

		if (info != null) {
			return info.numRunning;
		}
		return 0;
	}
	
	/**
	 * Whole seconds are split into minutes and seconds, both padded to two digits, e.g. 125000 ms
	 * gives "02分05秒".
	 */
	public static String formatCountdown(long millis) {
		StringBuilder sb = new StringBuilder();
		int seconds = (int) millis;
		seconds = seconds / 1000;
		int secs = seconds % 60;
		int mins = seconds / 60;
		String secstr = StringUtil.stringOf(secs < 10 ? "0" + secs : secs);
		if (mins == 0) {
			sb.append("00分").append(secstr).append("秒");
		} else {
			sb.append(mins < 10 ? "0" + mins : mins).append("分").append(secstr).append("秒");
		}
		return sb.toString();
	}
	
	/**
	 * Picks a key from 1 to 8; key 8 has no entry, and the first tip is used whenever
	 * StringUtil.isEmpty reports the lookup as empty.
	 */
	public static String randomLoadingTip(){
		int index = ( int ) (1d+Math.random() * 8 );
		return StringUtil.isEmpty((String) loadingTips.get(index)) ? (String) loadingTips.get(1) : (String) loadingTips.get(index);
	}
}
