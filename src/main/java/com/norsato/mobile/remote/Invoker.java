/*
 * Performs remote calls over a Transport. Each Request gets an id from a shared atomic counter and
 * is packed in hex form through MAPPER_REQUEST. The reply is unpacked, and ResponseMapper turns it
 * into a Response, rebuilding mapped results with registered mappers. A replaceable Filter can
 * answer before sending, adjust the response or turn an exception into an error Response, so
 * invoke and longPoll return a Response unless a filter throws. The download methods pack requests
 * the same way but stream the reply into a file through ImageFactory. They check the cached file's
 * existence and age first and send its modification time with the request.
 */
package com.norsato.mobile.remote;

import com.norsato.ImageFactory;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.serialize.Unserializer;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NoHttpResponseException;

/**
 * 远程调用器；
 */
public class Invoker {
	/**
	 * A non-null onReqeust result is returned without contacting the transport, and onResponse may
	 * replace the decoded response. onError builds the failure Response; invoke substitutes a
	 * generic error Response if it returns null.
	 */
	public interface Filter {
		Response onReqeust(Request r);

		Response onResponse(Response r, Request q);

		Response onError(Exception e, Request q);
	}

	// 默认化的过滤器；
	public static final Filter DEFAULT_FILTER = new Filter() {
		@Override
		public Response onReqeust(Request r) {
			return null;
		}

		@Override
		public Response onResponse(Response resp, Request r) {
			return resp;
		}

		@Override
		public Response onError(Exception e, Request r) {
			// Socket, unknown-host and no-HTTP-response exceptions map to status -61440, and every
			// other exception to -57344. Both carry the exception text.
			Misc._Logger.warn(e.toString(), e);
			if ((e instanceof SocketException)
					|| (e instanceof UnknownHostException)            
					|| (e instanceof NoHttpResponseException)) {
				return new Response(r.id, -61440, e.toString());
			}
			return new Response(r.id, -57344, e.toString());
		}
	};

	// 请求映射器；只是用于输出参数；
	@SuppressWarnings("rawtypes")
	public static final Mapper<Request> MAPPER_REQUEST = new Mapper<Request>() {
		@Override
		public Metadata getMetadata() {
			return null;
		}

		// Write-only mapper: getMetadata and fromMapped return null. _id and _method are put
		// first, then one entry per parameter under its own name.
		@Override
		public void toMapped(Request r, Mapped ds) {
			ds.put("_id", Variant.valueOf(r.id));
			ds.put("_method", Variant.valueOf(r.method));
			for (int i = 0; i < r.parameters.length; i++) {
				Parameter p = r.parameters[i];
				ds.put(p.name, new Variant(p.value, true));
			}
		}

		@Override
		public Request fromMapped(Mapped ds) {
			return null;
		}
	};

	/**
	 * Decodes the result field. A single mapped object is rebuilt with the mapper registered under
	 * its metadata name. An array becomes a List whose mapped elements are rebuilt the same way,
	 * other values stay as they are, null elements stay null, and an empty array becomes an
	 * immutable empty list. A missing mapper throws NoSuchElementException, which invoke hands to
	 * onError.
	 */
	class ResponseMapper implements Mapper<Response> {
		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Response fromMapped(Mapped ds) {
			Object data = ds.get("result").getObject();
			if (data instanceof SerializeMapped) {
				SerializeMapped orig = (SerializeMapped) data;
				Mapper m = m_Mappers.getMapper(orig.getMetadata().getName());
				if (m == null) {
					throw new NoSuchElementException("没有合适的映射器：" + orig.getMetadata());
				}
				data = m.fromMapped(orig);
			} else if (data != null && data.getClass().isArray()) {
				// The cast assumes an object array whose elements are all Variant.
				Object[] val = (Object[]) data;
				if (val.length > 0) {
					List ls = new ArrayList(val.length);
					for (int i = 0; i < val.length; i++) {
						Variant orig = (Variant) val[i];
						if (orig == null || orig.isNull()) {
							ls.add(null);
						} else {
							if (orig.getType() == Metatype.MAPPED) {
								SerializeMapped maped = (SerializeMapped) orig.getObject();
								Mapper m = m_Mappers.getMapper(maped.getMetadata().getName());
								if (m == null) {
									throw new NoSuchElementException("没有合适的映射器：" + maped.getMetadata());
								}
								ls.add(m.fromMapped(maped));
							} else {
								ls.add(orig.getObject());
							}
						}
					}
					data = ls;
				} else {
					data = Collections.emptyList();
				}
			}
			// id and status are read from the reply itself, not from the request.
			return new Response(ds.get("id").getInt(), ds.get("status").getInt(), data);
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}

