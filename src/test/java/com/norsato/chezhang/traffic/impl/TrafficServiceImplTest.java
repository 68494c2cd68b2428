/*
 * Pushes hand-built server records through hex encoding and decoding, then through the mapper
 * registered under each record's name, and checks the traffic objects that come out. receive wraps
 * a record in a response's result field, round-trips it through HexSerializer and HexUnserializer,
 * and picks the mapper by the decoded metadata name. A field lost by the codec or the mapper
 * therefore shows up as a failed assertion. The DataSource comes from the Robolectric
 * BuyApplication, which supplies the mappers, persisters and services the tests use.
 */
package com.norsato.chezhang.traffic.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.chezhang.traffic.MatchGroup;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.SerializeMapped;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * 服务端的记录经编解码后，由TrafficServiceImpl登记的映射器（按记录名）变成交通对象。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BuyApplication.class)
public class TrafficServiceImplTest {
	DataSource m_DataSource;

	@Before
	public void setUp() {
		m_DataSource = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
	}

	/** 像服务端那样把记录放进回答的result里编码，再像Invoker那样解码、按记录名映射 */
	Object receive(Mapped record) throws Exception {
		RawMapped response = new RawMapped(Metadata.valueOf(""));
		response.put("result", new Variant(record, true));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new HexSerializer(bos).write(response);
		Mapped decoded = new HexUnserializer(new ByteArrayInputStream(bos.toByteArray())).read();
		// After decoding, a nested record comes back as a SerializeMapped, and its metadata name
		// is the key used for the mapper lookup.
		SerializeMapped sm = (SerializeMapped) decoded.get("result").getObject();
		return m_DataSource.getMappers().getMapper(sm.getMetadata().getName()).fromMapped(sm);
	}

	/**
	 * Reads fields as name, value, name, value, so the argument count must be even and every name
	 * must be a String.
	 */
	static RawMapped record(String name, Object... fields) {
		RawMapped m = new RawMapped(Metadata.valueOf(name));
		for (int i = 0; i < fields.length; i += 2) {
			m.put((String) fields[i], new Variant(fields[i + 1], true));
		}
		return m;
	}

	@Test
	public void routeWithEmbeddedStations() throws Exception {
		RawMapped start = record("StationInRoute", "id", "GisPortStation-1", "name", "广州汽车客运站",
				"point", "113.259,23.15", "grade", 2, "gis_station", "广州站", "distance", 1.5,
				"serve_lines", new String[] { "020-1", "020-2" });
		RawMapped end = record("StationInRoute", "id", "GisPortStation-2", "name", "深圳汽车客运站");
		// The start and end stations are embedded as whole StationInRoute records inside the Route
		// record, so this single receive also maps both nested stations.
		Route route = (Route) receive(record("Route", "id", "r1", "route_name", "广州-深圳",
				"start_station", start, "end_station", end, "min_price", 60.0, "can_sale", 1));

		// Persistence ids have the form remoteId@Type@remoteId, so record id r1 of type Route
		// becomes r1@Route@r1.
		assertEquals("r1@Route@r1", route.getPersistenceId().getId());
		assertEquals("广州-深圳", route.getRouteName());
		assertEquals(60.0, route.getMinPrice(), 0);
		StationInRoute st = route.getStStation();
		assertEquals("GisPortStation-1@StationInRoute@GisPortStation-1", st.getPersistenceId().getId());
		assertEquals("广州站", st.getGisStation());
		// A grade of 2 maps to the second-grade station label through showGrade.
		assertEquals("二级站场", StationInRoute.showGrade(st.getGrade()));
		// The point text is longitude then latitude, so the first number, 113.259, becomes lon.
		assertEquals(113.259, st.getPoint().lon, 1e-9);
		assertEquals(1.5, st.getDistacnce(), 0);
		assertArrayEquals(new String[] { "020-1", "020-2" }, st.getServeLines());
		assertEquals("深圳汽车客运站", route.getEndStation().getName());
	}

	/** 选站页：自己的客运站（id含GisPortStation）一组在前，以第一个站的城市为题；其他地点在后 */
	@Test
	public void matchedStationsAreGroupedOwnFirst() throws Exception {
		PortStation poi = (PortStation) receive(record("PortStation", "id", "poi-7", "name", "天河公园",
				"city", "广州", "point", "113.37,23.13"));
		// An id containing GisPortStation marks the station as one of the app's own, which the
		// grouping below depends on.
		PortStation own = (PortStation) receive(record("PortStation", "id", "GisPortStation-1",
				"name", "广州汽车客运站", "city", "广州", "point", "113.259,23.15", "consult_phones",
				new String[] { "020-00000001" }));
		assertArrayEquals(new String[] { "020-00000001" }, own.getConsultPhones());

		TrafficServiceImpl service = (TrafficServiceImpl) m_DataSource.getService(TrafficService.class);
		// The null entry is skipped, the own station forms the first group titled with its city,
		// and the other station goes into the second group.
		List<MatchGroup> groups = service.groupStations(Arrays.asList(poi, null, own));
		assertEquals(2, groups.size());
		assertEquals("广州的客运站", groups.get(0).getGroupName());
		assertEquals(Arrays.asList(own), groups.get(0).getStations());
		assertEquals("其他站点", groups.get(1).getGroupName());
		assertEquals(Arrays.asList(poi), groups.get(1).getStations());
	}

	/** 线路详情打开车辆图片页时只传车辆的id：写入后凭id从表中取回这辆车 */
	@Test
	public void vehicleIsFoundAgainByItsId() throws Exception {
		CommunityVehicle vh = (CommunityVehicle) receive(record("CommunityVehicle", "id", "v9",
				"model", "宇通", "air_condition", "有空调", "image_num", 3));
		// The vehicle is timestamped and flushed so its row is written, then the persister's
		// cleanup runs. After that it is looked up again by its id string alone, as a page given
		// only the id would do.
		vh.markTimestamp();
		vh.flush();
		m_DataSource.getPersister(CommunityVehicle.class).cleanup();
		CommunityVehicle found = m_DataSource.getObject(vh.getPersistenceId().getId());
		assertEquals(vh.getPersistenceId().getId(), found.getPersistenceId().getId());
		assertEquals("宇通", found.getModel());
		assertEquals("有空调", found.getAirConditionDesc());
		assertEquals(3, found.getImageNum());
	}
}
