/*
 * Builds and owns the app's shared back end: the public and per-user SQLite databases, the mapper
 * and persister registries, the remote transport and invoker, the background task executor, and
 * one service object per service interface. The constructor wires these in a fixed order, so that
 * each part exists before the parts that need it. initPersonal must run after login to open the
 * user's database and rebind persisters to it; destroyPersonal and destroy tear the state down in
 * reverse. The invoker filter classifies remote failures and feeds network activity back into
 * markNetworkLastActivity. That method drives the executor's availability and idle events, which
 * gate queued tasks through isReady.
 */
package com.norsato.chezhang;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.norsato.CacheController;
import com.norsato.ImageFactory;
import com.norsato.SysConfig;
import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.activity.impl.ActivityServiceImpl;
import com.norsato.chezhang.advertise.AdvertiseService;
import com.norsato.chezhang.advertise.impl.AdvertiseServiceImpl;
import com.norsato.chezhang.company.CompanyService;
import com.norsato.chezhang.company.impl.CompanyServiceImpl;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.impl.SnsServiceImpl;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.system.impl.SystemserviceImpl;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.ticket.impl.TicketServiceImpl;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.chezhang.traffic.impl.TrafficServiceImpl;
import com.norsato.chezhang.user.AddressFriend;
import com.norsato.chezhang.user.OAuthAccount;
import com.norsato.chezhang.user.RewardLog;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserConfig;
import com.norsato.chezhang.user.UserService;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.chezhang.user.impl.UserServiceImpl;
import com.norsato.mobile.counter.MobileCounter;
import com.norsato.mobile.persistence.RemotePersistent;
import com.norsato.mobile.persistence.RemotePersister;
import com.norsato.mobile.persistence.SqlitePersister;
import com.norsato.mobile.remote.Invoker;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Request;
import com.norsato.mobile.remote.Response;
import com.norsato.mobile.remote.ServerException;
import com.norsato.mobile.remote.Transport;
import com.norsato.tern.Counter;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.ShareCacheFlusher;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.util.BackgroundExecutor;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 主服务类。主要功能<br/>
 * <ul>
 * <li>提供业务服务对象</li>
 * <li>管理用户数据库</li>
 * <li>提供持久对象</li>
 * <li>管理图片</li> 
 * </ul>
 */
public class DataSource implements Destroyable {
	
	public static final String SHARE_URL="http://share.example/sns/wxshare/";
	
	static DataSource _DataSource;

	/**
	 * Fallbacks that loadProperties applies when the bundled properties file is missing,
	 * unreadable or leaves a key empty.
	 */
	@SuppressWarnings("hiding")
	static String LOCAL_CHANNEL = "TEXT"; 
	@SuppressWarnings("hiding")
	static String LOCAL_APK_NAME = "chezhang";
	@SuppressWarnings("hiding")
	static String LOCAL_URL = "http://x.service.example:1260/sns/a.m";
	@SuppressWarnings("hiding")
	static String LOCAL_PULL_URL = "http://p01.service.example:1251/sns/p.m";
	@SuppressWarnings("hiding")
	static String LOCAL_RES_URL = "http://r.service.example:1260/sns/r.m";
	
	/**
	 * 网络静止
	 */
	static final int NETWORK_IDLE_PERIOD = 1000 * 60;
	/**
	 * 网络断开
	 */
	static final int NETWORK_OFFLINE = -1;
	/**
	 * 数据源内部同步锁
	 */
	static final Object _lock = new Object();
	
	/**
	 * 映射器
	 */
	MapperSet m_Mappers = new MapperSet();
	/**
	 * 持久保存
	 */
	PersisterSet m_Persisters = new PersisterSet(m_Mappers);
	/**
	 * 服务
	 */
	Map<String, Object> m_Services = new HashMap<String, Object>();
	/**
	 * 缓存
	 */
	ShareCacheFlusher m_Cache;
	/**
	 * 远程调用
	 */
	Invoker m_Invoker;
	/**
	 * 运行事务器
	 */
	final BackgroundExecutorExt m_TaskExecutor;
	/**
	 * 数据库
	 */
	SQLiteDatabase m_PublicDb;
	/**
	 * 私有数据库（属于个人）
	 */
	SQLiteDatabase m_PrivateDb;
	/**
	 * 图片工厂
	 */
	ImageFactory m_ImageFactory;
	/**
	 * 远程调用传输接口
	 */
	Transport m_Transport;
	/**
	 * 数据计数器
	 */
	MobileCounter m_Counter;
	/**
	 * 版本
	 */
	String m_Version;
	/**
	 * Read from the Application-Name property, with LOCAL_APK_NAME as the fallback, and passed to
	 * the transport.
	 */
	String m_ApkName;
	/**
	 * Read from the Popularize-Channel property, with LOCAL_CHANNEL as the fallback, and passed to
	 * the transport.
	 */
	String m_Channel;
	/**
	 * 调用服务地址
	 */
	String m_ServiceUrl;
	/**
	 * 拉服务地址
	 */
	String m_ServicePullUrl;
	/**
	 * 资源地址
	 */
	String m_ServiceResUrl;
	
