/*
 * Fetches advertisements, advertisement images and recommended-app lists over HTTP POST, and
 * supplies the persistence mappers for the resulting objects. Each public load method first
 * resolves a base link, fetching it through the data source's invoker on first use and caching it
 * in m_AdvLink. It then appends a fixed path and posts form parameters. A shared execute step
 * reads the whole body as UTF-8 text and hands it to a parser that builds model objects from the
 * JSON "list" array. Recommended apps are additionally cached in memory for one day.
 */
package com.norsato.chezhang.advertise.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.advertise.Advertise;
import com.norsato.chezhang.advertise.AdvertiseService;
import com.norsato.chezhang.advertise.RecmdApp;
import com.norsato.chezhang.advertise.di.AdvertiseDi;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.Variant;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvertiseServiceImpl implements AdvertiseService {
	
	public final static Logger _Logger = LoggerFactory.getLogger(AdvertiseServiceImpl.class);
	
	public static final int STATE_OK = 0;
	public static final int STATE_FAIL = 1;
	public static final int STATE_EXPIRED = 2;
	
	public static final String AD_LIST_URL = "/promo/xianquanadvert.jspx"; 
	public static final String AD_IMAGE_URL = "/promo/advertpic_aj.jspx";
	public static final String AD_RCM_APP_URL = "/promo/xianquanrecommendapp.jspx";
	public final static String APP_MARK = "com.norsato.chezhang.ui.WelcomeActivity";
	

	/**
	 * Source of the invoker, the image factory and persisters; it must be assigned before m_Di is
	 * built, because the AdvertiseDiImpl constructor reads it.
	 */
	DataSource m_DataSource;
	
	/**
	 * Base link that every request path is appended to; it stays empty until loadAdvLink succeeds,
	 * so a failed lookup is retried on the next call.
	 */
	String m_AdvLink;
	
	/**
	 * Last fetched recommended apps, paired with m_AppsUpdate, the time in milliseconds when that
	 * fetch finished.
	 */
	List<RecmdApp> m_AppCache;
	long m_AppsUpdate;
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, one day of cache lifetime for m_AppCache.
	 */
	public static final long APPCACHE_TIME = 1000*60*60*24;

	/**
	 * m_Di is created here, after m_DataSource is set, because the mapper constructors run inside
	 * AdvertiseDiImpl and need the data source.
	 */
	public AdvertiseServiceImpl(DataSource res) {
		m_DataSource = res;
		m_Di = new AdvertiseDiImpl();
	}

	/**
	 * Reads the whole response body into memory in 4096-byte chunks and decodes it as UTF-8; a
	 * null entity passes a null text on. Any exception, such as a network failure or timeout,
	 * yields Collections.emptyList(), which cannot be added to.
	 */
	List<Advertise> loadAdvExecute(Context ctx, HttpUriRequest request, int type) {
		try {

			HttpClient client = PageHelp.getHttpClient(ctx, 10000, 1000 * 20);

			HttpResponse response = client.execute(request);

			int stateCode = response.getStatusLine().getStatusCode();
			String responseText = null;
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream in = entity.getContent();
				byte[] buf = new byte[4096];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int size = in.read(buf); -1 != size; size = in.read(buf)) {
					bos.write(buf, 0, size);
				}
				responseText = new String(bos.toByteArray(), "utf-8");
			}

			return handleAdvResponse(responseText, stateCode,type);

		} catch (Exception e) {
			return Collections.emptyList();
		}

	}
	
	/**
	 * Returns an empty list unless the JSON has rs equal to "succ" and a non-empty "list" array.
	 * Each element needs the string keys id, name and url. If element 3 lacks "url", the inner
	 * catch logs the error and elements 0 to 2 are still returned.
	 */
	List<Advertise> handleAdvResponse(String responseText, int statusCode,int type) {
		List<Advertise> advs = new ArrayList<Advertise>(10);
		try {
			JSONObject obj = new JSONObject(responseText);
			
			try {
				String rs = obj.getString("rs");
				if("succ".equals(rs)){
					JSONArray objList = obj.getJSONArray("list");
					if(objList != null && objList.length()>0){
						for(int i = 0;i<objList.length();i++){
							JSONObject jsonAdv = objList.getJSONObject(i);
							
							String aId = jsonAdv.getString("id");
							String name = jsonAdv.getString("name");
							String url = jsonAdv.getString("url");
							
							Advertise adv = new Advertise(m_Di, aId,type);
							adv.setName(name);
							adv.setUrl(url);
							advs.add(adv);
						}
						return advs;
					}
				}
			} catch (Exception e) {
				_Logger.error(e.getMessage());
			}

			return advs;
		} catch (JSONException e) {
			_Logger.error(e.getMessage());
			return advs;
		}

	}
	
	/**
	 * Streams the image body into the image factory under fileName and returns true only once save
	 * returns. A missing entity, an empty body or any exception returns false.
	 */
	boolean adImageExecute(Context ctx, HttpUriRequest request,String fileName){
		try{
			HttpClient client = PageHelp.getHttpClient(ctx, 10000, 1000 * 20);
			 
			HttpResponse response = client.execute(request);


			HttpEntity entity = response.getEntity();
			if (entity != null) {
				 InputStream in = entity.getContent();

	          //解析流
				InputStream bufferedIn = new BufferedInputStream(in);
				// BufferedInputStream supports mark, so this probe always runs. Reading one byte
				// and resetting detects an empty body, which throws and ends in false, without
				// losing that byte for the save.
				if (bufferedIn.markSupported()) {
					bufferedIn.mark(1);
					if (bufferedIn.read() < 0)
						throw new NoHttpResponseException("无响应结果");
					bufferedIn.reset();
				}
				Header[] hs = response.getHeaders("Content-Encoding");
				// Only the first Content-Encoding header containing "gzip", in any letter case,
				// wraps the stream in a decompressor; other encodings are saved as received.
				if (hs != null && hs.length > 0) {
					for (Header h : hs) {
						String ce = h.getValue();
						if (!Misc.isEmpty(ce) && ce.toLowerCase().indexOf("gzip") > -1) {
							bufferedIn = new GZIPInputStream(bufferedIn);
							break;
						}
					}
				}
				m_DataSource.getImageFactory().save(fileName, new BufferedInputStream(bufferedIn));
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
		
	}
	

	@Override
	public List<Advertise> loadAdvertise(Context ctx, int type) {
		
		String link = m_AdvLink;
		if(Misc.isEmpty(link)){
			m_AdvLink = loadAdvLink();
			link = m_AdvLink;
		}
		if(Misc.isEmpty(link)){
			return null;
		}
		
		HttpPost post = new HttpPost(link+AD_LIST_URL);
		
		List<BasicNameValuePair> l = new ArrayList<BasicNameValuePair>();
		
		l.add(new BasicNameValuePair("position", String.valueOf(type)));
		
		// UTF-8 is a charset every Java platform must support, so this catch is not expected to
		// run.
		try {
			post.setEntity(new UrlEncodedFormEntity(l, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		return loadAdvExecute(ctx,post,type);
	}
	
	@Override
	public List<Advertise> loadCityAdvertise(Context ctx, int cityId) {
		String link = m_AdvLink;
		if(Misc.isEmpty(link)){
			m_AdvLink = loadAdvLink();
			link = m_AdvLink;
		}
		if(Misc.isEmpty(link)){
			return null;
		}
		
		HttpPost post = new HttpPost(link+AD_LIST_URL);
		
		List<BasicNameValuePair> l = new ArrayList<BasicNameValuePair>();
		
		// 302: home city advertise position
		l.add(new BasicNameValuePair("position", String.valueOf(302)));
		l.add(new BasicNameValuePair("homecity", String.valueOf(cityId)));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(l, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		return loadAdvExecute(ctx,post,302);
	}

	@Override
	public Bitmap loadAdImage(Context ctx, String imageId) {
		String link = m_AdvLink;
		if(Misc.isEmpty(link)){
			m_AdvLink = loadAdvLink();
			link = m_AdvLink;
		}
		if(Misc.isEmpty(link)){
			return null;
		}
		
		HttpPost post = new HttpPost(link+AD_IMAGE_URL);
		
		List<BasicNameValuePair> l = new ArrayList<BasicNameValuePair>();
		
		l.add(new BasicNameValuePair("id", String.valueOf(imageId)));
	
		
		try {
			post.setEntity(new UrlEncodedFormEntity(l, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		adImageExecute(ctx, post, imageId);
		
		return m_DataSource.getImageFactory().load(imageId);
	}

	@Override
	public String loadAdvLink() {
		Response ret = m_DataSource.getInvoker().invoke("getAdvLink");
		return ret.isSuccess() ? (String) ret.getResult() : null;
	}

	@Override
	public List<RecmdApp> loadRecomApps(Context ctx, int type) {
		if(m_AppCache == null || m_AppCache.isEmpty() || ((System.currentTimeMillis() - m_AppsUpdate) >= APPCACHE_TIME)){
			
			String link = m_AdvLink;
			if(Misc.isEmpty(link)){
				m_AdvLink = loadAdvLink();
				link = m_AdvLink;
			}
			if(Misc.isEmpty(link)){
				return null;
			}
			
			HttpPost post = new HttpPost(link+AD_RCM_APP_URL);
			
			List<BasicNameValuePair> l = new ArrayList<BasicNameValuePair>();
			
			// 304: recommended apps position
			l.add(new BasicNameValuePair("position", String.valueOf(304)));
			l.add(new BasicNameValuePair("sys", String.valueOf(type)));
			
			try {
				post.setEntity(new UrlEncodedFormEntity(l, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
			
			m_AppCache = this.loadRecmdAppExecute(ctx,post,304);
			
			m_AppsUpdate = System.currentTimeMillis();
			
			return m_AppCache;
		}
		else{
			
			return m_AppCache;
		}
		
		
	}
	
	/**
	 * Same body reading and failure handling as loadAdvExecute, but it parses recommended apps.
	 */
	List<RecmdApp> loadRecmdAppExecute(Context ctx, HttpUriRequest request, int type) {
		try {

			HttpClient client = PageHelp.getHttpClient(ctx, 10000, 1000 * 20);

			HttpResponse response = client.execute(request);

			int stateCode = response.getStatusLine().getStatusCode();
			String responseText = null;
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream in = entity.getContent();
				byte[] buf = new byte[4096];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int size = in.read(buf); -1 != size; size = in.read(buf)) {
					bos.write(buf, 0, size);
				}
				responseText = new String(bos.toByteArray(), "utf-8");
			}

			return handleRcmdAppResponse(responseText, stateCode,type);

		} catch (Exception e) {
			return Collections.emptyList();
		}

	}
	
	/**
	 * Each element must provide id, name, url, versions, summary, systemmark (as an int) and
	 * appmark. A missing or mistyped key stops the loop and keeps the apps gathered so far. The
	 * "versions" value is stored as the package path.
	 */
	List<RecmdApp> handleRcmdAppResponse(String responseText, int statusCode,int type) {
		List<RecmdApp> advs = new ArrayList<RecmdApp>(10);
		try {
			JSONObject obj = new JSONObject(responseText);
			
			try {
				String rs = obj.getString("rs");
				if("succ".equals(rs)){
					JSONArray objList = obj.getJSONArray("list");
					if(objList != null && objList.length()>0){
						for(int i = 0;i<objList.length();i++){
							JSONObject jsonAdv = objList.getJSONObject(i);
							
							String aId = jsonAdv.getString("id");
							String name = jsonAdv.getString("name");
							String url = jsonAdv.getString("url");
							String packge = jsonAdv.getString("versions");
							String summary = jsonAdv.getString("summary");
							int sysMark = jsonAdv.getInt("systemmark");
							String appMark = jsonAdv.getString("appmark");
							
							// Skips the entry whose appmark matches APP_MARK, ignoring case, so
							// the list never includes that mark.
							if(APP_MARK.equalsIgnoreCase(appMark)){
								continue;
							}
							
							RecmdApp adv = new RecmdApp(m_Di, aId,type);
							adv.setName(name);
							adv.setUrl(url);
							adv.setAppInfo(summary);
							adv.setPackgePath(packge);
							adv.setSystemMark(sysMark);
							adv.setAppMark(appMark);
							advs.add(adv);
						}
						return advs;
					}
				}
			} catch (Exception e) {
				_Logger.error(e.getMessage());
			}

			return advs;
		} catch (JSONException e) {
			_Logger.error(e.getMessage());
			return advs;
		}

	}

	AdvertiseDiImpl m_Di;

    /**
     * Creates the two persisters from the mappers below during construction. getPersister then
     * delegates by class to the data source, which is why the generic cast is suppressed.
     */
    class AdvertiseDiImpl implements AdvertiseDi {

        final Persister<Advertise> psAdvertise;
        final Persister<RecmdApp> psRecmdApp;
        
        AdvertiseDiImpl() {
        	psAdvertise = m_DataSource.createPersister(Advertise.class, new MapperAdvertise());
        	psRecmdApp = m_DataSource.createPersister(RecmdApp.class, new MapperRecmdApp());
        	m_DataSource.getPersisters().getMappedSet();
        }

        @SuppressWarnings("unchecked")
        @Override
		public <E extends Persistent> Persister<E> getPersister(
				Class<E> clazz) {
			return m_DataSource.getPersister(clazz);
		}
        
    }
    
    /**
     * The keys written by toMapped and read by fromMapped must match the names in getMetadata.
     * "type" is an INT32 and "timestamp" is a DATE, and both are needed to rebuild the object.
     */
    class MapperAdvertise implements Mapper<Advertise>{

		@Override
		public void toMapped(Advertise object, Mapped mapped) {
			mapped.put("id",Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name",Variant.valueOf(object.getName()));
			mapped.put("url", Variant.valueOf(object.getUrl()));
			mapped.put("image_id", Variant.valueOf(object.getImageId()));
			mapped.put("type", Variant.valueOf(object.getType()));
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
		}

		@Override
		public Advertise fromMapped(Mapped mapped) {
			
			// type and id are read first because the Advertise constructor requires them together
			// with m_Di; the other fields are set afterwards.
			int type = mapped.get("type").getInt();
			String id = mapped.get("id").getString();
			Advertise adv = new Advertise(m_Di,id,type);
			adv.setImageId(mapped.get("image_id").getString());
			adv.setName(mapped.get("name").getString());
			adv.setTimestamp(mapped.get("timestamp").getDate());
			adv.setUrl(mapped.get("url").getString());
			
			return adv;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Advertise.class,
					Metaitem.valueOf(Metatype.STRING, "id"),
					Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "url"),
					Metaitem.valueOf(Metatype.STRING, "image_id"),
					Metaitem.valueOf(Metatype.INT32, "type"),
					Metaitem.valueOf(Metatype.DATE, "timestamp")
					);
		}
    	
		
    }
    
    /**
     * Extends the Advertise layout with info, packge_path and sys_mark. The id column is declared
     * through Metaitem.ID_STRING rather than a named STRING item, and appMark is not among the
     * stored keys.
     */
    class MapperRecmdApp implements Mapper<RecmdApp>{
    	
    	@Override
		public RecmdApp fromMapped(Mapped mapped) {
			int type = mapped.get("type").getInt();
			String id = mapped.get("id").getString();
			RecmdApp rApp = new RecmdApp(m_Di,id,type);
			rApp.setImageId(mapped.get("image_id").getString());
			rApp.setName(mapped.get("name").getString());
			rApp.setTimestamp(mapped.get("timestamp").getDate());
			rApp.setUrl(mapped.get("url").getString());
			String info = mapped.get("info").getString();
			rApp.setAppInfo(info);
			rApp.setPackgePath(mapped.get("packge_path").getString());
			// sys_mark is read with getInt to match its INT32 metadata and the int written by
			// toMapped.
			rApp.setSystemMark(mapped.get("sys_mark").getInt());
			return rApp;
		}

		@Override
		public void toMapped(RecmdApp object, Mapped mapped) {
			mapped.put("id",Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name",Variant.valueOf(object.getName()));
			mapped.put("url", Variant.valueOf(object.getUrl()));
			mapped.put("image_id", Variant.valueOf(object.getImageId()));
			mapped.put("type", Variant.valueOf(object.getType()));
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
			mapped.put("info", Variant.valueOf(object.getAppInfo()));
			mapped.put("packge_path", Variant.valueOf(object.getPackgePath()));
			mapped.put("sys_mark", Variant.valueOf(object.getSystemMark()));
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(RecmdApp.class,
					Metaitem.ID_STRING, 
					Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "info"),
					Metaitem.valueOf(Metatype.STRING, "url"),
					Metaitem.valueOf(Metatype.STRING, "image_id"),
					Metaitem.valueOf(Metatype.INT32, "type"),
					Metaitem.valueOf(Metatype.DATE, "timestamp"),
					Metaitem.valueOf(Metatype.STRING, "packge_path"),
					Metaitem.valueOf(Metatype.INT32, "sys_mark")
					);
		}
    	
    }

}
