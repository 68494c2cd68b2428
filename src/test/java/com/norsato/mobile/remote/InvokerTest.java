/*
 * Tests Invoker calls made through a Transport built the way DataSource builds it, against the
 * Server started in setUp. setUp reads the server URLs, version, channel and application name from
 * the xianquan.properties asset, registers STATION_NAME for PortStation records and installs
 * KEEP_ERROR as the filter. Because KEEP_ERROR turns any exception into a Response with status -1,
 * failures such as a bad passcode come back as results the tests can inspect instead of being
 * thrown.
 */
package com.norsato.mobile.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norsato.ImageFactory;
import com.norsato.server.Server;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Invoker和Transport（按DataSource的方式构造）与服务端替身之间的调用。
 */
@RunWith(RobolectricTestRunner.class)
public class InvokerTest {

	/** PortStation记录取其名称 */
	static final Mapper<String> STATION_NAME = new Mapper<String>() {
		@Override
		public Metadata getMetadata() {
			return null;
		}

		@Override
		public void toMapped(String object, Mapped mapped) {
		}

		@Override
		public String fromMapped(Mapped mapped) {
			return mapped.get("name").getString();
		}
	};

	/** 把异常作为结果交出 */
	static final Invoker.Filter KEEP_ERROR = new Invoker.Filter() {
		@Override
		public Response onReqeust(Request r) {
			return null;
		}

		@Override
		public Response onResponse(Response r, Request q) {
			return r;
		}

		@Override
		public Response onError(Exception e, Request q) {
			return new Response(q.id, -1, e);
		}
	};

	Server m_Server;
	Transport m_Transport;
	ImageFactory m_Images;
	Invoker m_Invoker;

	@Before
	public void setUp() throws Exception {
		// The server is started before the Transport is built from the properties.
		m_Server = Server.start();
		Application app = RuntimeEnvironment.getApplication();
		Properties props = new Properties();
		InputStream in = app.getAssets().open("xianquan.properties");
		props.load(in);
		in.close();
		m_Transport = new Transport(app, props.getProperty("URL1"), props.getProperty("URL2"), props.getProperty("URL3"),
				"$android_client@app.example", null, "test-device", "480x800", props.getProperty("Implementation-Version"));
		m_Transport.setChannel(props.getProperty("Popularize-Channel"));
		m_Transport.setApkName(props.getProperty("Application-Name"));
		MapperSet mappers = new MapperSet();
		mappers.register(STATION_NAME, "PortStation");
		m_Images = new ImageFactory(app);
		m_Invoker = new Invoker(mappers, m_Transport, m_Images);
		// The filter is set before any invoke, so every error path in the tests ends in a
		// Response.
		m_Invoker.setFilter(KEEP_ERROR);
	}

	@Test
	public void callGoesToTheServerAndBack() {
		// Status 0 means success; the result is the list of station names that STATION_NAME
		// decoded.
		Response r = m_Invoker.invoke("stationMatch", Parameter.valueOf("keyword", "罗湖"));
		assertEquals(0, r.status);
		assertEquals(Arrays.asList("罗湖汽车站"), r.getResult());

		// An unknown method name gives status 1 and a message text that contains the method name.
		r = m_Invoker.invoke("noSuchMethod", Parameter.UNNOTIFY);
		assertEquals(1, r.status);
		assertTrue((String) r.getResult(), ((String) r.getResult()).contains("noSuchMethod"));
	}

	@Test
	public void errorPaths() throws Exception {
		// 下载：没有这个文件时回答空的200（NoHttpResponseException），客户端当作没有新内容；
		// 其它错误时downloadToFile返回false
		assertTrue(m_Invoker.downloadToFile("u1", "avatar-u1"));
		assertFalse(m_Images.isExist("avatar-u1"));
		m_Server.getStore().putFile("avatar-u1", new byte[] { 1, 2, 3 });
		assertTrue(m_Invoker.downloadToFile("u1", "avatar-u1"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(m_Images.getFile("avatar-u1").toPath()));

		// 签名不对：HTTP 403
		m_Transport.setPasscode("wrong");
		// With the wrong passcode the server answers HTTP 403, which reaches KEEP_ERROR as a
		// FileNotFoundException and is returned as the result.
		Response r = m_Invoker.invoke("stationMatch", Parameter.valueOf("keyword", "广州"));
		assertTrue(String.valueOf(r.getResult()), r.getResult() instanceof FileNotFoundException);
	}
}
