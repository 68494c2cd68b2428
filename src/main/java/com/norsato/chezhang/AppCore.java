/*
 * Central runtime core that opens the shared system database, reads server URLs, version, channel
 * and application name from a bundled properties asset with built-in fallbacks, builds the remote
 * client and sync manager, and registers one service implementation per interface. initUserSession
 * opens a per-user database and rebinds every entity table to it, closeUserSession flushes pending
 * writes and closes it, and destroy also closes the system database. registerEntity decides per
 * entity type whether its table lives in the user or the system database. Network activity reaches
 * touchActivity through RequestErrorHandler, IdleChecker raises F_QUIT after 60 idle seconds, and
 * Scheduler.canRun uses the same activity state to decide which tagged tasks may run.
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

import com.norsato.AppRuntime;
import com.norsato.FileStore;
import com.norsato.SettingEntry;
import com.norsato.chezhang.advertise.AdvertiseService;
import com.norsato.chezhang.advertise.impl.AdvertiseServiceImpl;
import com.norsato.chezhang.company.CarrierManager;
import com.norsato.chezhang.company.service.CarrierManagerImpl;
import com.norsato.chezhang.promo.PromoService;
import com.norsato.chezhang.promo.impl.PromoServiceImpl;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.sns.service2.SnsServiceImpl;
import com.norsato.chezhang.system.AppService;
import com.norsato.chezhang.system.account.AccountService;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.ticket.order.RemoteTicketService;
import com.norsato.chezhang.traffic.TrafficDataSource;
import com.norsato.chezhang.traffic.remote.RemoteTrafficQuery;
import com.norsato.chezhang.user.OAuthAccount;
import com.norsato.chezhang.user.RewardLog;
import com.norsato.chezhang.user.TimedEntry;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.chezhang.user.UserService;
import com.norsato.chezhang.user.data2.UserRepository;
import com.norsato.mobile.persistence.SqliteTable;
import com.norsato.mobile.remote.RemoteClient;
import com.norsato.mobile.remote.RequestConfig;
import com.norsato.mobile.sync.SyncManager;
import com.norsato.tern.EntityDefinition;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.EntityStore;
import com.norsato.tern.EntityTable;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.ext.DataFlusher;
import com.norsato.tern.ext.FlushPolicy;
import com.norsato.tern.util.AbstractTaskScheduler;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.ShutdownRegistry;
import com.norsato.tern.util.StringUtil;
import com.norsato.tern.util.TaskScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class AppCore implements Destroyable {
    static final Object lock = new Object();

    BuyApplication app;
    FileStore appStorage;
    Runnable idleTask;
    /**
     * Millisecond time of the last counted network response. 0 means none yet, and
     * RequestErrorHandler sets -1 on connection failures. Both count as inactive for isActive and
     * isIdleTimeout, and both make the next touchActivity act like a fresh start.
     */
    long lastActiveTime;

    /**
     * Keyed by the interface's fully qualified class name, so getService(X.class) finds only what
     * was put under X.class.getName().
     */
    Map services = new HashMap();
    MapperRegistry typeRegistry = new MapperRegistry();
    /**
     * Shares typeRegistry with the remote client, so a mapper registered in registerEntity is
     * known to both persistence and remote encoding.
     */
    EntityStore entityStore = new EntityStore(typeRegistry);
    /**
     * Replaced by a fresh instance whenever a user session closes. Tables built by registerEntity
     * are handed the instance that is current when they are created.
     */
    DataFlusher dataFlusher;
    RemoteClient.ResponseHandler requestListener = new RequestErrorHandler(this);

    RemoteClient remoteClient;
    SyncManager syncManager;
    RequestConfig requestConfig;
    /**
     * Each is read from the properties asset, and a null or empty value is replaced by the
     * matching static default at the end of the class.
     */
    String version,serverUrl1,serverUrl2,serverUrl3,serverUrl4,popularizeChannel,applicationName;	//service url
    private String pageFileName = "page.rcd";
    SQLiteDatabase userDb;
    SQLiteDatabase sysDb;
    AppRuntime runtime;
    /**
     * The inner Scheduler reads this core's lastActiveTime in canRun, so task gating follows
     * network activity.
     */
    final Scheduler scheduler;

    private AppCore(Application app) {
        ShutdownRegistry.register(this);

        this.app = (BuyApplication) app;
        this.scheduler = new Scheduler();

        appStorage = new FileStore(this.app);

        // This single database is shared by all users. Its sys_config table stores
        // id/content/lastupdate rows for saveSysConfig and loadSysConfig.
        SQLiteDatabase db = this.app.openOrCreateDatabase("chief.db", Context.MODE_PRIVATE, null);
        db.beginTransaction();
        db.execSQL("CREATE TABLE IF NOT EXISTS sys_config (id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
        // Marking success before endTransaction makes endTransaction commit the CREATE TABLE
        // rather than roll it back.
        db.setTransactionSuccessful();
        db.endTransaction();
        sysDb = db;

        // The flusher starts with the default policy. closeUserSession repeats the same setup each
        // time it replaces the flusher.
        FlushPolicy empty = new FlushPolicy();
        empty.useDefaults();
        dataFlusher = new DataFlusher((byte) 0);
        dataFlusher.setPolicy(empty);
        try {
            Properties prop = new Properties();
            // A missing asset throws IOException, which is caught below. All settings then stay
            // null and fall back to their defaults.
            InputStream input =
                    this.app.getAssets().open("xianquan.properties");
            if (input != null) {
                prop.load(input);
                input.close();
                // This local shadows the field, and only a non-empty value is copied into
                // this.version.
                String version = prop.getProperty("Implementation-Version");
                if (version != null && version.length() > 0) {
                    this.version = version;
                } else {
                    BuyApplication.logger.warn("Not find Implementation-Version in xianquan.properties");
                }

                serverUrl1 = prop.getProperty("URL1");
                serverUrl2 = prop.getProperty("URL2");
                serverUrl3 = prop.getProperty("URL3");
                serverUrl4 = prop.getProperty("URL4");
                popularizeChannel = prop.getProperty("Popularize-Channel");
                applicationName = prop.getProperty("Application-Name");

            }
        } catch (IOException e) {
            BuyApplication.logger.logWarning(e.toString(),e);
        }
        // Reached when the asset is missing, unreadable or has no version entry.
        if (version == null) {
            version = "1.0.0";
        }

        // Null and empty strings are treated the same, here and in the StringUtil.isEmpty checks
        // below.
        if(serverUrl1==null||serverUrl1.length()==0){
            serverUrl1 = defaultUrl1;
        }
        if(serverUrl2==null||serverUrl2.length()==0){
            serverUrl2 = defaultUrl2;
        }
        if(StringUtil.isEmpty(serverUrl3)){
            serverUrl3 = defaultUrl3;
        }
        if(StringUtil.isEmpty(serverUrl4)){
            serverUrl4 = defaultUrl4;
        }
        if(StringUtil.isEmpty(popularizeChannel)){
            popularizeChannel = defaultChannel;
        }
        if(StringUtil.isEmpty(applicationName)){
            applicationName = defaultAppName;
        }
        String deviceId = getDeviceId();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Width and height in pixels joined with an x, for example 1080 and 1920 give "1080x1920".
        String screenSize = String.valueOf(dm.widthPixels) + "x" + dm.heightPixels;
        requestConfig = new RequestConfig(app,serverUrl1,serverUrl2,serverUrl3,serverUrl4,"$android_chief@busapp.example",deviceId,screenSize,version);
        requestConfig.setPopularizeChannel(popularizeChannel);
        requestConfig.setApplicationName(applicationName);
        remoteClient = new RemoteClient(typeRegistry,requestConfig,appStorage);
        // Every error and response of the remote client goes through requestListener, which is how
        // network traffic updates lastActiveTime.
        remoteClient.setResponseHandler(requestListener);
        // The sync manager works on the system database and runs on this core's scheduler. prepare
        // is called before start.
        syncManager = new SyncManager(sysDb, "android", remoteClient, this.scheduler);
        syncManager.prepare();
        syncManager.start();

        // Services are created last, after the remote client, sync manager and registries exist,
        // and each receives this core.
        services.put(UserService.class.getName(), new UserRepository(this));
        services.put(AppService.class.getName(), new AccountService(this));
        services.put(TrafficDataSource.class.getName(), new RemoteTrafficQuery(this));
        services.put(SnsService.class.getName(), new SnsServiceImpl(this));
        services.put(PromoService.class.getName(), new PromoServiceImpl(this));
        services.put(TicketService.class.getName(), new RemoteTicketService(this));
        services.put(AdvertiseService.class.getName(), new AdvertiseServiceImpl(this));
        services.put(CarrierManager.class.getName(), new CarrierManagerImpl(this));

        runtime = AppRuntime.getInstance();
    }

    public final AppRuntime getRuntime() {
        return runtime;
    }


    /**
     * Builds a new core on every call, with its own databases, client and services. Nothing is
     * cached here.
     */
    public static AppCore create(Application app) {
        return new AppCore(app);
    }

    /**
     * Synchronized so two logins cannot open databases at the same time. Any open session is
     * closed, and so flushed, before the new database replaces it.
     */
    public final synchronized void initUserSession(User user) {
        if (userDb!=null) {
            closeUserSession();
        }
        BuyApplication.logger.info("初始用户数据库:" + user);
        // One file per user id key, for example key 42 gives "user42.db".
        String dbFile = "user" + user.getId().getKey() + ".db";
        SQLiteDatabase db = app.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);
        db.beginTransaction();
        db.execSQL("CREATE TABLE IF NOT EXISTS user_config (id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
        db.setTransactionSuccessful();
        db.endTransaction();

        userDb = db;
        // Without a ticket service, the user store is initialized and a new ticket service is
        // registered. Otherwise the existing services re-initialize and every existing table is
        // moved to the new database.
        if (services.get(TicketService.class.getName()) == null) {
            ((UserRepository) getService(UserService.class)).initStore();
            services.put(TicketService.class.getName(), new RemoteTicketService(this));
            ((RemoteTicketService) getService(TicketService.class)).initOrderMappers();
        } else {
            ((UserRepository) getService(UserService.class)).initStore();
            ((RemoteTicketService)getService(TicketService.class)).initOrderMappers();

            ((SnsServiceImpl)getService(SnsService.class)).initialize();

            // Tables registered earlier still point at the previous user database, or at null
            // before any login. switchDatabase rebinds them to the new user database and the
            // system database.
            for(EntityTable t:(Collection<EntityTable>) entityStore.tables()){
                SqliteTable tb = (SqliteTable) t;
                tb.switchDatabase(db,sysDb);
            }
        }
        // Triggers scheduled tasks that wait on the login flag.
        scheduler.scheduleFlag(Scheduler.F_LOGIN);
    }

    /**
     * The flush comes first so pending writes reach the current user database before it is closed.
     * After userDb is set to null, saveUserConfig and loadUserConfig do nothing until the next
     * initUserSession.
     */
    public final void closeUserSession() {
        if (dataFlusher != null) {
            dataFlusher.flush();
            dataFlusher.close();

            FlushPolicy empty = new FlushPolicy();
            empty.useDefaults();
            dataFlusher = new DataFlusher((byte) 0);
            dataFlusher.setPolicy(empty);
        }
        if (entityStore != null) {
            entityStore.close();
        }
        if (userDb != null) {
            new StringBuilder("关闭用户数据库:").append(userDb.getPath());
            userDb.close();
            userDb = null;
        }
    }

    /**
     * Tries four sources in order and returns the first non-empty one: the telephony device id,
     * ro.serialno through SystemProperties.get(String,String), the same arguments passed to the
     * method at index 2 of SystemProperties.getMethods(), and finally ANDROID_ID. Exceptions are
     * logged and the next source is tried.
     */
    public final String getDeviceId() {
        String res;
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            res = tm.getDeviceId();
            if (res != null && res.length() > 0) {
                return res;
            }
        } catch (Exception e) {
            BuyApplication.logger.logWarning(e.toString(),e);
        }

        Class internalClass = null;
        try {
            internalClass = Class.forName("android.os.SystemProperties");
        } catch (Exception e) {
            BuyApplication.logger.logWarning(e.toString(),e);
        }
        if (internalClass != null) {
            try {
                Method specificMethod =
                    internalClass.getMethod("get",
                        new Class[]{String.class, String.class});
                res = (String)specificMethod.invoke(internalClass,
                    new Object[]{"ro.serialno", ""});
                if (res != null && res.length() > 0) {
                    return res;
                }
            } catch (Exception e) {
                BuyApplication.logger.logWarning(e.toString(),e);
            }

            try {
                Method anyMethod = internalClass.getMethods()[2];
                res = (String) anyMethod.invoke(internalClass,
                        new Object[]{"ro.serialno", ""});
                if (res != null && res.length() > 0) {
                    return res;
                }
            } catch (Exception e) {
                BuyApplication.logger.logWarning(e.toString(),e);
            }
        }

        // This is the last source. A null or empty value becomes "", so this method never returns
        // null.
        res = Settings.Secure.getString(app.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        if (res == null || res.length() <= 0) {
            res = "";
        }
        return res;
    }

    /**
     * Closes the user session and then the system database. sysDb is null afterwards, so the
     * sys_config methods must not be called after destroy.
     */
    @Override
    public final synchronized void destroy() {
        closeUserSession();

        sysDb.close();
        sysDb = null;
    }

    /**
     * Returns null when no implementation was registered under that interface. Callers cast the
     * result to the concrete type.
     */
    public final Object getService(Class serviceInterface) {
        return services.get(serviceInterface.getName());
    }

    /**
     * The listed per-user types (orders, passengers, bookings, OAuth accounts, messages, chats,
     * reward logs, consult talks, comment params) get the current userDb, which is null before
     * initUserSession until the table is rebound there. All other types use sysDb. Tables are
     * keyed by simple class name, so two classes with the same simple name share one key.
     */
    public final EntityTable registerEntity(Class type, EntityMapper mapper) {
        typeRegistry.register(mapper, type);

        SQLiteDatabase db = (Order.class.equals(type) ||
                UsualPassenger.class.equals(type)||  BookOrder.class.equals(type)||OAuthAccount.class.equals(type)
				  ||SystemMessage.class.equals(type)||ChatRecord.class.equals(type)||RewardLog.class.equals(type)||
				  ConsultTalk.class.equals(type)||CommentParams.class.equals(type)) ?
                userDb : sysDb;
        SqliteTable table = new SqliteTable(mapper, db, type.getSimpleName(), dataFlusher);
        entityStore.addTable(type.getSimpleName(), table);
        return table;
    }

    /**
     * Uses the same simple-name key that registerEntity stores under.
     */
    public final EntityTable findEntity(Class type) {
        return entityStore.getTable(type.getSimpleName());
    }

    public final EntityDefinition getEntityByName(String name) {
        return entityStore.getDefinition(name);
    }

    public final MapperRegistry getTypeRegistry() {
        return typeRegistry;
    }

    public final EntityStore getEntityStore() {
        return entityStore;
    }

    public final RemoteClient getRemoteClient() {
        return remoteClient;
    }

    public final FileStore getAppStorage() {
        return appStorage;
    }

    /**
     * Works as an upsert: it updates first and inserts a row with the id only when no row matched.
     * lastupdate is always set to the current time.
     */
    public final void saveSysConfig(String configId, String content) {
        ContentValues params = new ContentValues();
        params.put("content", content);
        params.put("lastupdate", StringUtil.formatDate(new Date()));
        int row = sysDb.update("sys_config", params, "id=?", new String[] { configId });
        if (row==0) {
            params.put("id", configId);
            sysDb.insert("sys_config", null, params);
        }
    }

    /**
     * Returns null when there is no row for the id. lastupdate is parsed back with the same
     * StringUtil date format that was used to write it.
     */
    public final SettingEntry loadSysConfig(String configId) {
        SettingEntry entry = null;
        Cursor dbCursor = sysDb.query("sys_config", 
                new String[] { "content", "lastupdate" }, "id=?", 
                new String[] { configId }, null, null, null);
        try {
            if (dbCursor.moveToFirst()) {
                String content = dbCursor.getString(0);
                Date lastUpdate = StringUtil.parseDate(dbCursor.getString(1));
                entry = new SettingEntry(configId, content, lastUpdate);
            }
        } finally {
            dbCursor.close();
        }
        return entry;
    }

    /**
     * Does nothing when no user session is open, so the value is dropped.
     */
    public final void saveUserConfig(String configId, String content) {
        if (userDb==null) {
            return;
        }
        ContentValues params = new ContentValues();
        params.put("content", content);
        params.put("lastupdate", StringUtil.formatDate(new Date()));
        int row = userDb.update("user_config", params, "id=?", new String[] { configId });
        if (row==0) {
            params.put("id", configId);
            userDb.insert("user_config", null, params);
        }
    }

    /**
     * Returns null both when no user session is open and when the id has no row.
     */
    public final TimedEntry loadUserConfig(String configId) {
        TimedEntry entry = null;
        if (userDb==null) {
            return entry;
        }
        Cursor dbCursor = userDb.query("user_config", 
                new String[] { "content", "lastupdate" }, "id=?", 
                new String[] { configId }, null, null, null);
        try {
            if (dbCursor.moveToFirst()) {
                String content = dbCursor.getString(0);
                Date lastUpdate = StringUtil.parseDate(dbCursor.getString(1));
                entry = new TimedEntry(configId, content, lastUpdate);
            }
        } finally {
            dbCursor.close();
        }
        return entry;
    }

    /**
     * Changes the shared requestConfig that was handed to the remote client in the constructor.
     */
    public final void setRequestHeaders(String sessionId, String channel) {
        requestConfig.setSessionId(sessionId);
        requestConfig.setChannel(channel);
    }

    public final String getVersion() {
        return version;
    }

    public final String getPopularizeChannel(){
        return popularizeChannel;
    }

    /**
     * Called for every response. The first call, or the first after lastActiveTime was set to -1,
     * stamps the time and raises F_ACTIVE. Calls from the scheduler's task thread change nothing
     * and return early, so background traffic alone lets the idle timeout expire.
     */
    final synchronized void touchActivity() {
        if (lastActiveTime<=0) {
            lastActiveTime = System.currentTimeMillis();
            // 刚刚启动、启动
            onNetworkAvailable();
        } else if (scheduler.inTaskThread()) {
            if (BuyApplication.logger.isDebugEnabled()) {
                BuyApplication.logger.debug("This is background task:"+Thread.currentThread());
            }
            return;
        } else {
            lastActiveTime = System.currentTimeMillis();
        }
        // The idle checker is scheduled only once, on the first call that does not return early.
        // idleTask is never cleared here.
        if (idleTask==null) {
            idleTask = new IdleChecker(this);
            scheduler.schedule(idleTask, 0, 60*1000, 15*1000);
        }
    }

    /**
     * IdleChecker calls this once idle time has passed, and it raises the quit flag for the
     * scheduler.
     */
    final synchronized void onNetworkIdle() {
        if (BuyApplication.logger.isDebugEnabled()) {
            BuyApplication.logger.debug("onNetworkIdle...");
        }
        scheduler.scheduleFlag(Scheduler.F_QUIT);
    }

    private synchronized void onNetworkAvailable() {
        if (BuyApplication.logger.isDebugEnabled()) {
            BuyApplication.logger.debug("onNetworkAvailable...");
        }
        scheduler.scheduleFlag(Scheduler.F_ACTIVE);
    }

    /**
     * True only after some activity and when more than 60,000 ms have passed. For example, with
     * lastActiveTime 1000 it is true once the clock passes 61000.
     */
    final boolean isIdleTimeout() {
        return lastActiveTime>0 && (lastActiveTime+60*1000)<System.currentTimeMillis();
    }

    /**
     * Both 0 (no activity yet) and -1 (after a connection failure) count as inactive.
     */
    final boolean isActive() {
        return lastActiveTime>0;
    }

    public final TaskScheduler getTaskScheduler() {
        return scheduler;
    }

    /**
     * Closes only the entity store and the runtime. Unlike destroy, it leaves both databases open.
     */
    public final void release() {
        entityStore.close();
        runtime.release();
    }

    /**
     * F_LOGIN, F_QUIT and F_ACTIVE are events passed to trigger. F_DISABLED, F_IDLE and
     * F_NEED_ACTIVE are bits in a task's own flag that canRun checks.
     */
    final class Scheduler extends AbstractTaskScheduler {

        public final static int F_LOGIN = 0x40000000;
        public final static int F_QUIT = 0x20000000;
        public final static int F_ACTIVE = 0x10000000;
        // 任务标记：永不执行
        public final static int F_DISABLED = 0x00004000;
        // 任务标记：仅在空闲超时后执行
        public final static int F_IDLE = 0x00002000;
        // 任务标记：仅在有过网络交互后执行
        public final static int F_NEED_ACTIVE = 0x00001000;

        /**
         * True when every bit of flag is set in taskFlag. For example, 0x3000 holds both F_IDLE
         * and F_NEED_ACTIVE.
         */
        private static boolean hasFlag(int flag, int taskFlag) {
            return flag==(flag&taskFlag);
        }

        @Override
        public final boolean canRun(int taskFlag) {
            return !hasFlag(F_DISABLED, taskFlag)
                    && (!hasFlag(F_NEED_ACTIVE, taskFlag) || isActive())
                    && (!hasFlag(F_IDLE, taskFlag) || isIdleTimeout());
        }

        final void scheduleFlag(int taskFlag) {
            trigger(taskFlag);
        }
    }

    /**
     * These fallbacks apply only when the properties asset lacks the key or leaves it empty.
     */
    static String defaultUrl1 = "http://x.snshost.example:1260/sns/a.m";
    static String defaultUrl2 ="http://p01.snshost.example:1251/sns/p.m";
    static String defaultUrl3 = "http://r.snshost.example:1260/sns/r.m";
    static String defaultUrl4 = "http://u.busapp.example:1299/upgrade/xq.m"; 
    static String defaultChannel = "TEXT";
    static String defaultAppName = "chezhang";

}