		@Override
		public void toMapped(Response t, Mapped ds) {
		}
	}

	final MapperSet m_Mappers;
	final Transport m_Transport;
	
	/**
	 * incrementAndGet is atomic, so concurrent callers never share an id. It starts at 0, so the
	 * first id is 1.
	 */
	final AtomicInteger m_Ordinal;
	/**
	 * Never null, because setFilter replaces null with DEFAULT_FILTER.
	 */
	Filter m_Filter = DEFAULT_FILTER;
	// 图片工厂
	ImageFactory m_ImageFactory;

	/**
	 * 创建一个新的调用器；
	 * 
	 * @param ms
	 *            集映射器；
	 * @param t
	 *            传输层；
	 * @param imageFactory
	 *           图片工厂；
	 * */
	public Invoker(final MapperSet ms, Transport t,ImageFactory imageFactory) {
		m_Mappers = ms;
		m_Transport = t;
		m_ImageFactory=imageFactory;
		m_Ordinal = new AtomicInteger();
	}

	/**
	 * 设置一个过滤器；
	 * 
	 * @param f
	 *            过滤器；
	 * 
	 * @return 原过滤器；
	 */
	public Filter setFilter(Filter f) {
		Filter old = this.m_Filter;
		this.m_Filter = (f == null) ? DEFAULT_FILTER : f;
		return old;
	}

	/**
	 * @return 返回映射器；
	 */
	public MapperSet getMappers() {
		return this.m_Mappers;
	}

	/**
	 * 传递一个请求到远程端取得返回值；
	 * 
	 * @param r
	 *            传递请求；
	 * @return 返回结果；
	 * */
	@SuppressWarnings("unchecked")
	public Response invoke(Request r) {
		// The order matters: post must run cb's fetchResponse, which sets cb.unpacker, before the
		// reply can be decoded. If unpacker is still null, the resulting exception goes to onError
		// like any failure from posting, decoding or onResponse.
		Response v = m_Filter.onReqeust(r);
		if (v == null) {
			Executer cb = new Executer(r);
			try {
				m_Transport.post(cb);
				v = (Response) cb.unpacker.get((Mapper<Response>) new ResponseMapper());
				v = m_Filter.onResponse(v, r);
			} catch (Exception e) {
				Misc._Logger.warn(e.toString(), e);
				v = m_Filter.onError(e, r);
				v = (v == null) ? new Response(r.id, -57344, e.toString()) : v;
			}
		}
		return v;
	}

	/**
	 * Bridges one call to the transport: submitRequest packs the request in hex. fetchResponse
	 * only opens the unpacker on the stream; invoke or longPoll does the decoding after the
	 * transport returns.
	 */
	final class Executer implements Transport.Executer {
		final Request request;
		Unpacker unpacker;

		Executer(Request r) {
			this.request = r;
		}

		@Override
		public void submitRequest(OutputStream out) throws IOException {
			Serializer ser = new HexSerializer(out);
			Packer pr = Packer.getInstance(m_Mappers);
			pr.begin(ser);
			pr.push(request, MAPPER_REQUEST);
			pr.commit();
		}

		@Override
		public void fetchResponse(InputStream in) throws IOException {
			Unserializer uss = new HexUnserializer(in);
			this.unpacker = Unpacker.getInstance(m_Mappers);
			this.unpacker.begin(uss);
		}
	}

