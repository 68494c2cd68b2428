/*
 * Static helpers shared by the app's screens: unit and date formatting, input validation, flags
 * kept in SharedPreferences, an HTTP client factory, an install signature check, contact import,
 * bitmap shaping and compression, dial, SMS and crop intents, and departure alarms. Most methods
 * are independent and keep no state. The shared state is a few lazily cached objects (the
 * "share_value" preferences, one reusable Toast, an ActivityManager) taken from whichever Context
 * reaches them first, plus an AlarmManager fetched again on each alarm registration. Contact
 * import runs getContactFromPhone and getContactFromSIM and merges their lists in
 * getPassegerFromContact. All preference getters and setters go through getSp, so they read and
 * write one file.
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
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.norsato.gis.EarthPoint;
import com.norsato.tern.util.Misc;
import com.norsato.util.DateHelper;
import com.norsato.util.TimeOfMinutes;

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
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class PageHelp {
	/**
	 * Reassigned by each registerAwoker call just before it schedules an alarm.
	 */
	private static AlarmManager aManager;
	// 日期与时间显示格式
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	private static final SimpleDateFormat showtimeFormat = new SimpleDateFormat(
			"HH:mm");

	private static final SimpleDateFormat showlongtimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * Compact fourteen-digit stamp with no separators, used by formatFullTime.
	 */
	private static final SimpleDateFormat showlongtimefullFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Indexed by day difference plus two in formatDateWeekDay, so -2 maps to index 0 and 2 maps to
	 * index 4.
	 */
	public static final String[] CN_DAY = new String[] { "前天", "昨天", "今天",
			"明天", "后天" };
	/**
	 * Indexed by Date.getDay, where 0 is Sunday.
	 */
	public static final String[] CN_WEEK = new String[] { "周日", "周一", "周二",
			"周三", "周四", "周五", "周六" };
	/**
	 * Keyed by an Activity's simple class name; getMapping returns null for any name without an
	 * entry.
	 */
	private static final Map<String, Class<? extends Activity>> modelMapping = new HashMap<String, Class<? extends Activity>>();

	public static final String MARK_SEPARATOR = "-";
	public static final String MARK_JOIN = ":";
	public static final String ISFIRT_LOADCONTACT = "isfirt_loadcontact";

	/**
	 * Looks up by simple name only, so two classes with the same simple name in different packages
	 * resolve to the same entry.
	 */
	public static Class<? extends Activity> getMapping(Class<?> cls) {
		return getMapping(cls.getSimpleName());
	}

	public static Class<? extends Activity> getMapping(String name) {
		return modelMapping.get(name);
	}

	/**
	 * Adding 0.5 before truncating rounds positive results to the nearest pixel; with density 1.5,
	 * 3 dp gives 4.5 + 0.5 = 5.0, so 5 px.
	 */
	public static int dip2px(DisplayMetrics metrics, int dpValue) {
		return (int) (dpValue * metrics.density + 0.5f);
	}

	/**
	 * Same rounding in the other direction; with density 2.0, 5 px gives 2.5 + 0.5 = 3.0, so 3 dp.
	 */
	public static int px2dip(DisplayMetrics metrics, int pxValue) {
		return (int) (pxValue / metrics.density + 0.5f);
	}

	// px转sp
	public static int px2sp(DisplayMetrics metrics, int pxValue) {
		// Uses scaledDensity rather than density, so the user's font-size setting is part of the
		// result.
		return (int) (pxValue / metrics.scaledDensity + 0.5f);
	}

	// sp转px
	public static int sp2px(DisplayMetrics metrics, int spValue) {
		return (int) (spValue * metrics.scaledDensity + 0.5f);
	}

	/**
	 * Word characters, optionally joined by single '-', '+' or '.', then '@', a domain part and at
	 * least one dotted suffix; validateEmail and isEmailAddress both require the whole input to
	 * match.
	 */
	public static final String REGEX_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

	/**
	 * 邮箱的验证
	 * 
	 * @param email
	 * @return
	 */
	public static boolean validateEmail(String email) {
		// Null or empty input returns false before the pattern is compiled; the pattern is
		// compiled again on every call.
		boolean flag = false;
		if (TextUtils.isEmpty(email)) {
			return flag;
		}
		Pattern p = Pattern.compile(REGEX_EMAIL);
		Matcher m = p.matcher(email);
		flag = m.matches();
		return flag;
	}

	/**
	 * 日期显示格式
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDate(Date date) {
		// Uses the one shared formatter; a null date yields the empty fallback instead of
		// throwing.
		return (date == null) ? _nullStr : dateFormat.format(date);
	}

	/**
	 * 比较版本大小
	 * 
	 * @param v1
	 *            版本1
	 * @param v2
	 *            版本2
	 * @return 版本号之差，0 相同，正数 大于，负数 小于
	 */
	public static int compareVersion(String v1, String v2) {
		// Only the text before the first dot and the text after the last dot are compared, so
		// middle segments are ignored. For "1.2.10" against "1.3.5" the leading parts "1" match,
		// and the result is 10 - 5 = 5. Each part goes through Misc.toInt with 0 as the fallback.
		// Both inputs must contain a dot, because indexOf returns -1 otherwise and substring
		// rejects that.
		int res = 0;
		String mv1 = v1.substring(0, v1.indexOf("."));
		String mv2 = v2.substring(0, v2.indexOf("."));
		if (!mv1.equals(mv2)) {
			res = Misc.toInt(mv1, 0) - Misc.toInt(mv2, 0);
		} else {
			String sv1 = v1.substring(v1.lastIndexOf(".") + 1);
			String sv2 = v2.substring(v2.lastIndexOf(".") + 1);
			if (!sv1.equals(sv2)) {
				res = Misc.toInt(sv1, 0) - Misc.toInt(sv2, 0);
			}
		}
		return res;
	}

	/**
	 * 时间显示格式
	 * 
	 * @param date
	 * @return
	 */
	public static String formatTime(Date date) {
		// Null yields the empty fallback; otherwise the time is shown in 24-hour form with
		// seconds.
		return date == null ? _nullStr : timeFormat.format(date);
	}

	/**
	 * 完整时间显示格式
	 * 
	 * @param date
	 * @return
	 */
	public static String formatFullTime(Date date) {
		return date == null ? _nullStr : showlongtimefullFormat.format(date);
	}

	/**
	 * 日期时分的显示格式
	 * 
	 * @param date
	 * @return
	 */
	public static String formatShortTime(Date date) {
		return date == null ? _nullStr : showtimeFormat.format(date);
	}

	/**
	 * 日期详细信息的显示格式
	 * 
	 * @param date
	 * @return
	 */
	public static String formatLongTime(Date date) {
		return date == null ? _nullStr : showlongtimeFormat.format(date);
	}

	public static String getQueryParameter(String uri, String name) {
		// Parses the string into a Uri and delegates, so the missing-key and failure fallbacks of
		// the Uri overload apply.
		return getQueryParameter(Uri.parse(uri), name);
	}

	/**
	 * 获取uri中指定key的参数值
	 * 
	 * @param uri
	 * @param name
	 * @return
	 */
	public static String getQueryParameter(Uri uri, String name) {
		String result = null;
		// Uri.getQueryParameter throws for opaque URIs. The exception is logged and the empty
		// fallback is returned, so callers get an empty string rather than null.
		try {
			result = uri.getQueryParameter(name);
		} catch (Exception e) {
			Misc._Logger.warn(e.toString(), e);
		}
		if (result == null) {
			result = _nullStr;
		}
		return result;
	}

	/**
	 * Fallback text returned by the formatters, the query lookup and the contact builders when
	 * there is no value. As a compile-time constant it can be used by methods declared above it.
	 */
	private static final String _nullStr = "";

	/**
	 * 半角转换为全角
	 * 
	 * @param input
	 * @return
	 */
	public static String toSBC(String input) {
		// Shifts each printable ASCII char from 33 to 126 up by 65248 into the full-width block
		// U+FF01 to U+FF5E, and maps the space to the ideographic space 12288; for example 'A'
		// (65) becomes 65313. Other chars, including ones that are already full-width, stay
		// unchanged.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 32) {
				c[i] = (char) 12288;
				continue;
			}
			if (c[i] > 32 && c[i] < 127)
				c[i] = (char) (c[i] + 65248);
		}
		return new String(c);
	}

	public static String toDBC(String input) {
		// Inverse of toSBC: 12288 becomes a plain space, and 65281 to 65374 drop by 65248 back to
		// ASCII 33 to 126, so 65313 becomes 'A'.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 获取所有铃声
	 * 
	 * @param ctx
	 * @return
	 */
	public static List<MediaEntry> getAllRing(Context ctx) {
		// MediaEntry.MUTE is added first, so the list is never empty and the mute choice sits at
		// index 0. External audio rows follow in the provider's default order, each built from its
		// title and file path.
		ArrayList<MediaEntry> result = new ArrayList<MediaEntry>();
		ContentResolver cr = ctx.getContentResolver();
		String[] projection = { Media.TITLE, Media.DATA };

		// Only external-storage audio is listed here; internal audio is read only by
		// getDefaultRing.
		Cursor exterior = cr.query(Media.EXTERNAL_CONTENT_URI, projection, null,
				null, null);
		result.add(MediaEntry.MUTE);
		if (exterior != null) {
			while (exterior.moveToNext()) {
				result.add(new MediaEntry(exterior.getString(0), exterior
						.getString(1)));
			}
			exterior.close();
		}

		return result;
	}

	/**
	 * 获取缺省铃声
	 * 
	 * @param ctx
	 * @return
	 */
	public static MediaEntry getDefaultRing(Context ctx) {
		// Reads the same "share_value" file as getSp, but directly, and parses the string that
		// saveDefaultRing stored; when the key is missing, null is passed to MediaEntry.parse.
		MediaEntry me = MediaEntry.parse(ctx.getSharedPreferences(
				"share_value", Context.MODE_PRIVATE)
				.getString(DEFAULT_RING, null));
		// Fallback chain: the saved choice, then the first external audio row, then the first
		// internal row, then MUTE, so the method does not return null.
		if (me == null) {
			ContentResolver cr = ctx.getContentResolver();
			String[] projection = { Media.TITLE, Media.DATA };
			Cursor exterior = cr.query(Media.EXTERNAL_CONTENT_URI, projection,
					null, null, null);
			if (exterior != null) {
				if (exterior.moveToNext()) {
					me = new MediaEntry(exterior.getString(0), exterior
							.getString(1));
				}
				exterior.close();
			}
		}
		if (me == null) {
			ContentResolver cr = ctx.getContentResolver();
			String[] projection = { Media.TITLE, Media.DATA };
			Cursor interior = cr.query(Media.INTERNAL_CONTENT_URI, projection,
					null, null, null);
			if (interior != null) {
				if (interior.moveToNext()) {
					me = new MediaEntry(interior.getString(0), interior
							.getString(1));
				}
				interior.close();
			}
		}
		if (me == null) {
			me = MediaEntry.MUTE;
		}
		return me;
	}

	/**
	 * 选择铃声时的SharePreference key
	 */
	private static final String DEFAULT_RING = "default_ring";
	/**
	 * Keys in the "share_value" preferences file; each one is read and written through getSp by
	 * its getter and setter below.
	 */
	private static final String HAD_JOIN_XQ = "had_join_xq";
	private static final String SAVED_VALIDORDER_NUMBER = "saved_validorder_number";
	private static final String HAD_SCAN_STATIONS = "had_scan_stations";
	private static final String TOGGLE_AWOKE = "toggle_awoke";
	private static final String TOGGLE_GUIDE = "toggle_guide";
	/**
	 * Cached on first use from that call's context; later contexts are ignored, and every
	 * preference accessor in this class shares this instance.
	 */
	private static SharedPreferences m_Sp;

	private static SharedPreferences getSp(Context ctx) {
		if (m_Sp == null) {
			m_Sp = ctx.getSharedPreferences(
					"share_value",
					Context.MODE_PRIVATE);
		}
		return m_Sp;
	}

	public static void saveDefaultRing(Context ctx, MediaEntry me) {
		// Stores MediaEntry.toString, which getDefaultRing later passes back to MediaEntry.parse,
		// so the two formats must match. commit writes synchronously.
		getSp(ctx).edit().putString(DEFAULT_RING, me.toString()).commit();
	}

	public static boolean getToggleAwoke(Context ctx) {
		// Defaults to true when no value has been stored, so reminders start out enabled.
		return getSp(ctx).getBoolean(TOGGLE_AWOKE, true);
	}

	public static void setToggleAwoke(Context ctx, boolean toggle) {
		getSp(ctx).edit().putBoolean(TOGGLE_AWOKE, toggle).commit();
	}

	public static boolean getToggleGuide(Context ctx) {
		// Also defaults to true until setToggleGuide stores a value.
		return getSp(ctx).getBoolean(TOGGLE_GUIDE, true);
	}

	public static void setHadJoinedXQ(Context ctx, boolean flag) {
		getSp(ctx).edit().putBoolean(HAD_JOIN_XQ, flag).commit();
	}

	public static boolean hadJoinedXQ(Context ctx) {
		// Defaults to false until setHadJoinedXQ stores true.
		return getSp(ctx).getBoolean(HAD_JOIN_XQ, false);
	}

	/**
	 * Four zeros, returned when nothing is saved; it is one shared array that is handed out as is.
	 */
	private static final int[] DEFAULT_VALIDEORDER_NOARRAY = new int[4];

	public static int[] getValidOrderNumber(Context ctx) {
		// Parses the comma list written by setValidOrderNumber, so "3,0,1,2" gives {3, 0, 1, 2}.
		// Each piece goes through Misc.toInt with 0 as the fallback, and the array length follows
		// the number of stored pieces.
		String str = getSp(ctx).getString(SAVED_VALIDORDER_NUMBER, _nullStr);
		int[] numbers;
		if (Misc.isEmpty(str)) {
			numbers = DEFAULT_VALIDEORDER_NOARRAY;
		} else {
			String[] arr = str.split(",");
			numbers = new int[arr.length];
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Misc.toInt(arr[i], 0);
			}
		}
		return numbers;
	}

	public static void setValidOrderNumber(Context ctx, int[] arr) {
		if (arr != null) {
			// The array needs at least four elements, and only the first four are stored: {1, 2,
			// 0, 3} is saved as "1,2,0,3". A null array leaves the stored value untouched.
			getSp(ctx).edit().putString(
					SAVED_VALIDORDER_NUMBER,
					new StringBuilder(4).append(arr[0]).append(',').append(
							arr[1]).append(',').append(arr[2]).append(',')
							.append(arr[3]).toString()).commit();
		}
	}

	public static void setHadScanStations(Context ctx, boolean flag) {
		getSp(ctx).edit().putBoolean(HAD_SCAN_STATIONS, flag).commit();
	}

	public static boolean hadScanStations(Context ctx) {
		// Defaults to false until setHadScanStations stores true.
		return getSp(ctx).getBoolean(HAD_SCAN_STATIONS, false);
	}

	public static void setToggleGuide(Context ctx, boolean toggle) {
		getSp(ctx).edit().putBoolean(TOGGLE_GUIDE, toggle).commit();
	}

	/**
	 * 获取相应的时间
	 */
	public static final String formatMinutes(int minutes) {
		String s;
		// Values that TimeOfMinutes judges invalid render as a single dash.
		if (TimeOfMinutes.isInvalid(minutes)) {
			s = "-";
		} else {
			// Days come from total hours, and the hour part is added whenever total hours exceed
			// zero. So 1565 gives m = 5, h = 26, d = 1 and the text " 1天2小时5分钟", with a leading
			// space from the builder's seed. Minutes are appended even when zero, so 1440 gives "
			// 1天0小时0分钟".
			int m = minutes % 60;
			int h = minutes / 60;
			int d = h / 24;

			StringBuilder sb = new StringBuilder(" ");
			if (d > 0) {
				sb.append(d).append("天");
			}
			if (h > 0) {
				sb.append(h % 24).append("小时");
			}
			sb.append(m).append("分钟");
			s = sb.toString();
		}
		return s;
	}

	public static HttpClient getHttpClient(Context context,
			int connectionTimeout, int socketTimeout) {
		DefaultHttpClient client;
		try {

			// Timeouts are in milliseconds; UTF-8 becomes the default content charset for request
			// bodies.
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// An empty key store of the default type is loaded only so the superclass constructor
			// has a store; certificate checks come from the TLS context set up inside
			// MySSLSocketFactory.
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);
			// 注册https
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			// This verifier is the one that MySSLSocketFactory.createSocket calls on each layered
			// TLS socket after creating it.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));
			// A thread-safe connection manager lets one client be shared by several threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			client = new DefaultHttpClient(ccm, params);
			client.setHttpRequestRetryHandler(httpRequestRetryHandler);

			HttpHost proxy=null;
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// When Wi-Fi is off, the preferred APN's proxy, if it has one, becomes the default
			// route on port 80. Query failures are swallowed and leave no proxy.
			if (!wifiManager.isWifiEnabled()) {
				Cursor cursor = null;
				try {
					Uri uri = Uri.parse("content://telephony/carriers/preferapn");
					cursor = context.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						String proxyStr = cursor.getString(cursor.getColumnIndex("proxy"));
						if (proxyStr != null && proxyStr.trim().length() > 0) {
							proxy = new HttpHost(proxyStr, 80);
						}
					}
				} catch (Exception e) {					
				} finally {
					if(cursor!=null){
						cursor.close();
					}
				}
			}
			// A null proxy here leaves requests going direct.
			client.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		} catch (Exception e) {
			Misc._Logger.warn(e.toString(), e);
			// Any failure in the setup above falls back to a default client, which has the
			// library's default timeouts and no retry handler or proxy.
			client = new DefaultHttpClient();
		}

		return client;
	}

	/**
	 * Shared by every client from getHttpClient. executionCount starts at 1, so with the limit of
	 * 2 a request is retried at most once. Retries happen only after a connect timeout or when the
	 * server closed without responding; other IO errors fail at once.
	 */
	static HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			if (executionCount >= 2) {// 如果超过最大重试次数,那么就不要继续了
				return false;
			}
			if (exception instanceof ConnectTimeoutException
					|| exception instanceof NoHttpResponseException) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Produces sockets from a TLS context initialised with nulls, which makes JSSE use the
	 * platform's default key and trust managers instead of the store given to the superclass.
	 */
	static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, then checks the host name against the
			// peer certificate before returning it; a mismatch throws, and the socket is not
			// returned.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Unconnected sockets get no host check here; the caller connects them later.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	// 1 真 0 非 -1 防盗
	public static String validateGenuine(Context ctx) {
		// Returns result codes as strings: "0" when the lengths differ, "-1" at the first
		// differing character, "1" when all characters match, "true" when the embedded table is
		// empty, and "10000" when the package is not installed. Only the first signature of
		// package "com.norsato" is compared, using its Signature.toCharsString text.
		String s;
		try {
			Signature ns = ctx.getPackageManager().getPackageInfo(
					"com.norsato", PackageManager.GET_SIGNATURES).signatures[0];
			String localSign = ns.toCharsString();

			byte[] gbs = genuineSignatureBytes();
			if (gbs.length != 0) {
				// 验证签名
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < gbs.length; i++) {
					// Bytes at indices 5 through 9 are left out, so a table of n bytes, with n at
					// least 10, builds n - 5 characters, each byte taken as one char.
					if (i < 5 || i > 9) {
						sb.append((char) gbs[i]);
					}
				}

				final int _UNKNOW = 0;// 未知错误
				final int _DIFF = -1;// 防盗链
				final int _SAME = 1;// 正版
				final int _NO = 10000;// 无正版信息
				// A length mismatch returns "0" before any character is compared.
				if (sb.length() != localSign.length()) {
					return new String(String.valueOf(_UNKNOW));
				}

				int i = 0;
				int len = sb.length();
				// Stops at the first mismatch, so i ends equal to len only when every character
				// matched.
				while (i < len) {
					if (sb.charAt(i) != localSign.charAt(i)) {
						break;
					}
					i++;
				}
				return new String(String.valueOf(i < len ? _DIFF
						: (i == len ? _SAME : (_NO + i != len ? _NO + 1
								: _UNKNOW))));
			}
			s = new String("true");
		} catch (PackageManager.NameNotFoundException e) {
			Misc._Logger.warn(e.toString(), e);
			s = new String("10000");
		}
		return s;
	}

	/**
	 * Builds a new array on each call; validateGenuine reads each byte as a character code.
	 */
	private static byte[] genuineSignatureBytes() {
		// 自签名字符：
		return new byte[] {
				51,
				48,
				56,
				50,
				48,
				52,
				101,
				100,
				56,
				99,
				50,
				53,
				98,
				51,
				48,
				56,
				50,
				48,
				49,
				99,
				52,
				97,
				48,
				48,
				51,
				48,
				50,
				48,
				49,
				48,
				50,
				48,
				50,
				48,
				52,
				52,
				101,
				100,
				56,
				99,
				101,
				99,
				98,
				51,
				48,
				48,
				100,
				48,
				54,
				48,
				57,
				50,
				97,
				56,
				54,
				52,
				56,
				56,
				54,
				102,
				55,
				48,
				100,
				48,
				49,
				48,
				49,
				48,
				53,
				48,
				53,
				48,
				48,
				51,
				48,
				55,
				49,
				51,
				49,
				48,
				98,
				51,
				48,
				48,
				57,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				54,
				49,
				51,
				48,
				50,
				52,
				51,
				52,
				101,
				51,
				49,
				48,
				98,
				51,
				48,
				48,
				57,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				56,
				49,
				51,
				48,
				50,
				52,
				55,
				52,
				52,
				51,
				49,
				49,
				50,
				51,
				48,
				49,
				48,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				55,
				49,
				51,
				48,
				57,
				54,
				55,
				55,
				53,
				54,
				49,
				54,
				101,
				54,
				55,
				55,
				97,
				54,
				56,
				54,
				102,
				55,
				53,
				51,
				49,
				49,
				55,
				51,
				48,
				49,
				53,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				97,
				49,
				51,
				48,
				101,
				55,
				55,
				55,
				55,
				55,
				55,
				50,
				101,
				55,
				97,
				55,
				53,
				54,
				102,
				54,
				51,
				54,
				56,
				54,
				53,
				50,
				101,
				54,
				51,
				54,
				102,
				54,
				100,
				51,
				49,
				49,
				55,
				51,
				48,
				49,
				53,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				98,
				49,
				51,
				48,
				101,
				55,
				55,
				55,
				55,
				55,
				55,
				50,
				101,
				55,
				97,
				55,
				53,
				54,
				102,
				54,
				51,
				54,
				56,
				54,
				53,
				50,
				101,
				54,
				51,
				54,
				102,
				54,
				100,
				51,
				49,
				48,
				102,
				51,
				48,
				48,
				100,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				51,
				49,
				51,
				48,
				54,
				55,
				97,
				55,
				53,
				54,
				102,
				54,
				51,
				54,
				56,
				54,
				53,
				51,
				48,
				50,
				48,
				49,
				55,
				48,
				100,
				51,
				49,
				51,
				49,
				51,
				49,
				51,
				50,
				51,
				48,
				51,
				50,
				51,
				49,
				51,
				51,
				51,
				49,
				51,
				50,
				51,
				52,
				51,
				51,
				53,
				97,
				49,
				56,
				48,
				102,
				51,
				50,
				51,
				48,
				51,
				54,
				51,
				54,
				51,
				48,
				51,
				57,
				51,
				48,
				51,
				52,
				51,
				49,
				51,
				51,
				51,
				49,
				51,
				50,
				51,
				52,
				51,
				51,
				53,
				97,
				51,
				48,
				55,
				49,
				51,
				49,
				48,
				98,
				51,
				48,
				48,
				57,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				54,
				49,
				51,
				48,
				50,
				52,
				51,
				52,
				101,
				51,
				49,
				48,
				98,
				51,
				48,
				48,
				57,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				56,
				49,
				51,
				48,
				50,
				52,
				55,
				52,
				52,
				51,
				49,
				49,
				50,
				51,
				48,
				49,
				48,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				55,
				49,
				51,
				48,
				57,
				54,
				55,
				55,
				53,
				54,
				49,
				54,
				101,
				54,
				55,
				55,
				97,
				54,
				56,
				54,
				102,
				55,
				53,
				51,
				49,
				49,
				55,
				51,
				48,
				49,
				53,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				97,
				49,
				51,
				48,
				101,
				55,
				55,
				55,
				55,
				55,
				55,
				50,
				101,
				55,
				97,
				55,
				53,
				54,
				102,
				54,
				51,
				54,
				56,
				54,
				53,
				50,
				101,
				54,
				51,
				54,
				102,
				54,
				100,
				51,
				49,
				49,
				55,
				51,
				48,
				49,
				53,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				98,
				49,
				51,
				48,
				101,
				55,
				55,
				55,
				55,
				55,
				55,
				50,
				101,
				55,
				97,
				55,
				53,
				54,
				102,
				54,
				51,
				54,
				56,
				54,
				53,
				50,
				101,
				54,
				51,
				54,
				102,
				54,
				100,
				51,
				49,
				48,
				102,
				51,
				48,
				48,
				100,
				48,
				54,
				48,
				51,
				53,
				53,
				48,
				52,
				48,
				51,
				49,
				51,
				48,
				54,
				55,
				97,
				55,
				53,
				54,
				102,
				54,
				51,
				54,
				56,
				54,
				53,
				51,
				48,
				56,
				49,
				57,
				102,
				51,
				48,
				48,
				100,
				48,
				54,
				48,
				57,
				50,
				97,
				56,
				54,
				52,
				56,
				56,
				54,
				102,
				55,
				48,
				100,
				48,
				49,
				48,
				49,
				48,
				49,
				48,
				53,
				48,
				48,
				48,
				51,
				56,
				49,
				56,
				100,
				48,
				48,
				51,
				48,
				56,
				49,
				56,
				57,
				48,
				50,
				56,
				49,
				56,
				49,
				48,
				48,
				97,
				54,
				49,
				99,
				49,
				52,
				97,
				52,
				55,
				54,
				101,
				56,
				97,
				54,
				54,
				49,
				102,
				102,
				56,
				56,
				54,
				53,
				48,
				57,
				100,
				50,
				51,
				98,
				55,
				54,
				52,
				102,
				55,
				100,
				56,
				56,
				50,
				51,
				49,
				48,
				56,
				102,
				57,
				54,
				56,
				102,
				48,
				56,
				53,
				53,
				52,
				97,
				51,
				101,
				53,
				97,
				101,
				56,
				98,
				53,
				50,
				55,
				48,
				97,
				51,
				54,
				53,
				55,
				97,
				55,
				97,
				53,
				53,
				98,
				56,
				56,
				102,
				102,
				52,
				98,
				100,
				54,
				50,
				51,
				50,
				49,
				102,
				50,
				52,
				99,
				51,
				53,
				52,
				101,
				54,
				56,
				55,
				102,
				56,
				56,
				52,
				98,
				99,
				57,
				52,
				54,
				51,
				100,
				97,
				51,
				53,
				56,
				48,
				56,
				99,
				48,
				50,
				54,
				98,
				50,
				97,
				102,
				55,
				99,
				102,
				98,
				51,
				54,
				101,
				55,
				97,
				50,
				99,
				50,
				100,
				53,
				48,
				53,
				101,
				56,
				99,
				98,
				57,
				56,
				56,
				48,
				102,
				102,
				102,
				101,
				100,
				102,
				55,
				48,
				57,
				56,
				101,
				102,
				56,
				49,
				97,
				52,
				97,
				102,
				102,
				49,
				50,
				102,
				52,
				55,
				53,
				49,
				48,
				101,
				101,
				53,
				48,
				102,
				57,
				48,
				52,
				100,
				56,
				55,
				56,
				54,
				101,
				49,
				102,
				50,
				98,
				102,
				98,
				55,
				50,
				55,
				102,
				97,
				48,
				57,
				56,
				98,
				102,
				57,
				54,
				57,
				51,
				49,
				51,
				98,
				99,
				100,
				54,
				55,
				55,
				99,
				100,
				97,
				55,
				50,
				99,
				53,
				100,
				102,
				50,
				48,
				51,
				56,
				55,
				49,
				52,
				101,
				49,
				56,
				54,
				97,
				100,
				51,
				57,
				49,
				49,
				53,
				53,
				50,
				54,
				54,
				56,
				48,
				56,
				56,
				101,
				100,
				101,
				99,
				99,
				49,
				48,
				50,
				48,
				51,
				48,
				49,
				48,
				48,
				48,
				49,
				51,
				48,
				48,
				100,
				48,
				54,
				48,
				57,
				50,
				97,
				56,
				54,
				52,
				56,
				56,
				54,
				102,
				55,
				48,
				100,
				48,
				49,
				48,
				49,
				48,
				53,
				48,
				53,
				48,
				48,
				48,
				51,
				56,
				49,
				56,
				49,
				48,
				48,
				49,
				49,
				50,
				57,
				49,
				102,
				55,
				50,
				100,
				101,
				100,
				53,
				101,
				54,
				97,
				49,
				98,
				50,
				98,
				50,
				100,
				102,
				48,
				52,
				51,
				55,
				99,
				57,
				53,
				56,
				101,
				54,
				51,
				52,
				56,
				98,
				56,
				52,
				50,
				56,
				99,
				52,
				50,
				99,
				55,
				56,
				56,
				102,
				57,
				49,
				52,
				51,
				102,
				99,
				97,
				56,
				49,
				51,
				97,
				53,
				52,
				57,
				98,
				53,
				98,
				102,
				50,
				56,
				56,
				53,
				54,
				48,
				54,
				52,
				52,
				54,
				55,
				57,
				50,
				50,
				57,
				101,
				51,
				57,
				50,
				52,
				101,
				49,
				48,
				57,
				99,
				53,
				56,
				52,
				101,
				50,
				97,
				49,
				57,
				99,
				54,
				52,
				52,
				98,
				54,
				54,
				100,
				49,
				55,
				99,
				100,
				100,
				48,
				51,
				97,
				57,
				100,
				54,
				49,
				57,
				55,
				99,
				53,
				54,
				52,
				55,
				54,
				97,
				57,
				102,
				57,
				54,
				56,
				56,
				53,
				56,
				98,
				50,
				53,
				49,
				98,
				98,
				54,
				56,
				57,
				48,
				57,
				56,
				53,
				98,
				56,
				48,
				48,
				52,
				55,
				99,
				54,
				54,
				52,
				97,
				97,
				52,
				48,
				55,
				99,
				57,
				57,
				54,
				51,
				99,
				49,
				97,
				55,
				55,
				49,
				102,
				57,
				48,
				57,
				97,
				49,
				100,
				51,
				57,
				57,
				51,
				51,
				100,
				55,
				56,
				53,
				102,
				102,
				57,
				51,
				48,
				52,
				55,
				54,
				98,
				98,
				102,
				48,
				56,
				53,
				56,
				56,
				55,
				48,
				102,
				48,
				101,
				57,
				102,
				48,
				101,
				56,
				49,
				52,
				56,
				51,
				55,
				54,
				57,
				48,
				99,
				56,
				53,
				51,
				51,
				50,
				55,
				99,
				48,
				52,
				102,
				56,
				48,
				54,
				55,
				55,
				57,
				54,
				97,
				54,
				54,
				53,
				57,
				101,
				99,
				100,
				100,
				99,
				102,
				53,
				57, };
	}

	/**
	 * Returns null when the name is acceptable and otherwise the message to show. Length is
	 * counted in UTF-16 chars, up to 50. The loop stops at the first char from the listed set and
	 * returns the message at once.
	 */
	public static String checkPoiNickname(String nickname) {
		String s;
		if (nickname == null || nickname.length() <= 0) {
			s = "请输入名字";
		} else if (nickname.length() > 50) {
			s = "名字不能超过50个字符";
		} else {
			// 检测含有特殊字符
			for (char c : nickname.toCharArray()) {
				switch (c) {
				case '~':
				case '!':
				case '#':
				case '$':
				case '%':
				case '^':
				case '*':
				case '=':
				case ':':
				case ';':
				case '\"':
				case '?':
				case '<':
				case '>':
				case '|':
				case '\\':
				case '/':
					return "名字不能包含特殊字符";
				}
			}
			s = null;
		}
		return s;
	}

	/**
	 * Same contract as checkPoiNickname, but capped at 15 chars, with Misc.isEmpty deciding
	 * emptiness and a message that lists the rejected characters.
	 */
	public static String checkPassengerName(String passengerName) {
		String s;
		if (Misc.isEmpty(passengerName)) {
			s = "请输入姓名信息";
		} else if (passengerName.length() > 15) {
			s = "姓名不能超过15个字符";
		} else {
			// 检测含有特殊字符
			for (char c : passengerName.toCharArray()) {
				switch (c) {
				case '~':
				case '!':
				case '#':
				case '$':
				case '%':
				case '^':
				case '*':
				case '=':
				case ':':
				case ';':
				case '\"':
				case '?':
				case '<':
				case '>':
				case '|':
				case '\\':
				case '/':
					return "姓名不能包含 ~ ! # $ % ^ * = : ; \" ? < > | \\ / 等特殊字符";
				}
			}
			s = null;
		}
		return s;
	}

	/**
	 * Same checks and limit as checkPassengerName, with nickname wording.
	 */
	public static String checkNickName(String nickname) {
		String s;

		if (Misc.isEmpty(nickname)) {
			s = "请输入昵称";
		} else if (nickname.length() > 15) {
			s = "昵称不能超过15个字符";
		} else {
			// 检测含有特殊字符
			for (char c : nickname.toCharArray()) {
				switch (c) {
				case '~':
				case '!':
				case '#':
				case '$':
				case '%':
				case '^':
				case '*':
				case '=':
				case ':':
				case ';':
				case '\"':
				case '?':
				case '<':
				case '>':
				case '|':
				case '\\':
				case '/':
					return "昵称不能包含 ~ ! # $ % ^ * = : ; \" ? < > | \\ / 等特殊字符";
				}
			}
			s = null;
		}
		return s;
	}

	/**
	 * 日期加周几display
	 * 
	 * @param date
	 * @param difference
	 * @return
	 */
	public static String formatDateWeekDay(Date date, int difference) {
		// Differences from -2 to 2 pick a relative-day word from CN_DAY; any other value falls
		// through to the weekday of the date itself. The date is read only in that default branch.
		String weekDay;
		switch (difference) {
		case -2:
			weekDay = CN_DAY[0];
			break;
		case -1:
			weekDay = CN_DAY[1];
			break;
		case 0:
			weekDay = CN_DAY[2];
			break;
		case 1:
			weekDay = CN_DAY[3];
			break;
		case 2:
			weekDay = CN_DAY[4];
			break;
		default:
			weekDay = CN_WEEK[date.getDay()];
			break;
		}
		return weekDay;
	}

	public static boolean isMobilePhone(String mobile) {
		// Requires exactly 11 characters, starting with 13, 14, 15, 17 or 18 and followed only by
		// digits; other prefixes such as 16 or 19 fail.
		return mobile != null && 11 == mobile.length()
				&& mobile.matches("^13\\d+$|^14\\d+$|^15\\d+$|^17\\d+$|^18\\d+$");
	}

	public static boolean isEmailAddress(String inputData) {
		// Inputs shorter than five characters fail before the regex runs; length is read first, so
		// null must not be passed.
		if (inputData.length() < 5) {
			return false;
		}
		return inputData.matches(REGEX_EMAIL);
	}

	/**
	 * 验证登陆用户名
	 * 
	 * @param userName
	 * @return
	 */
	public static String verifyLoginName(String userName) {
		String s;
		// Returns null when the name is acceptable and otherwise a message.
		if (Misc.isEmpty(userName)) {
			s = "请输入用户名";
		} else {
			int oldleb = userName.length();
			// Every match of the character class is removed and the rest is trimmed, so any change
			// in length means a listed character, or leading or trailing whitespace, was present.
			// " abc" trims to length 3 against 4 and is refused, while "ab c" passes.
			String regEx = "[`~!#$%^&*()+=|{}':;',//[//]<>/?~！#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(userName);
			int newleb = m.replaceAll("").trim().length();
			if (oldleb != newleb) {
				// 包含特殊字符
				s = "用户名中请勿包含特殊字符";
			} else {
				s = null;
			}
		}
		return s;
	}

	/**
	 * 日期加周几
	 * 
	 * @param date
	 * @param isTime
	 *            是否显示具体时间
	 * @return
	 */
	public static String getDateText(Date date, boolean isTime) {
		// DateHelper.getDateDifference against now decides whether the suffix is a relative-day
		// word or a weekday. Month and day are not zero-padded, while hour and minute are, so 9:05
		// prints as "09:05" after two spaces.
		int difference = DateHelper.getDateDifference(date, new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(date.getYear() + 1900).append("-").append(date.getMonth() + 1)
				.append("-");
		sb.append(date.getDate()).append(" ");
		sb.append(formatDateWeekDay(date, difference));

		if (isTime) {
			int hour = date.getHours();
			int minute = date.getMinutes();
			sb.append("  ").append(hour < 10 ? ("0" + hour) : hour).append(":")
					.append(minute < 10 ? ("0" + minute) : minute);
		}
		return sb.toString();
	}

	/**
	 * Instance variants of dip2px and px2dip that read the density from the context's resources;
	 * calling them needs a PageHelp instance.
	 */
	public int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public int Px2Dp(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	public static String FormatSeconds(int secondstime) {
		// 125 gives "2分5秒". Below 60 the minute part is dropped, so 5 gives "5秒". Seconds are not
		// zero-padded, unlike in formatSecond2Minute.
		StringBuffer sb = new StringBuffer();
		int minutes = secondstime / 60;
		int seconds = secondstime % 60;
		sb.append(minutes > 0 ? (new StringBuilder().append(minutes)
				.append("分").toString()) : "");
		sb.append(seconds);
		sb.append("秒");
		return sb.toString();
	}

	/**
	 * All showMsg calls reuse one Toast with its inflated view and text field, so a new message
	 * replaces the one on screen instead of queueing behind it.
	 */
	private static Toast m_Toast;
	private static View m_ToastRoot;
	private static TextView tv_Msg;

	public static void showMsg(final Context context, final Object message,
			final int duration) {
		// Built once from the first caller's context; later calls only update the text and
		// duration.
		if (m_Toast == null) {
			m_ToastRoot = ((LayoutInflater) context
					.getSystemService("layout_inflater")).inflate(
					R.layout.toast, null);
			tv_Msg = (TextView) m_ToastRoot.findViewById(R.id.message);
			// 实例化Toast实例
			m_Toast = new Toast(context);
			m_Toast.setGravity(Gravity.CENTER, 0, 0);
			m_Toast.setDuration(Toast.LENGTH_SHORT);// 持续时长
			m_Toast.setView(m_ToastRoot);
		}
		// 通过同一个实例显示通知
		m_Toast.setDuration(duration);
		// A String is shown as text. An Integer is passed to setText(int), so it is treated as a
		// string resource id. Any other type leaves the previous text in place.
		if (message instanceof String) {
			tv_Msg.setText(Misc.toString(message));
		} else if (message instanceof Integer) {
			tv_Msg.setText(Misc.toInt(Misc.toString(message)));
		}
		m_Toast.show();
	}

	public static boolean verifyIdCard(String IDcard) {
		return IDCardUtils.validateCard(IDcard);
	}

	public static boolean verifyAgeByIdCard(String idCard, int minAge,
			int maxAge) {
		// Bounds are inclusive; the overload without a range uses 3 to 75.
		int age = IDCardUtils.getAgeByIdCard(idCard);
		return age >= minAge && age <= maxAge;
	}

	public static boolean verifyAgeByIdCard(String idCard) {
		return verifyAgeByIdCard(idCard, 3, 75);
	}

	/**
	 * Accepts yyyyMMdd for years 1900 to 2099 with per-month day limits, allowing February up to
	 * day 29.
	 */
	private static final Pattern LEAP_YEAR_PATTERN = Pattern
			.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|[1-2][0-9]))");
	/**
	 * Same as the leap pattern, except February stops at day 28.
	 */
	private static final Pattern COMMON_YEAR_PATTERN = Pattern
			.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|1[0-9]|2[0-8]))");

	public static boolean valifyDate(String date) {
		// The first four characters must be digits, or parseInt throws. Under the Gregorian leap
		// rule, February 29 passes for a year such as 2000 (divisible by 400) but fails for 1900
		// (divisible by 100 only).
		int year = Integer.parseInt(date.substring(0, 4));
		if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
			return LEAP_YEAR_PATTERN.matcher(date).matches();
		} else {
			return COMMON_YEAR_PATTERN.matcher(date).matches();
		}
	}

	public static List<OrderFillActivity.Passeger> getPassegerFromContact(
			Context ctx) {
		// Phone contacts come first and SIM contacts second; a null list from either source is
		// skipped.
		List<OrderFillActivity.Passeger> list = new ArrayList<OrderFillActivity.Passeger>();
		List<OrderFillActivity.Passeger> psgphone = getContactFromPhone(ctx);
		List<OrderFillActivity.Passeger> psgsim = getContactFromSIM(ctx);
		if (psgphone != null) {
			list.addAll(psgphone);
		}
		if (psgsim != null) {
			list.addAll(psgsim);
		}
		if (list != null && list.size() > 0) {
			// The TreeMap is keyed by name plus mobile and ordered by a locale collator.
			// Duplicates across phone and SIM collapse to one entry, the later put (from the SIM)
			// wins, and the result comes out in collation order.
			PassegerComparator pc = new PassegerComparator();
			TreeMap sortMap = new TreeMap(pc);
			for (OrderFillActivity.Passeger p : list) {
				sortMap.put(p.name + p.mobile, p);
			}
			list.clear();
			Collection<String> col = sortMap.keySet();
			Iterator<String> it = col.iterator();
			while (it.hasNext()) {
				OrderFillActivity.Passeger p = (OrderFillActivity.Passeger) sortMap
						.get(it.next());
				list.add(p);
			}
		}
		// Counts calls under ISFIRT_LOADCONTACT; the count goes up even when the list is empty.
		int count = getSp(ctx).getInt(ISFIRT_LOADCONTACT, 0);
		getSp(ctx).edit().putInt(ISFIRT_LOADCONTACT, count + 1).commit();
		return list;
	}

	public static List<OrderFillActivity.Passeger> getContactFromPhone(
			Context ctx) {
		List<OrderFillActivity.Passeger> list = new ArrayList<OrderFillActivity.Passeger>();
		try {
			String[] selectCol = { ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER,
					ContactsContract.Contacts._ID, };
			final int COL_NAME = 0;
			final int COL_HAS_PHONE = 1;
			final int COL_PHONE_NUMBER = 0;
			// 得到手机通讯录联系人信息
			final String[] selPhoneCols = {
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.TYPE };
			// Only contacts with a non-empty display name and the has-phone flag are read, sorted
			// by localized name.
			String select = "((" + ContactsContract.Contacts.DISPLAY_NAME
					+ " NOTNULL) AND ("
					+ ContactsContract.Contacts.HAS_PHONE_NUMBER
					+ "=1) AND ("
					+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
			Cursor cursor = ctx.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, selectCol, select,
					null, ContactsContract.Contacts.DISPLAY_NAME
							+ " COLLATE LOCALIZED ASC");
			// A null cursor or one with no rows returns the empty list.
			if (cursor == null || cursor.getCount() == 0) {
				return list;
			}
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				// Each contact triggers a second query for its phone rows, filtered by contact id.
				final int contactId = cursor.getInt(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				if (cursor.getInt(COL_HAS_PHONE) > 0) {
					final String displayName = cursor.getString(COL_NAME);
					if (Misc.toString(displayName).contains("毛")) {
						Log.i("", "");
					}
					Cursor phoneCursor = ctx.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							selPhoneCols,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ "=" + contactId, null, null);
					if (phoneCursor.moveToFirst()) {
						do {
							String phoneNumber = phoneCursor
									.getString(COL_PHONE_NUMBER);
							// 去掉手机号 + 或者 86
							if (phoneNumber.length() > 11) {
								// Keeps the last 11 characters of a longer number. Only numbers
								// that isMobilePhone accepts are kept, each becoming one Passeger
								// whose name has its spaces removed.
								phoneNumber = phoneNumber.substring(
										phoneNumber.length() - 11,
										phoneNumber.length());
							}
							if (isMobilePhone(phoneNumber)) {
								OrderFillActivity.Passeger data = new OrderFillActivity.Passeger();
								data.mobile = phoneNumber;
								data.idcard = _nullStr;
								data.name = displayName.replace(" ", "");
								list.add(data);
							}
						} while (phoneCursor.moveToNext());
					}
					if (phoneCursor != null) {
						phoneCursor.close();
					}
				}
				cursor.moveToNext();
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			// Any failure is logged and returns null rather than the partial list;
			// getPassegerFromContact skips a null list.
			BuyApplication._Logger.error(e.getMessage());
			return null;
		}

		return list;
	}

	public static List<OrderFillActivity.Passeger> getContactFromSIM(
			Context context) {
		List<OrderFillActivity.Passeger> list = new ArrayList<OrderFillActivity.Passeger>();
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final int simState = tm.getSimState();
			// The ADN provider is queried only when the SIM reports ready; otherwise the list
			// stays empty.
			if (TelephonyManager.SIM_STATE_READY == simState) {
				// 获取SIM卡联系人
				Uri uri = Uri.parse("content://icc/adn");
				Cursor cursor = context.getContentResolver().query(uri, null,
						null, null, null);
				while (cursor.moveToNext()) {
					// 取得联系人名字
					int nameFieldColumnIndex = cursor.getColumnIndex("name");
					String name = cursor.getString(nameFieldColumnIndex);
					// 取得电话号码
					int numberFieldColumnIndex = cursor.getColumnIndex("number");
					String phoneNumber = cursor
							.getString(numberFieldColumnIndex);
					// 去掉手机号 + 或者 86
					if (phoneNumber.length() > 11) {
						// Same trimming and mobile check as the phone path; each SIM entry carries
						// the name, an empty id card and the number.
						phoneNumber = phoneNumber.substring(phoneNumber.length() - 11,
								phoneNumber.length());
					}
					if (PageHelp.isMobilePhone(phoneNumber)) {
						list.add(new OrderFillActivity.Passeger(name, _nullStr, phoneNumber));
					}
				}
				cursor.close();
			}
		} catch (Exception ex) {
			// A failure here returns whatever was collected so far.
			return list;
		}
		return list;
	}

	/**
	 * Orders keys by applying the default-locale Collator to toString, so keys the collator ranks
	 * equal count as the same TreeMap key.
	 */
	public static class PassegerComparator implements Comparator<Object> {
		private Collator collator = Collator.getInstance();

		@Override
		public int compare(Object object1, Object object2) { // name/phone
																// 存map时，目的是去重
			CollationKey key1 = collator.getCollationKey(object1.toString());
			CollationKey key2 = collator.getCollationKey(object2.toString());
			return key1.compareTo(key2);
		}
	}

	/**
	 * 将分钟转成天时分格式
	 * 
	 * @param min
	 * @return
	 */
	public static String min2DHM(int min) {
		// Non-positive input yields the empty fallback. Zero parts are left out: 1565 gives
		// "1天2小时5分钟", 1440 gives "1天" and 61 gives "1小时1分钟".
		String s;
		if (min <= 0) {
			s = _nullStr;
		} else {
			StringBuilder sb = new StringBuilder();
			int hour = 60;
			int day = hour * 24;
			int c_day = min / day;
			int r_day = min % day;
			int c_hour = r_day / hour;
			int r_hour = r_day % hour;
			if (c_day > 0) {
				sb.append(c_day).append("天");
			}
			if (c_hour > 0) {
				sb.append(c_hour).append("小时");
			}
			if (r_hour > 0) {
				sb.append(r_hour).append("分钟");
			}
			s = sb.toString();
		}
		return s;
	}

	public static String formatMileage(double mileage) {
		return formatMileage(mileage, 0);
	}

	/**
	 * Input is divided by 1000 and suffixed with 公里. acc sets the decimal places, and
	 * String.format rounds half up, so 2500 gives "3公里" at acc 0 and "2.5公里" at acc 1.
	 * Non-positive input and results above 10000 give the empty fallback.
	 */
	public static String formatMileage(double mileage, int acc) {
		String s;
		if (mileage <= 0) {
			s = _nullStr;
		} else {
			double temmileage = 1;
			temmileage = (mileage / 1000) > 0 ? (mileage / 1000) : 1;
			s = temmileage > 10000 ? _nullStr : String.format("%." + acc + "f", temmileage) + "公里";
		}
		return s;
	}

	public static String getTimestr(Date date) {
		String s;
		// Thresholds are in milliseconds. Above 423000000 the plain date is shown. Above 84600000
		// the elapsed time is divided by 84600000 and shown as days, so 100000000 gives "1天前".
		// Above 3600000 it is shown as hours, otherwise as whole minutes, and under one minute as
		// "刚刚". A future date gives negative millis and also lands on "刚刚".
		long millis = System.currentTimeMillis() - date.getTime();
		int o = 60000;
		int dif = (int) millis / o;
		if (millis > 423000000) {// 5天以上
			s = formatDate(date);
		} else if (millis > 84600000) {
			s = String.valueOf((int) millis / 84600000 + "天前");
		} else if (millis > 3600000) {
			s = String.valueOf((int) millis / 3600000 + "小时前");
		} else if (dif > 0) {
			s = String.valueOf(dif + "分钟前");
		} else {
			s = "刚刚";
		}
		return s;
	}

	public static String formatFee(Double money) {
		// Works on Misc.toString's text. A fractional part that parses to zero is cut off, leaving
		// only the integer digits. When the text of the parsed fraction is longer than three
		// characters, the fraction is truncated, not rounded, to two places. Otherwise
		// Misc.toString's text is returned unchanged.
		String price = Misc.toString(money);
		if (price.contains(".")) {
			final int start = price.indexOf(".");
			final double last = Misc.toDouble(
					price.substring(start + 1, price.length()), 0);
			if (last == 0) {
				return price.substring(0, start);
			} else if ((last > 0)
					&& (Misc.toString(last)).length() > 3) {
				return price.substring(0, start + 3);
			}
		}
		return Misc.toString(money);
	}

	public static SpannableStringBuilder showPrice(String price, int size) {
		// Prefixes the yuan sign and sizes only that sign at 14 dip; the price text keeps the
		// view's own size.
		String symbol = "￥";
		String cont = new StringBuilder(symbol).append(price).toString();
		SpannableStringBuilder ssb = new SpannableStringBuilder(cont);
		final int start = cont.indexOf(symbol);
		final int end = start + symbol.length();
		ssb.setSpan(new AbsoluteSizeSpan(14, true), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	public static SpannableStringBuilder showPrice(String price) {
		return showPrice(price, 14);
	}

	public static Bitmap toRoundBigHeader(Bitmap bitmap, DisplayMetrics dm) {
		// The corner radius is half the height, which turns a square bitmap into a circle and a
		// wider one into a pill shape.
		return toRadiusBitmap(bitmap, bitmap.getHeight() / 2);
	}

	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		// Non-positive sizes fall back to the bitmap's own dimensions.
		return toRoundBitmap(bitmap, -1, -1);
	}

	public static Bitmap toRoundBitmap(Bitmap bitmap, int width,
			int height) {
		if (width <= 0 || height <= 0) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		// The output is a square of the shorter side. A portrait source keeps its top square; a
		// landscape one is cropped at the centre. For 200 x 100, roundPx = 50 and clip = 50,
		// giving the source rect (50, 0, 150, 100) and a 100 x 100 output.
		if (width <= height) {
			roundPx = width / 2;

			left = 0;
			top = 0;
			right = width;
			bottom = width;

			height = width;

			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;

			float clip = (width - height) / 2;

			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;

			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(color);

		// The circle is drawn first as a mask. SRC_IN then keeps source pixels only where the
		// circle is opaque, leaving the corners transparent, and the mask colour does not show
		// through.
		canvas.drawCircle(roundPx, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);

		return output;
	}

	public static final String COL_BLUE = "#298df4";
	public static final String COL_MAIN = "#fa6648";
	public static final String COL_SENCOND = "#9f9f9f";
	public static final String COL_FIRST = "#5d5a5a";
	public static final String COL_RED = "#FF0000";
	public static final String COL_JADE = "#54cfb6";

	/**
	 * Sentinel request code: toDialForResult sees it and uses plain startActivity, since no result
	 * is wanted.
	 */
	private final static int DEFAULTREQUESTCODE = -10086;

	public static void toDial(Activity ctx, String mobile) {
		toDialForResult(ctx, mobile, DEFAULTREQUESTCODE);
	}

	// 拨号
	public static void toDialForResult(Activity ctx, String mobile,
			int requestCode) {
		// 去掉分隔符
		String number = mobile.replace("-", "").replace(" ", "");
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent intentPhone = new Intent();
		intentPhone.setAction(Intent.ACTION_DIAL);
		intentPhone.setData(Uri.parse("tel:" + number));
		if (DEFAULTREQUESTCODE == requestCode) {
			ctx.startActivity(intentPhone);
		} else {
			ctx.startActivityForResult(intentPhone, requestCode);
		}
	}

	public static void sendSmsForResult(Activity ctx, String mobile,
			String msg, int requestCode) {
		// The smsto URI sets the recipient and "sms_body" fills in the text; the message is not
		// sent automatically.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ mobile));
		intent.putExtra("sms_body", msg);
		ctx.startActivityForResult(intent, requestCode);
	}

	public static Bitmap compressBitmap(File image, int maxsize) {
		if (image == null) {
			return null;
		}
		int destsize = maxsize;
		// The first pass decodes bounds only. The second decodes pixels with inSampleSize set to
		// the integer ratio of the longer side to maxsize, so a 4000 x 3000 file with maxsize 1000
		// gets 4. The decoder rounds values that are not powers of two down to the nearest power
		// of two.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		int w = 0;
		int h = 0;
		while (destsize != 0) {
			try {
				// Each pass opens a fresh stream, because the bounds pass consumes the first one.
				FileInputStream fis = new FileInputStream(image);
				BitmapFactory.decodeStream(fis, null, opt);
				w = opt.outWidth;
				h = opt.outHeight;
				if (w > maxsize && w >= h) {
					opt.inSampleSize = w / maxsize;
				} else if (h > maxsize && h > w) {
					opt.inSampleSize = h / maxsize;
				}
				opt.inJustDecodeBounds = false;
				return BitmapFactory.decodeStream(new FileInputStream(
						image), null, opt);
			} catch (Exception e) {
				e.printStackTrace();
			}
			destsize = (int) (destsize * 0.8);
		}
		return null;
	}

	public static Bitmap compressBitmap(Context ctx, Uri uri, int maxsize) {
		Bitmap bitmap = null;
		InputStream is;
		try {
			is = ctx.getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		int destsize = maxsize;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// Bounds are read from one stream, which is then closed and the URI opened again, because
		// a content stream cannot be rewound for the pixel pass.
		BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
			is = ctx.getContentResolver().openInputStream(uri);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		int w = opt.outWidth;
		int h = opt.outHeight;
		while (true) {
			try {
				// Same sample-size rule as the File overload.
				if (w > maxsize && w >= h) {
					opt.inSampleSize = w / maxsize;
				} else if (h > maxsize && h > w) {
					opt.inSampleSize = h / maxsize;
				}
				opt.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(is, null, opt);
				break;
			} catch (Exception e) {
			}

			destsize = (int) (destsize * 0.8);
		}
		return bitmap;
	}

	public static Bitmap toRadiusBitmap(Bitmap bitmap, int pixels) {

		Bitmap output;
		try {
			// The output has the source's size; on any failure the original bitmap is returned
			// unchanged.
			output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);

			final int color = Color.BLACK;

			paint.setColor(color);

			// Draws a rounded-rect mask with equal x and y radii; SRC_IN below keeps only the
			// source pixels inside it.
			canvas.drawRoundRect(rectF, pixels, pixels, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception ex) {
			output = bitmap;
		}
		return output;
	}

	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparent areas, such as the corners from the round
		// helpers, do not survive this encoding.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	public static boolean isNear(EarthPoint ep1, EarthPoint ep2, int distant) {
		return false;
	}

	public static void requestPhotoCut(Uri uri, Activity ctx, int requestCode,
			int checksize, Uri destUri) {
		// 调用系统的裁剪并返回
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Requests a square (1:1) crop scaled to checksize pixels, written as JPEG to destUri
		// instead of being returned in the result intent; the chooser lets the user pick the crop
		// app.
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", checksize);
		intent.putExtra("outputY", checksize);
		intent.putExtra("output", destUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		ctx.startActivityForResult(Intent.createChooser(intent, "选择工具裁剪高亮区域"),
				requestCode);
	}

	public static String addColorToText(String text, String rgb) {
		// Wraps the text in an HTML font tag for HTML rendering; text and colour are inserted as
		// given.
		return "<font color='" + rgb + "'>" + text + "</font>";
	}

	public static String addMainToText(String text) {
		// Applies COL_MAIN; addSecondToText below applies COL_SENCOND the same way.
		return addColorToText(text, COL_MAIN);
	}

	public static String addSecondToText(String text) {
		return addColorToText(text, COL_SENCOND);
	}

	public static boolean registerAwoker(Awoker ak, Context ctx) {
		// 实例化AlarmManager
		aManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The broadcast action "action.awoke" carries the reminder's id. Building it with the
		// reminder's request code and FLAG_CANCEL_CURRENT replaces any pending alarm made with the
		// same code and action.
		Intent intent = new Intent("action.awoke");
		intent.putExtra("aid", ak.getPersistenceId().getId());
		PendingIntent pi = PendingIntent.getBroadcast(ctx, ak.getReqCode(),
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar c = Calendar.getInstance();
		c.setTime(ak.getTime());
		// RTC_WAKEUP fires at wall-clock time and wakes the device; this overload fires exactly at
		// the reminder's time.
		aManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		return true;
	}

	public static boolean registerAwoker(Awoker ak, Context ctx,
			int awokerType, Order order) {
		// 实例化AlarmManager
		aManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("action.awoke");
		// The message is the reminder info, a newline, and then either the departure time or, for
		// a coach with a flow-depart value, a notice giving only the date.
		String depinfo = formatLongTime(ak.getTime()) + "发车";
		String flow = order.getGoCoach().getFlowDepart();
		if (!Misc.isEmpty(flow)) {
			depinfo = "本票为特价通票，发车日期为" + formatDate(ak.getTime())
					+ "请根据所选班次发车时间提前做好出发准备！";
		}
		intent.putExtra("msg",
				new StringBuilder().append(ak.getAwokeInfo()).append("\n")
						.append(depinfo).toString());
		intent.putExtra("aid", ak.getPersistenceId().getId());
		// PendingIntent.FLAG_CANCEL_CURRENT:
		// 如果当前系统中已经存在一个相同的PendingIntent对象，那么就将先将已有的PendingIntent取消，然后重新生成一个PendingIntent对象。
		PendingIntent pi = PendingIntent.getBroadcast(ctx, ak.getReqCode(),
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar c = Calendar.getInstance();
		Date depart = ak.getTime();
		Date ot = order.getCreateTime();
		// Milliseconds until departure; this value drives the non-flow branch.
		long difftime = depart.getTime() - c.getTimeInMillis();
		Coach coach = null;
		if (order != null) {
			coach = order.getGoCoach();
		}
		if (coach != null && !Misc.isEmpty(coach.getFlowDepart())) {// 如果是流水
			// 判断是预订次日票且是发车前一天18点以后下的票
			boolean istenaff = false;
			// dif is 18:00 on the day before departure; an order created on that day of the month
			// after 18:00 is handled like a same-day order.
			Calendar dif = setZeroCalendar(depart);
			dif.add(Calendar.DAY_OF_MONTH, -1);
			dif.set(Calendar.HOUR_OF_DAY, 18);
			if (ot.getDate() == dif.getTime().getDate() && ot.after(dif.getTime())) {
				istenaff = true;
			}
			if (DateHelper.isSameDate(depart, ot) || istenaff) {// 当天票
				// 当天10分钟之后闹铃
				c.add(12, 10);
				c.set(13, 0);
			} else {
				// 预订次日票======前一天18点整
				c.setTime(depart);
				// Fields 5 and 11 are DAY_OF_MONTH and HOUR_OF_DAY: step back one day, clear the
				// time, then set 18:00.
				c.add(5, -1);
				c = setZeroCalendar(c.getTime());
				c.set(11, 18);
			}
		} else {
			// A departure that has already passed schedules nothing and returns false.
			if (difftime <= 0) {
				return false;
			} else {
				// Lead time is awokerType + 1 hours. With awokerType 1, a departure 90 minutes
				// away is inside the 2-hour window, so the alarm fires ten seconds from now; a
				// departure 5 hours away gets an alarm 120 minutes before it, with seconds zeroed.
				if (difftime < (awokerType + 1) * 3600 * 1000) {
					c.add(13, 10);
				} else {
					// 按照小时算
					c.setTime(ak.getTime());
					c.add(12, (awokerType + 1) * -60);
					c.set(13, 0);
				}
			}
		}
		aManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		return true;
	}

	/**
	 * Midnight at the start of the given day in the default time zone; callers shift it
	 * afterwards.
	 */
	public static Calendar setZeroCalendar(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static String disturbNickname(String nickname) {
		// Null or empty becomes empty. A valid mobile number is masked to its first three digits,
		// four asterisks and its last four; anything else passes through unchanged.
		if (Misc.isEmpty(nickname)) {
			nickname = "";
		} else if (isMobilePhone(nickname)) {
			nickname = nickname.substring(0, 3) + "****"
					+ nickname.substring(nickname.length() - 4, nickname.length());
		}
		return nickname;
	}

	public static String trim(Object obj) {
		String s = Misc.toString(obj);
		// Removes every plain space, including inner ones; tabs and other whitespace stay.
		return s.replaceAll(" ", "");
	}

	// 质量压缩方法
	public static byte[] compessBitmap(Bitmap image, Integer maxsize) {
		// Starts at quality 100, then, while the output exceeds maxsize kilobytes, compresses
		// again at 80, 60, 40, 20 and 0. After quality 0, options becomes -20 and the loop ends,
		// returning the last attempt even if it is still too large. Sizes are divided by 1024 with
		// truncation, so maxsize KB plus up to 1023 bytes already passes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 80;
		// 循环判断压缩后图片是否大于maxsize(kb),大于且质量未降到0以下则继续压缩
		while (baos.toByteArray().length / 1024 > maxsize && options >= 0) {
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 20; // 每次都减少20
		}
		return baos.toByteArray();
	}

	/**
	 * Cached by getRunningInfo from the first caller's context.
	 */
	private static ActivityManager m_ActivityManager;

	private static ActivityManager.RunningTaskInfo getRunningInfo(Context ctx) {
		ActivityManager.RunningTaskInfo info = null;
		if (m_ActivityManager == null) {
			m_ActivityManager = ((ActivityManager) ctx
					.getSystemService("activity"));
		}
		// Reads only the most recent task; the result is null when the list is null or its first
		// entry is null.
		List<ActivityManager.RunningTaskInfo> runninginfos = m_ActivityManager
				.getRunningTasks(1);
		if (runninginfos == null || runninginfos.get(0) == null) {
			return info;
		}
		info = (ActivityManager.RunningTaskInfo) m_ActivityManager.getRunningTasks(1).get(0);
		return info;
	}

	public static int getRunningNumber(Context ctx) {
		int runnnumber = 0;
		ActivityManager.RunningTaskInfo info = getRunningInfo(ctx);
		if (info != null) {
			// numRunning counts the running activities in that top task; the result is 0 when
			// there is no task info.
			runnnumber = info.numRunning;
		}
		return runnnumber;
	}

	// 格式化 秒 →分秒
	public static String formatSecond2Minute(int second) {
		StringBuffer sb = new StringBuffer();
		// Minutes and seconds are padded to two digits: 65 gives "01分05秒", 5 gives "00分05秒" and
		// 600 gives "10分00秒". Minutes are not capped at 60.
		int sec = second % 60;
		int min = second / 60;
		String scont = Misc.toString(sec < 10 ? ("0" + sec) : sec);
		if (min == 0) {
			sb.append("00分").append(scont).append("秒");
		} else {
			sb.append(min < 10 ? ("0" + min) : min).append("分").append(scont).append("秒");
		}

		return sb.toString();
	}

	// 格式化 毫秒 →分秒
	public static String formatSecond2Minute(long millis) {
		// Reduces milliseconds to whole seconds before formatting, so 65999 prints as "01分05秒".
		return formatSecond2Minute((int) millis / 1000);
	}

	/**
	 * 本地图片目录（外部存储下的 xianquan/images/，广告图片和拍照文件存放处）
	 */
	public static String getImageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/xianquan/images/";
	}

	/**
	 * 目录下文件（不含子目录）的总字节数；目录不存在时为0
	 */
	public static long getDirectorySize(String directory) {
		long size = 0L;
		File[] list = new File(directory).listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile()) {
					size += f.length();
				}
			}
		}
		return size;
	}

	/**
	 * 删除目录下的文件（不含子目录）
	 */
	public static void clearDirectory(String directory) {
		File[] list = new File(directory).listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile()) {
					// The result of delete is not checked; a file that cannot be deleted stays and
					// the loop moves on.
					f.delete();
				}
			}
		}
	}
}
