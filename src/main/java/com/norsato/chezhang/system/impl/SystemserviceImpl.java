/*
 * Implements the system service: phone-code, password and Wx logins through the data source's
 * remote invoker, the auto-login record kept in system config, a city list cached in memory with a
 * remote refresh at most once a day, comma-joined input histories, and reminder (Awoker) records.
 * The constructor builds SystemDiImpl before initCitys, so the persisters and mapper registrations
 * already exist when the city JSON is parsed. Every successful login ends in initUser. initUser
 * saves the auto-login record, sets request auth, prepares personal data and only then sets
 * m_CurrUser. getCurrentUser falls back to the stored auto-login record when no user is set.
 */
package com.norsato.chezhang.system.impl;

import android.graphics.Bitmap;

import com.norsato.SysConfig;
import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.system.Awoker;
import com.norsato.chezhang.system.RcmdApp;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.system.di.SystemDi;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserConfig;
import com.norsato.gis.GisMap;
import com.norsato.mobile.persistence.SqliteResultPage;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.JsonMapped;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SystemserviceImpl implements SystemService {
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000. updateCitys skips the remote fetch
	 * while city_visible's lastUpdate is less than this far in the past.
	 */
	private static final int CITYS_EXPIRE = 24 * 60 * 60 * 1000;

	/**
	 * Owns the Awoker and RcmdApp persisters. Building it registers the mappers that the city and
	 * reminder code rely on.
	 */
	SystemDiImpl m_SystemDi;
	/**
	 * Set by initUser and reloadUserMsg, loaded lazily by getCurrentUser, and cleared by logout. A
	 * failed password login uses it to restore the auth of the previous session.
	 */
	User m_CurrUser;
	/**
	 * Always replaced as a whole list, never edited in place here. getCitys hands out copies.
	 */
	List<GisMap> m_CitysCache;
	DataSource m_DataSource;

	/**
	 * SystemDiImpl is created first because initCitys looks up a GisMap mapper, and SystemDiImpl
	 * registers MapperGisMap.
	 */
	public SystemserviceImpl(DataSource datasource) {
		m_DataSource = datasource;
		m_SystemDi = new SystemDiImpl();
		initCitys();
	}

	@Override
	public boolean sendVertifyCode(String mobile) {

		Response res = m_DataSource.getInvoker().invoke("smsCode", Parameter.valueOf("mobile", mobile));
		if (res.isSuccess()) {

			return true;
		}

		return false;

	}

	@Override
	public boolean login(String mobile, String code, String point) {

		boolean result = false;

		// The hash of the code alone becomes the stored password. The server check below uses the
		// hash of mobile+code instead, so the two values differ.
		String passcode = Misc.md5Hash(code);
		// 通过验证码验证
		String vertifyode = Misc.md5Hash(mobile + code);

		// The plain code is never sent; only its hash combined with the mobile travels to
		// "loginWithCode".
		Response res = m_DataSource.getInvoker().invoke("loginWithCode", Parameter.valueOf("mobile", mobile),
				Parameter.valueOf("vertifyCode", vertifyode), Parameter.valueOf("point", point));

		if (res.isSuccess()) {

			// A successful call with a null result still returns false and leaves auth and current
			// user untouched.
			User user = (User) res.getResult();
			if (user != null) {
				user.setPassword(passcode);
				// The account becomes the server-supplied token login name rather than the mobile.
				// setAutoLoginUser later stores this value as auto_login_account.
				user.setAccount(user.getTokenLoginName());
				user.setDate(new Date());
				// The user is timestamped and flushed before initUser, because setAutoLoginUser
				// stores its persistence id and getAutoLoginUser later reloads it by that id.
				user.markTimestamp();
				user.flush();
				initUser(user);
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean login(String loginName, String psw, String mark, String point) {

		boolean result = false;
		String passcode = psw;
		if ("1".equals(mark)) {
			passcode = Misc.md5Hash(psw);
		}


		// The "login" call carries only the point parameter, so the credentials must be installed
		// on the data source before invoking.
		m_DataSource.setAuth(loginName, passcode);
		Response res = m_DataSource.getInvoker().invoke("login", Parameter.valueOf("point", point));

		if (res.isSuccess()) {

			User user = (User) res.getResult();
			if (user != null) {
				user.setPassword(passcode);
				user.setAccount(loginName);
				user.setDate(new Date());
				user.markTimestamp();
				user.flush();
				initUser(user);
				result = true;

			}
		}
		// When no user was logged in before, the failed loginName and passcode stay installed as
		// the auth.
		if (!result && m_CurrUser != null) {
			// 登录失败：后面的调用仍以当前用户签名
			m_DataSource.setAuth(m_CurrUser.getAccount(), m_CurrUser.getPassword());
		}

		return result;
	}

	@Override
	public boolean autoLogin(User user) {

		user.setDate(new Date());
		user.markTimestamp();
		user.flush();
		initUser(user);

		return true;
	}

	@Override
	public void initUser(User u) {
		// setAutoLoginUser runs first and reads the account and password that setAuth then
		// installs. m_CurrUser is assigned last, so an exception anywhere leaves the previous
		// current user in place. The exception is only logged, and callers such as login still
		// return true.
		try {
			setAutoLoginUser(u);
			m_DataSource.setAuth(u.getAccount(), u.getPassword());
			m_DataSource.initPersonal(u);
			initPollTimestamp(u.getPollTimeStamp());
			m_CurrUser = u;
		} catch (Exception e) {
			BuyApplication._Logger.error("初始化用户出错" + e.getMessage());
		}
	}

	@Override
	public Object WxLogin(String code) {

		Response res = m_DataSource.getInvoker().invoke("wxlogin", Parameter.valueOf("code", code));

		if (res.isSuccess()) {

			Object result = res.getResult();
			if (result == null) {
				return null;
			} else if (result instanceof User) {
				User user = (User) res.getResult();
				user.setAccount(user.getSessionId());
				user.setDate(new Date());
				user.markTimestamp();
				user.flush();
				initUser(user);
			}
			return result;
		}

		return null;
	}

	@Override
	public boolean WxLogin(String mobile, String sign, String tokenjson, String point) {

		boolean result = false;
		// 通过验证码验证
		String vertifyode = Misc.md5Hash(mobile + sign);

		Response res = m_DataSource.getInvoker().invoke("wxloginWithCode", Parameter.valueOf("mobile", mobile),
				Parameter.valueOf("vertifyCode", vertifyode), Parameter.valueOf("tokenjson", tokenjson),
				Parameter.valueOf("point", point));

		if (res.isSuccess()) {

			User user = (User) res.getResult();
			if (user != null) {
				user.setAccount(user.getSessionId());
				user.setDate(new Date());
				user.markTimestamp();
				user.flush();
				initUser(user);
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean feedBack(String content) {
		boolean result = true;
		byte[] log = m_DataSource.getAppContext().getLogData();

		Response res = m_DataSource.getInvoker().invoke("feedBack", Parameter.valueOf("content", content),
				Parameter.valueOf("log", log));

		if (res.isSuccess()) {
			if (log != null) {
				m_DataSource.getAppContext().delLogFile();
			}
		} else {
			result = false;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<RcmdApp> getRecommendApps() {
		Response res = m_DataSource.getInvoker().invoke("recommendApps");
		if (res.isSuccess()) {
			List<RcmdApp> result = (List<RcmdApp>) res.getResult();
			if (result == null) {
				result = Collections.emptyList();
			}
			return result;
		}
		return null;
	}

	@Override
	public String checkNewVersion() {
		Response res = m_DataSource.getInvoker().invoke("checkNewVersion");
		if (res.isSuccess()) {
			return (String) res.getResult();
		}
		return null;
	}

	@Override
	public void assistantSetting(int item) {
		m_DataSource.setUserConfig("assist_setting", String.valueOf(item));
	}

	@Override
	public int getAssistantTime() {
		int result = 0;
		UserConfig userConfig = m_DataSource.getUserConfig("assist_setting");
		if (userConfig != null) {
			result = Misc.toInt(userConfig.value.toString(), result);

		}
		return result;
	}

	@Override
	public Bitmap loadImage(String ownerId, String imageId,boolean useCache) {
		m_DataSource.getInvoker().downloadToFile(ownerId, imageId,useCache);
		return m_DataSource.getImageFactory().load(imageId);
	}

	@Override
	public Bitmap loadThumbNailImage(String ownerId, String imageId, boolean UseCache) {
		// The "thumbnail" prefix keeps the thumbnail from overwriting the full image cached under
		// the bare imageId; for example "abc" is saved as "thumbnailabc". Passing -1 for width and
		// height requests the default size.
		String saveName = "thumbnail" + imageId;
		m_DataSource.getInvoker().downloadThumbnailToFile(ownerId, imageId, saveName, -1, -1, UseCache);
		return m_DataSource.getImageFactory().load(saveName);
	}

	@Override
	public Bitmap loadThumbNailImgWithWH(String ownerId, String imageId, int width, int height, boolean UseCache) {
		// Uses the same save name as loadThumbNailImage, so thumbnails of one image at different
		// sizes share one file.
		String saveName = "thumbnail" + imageId;
		m_DataSource.getInvoker().downloadThumbnailToFile(ownerId, imageId, saveName, width, height, UseCache);
		return m_DataSource.getImageFactory().load(saveName);
	}

	@Override
	public Bitmap showImage(String imageLink) {
		// Only reads what the image factory already has; no download is attempted.
		return m_DataSource.getImageFactory().load(imageLink);
	}

	@Override
	public User getCurrentUser() {
		// When no user is set, loads the auto-login record. If none is stored this returns null,
		// and the next call tries again.
		if (m_CurrUser != null) {
			return m_CurrUser;
		}

		m_CurrUser = getAutoLoginUser();

		return m_CurrUser;
	}

	@Override
	public void setAutoLoginUser(User user) {

		// System users are never recorded; the call returns early and keeps whatever record was
		// stored before.
		if (user != null && user.isSystemUser()) {
			return;
		}

		// A null user clears all three keys by writing null. Otherwise the user's persistence id,
		// stored password hash and account are saved for getAutoLoginUser.
		String id = (user == null ? null : user.getPersistenceId().getId());
		m_DataSource.setSystemConfig("auto_login_id", id);
		m_DataSource.setSystemConfig("auto_login_psw", user == null ? null : user.getPassword());
		m_DataSource.setSystemConfig("auto_login_account", user == null ? null : user.getAccount());
	}

	@Override
	public User getAutoLoginUser() {

		// 登录用户的id
		// 登录密码
		// 用户账户名称(用户手机号或者用户的sessionId)
		SysConfig confiId = m_DataSource.getSystemConfig("auto_login_id");
		SysConfig configPsw = m_DataSource.getSystemConfig("auto_login_psw");
		SysConfig configAccount = m_DataSource.getSystemConfig("auto_login_account");
		if (confiId == null || Misc.isEmpty(confiId.value)) {
			return null;
		}

		if (configPsw == null) {
			return null;
		}

		if (configAccount == null || Misc.isEmpty(configAccount.value)) {
			return null;
		}

		// Reloads the persisted user by its stored id. The cast assumes the id refers to a User.
		User user = (User) m_DataSource.getObject(confiId.value);
		if (user.isSystemUser()) {
			return null;
		}

		// The stored password and account overwrite those on the loaded object, which is then
		// re-persisted.
		user.setPassword(configPsw.value);
		user.setAccount(configAccount.value);
		user.markTimestamp();
		user.flush();

		return user;
	}

	@Override
	public boolean logout() {
		User u = getCurrentUser();

		// Empty strings count as absent in getAutoLoginUser, so auto-login is disabled even though
		// the keys still exist.
		m_DataSource.setSystemConfig("auto_login_id", "");
		m_DataSource.setSystemConfig("auto_login_psw", "");
		m_DataSource.setSystemConfig("auto_login_account", "");

		if (u != null) {
			u.setPassword(null);
			u.setDate(null);
			u.flush();
			// Auth is cleared and the current user dropped before destroyPersonal runs.
			m_DataSource.setAuth(null, null);
			m_CurrUser = null;
			m_DataSource.destroyPersonal();
		}

		return true;
	}

	@Override
	public User searchLastUser() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -3);

		ResultPage<User> rp = m_DataSource.getPersister(User.class).startsWith(null);
		rp.setPageSize(100);

		User user = null;
		// Moves to the next page each round and stops when gotoPage reports that no further page
		// exists.
		while (rp.gotoPage(rp.getPage() + 1)) {
			while (rp.hasNext()) {
				User u = rp.next();
				if (u != null && u.getDate() != null && u.isValidatable()) {
					if (user == null) {
						user = u;
					} else {
						if (user.getDate().before(u.getDate())) {
							user = u;
						}
					}
				}
			}
		}
		// The cursor is closed only after the whole scan finishes.
		SqliteResultPage.closeCursor(rp);

		return user;
	}

	@Override
	public void updateCitys() {
		/*
		 * 支持增量城市更新，返回格式为 "更新时间-城市Json"，Json数据字段：
		 * id:系统编码 n:名称 py:名称拼音 p:所属省份/直辖市
		 * v:这个表示在客户端是否显示，如广州的城市标记可见，就可以显示广州的选项 k : 表示关键字 c:表示城市还是省市
		 */

		SysConfig cityCfg = m_DataSource.getSystemConfig("city_visible");
		if (cityCfg == null || (CITYS_EXPIRE + cityCfg.lastUpdate.getTime()) <= System.currentTimeMillis()) {
			SysConfig timeCfg = m_DataSource.getSystemConfig("city_update");

			// Sends the server's own last update time from city_update, or null when none is
			// stored or it fails to parse.
			Date last = timeCfg == null ? null : Misc.parseDate(timeCfg.value);

			Response ret = m_DataSource.getInvoker().invoke("getMaps", Parameter.valueOf("last", last),
					Parameter.valueOf("visible", 1), Parameter.UNNOTIFY);
			if (ret.isSuccess() && ret.result != null) {
				String result = (String) ret.getResult();
				String content = null;
				Date updateTime;
				// The reply is either "time-json" or a bare time. Strings of 18 characters or
				// fewer are read as a bare time. Longer ones are split at the first '-'. The JSON
				// is kept only when the time part parses.
				if (result.length() > 18) {
					int idx = result.indexOf('-');
					updateTime = Misc.parseDate(result.substring(0, idx));
					if (updateTime != null) {
						content = result.substring(idx + 1);
					}
				} else {
					updateTime = Misc.parseDate(result);
				}

				// The cache and city_visible are replaced only when JSON content arrived. A bare
				// time still advances city_update, so the next request starts from it.
				if (!Misc.isEmpty(content)) {
					m_DataSource.setSystemConfig("city_visible", content);
					m_CitysCache = JsonMapped.listFromJson(content, m_DataSource.getMappers().getMapper(GisMap.class));
				}

				if (updateTime != null) {
					m_DataSource.setSystemConfig("city_update", Misc.formatCompactGMT(updateTime));
				}
			}
		}
	}

	/**
	 * When no city list is stored, falls back to the built-in list and sets city_update to the
	 * epoch. city_visible is not written in that branch, so the first updateCitys call always
	 * fetches.
	 */
	private void initCitys() {
		String json;
		SysConfig cityCfg = m_DataSource.getSystemConfig("city_visible");
		if (cityCfg != null) {
			json = cityCfg.value;
		} else {
			// 内置的默认城市列表
			json = "[{\"id\":1,\"n\":\"广州\",\"py\":\"guangzhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|广州市|gzs|广州|gz|穗|guangzhou|!\",\"c\":1},{\"id\":2,\"n\":\"北京\",\"py\":\"beijing\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|北京市|bjs|北京|bj|京|beijing|;!\",\"c\":1},{\"id\":3,\"n\":\"上海\",\"py\":\"shanghai\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|上海市|shs|上海|sh|沪|shanghai|;!\",\"c\":1},{\"id\":4,\"n\":\"深圳\",\"py\":\"shenzhen\",\"p\":\"广东省\",\"v\":1,\"k\":\"|深圳市|szs|深圳|sz|shenzhen|!\",\"c\":1},{\"id\":5,\"n\":\"长沙\",\"py\":\"changsha\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|长沙市|css|长沙|cs|changsha|;!\",\"c\":1},{\"id\":6,\"n\":\"杭州\",\"py\":\"hangzhou\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|杭州市|hzs|杭州|hz|hangzhou|;!\",\"c\":1},{\"id\":7,\"n\":\"济南\",\"py\":\"jinan\",\"p\":\"山东省\",\"v\":1,\"k\":\"|济南市|jns|济南|jn|jinan|;!\",\"c\":1},{\"id\":8,\"n\":\"南京\",\"py\":\"nanjing\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|南京市|njs|南京|nj|nanjing|;!\",\"c\":1},{\"id\":9,\"n\":\"青岛\",\"py\":\"qingdao\",\"p\":\"山东省\",\"v\":1,\"k\":\"|青岛市|qds|青岛|qd|qingdao|;!\",\"c\":1},{\"id\":10,\"n\":\"苏州\",\"py\":\"suzhou\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|苏州市|szs|苏州|sz|suzhou|;!\",\"c\":1},{\"id\":11,\"n\":\"重庆\",\"py\":\"chongqing\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|重庆市|cqs|重庆|cq|渝|chongqing|;!\",\"c\":1},{\"id\":12,\"n\":\"郑州\",\"py\":\"zhengzhou\",\"p\":\"河南省\",\"v\":1,\"k\":\"|郑州市|zzs|郑州|zz|zhengzhou|;!\",\"c\":1},{\"id\":13,\"n\":\"厦门\",\"py\":\"xiamen\",\"p\":\"福建省\",\"v\":1,\"k\":\"|厦门市|xms|厦门|xm|xiamen|;!\",\"c\":1},{\"id\":14,\"n\":\"西安\",\"py\":\"xian\",\"p\":\"陕西省\",\"v\":1,\"k\":\"|西安市|xas|西安|xa|xian|;!$\",\"c\":1},{\"id\":15,\"n\":\"武汉\",\"py\":\"wuhan\",\"p\":\"湖北省\",\"v\":1,\"k\":\"|武汉市|whs|武汉|wh|wuhan|;!\",\"c\":1},{\"id\":16,\"n\":\"无锡\",\"py\":\"wuxi\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|无锡市|wxs|无锡|wx|wuxi|;!\",\"c\":1},{\"id\":17,\"n\":\"天津\",\"py\":\"tianjin\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|天津市|tjs|天津|tj|津|tianjin|;!\",\"c\":1},{\"id\":18,\"n\":\"沈阳\",\"py\":\"shenyang\",\"p\":\"辽宁省\",\"v\":1,\"k\":\"|沈阳市|sys|沈阳|sy|shenyang|;!$\",\"c\":1},{\"id\":19,\"n\":\"三亚\",\"py\":\"sanya\",\"p\":\"海南省\",\"v\":1,\"k\":\"|三亚市|sys|三亚|sy|sanya|;!\",\"c\":1},{\"id\":20,\"n\":\"宁波\",\"py\":\"ningbo\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|宁波市|nbs|宁波|nb|ningbo|;!\",\"c\":1},{\"id\":21,\"n\":\"海口\",\"py\":\"haikou\",\"p\":\"海南省\",\"v\":1,\"k\":\"|海口市|hks|海口|hk|haikou|;!$\",\"c\":1},{\"id\":22,\"n\":\"哈尔滨\",\"py\":\"haerbin\",\"p\":\"黑龙江省\",\"v\":1,\"k\":\"|哈尔滨市|hebs|哈尔滨|heb|haerbin|;$!\",\"c\":1},{\"id\":23,\"n\":\"大连\",\"py\":\"dalian\",\"p\":\"辽宁省\",\"v\":1,\"k\":\"|大连市|dls|大连|dl|dalian|;!\",\"c\":1},{\"id\":24,\"n\":\"成都\",\"py\":\"chengdu\",\"p\":\"四川省\",\"v\":1,\"k\":\"|成都市|cds|成都|cd|chengdu|;!\",\"c\":1},{\"id\":25,\"n\":\"长春\",\"py\":\"changchun\",\"p\":\"吉林省\",\"v\":1,\"k\":\"|长春市|ccs|长春|cc|changchun|;!\",\"c\":1},{\"id\":26,\"n\":\"福州\",\"py\":\"fuzhou\",\"p\":\"福建省\",\"v\":1,\"k\":\"|福州市|fzs|福州|fz|fuzhou|;!\",\"c\":1},{\"id\":29,\"n\":\"泉州\",\"py\":\"quanzhou\",\"p\":\"福建省\",\"v\":1,\"k\":\"|泉州市|qzs|泉州|qz|quanzhou|;!\",\"c\":1},{\"id\":34,\"n\":\"石家庄\",\"py\":\"shijiazhuang\",\"p\":\"河北省\",\"v\":1,\"k\":\"|石家庄市|sjzs|石家庄|sjz|shijiazhuang|;!$\",\"c\":1},{\"id\":39,\"n\":\"唐山\",\"py\":\"tangshan\",\"p\":\"河北省\",\"v\":1,\"k\":\"|唐山市|tss|唐山|ts|tangshan|;!\",\"c\":1},{\"id\":40,\"n\":\"秦皇岛\",\"py\":\"qinhuangdao\",\"p\":\"河北省\",\"v\":1,\"k\":\"|秦皇岛市|qhds|秦皇岛|qhd|qinhuangdao|;!\",\"c\":1},{\"id\":45,\"n\":\"太原\",\"py\":\"taiyuan\",\"p\":\"山西省\",\"v\":1,\"k\":\"|太原市|tys|太原|ty|taiyuan|;!$\",\"c\":1},{\"id\":57,\"n\":\"呼和浩特\",\"py\":\"huhehaote\",\"p\":\"内蒙古自治区\",\"v\":1,\"k\":\"|呼和浩特|hhht|呼和浩特市|hhhts|huhehaote|;!$\",\"c\":1},{\"id\":80,\"n\":\"吉林\",\"py\":\"jilin\",\"p\":\"吉林省\",\"v\":1,\"k\":\"|吉林市|jls|吉林|jl|jilinshi|jilin|;!\",\"c\":1},{\"id\":101,\"n\":\"南通\",\"py\":\"nantong\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|南通市|nts|南通|nt|nantong|;!\",\"c\":1},{\"id\":107,\"n\":\"常州\",\"py\":\"changzhou\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|常州市|czs|常州|cz|changzhou|;!\",\"c\":1},{\"id\":112,\"n\":\"嘉兴\",\"py\":\"jiaxing\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|嘉兴市|jxs|嘉兴|jx|jiaxing|;!\",\"c\":1},{\"id\":113,\"n\":\"绍兴\",\"py\":\"shaoxing\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|绍兴市|sxs|绍兴|sx|shaoxing|;!\",\"c\":1},{\"id\":115,\"n\":\"温州\",\"py\":\"wenzhou\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|温州市|wzs|温州|wz|wenzhou|;!\",\"c\":1},{\"id\":120,\"n\":\"合肥\",\"py\":\"hefei\",\"p\":\"安徽省\",\"v\":1,\"k\":\"|合肥市|hfs|合肥|hf|hefei|;!$\",\"c\":1},{\"id\":136,\"n\":\"汕尾\",\"py\":\"shanwei\",\"p\":\"广东省\",\"v\":1,\"k\":\"|汕尾市|sws|汕尾|sw|shanwei|;!\",\"c\":1},{\"id\":138,\"n\":\"阳江\",\"py\":\"yangjiang\",\"p\":\"广东省\",\"v\":1,\"k\":\"|阳江市|yjs|阳江|yj|yangjiang|!\",\"c\":1},{\"id\":139,\"n\":\"揭阳\",\"py\":\"jieyang\",\"p\":\"广东省\",\"v\":1,\"k\":\"|揭阳市|jys|揭阳|jy|jieyang|;!\",\"c\":1},{\"id\":140,\"n\":\"茂名\",\"py\":\"maoming\",\"p\":\"广东省\",\"v\":1,\"k\":\"|茂名市|mms|茂名|mm|maoming|;!\",\"c\":1},{\"id\":141,\"n\":\"江门\",\"py\":\"jiangmen\",\"p\":\"广东省\",\"v\":1,\"k\":\"|江门市|jms|江门|jm|jiangmen|;!\",\"c\":1},{\"id\":142,\"n\":\"韶关\",\"py\":\"shaoguan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|韶关市|sgs|韶关|sg|shaoguan|;!\",\"c\":1},{\"id\":143,\"n\":\"惠州\",\"py\":\"huizhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|惠州市|hzs|惠州|hz|huizhou|!\",\"c\":1},{\"id\":144,\"n\":\"梅州\",\"py\":\"meizhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|梅州市|mzs|梅州|mz|meizhou|;!\",\"c\":1},{\"id\":145,\"n\":\"汕头\",\"py\":\"shantou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|汕头市|sts|汕头|st|shantou|;!\",\"c\":1},{\"id\":146,\"n\":\"珠海\",\"py\":\"zhuhai\",\"p\":\"广东省\",\"v\":1,\"k\":\"|珠海市|zhs|珠海|zh|zhuhai|!\",\"c\":1},{\"id\":147,\"n\":\"佛山\",\"py\":\"foshan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|佛山市|fss|佛山|fs|foshan|!\",\"c\":1},{\"id\":148,\"n\":\"肇庆\",\"py\":\"zhaoqing\",\"p\":\"广东省\",\"v\":1,\"k\":\"|肇庆市|zqs|肇庆|zq|zhaoqing|;!\",\"c\":1},{\"id\":149,\"n\":\"湛江\",\"py\":\"zhanjiang\",\"p\":\"广东省\",\"v\":1,\"k\":\"|湛江市|zjs|湛江|zj|zhanjiang|;!\",\"c\":1},{\"id\":150,\"n\":\"中山\",\"py\":\"zhongshan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|中山市|zss|中山|zs|zhongshan|!\",\"c\":1},{\"id\":151,\"n\":\"河源\",\"py\":\"heyuan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|河源市|hys|河源|hy|heyuan|;!\",\"c\":1},{\"id\":152,\"n\":\"清远\",\"py\":\"qingyuan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|清远市|qys|清远|qy|qingyuan|!\",\"c\":1},{\"id\":154,\"n\":\"云浮\",\"py\":\"yunfu\",\"p\":\"广东省\",\"v\":1,\"k\":\"|云浮市|yfs|云浮|yf|yunfu|;!\",\"c\":1},{\"id\":155,\"n\":\"潮州\",\"py\":\"chaozhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|潮州市|czs|潮州|cz|chaozhou|;!\",\"c\":1},{\"id\":156,\"n\":\"东莞\",\"py\":\"dongguan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|东莞市|dgs|东莞|dg|dongguan|!\",\"c\":1},{\"id\":159,\"n\":\"南昌\",\"py\":\"nanchang\",\"p\":\"江西省\",\"v\":1,\"k\":\"|南昌市|ncs|南昌|nc|nanchang|;!$\",\"c\":1},{\"id\":178,\"n\":\"威海\",\"py\":\"weihai\",\"p\":\"山东省\",\"v\":1,\"k\":\"|威海市|whs|威海|wh|weihai|;!\",\"c\":1},{\"id\":191,\"n\":\"洛阳\",\"py\":\"luoyang\",\"p\":\"河南省\",\"v\":1,\"k\":\"|洛阳市|lys|洛阳|ly|luoyang|;!\",\"c\":1},{\"id\":214,\"n\":\"岳阳\",\"py\":\"yueyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|岳阳市|yys|岳阳|yy|yueyang|;!\",\"c\":1},{\"id\":215,\"n\":\"湘潭\",\"py\":\"xiangtan\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|湘潭市|xts|湘潭|xt|xiangtan|;!\",\"c\":1},{\"id\":216,\"n\":\"株洲\",\"py\":\"zhuzhou\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|株洲市|zzs|株洲|zz|zhuzhou|;!\",\"c\":1},{\"id\":217,\"n\":\"衡阳\",\"py\":\"hengyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|衡阳市|hys|衡阳|hy|hengyang|;!\",\"c\":1},{\"id\":218,\"n\":\"郴州\",\"py\":\"chenzhou\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|郴州市|czs|郴州|cz|chenzhou|;!\",\"c\":1},{\"id\":219,\"n\":\"常德\",\"py\":\"changde\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|常德市|cds|常德|cd|changde|;!\",\"c\":1},{\"id\":220,\"n\":\"益阳\",\"py\":\"yiyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|益阳市|yys|益阳|yy|yiyang|;!\",\"c\":1},{\"id\":221,\"n\":\"娄底\",\"py\":\"loudi\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|娄底市|lds|娄底|ld|loudi|;!\",\"c\":1},{\"id\":222,\"n\":\"邵阳\",\"py\":\"shaoyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|邵阳市|sys|邵阳|sy|shaoyang|;!\",\"c\":1},{\"id\":223,\"n\":\"湘西\",\"py\":\"xiangxi\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|湘西土家族苗族自治州|xxtjzmzzzz|湘西自治州|xxzzz|湘西州|xxz|湘西|xx|湘西市|xxs|xiangxi|;!_test\",\"c\":1},{\"id\":224,\"n\":\"张家界\",\"py\":\"zhangjiajie\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|张家界市|zjjs|张家界|zjj|zhangjiajie|;!_test\",\"c\":1},{\"id\":225,\"n\":\"怀化\",\"py\":\"huaihua\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|怀化市|hhs|怀化|hh|huaihua|;!\",\"c\":1},{\"id\":226,\"n\":\"永州\",\"py\":\"yongzhou\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|永州市|yzs|永州|yz|yongzhou|;!_test\",\"c\":1},{\"id\":227,\"n\":\"南宁\",\"py\":\"nanning\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|南宁市|nns|南宁|nn|nanning|;!\",\"c\":1},{\"id\":228,\"n\":\"防城港\",\"py\":\"fangchenggang\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|防城港市|fcgs|防城港|fcg|fangchenggang|;!_test\",\"c\":1},{\"id\":230,\"n\":\"桂林\",\"py\":\"guilin\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|桂林市|gls|桂林|gl|guilin|;!\",\"c\":1},{\"id\":231,\"n\":\"梧州\",\"py\":\"wuzhou\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|梧州市|wzs|梧州|wz|wuzhou|;!\",\"c\":1},{\"id\":238,\"n\":\"北海\",\"py\":\"beihai\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|北海市|bhs|北海|bh|beihai|;!_test\",\"c\":1},{\"id\":267,\"n\":\"昆明\",\"py\":\"kunming\",\"p\":\"云南省\",\"v\":1,\"k\":\"|昆明市|kms|昆明|km|kunming|;!$\",\"c\":1},{\"id\":283,\"n\":\"拉萨\",\"py\":\"lasa\",\"p\":\"西藏自治区\",\"v\":1,\"k\":\"|拉萨市|lss|拉萨|ls|lasa|;!$\",\"c\":1},{\"id\":290,\"n\":\"咸阳\",\"py\":\"xianyang\",\"p\":\"陕西省\",\"v\":1,\"k\":\"|咸阳市|xys|咸阳|xy|xianyang|;!\",\"c\":1},{\"id\":299,\"n\":\"兰州\",\"py\":\"lanzhou\",\"p\":\"甘肃省\",\"v\":1,\"k\":\"|兰州市|lzs|兰州|lz|lanzhou|;!\",\"c\":1},{\"id\":313,\"n\":\"西宁\",\"py\":\"xining\",\"p\":\"青海省\",\"v\":1,\"k\":\"|西宁市|xns|西宁|xn|xining|;!_test\",\"c\":1},{\"id\":326,\"n\":\"乌鲁木齐\",\"py\":\"wulumuqi\",\"p\":\"新疆维吾尔自治区\",\"v\":1,\"k\":\"|乌鲁木齐市|wlmqs|乌鲁木齐|wlmq|wulumuqi|;!$\",\"c\":1},{\"id\":993,\"n\":\"香港\",\"py\":\"hongkong\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|香港特别行政区|xgtbxzq|香港|xg|hk|hongkong|xianggang|港|;!\",\"c\":1}]";
			m_DataSource.setSystemConfig("city_update", Misc.formatCompactGMT(new Date(0L)));
		}
		m_CitysCache = JsonMapped.listFromJson(json, m_DataSource.getMappers().getMapper(GisMap.class));
	}

	@Override
	public List<GisMap> getCitys() {
		// Returns a copy so callers cannot alter the shared cache.
		return new ArrayList<GisMap>(m_CitysCache);
	}

	@Override
	public void addStartInputHistory(String input) {

		SysConfig sys = m_DataSource.getSystemConfig("start_history");
		StringBuilder sb = new StringBuilder(input);
		if (sys != null && !Misc.isEmpty(sys.value)) {
			String[] historys = sys.value.split(",");
			for (int i = 0; i < historys.length && i < 5; i++) {
				String his = historys[i];
				if (his.equals(input)) {
					continue;
				}
				sb.append(",").append(his);
			}
		}
		m_DataSource.setSystemConfig("start_history", sb.toString());
	}

	@Override
	public void addDestInputHistory(String input) {

		SysConfig sys = m_DataSource.getSystemConfig("dest_history");
		StringBuilder sb = new StringBuilder(input);
		if (sys != null && !Misc.isEmpty(sys.value)) {
			String[] historys = sys.value.split(",");
			for (int i = 0; i < historys.length && i < 5; i++) {
				String his = historys[i];
				if (his.equals(input)) {
					continue;
				}
				sb.append(",").append(his);
			}
		}
		m_DataSource.setSystemConfig("dest_history", sb.toString());
	}

	@Override
	public void addXianQuanHistory(String input) {

		UserConfig sys = m_DataSource.getUserConfig("xianquan_history");
		StringBuilder sb = new StringBuilder(input);

		int size = 5;

		if (sys != null && !Misc.isEmpty(sys.value)) {
			String[] historys = sys.value.split(",");
			int flag = 0;

			for (int i = 0; i < historys.length && i < 5; i++) {
				if (!historys[i].equals(input)) {
					flag++;
				}
			}

			if (flag == historys.length) {
				size = 4;
			}

			for (int i = 0; i < historys.length && i < size; i++) {
				String his = historys[i];
				if (his.equals(input)) {
					continue;
				}
				sb.append(",").append(his);
			}
		}
		m_DataSource.setUserConfig("xianquan_history", sb.toString());
	}

	@Override
	public void clearXianQuanHistory() {
		m_DataSource.setUserConfig("xianquan_history", "");
	}

	@Override
	public List<String> getXianQuanHistory() {
		List<String> history = new ArrayList<String>(5);

		UserConfig his = m_DataSource.getUserConfig("xianquan_history");
		if (his != null && !Misc.isEmpty(his.value)) {
			String[] mHis = his.value.split(",");
			history.addAll(Arrays.asList(mHis));
		}

		return history;
	}

	@Override
	public List<String> getInputHistory(boolean isStart) {
		List<String> history = new ArrayList<String>(5);

		SysConfig mainHis;
		SysConfig seconHis;
		if (isStart) {
			mainHis = m_DataSource.getSystemConfig("start_history");
			seconHis = m_DataSource.getSystemConfig("dest_history");
		} else {
			seconHis = m_DataSource.getSystemConfig("start_history");
			mainHis = m_DataSource.getSystemConfig("dest_history");
		}

		if (mainHis != null && !Misc.isEmpty(mainHis.value)) {
			String[] mHis = mainHis.value.split(",");
			history.addAll(Arrays.asList(mHis));
		}

		if (history.size() < 5 && seconHis != null && !Misc.isEmpty(seconHis.value)) {
			String[] mHis = seconHis.value.split(",");
			for (int i = 0; i < mHis.length && history.size() < 6; i++) {
				String his = mHis[i];
				if (-1 == history.indexOf(his)) {
					history.add(his);
				}
			}
		}

		return history;
	}

	@Override
	public boolean cancelAwoker(String id, boolean cancelAll) {
		boolean result;
		if (cancelAll) {
			m_SystemDi.psAwoker.cleanup();
			result = true;
		} else {
			// 根据cancelAll参数，状态来定
			result = m_SystemDi.psAwoker.remove(id);
		}
		return result;

	}

	@Override
	public List<Awoker> getAwokers() {

		// The always-true condition selects every reminder, newest departure first. The cursor is
		// closed once the rows are copied into the list.
		ResultPage<Awoker> rp = m_SystemDi.psAwoker.search("1=1 ORDER BY departtime DESC");
		List<Awoker> list = AbstractResultPage.toList(rp, -1);
		SqliteResultPage.closeCursor(rp);
		return list;
	}

	@Override
	public Awoker addAwoker(Order order, boolean toggle) {
		String info;
		Date depart;
		if (order.isBookOnPhone()) {
			info = Order.ORDER_BOOK_ON_PHONE.name;
			depart = ((BookOrder) order).getDepartTime();
		} else {
			Coach coach = order.getGoCoach();
			info = coach.getStart().getName() + "-" + coach.getEnd().getName();
			depart = coach.getDepartTime();
		}
		Awoker ak = new Awoker(m_SystemDi, order.getPersistenceId().getOrdinal(), order.getPersistenceId().getId(),
				depart, info);
		// The toggle is stored as 1 or 0 to match the INT32 column in MapperAwoker.
		ak.setToggle(toggle ? 1 : 0);
		ak.markTimestamp();
		ak.flush();

		return ak;
	}

	@Override
	public Awoker addAwoker(CommentParams cp, boolean toggle) {

		String awokemsg = Awoker.getAwokeRouteName(m_DataSource, cp);

		Calendar calendar = Calendar.getInstance();

		int time = cp.getMinCost();
		if (time < 20) {
			calendar.add(Calendar.MINUTE, 10);
		} else {
			calendar.add(Calendar.MINUTE, time - 10);
		}

		calendar.set(Calendar.SECOND, 0);

		Awoker ak = new Awoker(m_SystemDi, cp.getPersistenceId().getOrdinal(), cp.getPersistenceId().getId(),
				calendar.getTime(), awokemsg);

		ak.setToggle(toggle ? 1 : 0);
		ak.setType(Awoker.TYPE_COMMENT.id);
		ak.markTimestamp();
		ak.flush();

		return ak;

	}

	@Override
	public User reloadUserMsg(String id) {
		m_CurrUser = m_DataSource.getPersister(User.class).get(id);
		return m_CurrUser;
	}

	@Override
	public String getNewVersionUrl() {
		Response ret = m_DataSource.getInvoker().invoke("getNewVersion",
				Parameter.valueOf("version", m_DataSource.getVersion()));
		return ret.isSuccess() ? Misc.toString((Object) ret.getResult()) : null;
	}

	@Override
	public boolean statActvation(String point, boolean iswaitingActivie) {
		SysConfig actVersion = m_DataSource.getSystemConfig("act_version");
		String version = m_DataSource.getVersion();

		// 主要分两类，一类是使用正常的版本，一类是升级到某一版本
		int type = 0; // 0-不做操作 1-使用本版本，激活技术 2-升级到本版本，升级计数
		if (actVersion == null) {
			type = 1;
		} else if (!actVersion.value.equals(version)) {
			type = 2;
		}

		if (type > 0) {

			Response ret = null;
			if (1 == type) {
				// "isold" is sent only when iswaitingActivie is true; otherwise an empty string is
				// sent.
				String s = iswaitingActivie ? "isold" : "";
				ret = m_DataSource.getInvoker().invoke("statActvation", Parameter.valueOf("point", point),
						Parameter.valueOf("isolderversion", s), Parameter.UNNOTIFY);
			} else if (2 == type) {
				ret = m_DataSource.getInvoker().invoke("statUpdate", Parameter.valueOf("version", actVersion.value),
						Parameter.valueOf("point", point), Parameter.UNNOTIFY);
			}

			if (ret != null && ret.isSuccess()) {
				m_DataSource.setSystemConfig("act_version", m_DataSource.getVersion());
			}
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<User> loadAppUsingMsgList(List<String> phones) {

		Response res = m_DataSource.getInvoker().invoke("loadAppUsingMsgList", Parameter.valueOf("phoneLists", phones));

		if (res.isSuccess()) {
			List<User> result = (List<User>) res.getResult();
			if (result == null) {
				result = Collections.emptyList();
			}
			return result;
		}
		return null;
	}

	@Override
	public int tryGetLocalCity(String point) {
		Response res = m_DataSource.getInvoker().invoke("tryGetLocalCity", Parameter.valueOf("pont", point));
		return res.isSuccess() ? ((Integer) res.getResult()).intValue() : -1;
	}

	@Override
	public boolean verifyCodeForReset(String mobile) {
		Response res = m_DataSource.getInvoker().invoke("smsVerifyCode", Parameter.valueOf("mobile", mobile));
		return res.isSuccess();
	}

	@Override
	public boolean pswReSet(String mobile, String psw, String verify) {
		String vertifyode = Misc.md5Hash(Misc.md5Hash(verify) + mobile);
		String vcode = Misc.md5Hash(mobile + verify);
		Response res = m_DataSource.getInvoker().invoke("resetPassword", Parameter.valueOf("mobile", mobile),
				Parameter.valueOf("psw", psw), Parameter.valueOf("vcode", vcode), Parameter.valueOf("code", vertifyode));
		return res.isSuccess();

	}

	@Override
	public boolean syncStat(byte[] data) {
		Response ret = m_DataSource.getInvoker().invoke("syncStat", Parameter.valueOf("data", data), Parameter.UNNOTIFY);
		return ret.isSuccess();
	}

	@Override
	public boolean isInsuranceOpen() {

		Response ret = m_DataSource.getInvoker().invoke("isInsuranceOpen", Parameter.UNNOTIFY);
		boolean result;
		if (ret.isSuccess()) {
			int code = (Integer) ret.getResult();
			result = (1 == code);
		} else {
			result = false;
		}
		return result;

	}

	/**
	 * Seeds last_broadcast, last_group and last_peer with the server poll timestamp, but only for
	 * keys not yet set and only when the timestamp is positive. Existing values are never
	 * overwritten. initUser calls this after initPersonal.
	 */
	private void initPollTimestamp(long timestamp) {
		if (timestamp > 0) {
			UserConfig ucf = m_DataSource.getUserConfig("last_broadcast");
			if (ucf == null) {
				m_DataSource.setUserConfig("last_broadcast", String.valueOf(timestamp));
			}

			ucf = m_DataSource.getUserConfig("last_group");
			if (ucf == null) {
				m_DataSource.setUserConfig("last_group", String.valueOf(timestamp));
			}

			ucf = m_DataSource.getUserConfig("last_peer");
			if (ucf == null) {
				m_DataSource.setUserConfig("last_peer", String.valueOf(timestamp));
			}

		}

	}

	@Override
	public String getHotCityJson() {
		Response res = m_DataSource.getInvoker().invoke("loadHotCity", Parameter.UNNOTIFY);
		return res.isSuccess() ? (String) res.getResult() : null;
	}

	@Override
	public boolean logoutAndSetPass(String sign, String pass) {
		Response res = m_DataSource.getInvoker().invoke("setPassword", Parameter.valueOf("verify", sign),
				Parameter.valueOf("pass", pass));
		return res.isSuccess();
	}

	// 提醒对象的持久化映射
	class MapperAwoker implements Mapper<Awoker> {

		@Override
		public void toMapped(Awoker object, Mapped mapped) {

			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("departtime", Variant.valueOf(object.getTime()));
			mapped.put("stationinfo", Variant.valueOf(object.getAwokeInfo()));
			mapped.put("orderid", Variant.valueOf(object.getRefId()));

			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));

			mapped.put("toggle", Variant.valueOf(object.getToggle()));
			mapped.put("trigger", Variant.valueOf(object.getTriggerState()));

			mapped.put("type", Variant.valueOf(object.getType()));

		}

		@Override
		public Awoker fromMapped(Mapped mapped) {

			// The persisted id and orderid rebuild the reminder. The timestamp, toggle, trigger
			// state and type are restored after construction.
			Awoker ak = new Awoker(m_SystemDi, mapped.get("id").getString(), mapped.get("orderid").getString(),
					mapped.get("departtime").getDate(), mapped.get("stationinfo").getString());
			ak.setTimestamp(mapped.get("timestamp").getDate());
			ak.setToggle(mapped.get("toggle").getInt());
			ak.setTriggered(mapped.get("trigger").getInt());
			ak.setType(mapped.get("type").getInt());

			return ak;
		}

		@Override
		public Metadata getMetadata() {

			return Metadata.valueOf(Awoker.class.getSimpleName(), Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.DATE, "departtime"), Metaitem.valueOf(Metatype.STRING, "stationinfo"),
					Metaitem.valueOf(Metatype.STRING, "orderid"), Metaitem.valueOf(Metatype.INT32, "toggle"),
					Metaitem.valueOf(Metatype.INT32, "trigger"), Metaitem.valueOf(Metatype.INT32, "type"),
					Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}

	}

	/**
	 * Uses the same short keys as the city JSON, so listFromJson can parse both the server list
	 * and the built-in list. Flags are stored as 1 or 0 and read back as true only for 1.
	 */
	class MapperGisMap implements Mapper<GisMap> {

		@Override
		public void toMapped(GisMap object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getId()));
			mapped.put("n", Variant.valueOf(object.getName()));
			mapped.put("py", Variant.valueOf(object.getPinyin()));
			mapped.put("p", Variant.valueOf(object.getProvince()));
			mapped.put("v", Variant.valueOf(object.isVisible() ? 1 : 0));
			mapped.put("k", Variant.valueOf(object.getKeyword()));
			mapped.put("c", Variant.valueOf(object.isCity() ? 1 : 0));
		}

		@Override
		public GisMap fromMapped(Mapped mapped) {

			GisMap map = new GisMap();
			map.setId(mapped.get("id").getInt());
			map.setName(mapped.get("n").getString());
			map.setPinYin(mapped.get("py").getString());
			map.setProvince(mapped.get("p").getString());
			map.setVisible(mapped.get("v").getInt() == 1);
			map.setKeyword(mapped.get("k").getString());
			map.setCity(mapped.get("c").getInt() == 1);

			return map;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(GisMap.class, Metaitem.valueOf(Metatype.INT32, "id"),
					Metaitem.valueOf(Metatype.STRING, "n"), Metaitem.valueOf(Metatype.STRING, "py"),
					Metaitem.valueOf(Metatype.STRING, "p"), Metaitem.valueOf(Metatype.INT32, "v"),
					Metaitem.valueOf(Metatype.STRING, "k"), Metaitem.valueOf(Metatype.INT32, "c"));
		}

	}

	class MapperRcmdApp implements Mapper<RcmdApp> {

		@Override
		public RcmdApp fromMapped(Mapped mapped) {

			String name = mapped.get("name").getString();
			String info = mapped.get("info").getString();
			String link = mapped.get("link").getString();
			// The incoming id is converted to the RcmdApp type with changeTypeKeepRemote before
			// the object is built.
			String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(), RcmdApp.class);
			RcmdApp rApp = new RcmdApp(m_SystemDi, id, name, info, link);

			rApp.setCreateTime(mapped.get("create_time").getDate());

			return rApp;
		}

		@Override
		public void toMapped(RcmdApp object, Mapped mapped) {

			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name", Variant.valueOf(object.getAppName()));
			mapped.put("info", Variant.valueOf(object.getAppInfo()));
			mapped.put("link", Variant.valueOf(object.getAppLink()));

			mapped.put("create_time", Variant.valueOf(object.getCreateTime()));
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(RcmdApp.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "info"), Metaitem.valueOf(Metatype.STRING, "link"),
					Metaitem.valueOf(Metatype.DATE, "create_time"));
		}

	}

	/**
	 * The constructor creates the Awoker and RcmdApp persisters first. It then registers the
	 * mappers found for those classes under their names, and registers MapperGisMap both by class
	 * and by name.
	 */
	class SystemDiImpl implements SystemDi {

		final Persister<Awoker> psAwoker;

		final Persister<RcmdApp> psRcomApp;

		SystemDiImpl() {
			psAwoker = m_DataSource.createPersister(Awoker.class, new MapperAwoker());

			psRcomApp = m_DataSource.createPersister(RcmdApp.class, new MapperRcmdApp());

			// 注册类型
			MapperSet mappers = m_DataSource.getPersisters().getMappedSet();
			mappers.register(mappers.getMapper(RcmdApp.class), "RcmdApp");
			mappers.register(mappers.getMapper(Awoker.class), "Awoker");
			MapperGisMap gm = new MapperGisMap();

			// regsiter binds the mapper to the GisMap class itself; the following register call
			// adds it under the "GisMap" name.
			mappers.regsiter(gm, GisMap.class);
			mappers.register(gm, "GisMap");

		}

		@Override
		public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
			return m_DataSource.getPersister(clazz);
		}

		@Override
		public Bitmap loadThumbnailImage(String imageLink) {
			return m_DataSource.getImageFactory().load(imageLink);
		}

		@Override
		public Bitmap loadImage(String imageLink) {
			return m_DataSource.getImageFactory().load(imageLink);
		}

		@Override
		public void onChangeAutoLogin(User user, boolean autoLogin) {
			boolean flag = isAutoLogin(user);
			if (autoLogin && !flag) {
				setAutoLoginUser(user);
			} else if (!autoLogin && flag) {
				setAutoLoginUser(null);
			}
		}

		@Override
		public boolean isAutoLogin(User user) {
			return getAutoLoginUser() == user;
		}

	}

}