	/**
	 * 下载图片至指定位置
	 */
	public boolean downloadToFile(String id, String fileName) {
		// Returns false on the thread named "main" (any case), so this blocking download is never
		// started there.
		String threadName = Thread.currentThread().getName();
		if ("main".equalsIgnoreCase(threadName)) {
			return false;
		}
		Date last=null;
		// A lastModified() of 0 sends a null lastModified. Otherwise the local file's time goes
		// with the request as a Date.
		long tempTime =m_ImageFactory.getFile(fileName).lastModified();
		if(tempTime>0) {
			last=new Date(tempTime);
		}
		Request r = new Request(m_Ordinal.incrementAndGet(), "download", Parameter.valueOf("id", id),Parameter.valueOf("lastModified", last), Parameter.valueOf("filename", fileName));
		Downloader executer= new Downloader(r,fileName);
		try {
			m_Transport.download(executer);
			return true;
		} catch (NoHttpResponseException e) {
			return executer.noHttpResponse();
		} catch (Exception e) {
			m_Filter.onError(e, r);
			return false;
		}
	}
	/**
	 * 下载图片至指定位置
	 */
	public boolean downloadToFile(String id, String fileName,String url,Date lastModified) {
		// Returns true without a request when the file is not overdue against lastModified. The
		// request uses url as its method name and adds Parameter.UNNOTIFY.
		if(!m_ImageFactory.isOverdue(fileName, lastModified)) return true;
		Date last=null;
		long tempTime =m_ImageFactory.getFile(fileName).lastModified();
		if(tempTime>0) {
			last=new Date(tempTime);
		}
		Request r = new Request(m_Ordinal.incrementAndGet(),url, Parameter.valueOf("id", id),Parameter.valueOf("lastModified", last), Parameter.valueOf("filename", fileName),Parameter.UNNOTIFY);
		Downloader executer= new Downloader(r,fileName);
		try {
			m_Transport.download(executer);
			return true;
		} catch (NoHttpResponseException e) {
			return executer.noHttpResponse();
		} catch (Exception e) {
			m_Filter.onError(e, r);
			return false;
		}
	}
	
	
	/**
	 * Follows downloadToFile(id, fileName), but sends a downloadThumbnail request. The cached time
	 * comes from thumbFileName and the reply is saved there, while the filename parameter sends
	 * fileName. There is no main-thread check here.
	 */
	public boolean downloadThumbnailToFile(String id, String fileName,String thumbFileName) {
		Date last=null;
		long tempTime =m_ImageFactory.getFile(thumbFileName).lastModified();
		if(tempTime>0) {
			last=new Date(tempTime);
		}
		Request r = new Request(m_Ordinal.incrementAndGet(), "downloadThumbnail", Parameter.valueOf("id", id),Parameter.valueOf("lastModified", last), Parameter.valueOf("filename", fileName));
		Downloader executer= new Downloader(r,thumbFileName);
		try {
			m_Transport.download(executer);
			return true;
		} catch (NoHttpResponseException e) {
			return executer.noHttpResponse();
		} catch (Exception e) {
			m_Filter.onError(e, r);
			return false;
		}
	}
	
	
	
	
	/**
	 * The cache is used only when the file exists and is not overdue.
	 */
	public boolean downloadThumbToFile(String id, String fileName,String downFileName,boolean useCache) {
		if(useCache && m_ImageFactory.isExist(downFileName) && !m_ImageFactory.isOverdue(downFileName)) {
			return true;
		}
		return downloadThumbnailToFile(id,fileName,downFileName);
	}
	/**
	 * An existing file with useCache returns true whatever its age. Otherwise a file not overdue
	 * against lastModified also returns true, so a request is sent only for an overdue file.
	 */
	public boolean downloadThumbToFile(String id, String fileName,String downFileName,Date lastModified,boolean useCache) {
		if(useCache && m_ImageFactory.isExist(downFileName) ) {
			return true;
		} else if (!m_ImageFactory.isOverdue(downFileName, lastModified)) {
			return true;
		}
		return downloadThumbnailToFile(id,fileName,downFileName);
	}
	
	
	
	
	
	
	
