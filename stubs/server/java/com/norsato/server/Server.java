package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.util.Misc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 应用自己的服务端的替身（stand-in）：代替应用的后台服务器，在127.0.0.1上、
 * src/main/assets/xianquan.properties中URL1的端口上接收应用的远程调用。
 * <p>
 * 协议与客户端的Transport/Invoker相同：POST的请求体是x-omni/hex格式的记录
 * {_id, _method, 参数...}，用项目自己的编解码类（Unpacker/HexUnserializer、Packer/HexSerializer）
 * 读写；Z-SIGN必须等于md5(passcode + Z-KEY + 路径)，账户（Z-KEY中'-'之后，URL编码）不在
 * Store.passcodes中或签名不对时回答HTTP 403。按_method调用登记的Handler，回答记录
 * {id, status, result}；没有登记的方法回答status 1和消息。/sns/a.m（调用）和/sns/p.m（长轮询）
 * 回答记录，/sns/r.m（下载）回答文件的原始字节，没有新内容时回答空的200。
 * <p>
 * 每个JVM只启动一个（start()）。Robolectric的每个沙箱有自己的类加载器，新沙箱中的start()
 * 先关掉前一个沙箱的服务（通过System属性中的Closeable），再用新的数据启动。
 */
public class Server implements Closeable {
	static final String RUNNING = "com.norsato.server.running";
	static final int STATUS_UNKNOWN_METHOD = 1;

	static Server _Instance;

	final Store m_Store;
	final Map<String, Handler> m_Handlers = new HashMap<String, Handler>();
	final HttpServer m_Http;
	final ExecutorService m_Executor;

	Server(Store store, int port) throws IOException {
		m_Store = store;
		TrafficHandlers.register(this);
		FileHandlers.register(this);
		m_Http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Http.createContext("/sns/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (RuntimeException e) {
					e.printStackTrace();
					answer(ex, 500, new byte[0]);
				} finally {
					ex.close();
				}
			}
		});
		SystemHandlers.register(this);
		UserHandlers.register(this);
		SnsHandlers.register(this);
		TalkHandlers.register(this);
		TicketHandlers.register(this);
		PromoHandlers.register(this);
		BookingHandlers.register(this);
		m_Executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "server-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		m_Http.setExecutor(m_Executor);
		m_Http.start();
	}

	/**
	 * 启动服务（已经启动时返回它）。
	 */
	public static synchronized Server start() throws Exception {
		if (_Instance == null) {
			Object other = System.getProperties().get(RUNNING);
			if (other instanceof Closeable) {
				((Closeable) other).close();
			}
			_Instance = new Server(Store.load(), port());
			System.getProperties().put(RUNNING, _Instance);
		}
		return _Instance;
	}

	/**
	 * @return xianquan.properties中URL1的端口
	 */
	static int port() throws IOException {
		Properties props = new Properties();
		// server.assets: the assets folder the app was packed with (default src/main/assets)
		InputStream in = new FileInputStream(System.getProperty("server.assets", "src/main/assets") + "/xianquan.properties");
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return URI.create(props.getProperty("URL1")).getPort();
	}

	public Store getStore() {
		return m_Store;
	}

	/**
	 * 登记方法的处理者。
	 */
	public void register(String method, Handler handler) {
		m_Handlers.put(method, handler);
	}

	@Override
	public synchronized void close() {
		m_Http.stop(0);
		m_Executor.shutdownNow();
		if (_Instance == this) {
			_Instance = null;
		}
	}

	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String key = ex.getRequestHeaders().getFirst("Z-KEY");
		String sign = ex.getRequestHeaders().getFirst("Z-SIGN");
		int dash = key == null ? -1 : key.indexOf('-');
		String account = dash < 0 ? null : URLDecoder.decode(key.substring(dash + 1), "UTF-8");
		if (account == null || !m_Store.passcodes.containsKey(account)
				|| !(signs(m_Store.passcodes.get(account), key, path, sign)
						// 注销后的空账户不带passcode
						|| (account.length() == 0 && signs(null, key, path, sign)))) {
			answer(ex, 403, new byte[0]);
			return;
		}
		Unpacker unpacker = Unpacker.getInstance(null);
		try {
			unpacker.begin(new HexUnserializer(ex.getRequestBody()));
		} catch (IOException e) {
			answer(ex, 400, new byte[0]);
			return;
		}
		Mapped params = unpacker.get(AS_MAPPED);
		String method = params.get("_method").getString();
		Handler h = m_Handlers.get(method);
		if (path.equals("/sns/r.m")) {
			if (h == null) {
				answer(ex, 404, new byte[0]);
				return;
			}
			byte[] data;
			try {
				data = (byte[]) h.handle(m_Store, account, params);
			} catch (Failure e) {
				data = null;
			}
			answer(ex, 200, data == null ? new byte[0] : data);
			return;
		}
		Reply reply = new Reply(params.get("_id").getInt());
		if (h == null) {
			reply.status = STATUS_UNKNOWN_METHOD;
			reply.result = "未知的方法：" + method;
		} else {
			try {
				reply.result = h.handle(m_Store, account, params);
			} catch (Failure e) {
				reply.status = e.status;
				reply.result = e.getMessage();
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Packer packer = Packer.getInstance(null);
		packer.begin(new HexSerializer(bos));
		packer.push(reply, REPLY);
		packer.commit();
		ex.getResponseHeaders().set("Content-Type", "x-omni/hex");
		answer(ex, 200, bos.toByteArray());
	}

	static boolean signs(String passcode, String key, String path, String sign) {
		return Misc.md5Hash(String.valueOf(passcode) + key + path).equals(sign);
	}

	static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/**
	 * @return 结果对应的值：List和对象数组为Variant的数组（OBJECT），其它按Java类型自动定类型
	 */
	static Variant toVariant(Object o) {
		if (o instanceof Variant) {
			return (Variant) o;
		} else if (o instanceof List) {
			o = ((List<?>) o).toArray();
		}
		if (o instanceof Object[] && !(o instanceof String[])) {
			Object[] items = (Object[]) o;
			Variant[] vs = new Variant[items.length];
			for (int i = 0; i < items.length; i++) {
				vs[i] = toVariant(items[i]);
			}
			return Variant.valueOf(vs, Metatype.OBJECT);
		}
		return new Variant(o, true);
	}

	/** 解码的请求记录原样取出 */
	static final Mapper<Mapped> AS_MAPPED = new Mapper<Mapped>() {
		@Override
		public Metadata getMetadata() {
			return null;
		}

		@Override
		public void toMapped(Mapped object, Mapped mapped) {
		}

		@Override
		public Mapped fromMapped(Mapped mapped) {
			return mapped;
		}
	};

	/** 回答 */
	static class Reply {
		final int id;
		int status;
		Object result;

		Reply(int id) {
			this.id = id;
		}
	}

	/** 回答记录{id, status, result}（匿名） */
	static final Mapper<Reply> REPLY = new Mapper<Reply>() {
		@Override
		public Metadata getMetadata() {
			return null;
		}

		@Override
		public void toMapped(Reply reply, Mapped mapped) {
			mapped.put("id", Variant.valueOf(reply.id));
			mapped.put("status", Variant.valueOf(reply.status));
			mapped.put("result", toVariant(reply.result));
		}

		@Override
		public Reply fromMapped(Mapped mapped) {
			return null;
		}
	};
}
