/*
 * Sends encoded remote calls over a Transport and turns replies into Response objects or saved
 * files. Each call takes a fresh id from the shared requestIds counter and wraps the Request in an
 * Exchange, whose writeBody encodes it with REQUEST_MAPPER. The transport then runs that Exchange.
 * RequestCall keeps the decoded reply for ResponseMapper, while DownloadTask streams the reply
 * into the FileStore. Failures go to the current ResponseHandler; for calls that return a
 * Response, a null from onError is replaced by a status -57344 Response.
 */
package com.norsato.mobile.remote;

import com.norsato.FileStore;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.FieldType;
import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.MappingRow;
import com.norsato.tern.codec.Decoder;
import com.norsato.tern.codec.Encoder;
import com.norsato.tern.codec.EntityRef;
import com.norsato.tern.codec.StreamReader;
import com.norsato.tern.codec.StreamWriter;
import com.norsato.tern.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NoHttpResponseException;

public final class RemoteClient {

	/**
	 * Shared by both Exchange types to encode outgoing requests.
	 */
	public static final EntityMapper REQUEST_MAPPER = new RequestMapper();
	public static final ResponseHandler DEFAULT_HANDLER = new DefaultResponseHandler();
	
	/**
	 * incrementAndGet gives the first request 1 and keeps ids distinct across threads.
	 */
	final AtomicInteger requestIds;
	/**
	 * Never null: the constructor and setHandler fall back to DEFAULT_HANDLER.
	 */
	ResponseHandler handler;
	
	final Transport transport;
	
	final MapperRegistry registry;
	FileStore fileStore;

	public RemoteClient(MapperRegistry registry, Transport transport, FileStore fileStore) {
		handler = DEFAULT_HANDLER;
		this.registry = registry;
		this.transport = transport;
		this.fileStore = fileStore;
		this.requestIds = new AtomicInteger();
	}
	
	/** 设置响应处理器。 */
	public final ResponseHandler setHandler(ResponseHandler h) {
		ResponseHandler old = this.handler;
		this.handler = h == null ? DEFAULT_HANDLER : h;
		return old;
	}
	
	/** 返回实体映射注册表 */
	public final MapperRegistry getRegistry() {
		return registry;
	}

	/**
	 * 执行远程调用。
	 * 
	 * @param r
	 *            {@link Request}实例。
	 * @return {@link Response}实例。
	 */
	private Response execute(Request r) {
		ResponseHandler handler = this.handler;
		RequestCall requestCall = new RequestCall(r);
		Response response;
		try {
			transport.send(requestCall);
			// decoder is only set inside readBody, so the transport must call it before returning.
			// A missing decoder, or a NoSuchElementException from ResponseMapper, ends up in the
			// catch below.
			response = (Response) requestCall.decoder.read(new ResponseMapper());
			response = this.handler.onResponse(response, r);
		} catch (Exception e) {
			StringUtil.logger.error(e.toString(), e);
			response = this.handler.onError(e, r);
			// A handler may return null from onError; this fallback keeps the error path from
			// returning null.
			if (response == null) {
				response = new Response(r.id, -57344, e.toString());
			}
		}
		return response;
	}

	public final Response call(String method, Param... ps) {
		// call is the only method here that goes through execute and transport.send.
		Request r = new Request(requestIds.incrementAndGet(), method, ps);
		return execute(r);
	}

	public final boolean downloadIfModified(String method, String filename, Date lastTime, boolean pm) {
		// With pm set, an existing file that isFresh rejects for lastTime counts as success
		// without any request.
		if (pm && fileStore.hasFile(filename) && !fileStore.isFresh(filename, lastTime)) {
			return true;
		}
		return downloadFile(method, filename);
	}

	public final boolean downloadIfMissing(String method, String filename, boolean pm) {
		// Returns true without a request when pm is set and the file exists, or whenever
		// hasContent is true.
		if ((pm && fileStore.hasFile(filename)) || fileStore.hasContent(filename)) {
			return true;
		}
		return downloadFile(method, filename);
	}

	public final boolean downloadIfStale(String method, String filename, String thumbnail, Date lastTime, boolean pm) {
		// With pm set, the thumbnail is accepted without a request whenever isFresh is false for
		// it; hasFile is not checked here.
		if (pm && !fileStore.isFresh(thumbnail, lastTime)) {
			return true;
		}
		return downloadThumbnailFile(method, filename, thumbnail);
	}