	/**
	 * 网络处理队列
	 */
	Runnable m_NetworkIdle;
	/**
	 * 网络最后活动时间
	 */
	long m_NetworkLastActivity;

	/**
	 * The constructor casts the Application to BuyApplication, so any other Application subclass
	 * fails there with a ClassCastException.
	 */
	BuyApplication m_AppContext;

	/**
	 * 构造函数
	 * @param application
	 */
	DataSource(Application application) {
		Shutdown.register(this);
		m_AppContext = (BuyApplication) application;
		m_TaskExecutor = new BackgroundExecutorExt(3, 16);
		m_ImageFactory = new ImageFactory(m_AppContext);
		
		// init opens chief.db before anything uses m_PublicDb, and loadProperties must finish
		// before the Transport is built, because the transport takes the URLs and version it sets.
		init();
		loadProperties();
	
		m_Transport = new Transport(application, m_ServiceUrl, m_ServicePullUrl, m_ServiceResUrl,"$android_client@app.example"
				, null, getDeviceId(), getScreen(application), getVersion());
		
		m_Transport.setChannel(getChannel());
		m_Transport.setApkName(getApkName());
		
		// m_InvokerFilter is a field initializer, so it already exists when the constructor body
		// reaches setFilter.
		m_Invoker = new Invoker(getMappers(), m_Transport, m_ImageFactory);
		m_Invoker.setFilter(m_InvokerFilter);

		// The counter needs the public database from init, the invoker and the executor. The
		// services below are created after it, so each implementation receives a DataSource whose
		// transport, invoker and counter are already set.
		m_Counter = new MobileCounter(m_PublicDb, "android", m_Invoker, m_TaskExecutor);
		m_Counter.setFlushInterval(300);
		m_Counter.setSyncInterval(120);

		// 创建服务对象
		m_Services.put(UserService.class.getName(), new UserServiceImpl(this));
		m_Services.put(SystemService.class.getName(), new SystemserviceImpl(this));
		m_Services.put(TrafficService.class.getName(), new TrafficServiceImpl(this));
		m_Services.put(SnsService.class.getName(), new SnsServiceImpl(this));
		m_Services.put(ActivityService.class.getName(), new ActivityServiceImpl(this));
		m_Services.put(TicketService.class.getName(), new TicketServiceImpl(this));
		m_Services.put(AdvertiseService.class.getName(), new AdvertiseServiceImpl(this));
		m_Services.put(CompanyService.class.getName(), new CompanyServiceImpl(this));

		m_CacheController = CacheController.getInstance();

	}
	
	
	/**
	 * 配置服务实例对象
	 * @return
	 */
	public CacheController getCacheController() {
		return m_CacheController;
	}
	/**
	 * 配置服务实例对象
	 */
	private  CacheController  m_CacheController;


	/**
	 * 创建新的数据源
	 */
	@SuppressWarnings("deprecation")
	public static DataSource newInstance(Application activity) {
		// Each call builds a complete new instance, opening chief.db and creating a new executor.
		// The result is not stored in _DataSource.
		return new DataSource(activity);
	}
	