	/**
	 * 下载图片时，判断是否需要使用缓存，需要则使用缓存，无缓存或不使用缓存则下载图片
	 * @param id  图片ID
	 * @param lastModifyTime  每次最后的修改时间
	 * @param UseCache      是否使用缓存
	 */
	public boolean downloadToFile(String id, String fileName,Date  lastModifyTime,boolean UseCache) {
		// With the cache on and the file present, it downloads only if the file is overdue against
		// lastModifyTime. Without the cache it always downloads.
		if(UseCache && m_ImageFactory.isExist(fileName)) {
			if(!m_ImageFactory.isOverdue(fileName, lastModifyTime)) {
				return true;
			} 
			return downloadToFile(id,fileName);
		} else{
			return downloadToFile(id,fileName);
		}
	}
	/**
	 * 下载图片：使用缓存且已有图片，或图片未过期时直接返回，否则下载图片
	 */
	public boolean downloadToFile(String id, String fileName,boolean UseCache) {
		// Even with UseCache false, a file that isOverdue reports as current returns true without
		// a request.
		if(UseCache && m_ImageFactory.isExist(fileName)) {
			return true;
		} else if (!m_ImageFactory.isOverdue(fileName)) {
			return true;
		}
		return downloadToFile(id,fileName);
	}

	/**
	 * 下载图片至指定位置
	 */
	public boolean downloadThumbnailToFile(String id, String fileName,String saveName,int width, int height, boolean useCache) {
		// Width and height go with the request as extra parameters. The cached file is reused only
		// when it exists and is not overdue.
		if(useCache && m_ImageFactory.isExist(saveName) && !m_ImageFactory.isOverdue(saveName)) {
			return true;
		} else {
			Date last=null;
			long tempTime =m_ImageFactory.getFile(saveName).lastModified();
			if(tempTime>0) {
				last=new Date(tempTime);
			}
			Request r = new Request(m_Ordinal.incrementAndGet(), "downloadThumbnail", Parameter.valueOf("id", id),Parameter.valueOf("width", width),Parameter.valueOf("height", height),Parameter.valueOf("lastModified", last), Parameter.valueOf("filename", fileName));
			Downloader executer= new Downloader(r,saveName);
			try {
				m_Transport.download(executer);
				return true;
			} catch (NoHttpResponseException e) {
				return executer.noHttpResponse();
			} catch (Exception e) {
				m_Filter.onError(e, r);
				return false;
			}
		}
	}

	
	
	
	

	/**
	 * Packs requests the same way as Executer, but hands the reply stream to ImageFactory.save
	 * under fileName instead of decoding it.
	 */
	final class Downloader implements Transport.Executer {
		final Request request;
		final String fileName;
		Downloader(Request r,String fileName) {
			this.request = r;
			this.fileName = fileName;
		}

		@Override
		public void submitRequest(OutputStream out) throws IOException {
			Serializer ser =  new  HexSerializer(out);
			Packer pr = Packer.getInstance(m_Mappers);
			pr.begin(ser);
			pr.push(request, MAPPER_REQUEST);
			pr.commit();
		}

		@Override
		public void fetchResponse(InputStream in) throws IOException {
			m_ImageFactory.save(fileName,in);
		}
		
		/**
		 * Called when the transport got no HTTP response; a failure in save is passed to the
		 * filter and yields false.
		 */
		boolean noHttpResponse() {
			try {
				m_ImageFactory.save(fileName,null);
				return true;
			} catch (Exception e) {
				m_Filter.onError(e, request);
				return false;
			}
		}
	}

	/**
	 * 进行长轮询；
	 * 
	 * @param v
	 *            长订阅相关参数；
	 * @return 订阅结果；
	 */
	@SuppressWarnings("unchecked")
	public Response longPoll(Parameter... v) {
		// Builds a poll request with option 3 and follows invoke's flow through
		// Transport.longPoll, passing 0 and 5*60*1000. Unlike invoke, it does not log the
		// exception before onError.
		Request request = new Request(m_Ordinal.incrementAndGet(), "poll", (Parameter[]) v);
		request.option = 3;

		Response result = m_Filter.onReqeust(request);
		if (result == null) {
			Executer cb = new Executer(request);
			try {
				m_Transport.longPoll(cb, 0, 5 * 60 * 1000);
				Object data = cb.unpacker.get((Mapper<Response>) new ResponseMapper());
				result = (Response) data;
				result = m_Filter.onResponse(result, request);
			} catch (Exception e) {
				result = m_Filter.onError(e, request);
				result = (result == null) ? new Response(request.id, -57344, e.toString()) : result;
			}
		}
		return result;
	}

	public Response invoke(String method, Parameter... v) {
		// Takes a fresh id from the shared counter and delegates to invoke(Request).
		Request r = new Request(m_Ordinal.incrementAndGet(), method, (Parameter[]) v);
		return invoke(r);
	}

}