	public final boolean downloadThumbnail(String method, String filename, String thumbnail, int width, int height, boolean pm) {
		// With pm set, a thumbnail file that exists but has no content counts as done without a
		// request.
		if (pm && fileStore.hasFile(thumbnail) && !fileStore.hasContent(thumbnail)) {
			return true;
		}
		long time = fileStore.file(thumbnail).lastModified();
		// A non-positive modification time is sent as a null lastModified parameter.
		Date lastTime = time > 0 ? new Date(time) : null;
		Request r = new Request(requestIds.incrementAndGet(), "downloadThumbnail", Param.of("id", method), Param.of("width", width), Param.of("height", height),
				Param.of("lastModified", lastTime), Param.of("filename", filename));
		DownloadTask task = new DownloadTask(r, thumbnail);
		boolean result = true;
		try {
			transport.download(task);
		} catch (NoHttpResponseException e) {
			// A missing HTTP reply is recorded by saving a null stream to the target path; the
			// result stays true unless that save fails.
			result = task.markFailed();
		} catch (Exception e) {
			// Other failures go to the handler, whose returned Response is ignored, and the
			// download reports false.
			handler.onError(e, r);
			result = false;
		}
		return result;
	}

	private boolean downloadFile(String method, String filename) {
		// Returns false at once on a thread named main, compared case-insensitively, so file
		// downloads happen only from other threads.
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			return false;
		}
		long time = fileStore.file(filename).lastModified();
		Date lastTime = time > 0 ? new Date(time) : null;
		Request r = new Request(requestIds.incrementAndGet(), "download", Param.of("id", method), Param.of("lastModified", lastTime), Param.of("filename", filename));
		DownloadTask task = new DownloadTask(r, filename);
		boolean result = true;
		try {
			transport.download(task);
		} catch (NoHttpResponseException e) {
			result = task.markFailed();
		} catch (Exception e) {
			handler.onError(e, r);
			result = false;
		}
		return result;
	}

	public final boolean callWithNotify(String url, String filename, String method, Date lastTime) {
		// Returns true without a request when isFresh is false for the file; unlike
		// downloadIfModified, no pm flag guards this shortcut.
		if (!fileStore.isFresh(filename, lastTime)) {
			return true;
		}
		long time = fileStore.file(filename).lastModified();
		Date lastDate = time > 0 ? new Date(time) : null;
		// The caller's method name is sent instead of a fixed download method, with Param.UNNOTIFY
		// as the last parameter.
		Request r = new Request(requestIds.incrementAndGet(), method, Param.of("id", url), Param.of("lastModified", lastDate), Param.of("filename", filename), Param.UNNOTIFY);
		DownloadTask task = new DownloadTask(r, filename);
		boolean result = true;
		try {
			transport.download(task);
		} catch (NoHttpResponseException e) {
			result = task.markFailed();
		} catch (Exception e) {
			handler.onError(e, r);
			result = false;
		}
		return result;
	}

	private boolean downloadThumbnailFile(String method, String filename, String thumbnail) {
		long time = fileStore.file(thumbnail).lastModified();
		Date lastTime = time > 0 ? new Date(time) : null;
		// Same request as downloadThumbnail without width and height, and the reply is saved under
		// the thumbnail path, not the file name.
		Request r = new Request(requestIds.incrementAndGet(), "downloadThumbnail", Param.of("id", method), Param.of("lastModified", lastTime), Param.of("filename", filename));
		DownloadTask task = new DownloadTask(r, thumbnail);
		boolean result = true;
		try {
			transport.download(task);
		} catch (NoHttpResponseException e) {
			result = task.markFailed();
		} catch (Exception e) {
			handler.onError(e, r);
			result = false;
		}
		return result;
	}

	public final Response poll(Param... ps) {
		Response response;
		int rid = requestIds.incrementAndGet();
		Request r = new Request(rid, "poll", ps);
		// Unlike execute, poll sets flags to 3, goes through transport.poll and leaves logging of
		// failures to the handler.
		r.flags = 3;
		ResponseHandler handler = this.handler;
		RequestCall requestCall = new RequestCall(r);
		try {
			transport.poll(requestCall);// 执行，耗时操作
			response = (Response) requestCall.decoder.read(new ResponseMapper());
			response = this.handler.onResponse(response, r);
		} catch (Exception e) {
			response = this.handler.onError(e, r);
			if (response == null) {
				response = new Response(r.id, -57344, e.toString());
			}
		}
		return response;
	}

	public final Response invoke(String method, Param... ps) {
		Response response;
		int rid = requestIds.incrementAndGet();
		Request r = new Request(rid, method, ps);
		// invoke matches poll except that it sends through transport.post and prints the stack
		// trace before asking the handler.
		r.flags = 3;
		ResponseHandler handler = this.handler;
		RequestCall requestCall = new RequestCall(r);
		try {
			transport.post(requestCall);// 执行，耗时操作
			response = (Response) requestCall.decoder.read(new ResponseMapper());
			response = this.handler.onResponse(response, r);
		} catch (Exception e) {
			e.printStackTrace();
			response = this.handler.onError(e, r);
			if (response == null) {
				response = new Response(r.id, -57344, e.toString());
			}
		}
		return response;
	}

	final class RequestCall implements Transport.Exchange {

		/**
		 * Null until readBody runs; execute, poll and invoke read it only after the transport
		 * returns.
		 */
		Decoder decoder;
		final Request request;

		RequestCall(Request request) {
			this.request = request;
		}

		@Override
		public final void writeBody(OutputStream out) throws IOException {
			// A fresh Encoder bound to the client's registry writes the request, and commit is
			// called last so the body on out is complete.
			StreamWriter writer = new StreamWriter(out);
			Encoder encoder = Encoder.create(registry);
			encoder.open(writer);
			encoder.write(request, REQUEST_MAPPER);
			encoder.commit();
		}

		@Override
		public final void readBody(InputStream in) throws IOException {
			// Loads the whole reply into a new Decoder; turning it into a Response is left to
			// ResponseMapper in the caller.
			StreamReader reader = new StreamReader(in);
			decoder = new Decoder(registry);
			decoder.load(reader);
		}
	}

	/**
	 * 响应处理器。
	 */
	public static interface ResponseHandler {

		public Response onResponse(Response res, Request req);

		public Response onError(Exception e, Request req);
	}

	/**
	 * Writes the same encoded request as RequestCall, but streams the reply straight into the
	 * FileStore under path instead of decoding it.
	 */
	final class DownloadTask implements Transport.Exchange {

		final Request request;
		final String path;

		DownloadTask(Request request, String path) {
			this.request = request;
			this.path = path;
		}

		@Override
		public final void writeBody(OutputStream out) throws IOException {
			StreamWriter writer = new StreamWriter(out);
			Encoder encoder = Encoder.create(registry);
			encoder.open(writer);
			encoder.write(request, REQUEST_MAPPER);
			encoder.commit();
		}

		@Override
		public final void readBody(InputStream in) throws IOException {
			fileStore.save(path, in);
		}

		final boolean markFailed() {
			// Saving a null stream records the failed download at path. An error from that save
			// goes to the handler and yields false.
			boolean result = true;
			try {
				fileStore.save(path, (InputStream) null);
			} catch (Exception e) {
				handler.onError(e, request);
				result = false;
			}
			return result;
		}
	}

	final class ResponseMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// The result field may hold an entity reference, an array of FieldValues, or a plain
			// value, which is kept as is.
			Object result = row.get("result").getObject();
			if (result instanceof EntityRef) {
				EntityRef ref = (EntityRef) result;
				EntityMapper em = registry.getMapper(ref.getDescriptor().getName());
				if (null == em) {
					// A descriptor name with no registered mapper throws NoSuchElementException,
					// which the calling method turns into an error Response through the handler.
					throw new NoSuchElementException("没有合适的映射器：" + ref.getDescriptor());
				}
				result = em.read(ref);
			} else if (result != null && result.getClass().isArray()) {
				Object[] oArray = (Object[]) result;
				// An array of an entity ref, a null and a text value becomes a list of the read
				// entity, null and the text. An empty array becomes an immutable empty list.
				if (oArray.length > 0) {
					List list = new ArrayList(oArray.length);
					for (int i = 0; i < oArray.length; i++) {
						FieldValue fv = (FieldValue) oArray[i];
						if (fv == null || fv.isNull()) {
							list.add(null);
							continue;
						}
						if (fv.getType() == FieldType.ENTITY) {
							EntityRef ref = (EntityRef) fv.getObject();
							EntityMapper em = registry.getMapper(ref.getDescriptor().getName());
							if (null == em) {
								throw new NoSuchElementException("没有合适的映射器：" + ref.getDescriptor());
							}
							list.add(em.read(ref));
						} else {
							list.add(fv.getObject());
						}
					}
					result = list;
				} else {
					result = Collections.emptyList();
				}
			}
			// id and status come from the reply itself, not from the Request.
			return new Response(row.get("id").getInt(), row.get("status").getInt(), result);
		}

		@Override
		public final void write(Object obj, MappingRow row) {
		}

		@Override
		public final MapperDescriptor getDescriptor() {
			return null;
		}
	}
}