	/**
	 * 初始化。这里打开共同部分数据库
	 */
	void init() {
		// chief.db holds everything that is not tied to a user; m_PublicDb keeps this handle until
		// destroy closes it.
		SQLiteDatabase db = m_AppContext.openOrCreateDatabase("chief.db"
				, Context.MODE_PRIVATE, null);

		// 创建共用部分系统数据库。
		db.beginTransaction();
		// The sys_config table is a key/value store keyed by id, read and written by
		// getSystemConfig and setSystemConfig.
		db.execSQL("CREATE TABLE IF NOT EXISTS sys_config " //
				+ "(id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
		db.setTransactionSuccessful();
		db.endTransaction();
		m_PublicDb = db; // 设置系统数据库为共用数据库。

		// 创建缓存
		DelayFlusher flusher = new DelayFlusher();
		flusher.setDelay(300);
		// destroyPersonal recreates the cache with these same arguments and the same 300 delay, so
		// both places must change together.
		m_Cache = new ShareCacheFlusher(32, 1073742848);
		m_Cache.setFlusher(flusher);
	}
	
	/**
	 * 初始化用户数据库，并根据用户名切换相应的数据库。
	 * @param user
	 */
	public synchronized void initPersonal(User user) {
		// Switching users closes the previous user's database, flushes the cache and cleans up the
		// persisters before the new database opens.
		if(m_PrivateDb != null) {
			// 需要先关闭之前的数据库
			destroyPersonal();
		}
		BuyApplication._Logger.info("初始用户数据库:" + user);
		// The database file is chosen per user by getUserDbName, so each account keeps separate
		// private tables.
		SQLiteDatabase db = m_AppContext.openOrCreateDatabase(getUserDbName(user), Context.MODE_PRIVATE, null);

		db.beginTransaction();
		// user_config mirrors sys_config's layout and backs setUserConfig and getUserConfig.
		db.execSQL("CREATE TABLE IF NOT EXISTS user_config " //
			+ "(id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
		db.setTransactionSuccessful();
		db.endTransaction();
		m_PrivateDb = db;
		
		// 需要转换数据库
		
		if(m_Services.get(TicketService.class.getName()) == null) {			
			((UserServiceImpl)getService(UserService.class)).updateRegisterPersister();
			m_Services.put(TicketService.class.getName(), new TicketServiceImpl(this));
			
			TicketServiceImpl service =  (TicketServiceImpl)getService(TicketService.class);
			service.updateRegisterPersister();
			
		}else {
			((UserServiceImpl)getService(UserService.class)).updateRegisterPersister();
			
			((TicketServiceImpl)getService(TicketService.class)).updateRegisterPersister();
			((SnsServiceImpl)getService(SnsService.class)).updateRegisterPersister();
			
			// changeDb receives both handles, so each persister can pick the database that matches
			// its class. The onEvent call that follows lets queued executor tasks that wait for
			// this event run.
			for(Persister<?> ps: m_Persisters.getPersisters()){
				((SqlitePersister<?>)ps).changeDb(db, m_PublicDb);
			}
		}
		//数据源开始动作
		m_TaskExecutor.onEvent(1073741824);
	}
	
	/**
	 * 取用户数据库名
	 * @param user
	 * @return
	 */
	public static String getUserDbName(User user) {
		// The name comes from the ordinal of the user's persistence id; an ordinal of 42 gives
		// "user42.db".
		return "user" + user.getPersistenceId().getOrdinal() + ".db";
	}
	
	/**
	 * 关闭本地的持久化管理
	 */
	public void destroyPersonal() {
		// Pending cache writes are flushed before cleanup, so they reach the old database before
		// it closes. A fresh cache then replaces the old one for persisters created afterwards.
		if(m_Cache != null){
			m_Cache.flush();
			m_Cache.cleanup();
			DelayFlusher flusher = new DelayFlusher();
			flusher.setDelay(300);
			m_Cache = new ShareCacheFlusher(32, 1073742848);
			m_Cache.setFlusher(flusher);
		}
		if(m_Persisters != null) {
			m_Persisters.cleanup();
		}
		// m_PrivateDb is reset to null, which makes setUserConfig a no-op, makes getUserConfig and
		// isLogin answer null and false, and gives persisters created in this state a null
		// database.
		if(m_PrivateDb != null) {
			new StringBuilder().append("关闭用户数据库:").append(m_PrivateDb.getPath());
			m_PrivateDb.close();
			m_PrivateDb = null;
		}
	}
	
	
	/**
	 * 返回设备ID
	 * @return
	 */
	public String getDeviceId() {
		// Identifiers are tried in order: telephony device id, the ro.serialno system property,
		// then ANDROID_ID. Each failure is logged and the next source is tried; an empty string is
		// returned when all fail.
		try {
			TelephonyManager tm = (TelephonyManager) m_AppContext.getSystemService(
					Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			if(id != null && id.length() > 0) {
				return id;
			}
		}catch(Exception e) {
			BuyApplication._Logger.warn(e.toString(), e);
		}
		
		
		@SuppressWarnings("rawtypes")
		Class clazz = null;
		// 通过系统设置
		try {
			// android.os.SystemProperties is reached by reflection; if the class cannot be loaded,
			// the serial-number attempts are skipped.
			clazz = Class.forName("android.os.SystemProperties");
		}catch(Exception e) {
			BuyApplication._Logger.warn(e.toString(), e);
		}
		
		if(clazz != null) {
			
			// 获取Serialno
			try {
				@SuppressWarnings("unchecked")
				Method method = clazz.getMethod("get", String.class, String.class);
				String sn = (String)method.invoke(clazz, "ro.serialno", "");
				if(sn != null && sn.length() > 0) {
					return sn;
				}
			}catch(Exception e) {
				BuyApplication._Logger.warn(e.toString(), e);
			}
			
			try {
				// 按下标取反射方法再次读取Serialno
				Method[] methods = clazz.getMethods();
				Object[] params = new Object[] {"ro.serialno", ""};
				String sn = (String)methods[2].invoke(clazz, params);
				if(sn != null && sn.length() > 0) {
					return sn;
				}
			}catch(Exception e) {
				BuyApplication._Logger.warn(e.toString(), e);
			}
		}
		
		// 使用Android的Id
		String id = Settings.Secure.getString(m_AppContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// ANDROID_ID is the last identifier tried before giving up.
		if(id != null && id.length() > 0) {
			return id;
		}
		
		return "";
	}
	
	/**
	 * 获取屏幕大小
	 * @param activity
	 */
	@SuppressWarnings("deprecation")
	private String getScreen(Application activity) {
		// Produces width x height in physical pixels, for example "1080x1920", for the transport.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		String screen = new StringBuilder(String.valueOf(dm.widthPixels)).append("x")
			.append(dm.heightPixels).toString();
		return screen;
	}
	
	/**
	 * 销毁。
	 */
	@Override
	public synchronized void destroy() {
		// BuyApplication.quit and the shutdown hook both call this; the second call finds it done.
		if(m_PublicDb == null) {
			return;
		}
		// The personal side is closed first, because destroyPersonal flushes the cache into
		// databases that must still be open.
		destroyPersonal();
		m_PublicDb.close();
		m_PublicDb = null;
	}
	
	/**
	 * 取服务对象
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
		// Services are keyed by their interface's class name. An unregistered interface yields
		// null, and a wrong type fails only at the caller's assignment, because the cast is
		// unchecked.
		return (T)m_Services.get(clazz.getName());
	}
	
	/**
	 * 创建持久化设置
	 * @param clazz
	 * @param mapper
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <E extends Persistent> Persister<E> createPersister(Class<E> clazz
			, Mapper<E> mapper) {
		// 设置映射器
		m_Mappers.regsiter(mapper, clazz);
		// The mapper is registered before the persister, so packing and unpacking for this class
		// works as soon as the persister exists.
		SQLiteDatabase db;
		// 按类设置数据库
		if (Order.class.equals(clazz) || UsualPassenger.class.equals(clazz) || BookOrder.class.equals(clazz) 
				|| OAuthAccount.class.equals(clazz) || SystemMessage.class.equals(clazz) || ChatRecord.class.equals(clazz) 
				|| RewardLog.class.equals(clazz)|| ConsultTalk.class.equals(clazz)
				|| CommentParams.class.equals(clazz)) {
			// These classes are per-user and go to the private database. Until initPersonal runs,
			// m_PrivateDb is null here, and initPersonal later rebinds persisters through
			// changeDb.
			db = m_PrivateDb;
		} else {
			db = m_PublicDb;
		}
		// The table name is the class's simple name, and every persister shares m_Cache.
		SqlitePersister<E> persist = 
				new SqlitePersister<E>(mapper, db, clazz.getSimpleName(), m_Cache);
		// 设置持久化对象使用的数据库名
		m_Persisters.regsiter(clazz, persist);
		return persist;
	}

	/**
	 * 创建远程持久化设置
	 * @param clazz
	 * @param mapper
	 * @return
	 */
	public <E extends RemotePersistent<E>> Persister<E> createRemotePersister(Class<E> clazz
			, Mapper<E> mapper) {
		// 设置映射器
		m_Mappers.regsiter(mapper, clazz);
		// The private-class list here differs from createPersister's: AddressFriend is private
		// only here, while BookOrder, RewardLog and CommentParams are private only there.
		SQLiteDatabase db;
		// 按类设置数据库
		if (Order.class.equals(clazz) || UsualPassenger.class.equals(clazz) || AddressFriend.class.equals(clazz) || OAuthAccount.class.equals(clazz) || SystemMessage.class.equals(clazz)
				|| ChatRecord.class.equals(clazz)|| ConsultTalk.class.equals(clazz)) {
				// As in createPersister, this is null before initPersonal has run.
				db = m_PrivateDb;
			} else {
				db = m_PublicDb;
			}
		// RemotePersister also receives the invoker, so these objects can be fetched through the
		// remote channel as well as stored locally.
		SqlitePersister<E> persist = 
				new RemotePersister<E>(mapper, db, clazz.getSimpleName(), m_Invoker, m_Cache);
		// 设置持久化对象使用的数据库名
		m_Persisters.regsiter(clazz, persist);
		return persist;
	}
	
	
	/**
	 * 返回持久化对象存储器
	 * @param clazz
	 * @return
	 */
	public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
		// Returns whatever m_Persisters has registered for the class; persisters are added by
		// createPersister and createRemotePersister.
		return m_Persisters.getPersister(clazz);
	}
	
	/**
	 * 取得句柄对象
	 * @param id
	 * @return
	 */
	public <E extends Persistent> E getObject(String id) {
		// Looks the object up across all registered persisters by its id string.
		return m_Persisters.get(id);
	}
	
	/**
	 * 取得句柄对象
	 * @param uuid
	 * @return
	 */
	public <E extends Persistent> E getObject(UniteId uuid) {
		// Same lookup as getObject(String), using the id carried by the UniteId.
		return m_Persisters.get(uuid.getId());
	}
	
	/**
	 * 返回映射集
	 * @return
	 */
	public MapperSet getMappers() {
		return m_Mappers;
	}
	
	/**
	 * 取存储器
	 * @return
	 */
	public PersisterSet getPersisters() {
		return m_Persisters;
	}
	
	/**
	 * 远程调用
	 * @return
	 */
	public Invoker getInvoker() {
		return m_Invoker;
	}
	
	/**
	 * 取应用上下文
	 * @return
	 */
	public BuyApplication getAppContext() {
		return m_AppContext;
	}
	
	public ImageFactory getImageFactory() {
		return m_ImageFactory;
	}
	
	/**
	 * 删除图片
	 * @param img
	 */
	public boolean deleteImage(String img) {
		// Deletes a file in the app's private file storage by name; false means nothing was
		// deleted.
		boolean ok = m_AppContext.deleteFile(img);
		return ok;
	}
	
	/**
	 * 设置系统值
	 * @param name
	 * @param value
	 */
	public void setSystemConfig(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("content", value);
		values.put("lastupdate", Misc.formatCompactGMT(new Date()));

		// Update first and insert only when no row matched. The first call for a name updates 0
		// rows and inserts a row with the id; later calls overwrite content and lastupdate in
		// place.
		int update = m_PublicDb.update("sys_config", values, "id=?", new String[] {
				name
		});

		if (update == 0) {
			values.put("id", name);
			m_PublicDb.insert("sys_config", null, values);
		}
	}

	/**
	 * 取系统值
	 * @param name
	 * @return
	 */
	public SysConfig getSystemConfig(String name) {
		// Only content and lastupdate are selected, so column 0 is the value and column 1 the
		// compact GMT timestamp.
		Cursor c = m_PublicDb.query("sys_config", new String[] {
			"content","lastupdate"	
		}, "id=?", new String[] {
				name
		}, null, null, null);
		try {
			// A missing key returns null, and the cursor is closed on every path through the
			// finally block.
			if(c.moveToFirst()) {
				String content = c.getString(0);
				Date lastUpdate = Misc.parseDate(c.getString(1));
				return new SysConfig(name, content,lastUpdate);
			}
			return null;
		}finally {
			c.close();
		}
	}
	
	/**
	 * 设置用户值
	 * @param name
	 * @param value
	 */
	public void setUserConfig(String name, String value) {
		// Without a logged-in user database the value is silently dropped.
		if(m_PrivateDb == null) {
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put("content", value);
		values.put("lastupdate", Misc.formatCompactGMT(new Date()));

		int update = m_PrivateDb.update("user_config", values, "id=?", new String[] {
				name
		});

		if (update == 0) {
			values.put("id", name);
			m_PrivateDb.insert("user_config", null, values);
		}
	}

	/**
	 * 取用户值
	 * @param name
	 * @return
	 */
	public UserConfig getUserConfig(String name) {
		// Returns null both when no user database is open and when the key is absent.
		if(m_PrivateDb == null) {
			return null;
		}
		
		Cursor c = m_PrivateDb.query("user_config", new String[] {
			"content","lastupdate"	
		}, "id=?", new String[] {
				name
		}, null, null, null);
		try {
			if(c.moveToFirst()) {
				String content = c.getString(0);
				Date lastUpdate = Misc.parseDate(c.getString(1));
				return new UserConfig(name, content,lastUpdate);
			}
			return null;
		}finally {
			c.close();
		}
	}
	
	/**
	 * 设置账户
	 * @param account
	 * @param passcode
	 */
	public void setAuth(String account, String passcode) {
		// Credentials live only in the transport; later remote calls pick them up from there.
		m_Transport.setAccount(account);
		m_Transport.setPasscode(passcode);
	}
	
	/**
	 * 取数据量统计
	 * @return
	 */
	public Counter getCounter() {
		return m_Counter;
	}
	
	/**
	 * 取版本
	 * @return
	 */
	public String getVersion() {
		return m_Version;
	}
	
	public String getChannel() {
		return m_Channel;
	}
	
	public String getApkName() {
		return m_ApkName;
	}
	
	/**
	 * 配置。
	 */
	private void loadProperties() {
		try {
			// 读取服务地址
			Properties props = new Properties();
			// A missing asset makes open throw, so control skips to the catch block and every
			// field falls back to its default below.
			InputStream in = m_AppContext.getAssets().open("xianquan.properties");
			if(in != null) {
				props.load(in);
				in.close();
				// 版本
				String ver = props.getProperty("Implementation-Version");
				if(ver != null && ver.length() > 0) {
					m_Version = ver;
				}else {
					BuyApplication._Logger.warn("Not find Implementation-Version in xianquan.properties");
				}
				// URL1, URL2 and URL3 feed the call, pull and resource addresses; the defaults
				// below replace them when they are null or empty.
				m_ServiceUrl = props.getProperty("URL1");
				m_ServicePullUrl = props.getProperty("URL2");
				m_ServiceResUrl = props.getProperty("URL3");
				m_Channel = props.getProperty("Popularize-Channel");
				m_ApkName = props.getProperty("Application-Name");
			}
		} catch (IOException e) {
			BuyApplication._Logger.warn(e.toString(), e);
		}
	
		// Version falls back to "1.0.0" when the property is absent, empty or the file could not
		// be read.
		if(m_Version == null) {
			m_Version = "1.0.0";
		}

		if(m_ServiceUrl == null || m_ServiceUrl.length() == 0) {
			m_ServiceUrl = LOCAL_URL;
		}
		if(m_ServicePullUrl == null || m_ServicePullUrl.length() == 0) {
			m_ServicePullUrl = LOCAL_PULL_URL;
		}
		
		if(Misc.isEmpty(m_ServiceResUrl)){
			m_ServiceResUrl = LOCAL_RES_URL;
		}
		
		if(Misc.isEmpty(m_Channel)){
			m_Channel = LOCAL_CHANNEL;
		}
		
		if(Misc.isEmpty(m_ApkName)){
			m_ApkName = LOCAL_APK_NAME;
		}
	}
	
	/**
	 * 页面文件名
	 */
	private String m_PageRecordName = "page.rcd";
	/**
	 * 页面输出流
	 */
	private FileOutputStream m_RcdOutput;
	
	/**
	 * 保存入口记录
	 * @param page
	 */
	public void saveRecord(String page) {
		// saveRecord, getRecord and deleteRecord all lock the same object, so the shared output
		// stream is never closed while another thread writes.
		synchronized(m_PageRecordName) {
			try {
				if(m_RcdOutput == null) {
					// The stream is opened lazily in append mode and kept open between calls.
					// getRecord and deleteRecord close it so that the next save reopens it.
					m_RcdOutput = m_AppContext.openFileOutput(m_PageRecordName, Context.MODE_APPEND);
				}
				// Each entry is one UTF-8 line of the form page, tab, compact GMT time. A null
				// page is written as "null".
				m_RcdOutput.write(
					new StringBuilder(String.valueOf(page)).append("\t").append(Misc.formatCompactGMT(new Date()))
						.append("\n").toString()
					.getBytes("utf-8"));
			} catch (IOException e) {
				BuyApplication._Logger.warn(e.toString(), e);
				// After a write error the stream is dropped, so the next call opens a new one.
				closeRcdOutputStream();
			}
		}
	}
	
	/**
	 * 读取入口记录（GZIP压缩后返回）
	 * @return
	 */
	public byte[] getRecord() {
		synchronized(m_PageRecordName) {
			byte[] result = null;
			// 关闭输出流
			closeRcdOutputStream();
			try {
				// The append stream was closed just above, so all written lines are on disk. A
				// missing file throws here, and null is returned.
				FileInputStream is = m_AppContext.openFileInput(m_PageRecordName);
				byte[] b = new byte[1024];
				ByteArrayOutputStream aos = new ByteArrayOutputStream();
				// 新建一个压缩输出流
				GZIPOutputStream gos = new GZIPOutputStream(aos);
				// Copies the file through the GZIP stream in 1024-byte chunks and builds the
				// compressed bytes in memory.
				int len = is.read(b);
				// read为read()方法的重载，为读取相应长度的字节并装入b中
				while (-1 != len) {
					gos.write(b, 0, len);
					// 写入压缩输出流，相当于一个管道
					len = is.read(b);
				}
				// finish runs before toByteArray so that the GZIP trailer is in the returned
				// bytes; without it the data would be truncated.
				is.close();
				// 将输入流读完
				gos.finish();
				// 将流结束
				result = aos.toByteArray();
				gos.close();
				return result;
			} catch (IOException e) {
				BuyApplication._Logger.warn(e.toString(), e);
			}
			return result;
		}
	}
	
	/**
	 * 删除记录
	 * @return
	 */
	public boolean deleteRecord() {
		// Closing first means the next saveRecord starts a new file instead of writing to the
		// deleted one.
		synchronized(m_PageRecordName) {
			closeRcdOutputStream();
			return m_AppContext.deleteFile(m_PageRecordName);
		}
	}

	/**
	 * 关闭页面记录输出流
	 */
	public void closeRcdOutputStream() {
		// m_RcdOutput is cleared in the finally block even when close fails, so a broken stream is
		// never reused.
		if(m_RcdOutput != null) {
			try {
				m_RcdOutput.close();
			} catch (IOException e) {
				BuyApplication._Logger.warn(e.toString(), e);
			} finally {
				m_RcdOutput = null;
			}
		}
	}
	
	synchronized void markNetworkLastActivity() {
		// A timestamp of 0 (never online) or NETWORK_OFFLINE (set by the invoker filter on socket
		// errors) means offline. The first response after that restores a real time and fires
		// onNetworkAvailable.
		if(m_NetworkLastActivity <= 0) {
			// 从离线恢复到在线状态时才发回通知
			m_NetworkLastActivity = System.currentTimeMillis();
			onNetworkAvailable();
		}else if (m_TaskExecutor.isBackground()) {
			// 后台线程不应该改变网络的最后活动时间
			if(BuyApplication._Logger.isDebugEnabled()) {
				BuyApplication._Logger.debug("This is background task:" + Thread.currentThread());
			}
			return;
		}else {
			// Only foreground responses move the timestamp, so background traffic does not stop
			// the network from being counted as idle.
			m_NetworkLastActivity = System.currentTimeMillis();
		}
		// 加入网络monitor任务
		if(m_NetworkIdle == null) {
			// m_NetworkIdle ensures the monitor is scheduled only once. Each run checks
			// isNetworkIdle and fires onNetworkIdle when it is true.
			Runnable monitor = new Runnable() {
				@Override
				public void run() {
					if(DataSource.this.isNetworkIdle()) {
						onNetworkIdle();
					}
				}
			};
			m_NetworkIdle = monitor;
			m_TaskExecutor.execute(monitor, 0, NETWORK_IDLE_PERIOD
				, 15000);
		}
	}
	
	/**
	 * 通知网络空闲
	 */
	synchronized void onNetworkIdle() {
		// Passes the idle event value to the executor, so tasks waiting on it can run.
		if(BuyApplication._Logger.isDebugEnabled()) {
			BuyApplication._Logger.debug("onNetworkIdle...");
		}
		// 网络空闲
		m_TaskExecutor.onEvent(536870912);
	}

	/**
	 * 通知网络恢复
	 */
	synchronized void onNetworkAvailable() {
		if(BuyApplication._Logger.isDebugEnabled()) {
			BuyApplication._Logger.debug("onNetworkAvailable...");
		}
		// Passes the availability event value to the executor after an offline-to-online change.
		m_TaskExecutor.onEvent(268435456);
	}
	
	boolean isNetworkIdle() {
		// If the last activity was at 1,000,000 ms, the network counts as idle once the clock
		// passes 1,060,000. A value of 0 or -1 is never idle.
		return m_NetworkLastActivity > 0 && 
			m_NetworkLastActivity + NETWORK_IDLE_PERIOD < System.currentTimeMillis();
	}
	
	boolean isNetworkAvailable() {
		// Available means at least one response has been seen since start or since the last socket
		// error.
		return m_NetworkLastActivity > 0;
	}
	
	
	/**
	 * 底层线程调用的任务执行器
	 * @return
	 */
	public TaskExecutor getTaskExecutor() {
		return m_TaskExecutor;
	}
	
	/**
	 * 取服务Url
	 * @return
	 */
	public String getSerivceUrl(){
		return m_ServiceUrl;
	}
	
	/**
	 * 取拉服务地址
	 * @return
	 */
	public String getSerivcePullUrl() {
		return m_ServicePullUrl;
	}
	
	/**
	 * 取资源地址
	 * @return
	 */
	public String getServiceResUrl(){
		return m_ServiceResUrl;
	}
	
	/**
	 * Returns the content property of caption.properties, or null when the asset is missing or
	 * unreadable.
	 */
	public String loadUpdatelog() {   //弹出框信息
		try {
			Properties props = new Properties();
			InputStream in = m_AppContext.getAssets().open("caption.properties");
			if(in != null) {
				props.load(in);
				in.close();
				String u = props.getProperty("content");
				// Properties.load decodes bytes as ISO-8859-1, so converting back to bytes and
				// decoding them as UTF-8 recovers UTF-8 text in the file.
				String s= new String(u.getBytes("ISO-8859-1"), "utf-8");
				if(s != null && s.length() > 0) {
					return s;
				}else {
					BuyApplication._Logger.warn("Not find content in caption.properties");
				}
			}
		} catch (IOException e) {
			BuyApplication._Logger.warn(e.toString(), e);
		}
		return null;

	}
	
	/**
	 * Extends the executor with option bits checked against DataSource's network state, so queued
	 * tasks can wait for availability or idleness.
	 */
	class BackgroundExecutorExt extends BackgroundExecutor {

		/**
		 * @param corePoolSize
		 * @param queueSize
		 */
		public BackgroundExecutorExt(int corePoolSize, int queueSize) {
			super(corePoolSize, queueSize);
		}
		

		public boolean isOption(int parent, int child) {
			// True when every bit of parent is also set in child. For example, parent 4096 with
			// child 4096|8192 gives true, and with child 8192 gives false.
			return parent == (parent&child);
		}
		
		@Override
		public boolean isReady(int options) {
			// A task flagged 16384 is never ready, one flagged 4096 needs isNetworkAvailable, and
			// one flagged 8192 needs isNetworkIdle. For example, 4096 while the timestamp is -1 is
			// not ready.
			return !isOption(16384, options) 
				&& (!isOption(4096, options) || isNetworkAvailable())
				&& (!isOption(8192, options) || isNetworkIdle())
				;
		}
		
		void onEvent(int options) {
			// Hands the event value to the base class's runTasks.
			runTasks(options);
		}

	}
	
	/**
	 * 是否已经登录，需要判断用户是否已经初始化好。 
	 * @return
	 */
	boolean isLogin(){
		boolean isLogin = false;
		// Logged in requires an open user database and a current user that reports itself valid;
		// either missing gives false.
		if(m_PrivateDb !=null && m_PrivateDb.isOpen()){
			SystemService service = getService(SystemService.class);
			User  user=service.getCurrentUser();
			if(user != null){
				isLogin =  user.isValidatable();
			}
		}
		return isLogin;
	}
	
	
	public void cleanup() {
		// Cleans up the persisters and the cache controller; the databases stay open.
		m_Persisters.cleanup();
		m_CacheController.cleanup();
	}
	
	/**
	 * 调用回调类，主要用于封装调用结果。
	 */
	Invoker.Filter m_InvokerFilter = new Invoker.Filter() {
		// Turns every remote failure into a Response carrying an error status rather than an
		// exception. errorCode records the category for the user notification sent in the finally
		// block.
		@Override
		public Response onError(Exception e, Request request) { 
			// errorCode stays 0 when a missing resource is not flagged isNotifyForbidden, so no
			// notification is sent then.
			int errorCode=0;
			try { 
				if(e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
					errorCode=2;
					// 服务连接超时
					return new Response(request.id, -61440, e.toString());
				}else if(e instanceof SocketException || e instanceof UnknownHostException
						|| e instanceof NoHttpResponseException) {
					// Socket and host failures also mark the network offline, so the next
					// successful response triggers onNetworkAvailable.
					errorCode=1;
					// 网络异常
					m_NetworkLastActivity = NETWORK_OFFLINE;
					return new Response(request.id, -61440, e.toString());
				}else if(e instanceof FileNotFoundException) {
					// 服务无效
					if(request.isNotifyForbidden()) {
						// Only requests marked isNotifyForbidden raise a notification for this
						// case.
						errorCode=5;
					}
					return new Response(request.id, -53248, e.toString()); 
				}else if(e instanceof ServerException) {
					errorCode=3;
					return new Response(request.id, -61440, e.toString());
				}else {
					errorCode=4;
					// 应用内部错误
					try {
						// 输出请求内容
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// For unexpected errors, the request is packed into a hex stream and
						// logged with the stack trace. If packing fails, only the exception is
						// logged.
						Serializer serializer = new HexSerializer(out);
						
						Packer packer = Packer.getInstance(getMappers());
						packer.begin(serializer);
						packer.push(request, Invoker.MAPPER_REQUEST);
						packer.commit();
						byte[] result = out.toByteArray();
						out.close();
						StringBuilder sb = new StringBuilder();
						sb.append("hex stream:");
						// At most the first 1024 bytes of the hex dump are logged.
						if(result.length > 1024) {
							sb.append(new String(result, 0, 1024));
						}else {
							sb.append(new String(result));
						}
						sb.append("\n");
						
						BuyApplication._Logger.error(Misc.printStackTrace(e, sb).toString());
					} catch (Exception x) {
						BuyApplication._Logger.error(e.toString(), e);
					}
					return new Response(request.id, -57344, e.toString());
				}
			}finally{
				
				//error type notify user 
	            if(errorCode!=0 && !m_TaskExecutor.isBackground() && request.isNotify() ){
	            	// This runs after the return value is built. It notifies only for a nonzero
	            	// category, a foreground thread and a request that asks for notification.
	            	m_AppContext.getErrorHandler().pushError(errorCode);
	            }
			}

		}

		@Override
		public Response onReqeust(Request request) {
			// Returns null for every request and adds no response before the call.
			return null;
		}

		@Override
		public Response onResponse(Response response, Request request) {
			// Every response, including error statuses, counts as network activity.
			markNetworkLastActivity();
			int size = request.parameters.length ;
			// A nonzero status is reported unless the last parameter is Parameter.UNNOTIFY. The
			// size check stops an empty parameter array from being indexed at -1.
			if(response.status != 0  && (
					size == 0 
					|| request.parameters[size-1] != Parameter.UNNOTIFY
			)) {//通知异常信息
				m_AppContext.getErrorHandler().pushError(Misc.toString(response.result));
			}
				return response;
		}
			
		};
		
}
