/*
 * Implements the traffic data source by sending each query to the remote client as a named call
 * with parameters. It returns the response result, or null when the call reports failure. The
 * segment and region plan searches keep successful non-null results in the runtime cache under
 * prefixed keys, so repeat calls skip the network. The inner store, built once in the constructor,
 * registers entity tables and named mappers that turn rows into traffic objects. Every mapper
 * shares the outer context, and the ones that build entities hand them this store. Nested stations
 * and routes come either from an embedded entity reference or from a lookup by name.
 */
package com.norsato.chezhang.traffic.remote;

import com.norsato.RuntimeCache;
import com.norsato.chezhang.AppCore;
import com.norsato.chezhang.traffic.Booking;
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.chezhang.traffic.PlanCategory;
import com.norsato.chezhang.traffic.PlanContext;
import com.norsato.chezhang.traffic.PlanGroup;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.chezhang.traffic.ResultPair;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.Segment;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.traffic.TextPair;
import com.norsato.chezhang.traffic.TrafficDataSource;
import com.norsato.chezhang.traffic.TrafficPlan;
import com.norsato.chezhang.traffic.Trip;
import com.norsato.chezhang.traffic.data.TrafficStore;
import com.norsato.gis.EarthPointExt;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.ChatSession;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.EntityTable;
import com.norsato.tern.FieldType;
import com.norsato.tern.FieldValue;
import com.norsato.tern.FieldSpec;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.MappingRow;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.ref.EntityRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 长途汽车行的远程查询实现。
 */
public final class RemoteTrafficQuery implements TrafficDataSource {

	/**
	 * Shared by the outer class and every inner class. It supplies the remote client, the runtime
	 * cache, the type registry, the entity store and lookups by name.
	 */
	AppCore context;

	/**
	 * Store handed to every entity the mappers construct, so each built object refers back to this
	 * remote source.
	 */
	RemoteDataSource dataSource;

	public RemoteTrafficQuery(AppCore context) {
		this.context = context;
		// Must come after the context assignment. The inner constructor reads the outer context to
		// register mappers, and would fail if context were still null.
		dataSource = new RemoteDataSource();
	}

	/**
	 * 数据源实现
	 */
	final class RemoteDataSource implements TrafficStore {

		/** 适配器记录。 */
		final EntityTable stationInRouteMapping, trafficPlanMapping, communityVehicleMapping,
				portStationMapping, routeMapping;

		/**
		 * Registers five entity types with their mappers and keeps the returned tables. Only after
		 * that does it add named entries to the mapper registry.
		 */
		RemoteDataSource() {
			stationInRouteMapping = context.registerEntity(StationInRoute.class,
					new StationInRouteMapper());
			trafficPlanMapping = context.registerEntity(TrafficPlan.class, new TrafficPlanMapper());
			communityVehicleMapping = context.registerEntity(CommunityVehicle.class,
					new CommunityVehicleMapper());
			portStationMapping = context.registerEntity(PortStation.class, new PortStationMapper());
			routeMapping = context.registerEntity(Route.class, new RouteMapper());

			// The four class-based named entries look up the mapper through mapperOf, so they
			// depend on the registerEntity calls above having run first. The other five are fresh
			// instances known only by name. Route is registered by class but not by name.
			MapperRegistry mapperRegistry = context.getEntityStore().getMapperRegistry();
			mapperRegistry.register(mapperRegistry.mapperOf(StationInRoute.class), "StationInRoute");
			mapperRegistry.register(mapperRegistry.mapperOf(TrafficPlan.class), "TrafficPlan");
			mapperRegistry.register(mapperRegistry.mapperOf(PortStation.class), "PortStation");
			mapperRegistry.register(new GroupResourceMapper(), "GroupResource");
			mapperRegistry.register(mapperRegistry.mapperOf(CommunityVehicle.class), "CommunityVehicle");
			mapperRegistry.register(new CoursesNearStationMapper(), "CoursesNearStation");
			mapperRegistry.register(new ChieftionRouteMapper(), "ChieftionRoute");
			mapperRegistry.register(new CoachGroupMapper(), "CoachGroup");
			mapperRegistry.register(new TrafficGuideMapper(), "TrafficGuide");
		}

		@Override
		public final EntityTable mapperFor(@SuppressWarnings("rawtypes") Class type) {
			// Resolves through the context rather than through the five table fields kept above.
			return context.findEntity(type);
		}

		@Override
		public final boolean uploadVehicleImage(byte[] image, int classify, String code) {
			// Sends the code as "id" along with the raw image bytes and the classify value. Only
			// the success flag is returned to the caller.
			Response response = context.getRemoteClient().call("uploadVehicleImage",
					Param.of("id", code), Param.of("image", image),
					Param.of("classify", classify));
			return response.isSuccess();
		}

		@Override
		public final boolean uploadStationImage(byte[] image, int classify, String code) {
			Response response = context.getRemoteClient().call("uploadStationImage",
					Param.of("id", code), Param.of("image", image),
					Param.of("classify", classify));
			return response.isSuccess();
		}

		@Override
		public final List loadRouteComments(String code, int startRecord) {
			// startRecord is sent as the "page" parameter. A failed call gives null, while a
			// successful call with no result gives an empty list, so callers can tell an error
			// from an empty answer.
			Response response = context.getRemoteClient().call("commentsOfRoute",
					Param.of("id", code), Param.of("page", startRecord));
			if (!response.isSuccess()) {
				return null;
			}
			List result = (List) response.getResult();
			return null == result ? Collections.emptyList() : result;
		}

		@Override
		public final List loadRouteBus(String code) {
			// Same pattern as loadRouteComments: null on failure, and an empty list when the
			// server returns nothing.
			Response response = context.getRemoteClient()
					.call("loadRouteBus", Param.of("id", code));
			if (!response.isSuccess()) {
				return null;
			}
			List result = (List) response.getResult();
			return null == result ? Collections.emptyList() : result;
		}

		@Override
		public final List loadStationImages(int classify, String code) {
			// classify and code are passed as-is. The null and empty-list rules match
			// loadRouteComments.
			Response response = context.getRemoteClient().call("stationImages", Param.of("id", code),
					Param.of("classify", classify));
			if (!response.isSuccess()) {
				return null;
			}
			List result = (List) response.getResult();
			return null == result ? Collections.emptyList() : result;
		}

		@Override
		public final List loadBusImages(int classify, String code) {
			// Same shape as loadStationImages, but against the "busImages" call.
			Response response = context.getRemoteClient().call("busImages", Param.of("id", code),
					Param.of("classify", classify));
			if (!response.isSuccess()) {
				return null;
			}
			List result = (List) response.getResult();
			return null == result ? Collections.emptyList() : result;
		}

		@Override
		public final boolean sendRouteFeedback(String routeid, String content) {
			// routeid is sent as "id". Only the success flag is returned.
			Response response = context.getRemoteClient().call("routeMsgFeedback",
					Param.of("id", routeid), Param.of("content", content));
			return response.isSuccess();
		}

	}

	@Override
	public final List searchByBooking(Booking booking) {
		// Maps booking getters onto search parameters: first name to "start", last name to "end",
		// phone to "point", remark to "carrier" and count to "switch". The verified flag is
		// encoded as 1 or 0 for "round_trip".
		Response response = context.getRemoteClient().call("searchRoute",
				Param.of("start", booking.getFirstName()),
				Param.of("end", booking.getLastName()),
				Param.of("point", booking.getPhone()),
				Param.of("date", booking.getDate()),
				Param.of("carrier", booking.getRemark()),
				Param.of("round_trip", booking.isVerified() ? 1 : 0),
				Param.of("switch", booking.getCount()));
		if (!response.isSuccess()) {
			return null;
		}
		List result = (List) response.getResult();
		// Unlike most calls, a non-null but empty server list is also swapped for the shared empty
		// list. For example, a result of size 0 returns Collections.emptyList() rather than the
		// server's own list.
		return null == result || result.size() <= 0 ? Collections.emptyList() : result;
	}

	@Override
	public final List searchBySegment(Segment seg) {

		/* 如果缓存里有，则直接使用。 */
		RuntimeCache ds = context.getRuntime();
		// The key depends only on seg.toString(), so two segments with the same string form share
		// one cache entry.
		String key = "plans:" + seg.toString();
		List trafficPlans = (List) ds.get(key);
		// Only non-null successful results reach the cache. A failure returns null and a null
		// result returns an empty list, and neither is stored, so the next call with that segment
		// queries the server again.
		if (null == trafficPlans) { // 新查询
			Response response = context.getRemoteClient().call("searchPlan",
					Param.of("start", seg.getFrom()), Param.of("dest", seg.getTo()));
			if (!response.isSuccess()) {
				return null;
			}
			trafficPlans = (List) response.getResult();
			if (null == trafficPlans) {
				return Collections.emptyList();
			}
			ds.put(key, trafficPlans);
		}
		return trafficPlans;
	}

	/**
	 * @see TrafficDataSource#listPlans(String)
	 */
	@Override
	public final List listPlans(String regionId) {
		/* 如果缓存里有，则直接使用。 */
		RuntimeCache ds = context.getRuntime();
		// The "courses:" prefix keeps region keys apart from the "plans:" keys that
		// searchBySegment writes into the same runtime cache.
		String key = "courses:" + regionId;
		List trafficPlans = (List) ds.get(key);
		// Same caching rule as searchBySegment. On the first call for region R, "coursesSurround"
		// is queried and the list is stored under "courses:"+R. Later calls return whatever the
		// cache holds under that key.
		if (null == trafficPlans) { // 新查询
			Response response = context.getRemoteClient().call("coursesSurround",
					Param.of("id", regionId));
			if (!response.isSuccess()) {
				return null;
			}
			trafficPlans = (List) response.getResult();
			if (null == trafficPlans) {
				return Collections.emptyList();
			}
			ds.put(key, trafficPlans);
		}
		return trafficPlans;
	}

	/**
	 * @see TrafficDataSource#listRoutes(String)
	 */
	@Override
	public final List listRoutes(String stationId) {
		// The station id travels as "point".
		Response response = context.getRemoteClient().call("locateStations",
				Param.of("point", stationId));
		// A successful call with a null result is passed through as null here, so null does not by
		// itself mean the call failed.
		List result = response.isSuccess() ? (List) response.getResult() : null;
		return result;
	}

	/**
	 * @see TrafficDataSource#findBetween(String, String)
	 */
	@Override
	public final List findBetween(String cityId, String keyword) {
		// cityId travels as "input" and keyword as "point". The null and empty-list rules match
		// the other list queries.
		Response response = context.getRemoteClient().call("loadCityStations",
				Param.of("input", cityId), Param.of("point", keyword));
		if (!response.isSuccess()) {
			return null;
		}
		List result = (List) response.getResult();
		return null == result ? Collections.emptyList() : result;
	}

	/**
	 * @see TrafficDataSource#findRoute(String)
	 */
	@Override
	public final Route findRoute(String id) {
		Response response = context.getRemoteClient().call("loadRouteMsgWithCoach",
				Param.of("id", id));
		// The result is cast directly, so a server result of another type would throw
		// ClassCastException here rather than returning null.
		return response.isSuccess() ? (Route) response.getResult() : null;
	}

	/**
	 * @see TrafficDataSource#findStation(String)
	 */
	@Override
	public final StationInRoute findStation(String id) {
		Response response = context.getRemoteClient().call("loadStationMsg", Param.of("id", id));
		// Same direct-cast rule as findRoute, with StationInRoute as the expected type.
		return response.isSuccess() ? (StationInRoute) response.getResult() : null;
	}

	@Override
	public final List filterPlans(List planIds) {
		// The whole id list is sent as one "ids" parameter. A successful null result comes back as
		// null.
		Response response = context.getRemoteClient().call("tryLoadRoutes",
				Param.of("ids", planIds));
		return response.isSuccess() ? (List) response.getResult() : null;
	}

	/**
	 * @see TrafficDataSource#findResult(String, String, String, String)
	 */
	@Override
	public final ResultPair findResult(String start, String mid_start, String mid_end, String end) {
		// Maps the four stops onto boarding and alighting parameters: start to "sGetOn", mid_start
		// to "dGetOn", mid_end to "sGetOff" and end to "dGetOff".
		Response response = context.getRemoteClient().call("tryGetTafficGuide",
				Param.of("sGetOn", start), Param.of("dGetOn", mid_start),
				Param.of("sGetOff", mid_end), Param.of("dGetOff", end));
		return response.isSuccess() ? (ResultPair) response.getResult() : null;
	}

	/**
	 * @see TrafficDataSource#listStations(String)
	 */
	@Override
	public final List listStations(String keyword) {
		Response response = context.getRemoteClient().call("stationMatch", Param.of("keyword", keyword));
		if (!response.isSuccess()) {
			return null;
		}
		List ps = (List) response.getResult();
		if (null == ps) {
			return Collections.emptyList();
		}
		/* 按类型进行分组 */
		List gisStations = new ArrayList();
		List stations = new ArrayList();
		PortStation ps0;
		// Null entries from the server are skipped. Input order is kept within each of the two
		// groups.
		for (Iterator iter = ps.iterator(); iter.hasNext();) {
			ps0 = (PortStation) iter.next();
			if (null == ps0) {
				continue;
			}
			// A station is classed as GIS purely by its identity id containing the text
			// "GisPortStation". This requires every non-null entry to have a non-null identity and
			// id.
			if (ps0.getIdentity().getId().contains("GisPortStation")) {
				gisStations.add(ps0);
			} else {
				stations.add(ps0);
			}
		}
		List result = new ArrayList();
		// The GIS group title takes its city from the first GIS station only. For example, matches
		// [GIS in city C, plain, GIS] give the group C+"的客运站" with two stations, then "其他站点" with
		// one.
		if (gisStations.size() > 0) {
			result.add(new PlanGroup(
					((PortStation) gisStations.get(0)).getCity() + "的客运站", gisStations));
		}
		if (stations.size() > 0) {
			result.add(new PlanGroup("其他站点", stations));
		}
		// When every entry was null, the result is an empty list with no groups, not null.
		return result;
	}

	/**
	 * 解码数据
	 */
	final List decodeList(Object object) {
		// Turns an array of field values wrapping entity references into entity objects. A null or
		// non-array input yields null, and an empty array yields the shared empty list.
		List plans = null;
		if (object != null && object.getClass().isArray()) {
			Object[] refs = (Object[]) object;
			if (0 == refs.length) {
				return Collections.emptyList();
			}
			plans = new ArrayList(refs.length);
			// Each element must be a FieldValue whose object is an EntityRef, or the casts throw.
			// Output order follows array order.
			for (int i = 0; i < refs.length; i++) {
				object = ((FieldValue) refs[i]).getObject();
				EntityRef ref = (EntityRef) object;
				// The mapper is chosen by the name of the reference's entity type. An unknown name
				// stops the whole decode with NoSuchElementException instead of skipping that
				// element.
				EntityMapper mapper = context.getTypeRegistry().mapperByName(ref.getEntityType().getName());
				if (null == mapper) {
					throw new NoSuchElementException("没有合适的映射器：" + ref.getEntityType());
				}
				object = mapper.read(ref);
				plans.add(object);
			}
		}
		return plans;
	}

	/**
	 * 班车线路映射器
	 */
	final class RouteMapper implements EntityMapper {

		@Override
		public final MapperDescriptor descriptor() {
			// Lists the column names and types that read and write use. A column added here must
			// also be handled in both methods to survive a round trip.
			return MapperDescriptor.of(
					Route.class,
					FieldSpec.ID,
					FieldSpec.of(FieldType.INT, "can_sale"),
					FieldSpec.of(FieldType.INT, "can_book"),
					FieldSpec.of(FieldType.STRING, "description"),
					FieldSpec.of(FieldType.STRING, "end_station"),
					FieldSpec.of(FieldType.STRING, "start_station"),
					FieldSpec.of(FieldType.INT, "mileage"),
					FieldSpec.of(FieldType.STRING_ARRAY, "operators"),
					FieldSpec.of(FieldType.STRING_ARRAY, "phones"),
					FieldSpec.of(FieldType.DOUBLE, "max_price"),
					FieldSpec.of(FieldType.DOUBLE, "min_price"),
					FieldSpec.of(FieldType.INT, "max_time"),
					FieldSpec.of(FieldType.INT, "min_time"),
					FieldSpec.of(FieldType.STRING, "route_name"),
					FieldSpec.of(FieldType.STRING_ARRAY, "stop_stations"),
					FieldSpec.of(FieldType.STRING_ARRAY, "tags"),
					FieldSpec.of(FieldType.INT, "score"),
					FieldSpec.of(FieldType.STRING, "share_image"),
					FieldSpec.of(FieldType.STRING, "xianquan"),
					FieldSpec.of(FieldType.INT, "total"),
					FieldSpec.of(FieldType.DOUBLE, "xq_voucher"),
					FieldSpec.of(FieldType.INT, "is_fans"));
		}

		@Override
		public final Object read(MappingRow row) {
			// The identity is built from the row's "id" text and the Route class through
			// ChatSession.buildId.
			Route route = new Route(dataSource, ChatSession.buildId(row.field("id").getString(), Route.class));
			route.setLineName(row.field("xianquan").getString());
			route.setDescription(row.field("description").getString());

			// start_station can arrive in three forms. An EntityRef is read inline through the
			// StationInRoute mapper, a String is resolved by name through the context, and
			// anything else, including null, leaves the station null.
			Object object = row.field("start_station").getObject();
			StationInRoute ps;
			if (object instanceof EntityRef) {
				EntityRef ref = (EntityRef) object;
				ps = (StationInRoute) context.getTypeRegistry().mapperOf(StationInRoute.class).read(ref);
			} else if (object instanceof String) {
				ps = (StationInRoute) context.getEntityByName((String) object);
			} else {
				ps = null;
			}
			route.setStartStation(ps);
			// Same three-way resolution for the end station, reusing the ps variable.
			object = row.field("end_station").getObject();
			if (object instanceof EntityRef) {
				EntityRef ref = (EntityRef) object;
				ps = (StationInRoute) context.getTypeRegistry().mapperOf(StationInRoute.class).read(ref);
			} else if (object instanceof String) {
				ps = (StationInRoute) context.getEntityByName((String) object);
			} else {
				ps = null;
			}
			route.setEndStation(ps);
			// Column-to-setter pairs follow the names as they stand, for example mileage to
			// setFrequency and max_price to setMaxSpeed. write uses the same pairs in reverse, so
			// a row written and read back keeps its values.
			route.setFrequency(row.field("mileage").getInt());
			route.setTicketTypes(row.field("operators").getStrings());
			route.setTrainNos(row.field("phones").getStrings());
			route.setMaxSpeed(row.field("max_price").getDouble());
			route.setMinSpeed(row.field("min_price").getDouble());
			route.setStartHour(row.field("max_time").getInt());
			route.setEndHour(row.field("min_time").getInt());
			route.setRouteNo(row.field("route_name").getString());
			route.setStops(row.field("stop_stations").getStrings());
			route.setTags(row.field("tags").getStrings());
			route.setDistance(row.field("total").getInt());
			route.setDirect(row.field("can_book").getInt());
			route.setRoundTrip(row.field("can_sale").getInt());
			route.setSortOrder(row.field("score").getInt());
			route.setRouteType(row.field("share_image").getString());
			route.setPriority(row.field("is_fans").getInt());
			route.setPrice(row.field("xq_voucher").getDouble());
			return route;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
			Route route = (Route) row;
			cols.put("id", FieldValue.ofString(route.getIdentity().getId()));
			// Requires both stations to be non-null and writes only their ids as text. A row read
			// back later therefore takes the String branch above and resolves the stations by
			// name.
			cols.put("end_station", FieldValue.ofString(route.getEndStation().getIdentity().getId()));
			cols.put("start_station", FieldValue.ofString(route.getStartStation().getIdentity().getId()));
			cols.put("mileage", FieldValue.ofInt(route.getFrequency()));
			cols.put("operators", FieldValue.ofArray(route.getTicketTypes(), FieldType.STRING_ARRAY));
			cols.put("phones", FieldValue.ofArray(route.getTrainNos(), FieldType.STRING_ARRAY));
			// Doubles go through ofValue, while ints and strings use their typed factories. This
			// matches the DOUBLE entries in the descriptor.
			cols.put("max_price", FieldValue.ofValue(route.getMaxSpeed()));
			cols.put("min_price", FieldValue.ofValue(route.getMinSpeed()));
			cols.put("route_name", FieldValue.ofString(route.getRouteNo()));
			cols.put("max_time", FieldValue.ofInt(route.getStartHour()));
			cols.put("min_time", FieldValue.ofInt(route.getEndHour()));
			cols.put("stop_stations", FieldValue.ofArray(route.getStops(), FieldType.STRING_ARRAY));
			cols.put("tags", FieldValue.ofArray(route.getTags(), FieldType.STRING_ARRAY));
			cols.put("total", FieldValue.ofInt(route.getDistance()));
			cols.put("can_sale", FieldValue.ofInt(route.getRoundTrip()));
			cols.put("score", FieldValue.ofInt(route.getSortOrder()));
			cols.put("can_book", FieldValue.ofInt(route.getDirect()));
			cols.put("share_image", FieldValue.ofString(route.getRouteType()));
			cols.put("xianquan", FieldValue.ofString(route.getLineName()));
			cols.put("is_fans", FieldValue.ofInt(route.getPriority()));
			cols.put("xq_voucher", FieldValue.ofValue(route.getPrice()));
		}

	}

	/**
	 * 途中站点映射器
	 */
	final class StationInRouteMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// The identity is built through ChatSession.buildId from the row id and the
			// StationInRoute class, as in RouteMapper.
			StationInRoute ps = new StationInRoute(dataSource, ChatSession.buildId(row.field("id")
					.getString(), StationInRoute.class));
			ps.setName(row.field("name").getString());
			ps.setPlatform(row.field("level").getString());
			ps.setDescription(row.field("description").getString());
			ps.setCity(row.field("city").getString());
			ps.setAddress(row.field("address").getString());
			// The point column is text and is parsed into a geo point here.
			ps.setGeo(EarthPointExt.parsePoint(row.field("point").getString()));
			ps.setCode(row.field("serve_descrip").getString());
			ps.setAliases(row.field("serve_lines").getStrings());
			ps.setRemark(row.field("default_image").getString());
			ps.setSequence(row.field("image_num").getInt());
			ps.setGate(row.field("gis_station").getString());
			// Distance is optional. When the field is absent or holds null, setDistance is not
			// called and the station keeps the value it already had.
			FieldValue distanceFV = row.field("distance");
			if (null != distanceFV) {
				if (null != distanceFV.getObject()) {
					ps.setDistance(distanceFV.getDouble());
				}
			}
			ps.setLevel(row.field("grade").getInt());
			return ps;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
			StationInRoute ps = (StationInRoute) row;
			cols.put("id", FieldValue.ofString(ps.getIdentity().getId()));
			cols.put("name", FieldValue.ofString(ps.getName()));
			cols.put("level", FieldValue.ofString(ps.getPlatform()));
			cols.put("description", FieldValue.ofString(ps.getDescription()));
			cols.put("city", FieldValue.ofString(ps.getCity()));
			cols.put("address", FieldValue.ofString(ps.getAddress()));
			// Requires a non-null geo. The point is stored as text, and read parses it back with
			// EarthPointExt.parsePoint.
			cols.put("point", FieldValue.ofString(ps.getGeo().toString()));
			cols.put("serve_descrip", FieldValue.ofString(ps.getCode()));
			cols.put("default_image", FieldValue.ofString(ps.getRemark()));
			cols.put("image_num", FieldValue.ofInt(ps.getSequence()));
			cols.put("gis_station", FieldValue.ofString(ps.getGate()));
			// Distance is written through ofValue to match its DOUBLE declaration in the
			// descriptor.
			cols.put("distance", FieldValue.ofValue(ps.getDistance()));
			cols.put("serve_lines", FieldValue.ofArray(ps.getAliases(), FieldType.STRING_ARRAY));
			cols.put("grade", FieldValue.ofInt(ps.getLevel()));
		}

		@Override
		public final MapperDescriptor descriptor() {
			return MapperDescriptor.of(StationInRoute.class, FieldSpec.ID,
					FieldSpec.of(FieldType.STRING, "name"),
					FieldSpec.of(FieldType.STRING, "level"),
					FieldSpec.of(FieldType.STRING, "description"),
					FieldSpec.of(FieldType.STRING, "city"),
					FieldSpec.of(FieldType.STRING, "address"),
					FieldSpec.of(FieldType.STRING, "point"),
					FieldSpec.of(FieldType.STRING, "serve_descrip"),
					FieldSpec.of(FieldType.INT, "image_num"),
					FieldSpec.of(FieldType.STRING, "default_image"),
					FieldSpec.of(FieldType.STRING, "gis_station"),
					FieldSpec.of(FieldType.STRING_ARRAY, "serve_lines"),
					FieldSpec.of(FieldType.DOUBLE, "distance"),
					FieldSpec.of(FieldType.INT, "grade"));
		}

	}

	/**
	 * 站点映射器
	 */
	final class PortStationMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// The identity is built the same way as for StationInRoute, but with the PortStation
			// class.
			PortStation ps = new PortStation(dataSource, ChatSession.buildId(row.field("id").getString(),
					PortStation.class));
			ps.setName(row.field("name").getString());
			ps.setCity(row.field("city").getString());
			ps.setGeo(EarthPointExt.parsePoint(row.field("point").getString()));
			ps.setServiceLevel(row.field("grade").getInt());
			// In this mapper the "distance" column carries the capacity and is declared INT.
			// StationInRouteMapper declares a column with the same name as DOUBLE.
			ps.setCapacity(row.field("distance").getInt());
			ps.setAddress(row.field("address").getString());
			ps.setLines(row.field("consult_phones").getStrings());
			ps.setCode(row.field("serve_des").getString());
			return ps;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
			PortStation ps = (PortStation) row;
			cols.put("id", FieldValue.ofString(ps.getIdentity().getId()));
			cols.put("name", FieldValue.ofString(ps.getName()));
			cols.put("city", FieldValue.ofString(ps.getCity()));
			// Requires a non-null geo, which is stored as text and parsed back with
			// EarthPointExt.parsePoint on read.
			cols.put("point", FieldValue.ofString(ps.getGeo().toString()));
			cols.put("grade", FieldValue.ofInt(ps.getServiceLevel()));
			cols.put("distance", FieldValue.ofInt(ps.getCapacity()));
			cols.put("consult_phones", FieldValue.ofArray(ps.getLines(), FieldType.STRING_ARRAY));
			cols.put("serve_des", FieldValue.ofString(ps.getCode()));
			cols.put("address", FieldValue.ofString(ps.getAddress()));
		}

		@Override
		public final MapperDescriptor descriptor() {
			return MapperDescriptor.of(PortStation.class, FieldSpec.ID,
					FieldSpec.of(FieldType.STRING, "name"),
					FieldSpec.of(FieldType.STRING, "point"),
					FieldSpec.of(FieldType.STRING, "city"),
					FieldSpec.of(FieldType.INT, "grade"),
					FieldSpec.of(FieldType.INT, "distance"),
					FieldSpec.of(FieldType.STRING, "address"),
					FieldSpec.of(FieldType.STRING, "serve_des"),
					FieldSpec.of(FieldType.STRING_ARRAY, "consult_phones"));
		}

	}

	/**
	 * 交通方案映射器
	 */
	final class TrafficPlanMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// Unlike the other entity mappers, the raw row id is passed to the constructor without
			// ChatSession.buildId.
			TrafficPlan tp = new TrafficPlan(dataSource, row.field("id").getString());
			tp.setContent(row.field("content").getString());
			// "fare" fills the quota and "time" fills the capacity. write stores them under the
			// same columns.
			tp.setQuota(row.field("fare").getInt());
			tp.setSubject(row.field("subject").getString());
			tp.setCapacity(row.field("time").getInt());
			tp.setType(row.field("type").getInt());
			return tp;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
			TrafficPlan tp = (TrafficPlan) row;
			cols.put("id", FieldValue.ofString(tp.getIdentity().getId()));
			cols.put("content", FieldValue.ofString(tp.getContent()));
			cols.put("subject", FieldValue.ofString(tp.getSubject()));
			cols.put("time", FieldValue.ofInt(tp.getCapacity()));
			cols.put("type", FieldValue.ofInt(tp.getType()));
			cols.put("fare", FieldValue.ofInt(tp.getQuota()));
		}

		@Override
		public final MapperDescriptor descriptor() {
			return MapperDescriptor.of(TrafficPlan.class, FieldSpec.ID,
					FieldSpec.of(FieldType.STRING, "content"),
					FieldSpec.of(FieldType.STRING, "subject"),
					FieldSpec.of(FieldType.INT, "time"),
					FieldSpec.of(FieldType.INT, "type"),
					FieldSpec.of(FieldType.INT, "fare"));
		}

	}

	/**
	 * 车辆映射器
	 */
	final class CommunityVehicleMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// The identity comes from the "id" column, which is separate from the routeInfoId
			// value set through setId below.
			CommunityVehicle cv = new CommunityVehicle(dataSource, ChatSession.buildId(row.field("id").getString(),
					CommunityVehicle.class));
			cv.setAudio(row.field("audiovisual").getString());
			cv.setBrand(row.field("model").getString());
			// routeInfoId is read into setId and written back under "routeInfoId". It does not
			// touch the identity column "id".
			cv.setId(row.field("routeInfoId").getString());
			cv.setSeat(row.field("seatDesc").getString());
			cv.setSpeed(row.field("speed").getString());
			cv.setType(row.field("type").getString());
			cv.setColor(row.field("default_image").getString());
			cv.setCapacity(row.field("image_num").getInt());
			cv.setAirCon(row.field("air_condition").getString());
			return cv;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
			CommunityVehicle cv = (CommunityVehicle) row;
			cols.put("id", FieldValue.ofString(cv.getIdentity().getId()));
			cols.put("audiovisual", FieldValue.ofString(cv.getAudio()));
			cols.put("model", FieldValue.ofString(cv.getBrand()));
			cols.put("routeInfoId", FieldValue.ofString(cv.getId()));
			cols.put("seatDesc", FieldValue.ofString(cv.getSeat()));
			cols.put("speed", FieldValue.ofString(cv.getSpeed()));
			cols.put("type", FieldValue.ofString(cv.getType()));
			cols.put("default_image", FieldValue.ofString(cv.getColor()));
			cols.put("image_num", FieldValue.ofInt(cv.getCapacity()));
			cols.put("air_condition", FieldValue.ofString(cv.getAirCon()));
		}

		@Override
		public final MapperDescriptor descriptor() {
			return MapperDescriptor.of(CommunityVehicle.class, FieldSpec.ID,
					FieldSpec.of(FieldType.STRING, "audiovisual"),
					FieldSpec.of(FieldType.STRING, "model"),
					FieldSpec.of(FieldType.STRING, "routeInfoId"),
					FieldSpec.of(FieldType.STRING, "seatDesc"),
					FieldSpec.of(FieldType.STRING, "speed"),
					FieldSpec.of(FieldType.STRING, "default_image"),
					FieldSpec.of(FieldType.STRING, "air_condition"),
					FieldSpec.of(FieldType.INT, "image_num"),
					FieldSpec.of(FieldType.STRING, "type"));
		}

	}

	/**
	 * “群资料”映射器
	 */
	final class GroupResourceMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// Builds a plan category from a type code and a list of plans. No data source is
			// attached to it.
			PlanCategory pg = new PlanCategory();
			pg.setType(row.field("type").getInt());
			FieldValue fv = row.field("routes");
			FieldType fType = fv.getFieldType();
			// 字段为 id 列表时按 id 加载，否则逐个解码引用
			List plans = (fType == FieldType.ID_LIST || fType == FieldType.STRING ? AbstractPersistent.loadAll(
					fv.getStrings(), context.getEntityStore()) : decodeList(fv.getObject()));
			pg.setPlans(plans);
			return pg;
		}

		/**
		 * Writing leaves cols untouched. This mapper and the ones below it are only used to read
		 * rows by registered name.
		 */
		@Override
		public final void write(Object row, MappingRow cols) {
		}

		@Override
		public final MapperDescriptor descriptor() {
			// No descriptor is declared for this named row shape.
			return null;
		}

	}

	/**
	 * “某站点的相关线路”映射器
	 */
	final class CoursesNearStationMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// The "courses" column fills the to side and the "station" column fills the from side.
			TextPair tp = new TextPair();
			tp.setTo(row.field("courses").getString());
			tp.setFrom(row.field("station").getString());
			return tp;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
			TextPair tp = (TextPair) row;
			// Puts the from side under "station" and the to side under "course".
			cols.put("station", FieldValue.ofString(tp.getFrom()));
			cols.put("course", FieldValue.ofString(tp.getTo()));
		}

		@Override
		public final MapperDescriptor descriptor() {
			return null;
		}

	}

	/**
	 * 带分组的线路映射器
	 */
	final class ChieftionRouteMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// Pairs a route with a group label taken from the "group" column.
			PlanContext pc = new PlanContext();
			// Same three-way resolution as the station fields in RouteMapper, but through the
			// Route mapper. An unrecognized or null value leaves the route null.
			Object object = row.field("route").getObject();
			Route route;
			if (object instanceof EntityRef) {
				EntityRef ref = (EntityRef) object;
				route = (Route) context.getTypeRegistry().mapperOf(Route.class).read(ref);
			} else if (object instanceof String) {
				route = (Route) context.getEntityByName((String) object);
			} else {
				route = null;
			}
			pc.setRoute(route);
			pc.setLabel(row.field("group").getString());
			return pc;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
		}

		@Override
		public final MapperDescriptor descriptor() {
			return null;
		}

	}

	/**
	 * “班车组”映射器
	 */
	final class CoachGroupMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {

			// Builds a trip from first and last departure dates, two stations, prices and sale
			// data.
			Trip trip = new Trip();
			trip.setStartDate(row.field("first_depart").getDate());
			trip.setEndDate(row.field("last_depart").getDate());

			// Resolves the start station the same way as RouteMapper: an inline reference, a name
			// lookup, or null.
			Object object = row.field("start_station").getObject();
			StationInRoute ps;
			if (object instanceof EntityRef) {
				EntityRef ref = (EntityRef) object;
				ps = (StationInRoute) context.getTypeRegistry().mapperOf(StationInRoute.class).read(ref);
			} else if (object instanceof String) {
				ps = (StationInRoute) context.getEntityByName((String) object);
			} else {
				ps = null;
			}
			trip.setFromStation(ps);

			// The end station uses the same rule, reusing ps.
			object = row.field("end_station").getObject();
			if (object instanceof EntityRef) {
				EntityRef ref = (EntityRef) object;
				ps = (StationInRoute) context.getTypeRegistry().mapperOf(StationInRoute.class).read(ref);
			} else if (object instanceof String) {
				ps = (StationInRoute) context.getEntityByName((String) object);
			} else {
				ps = null;
			}
			trip.setToStation(ps);

			// Column-to-setter pairs follow the names as they stand, for example reputation to
			// setCode and coach_num to setMinSeats. Each value is read once, with no conversion
			// beyond the field's getter.
			trip.setAmount(row.field("fans_price").getDouble());
			trip.setCode(row.field("reputation").getString());
			trip.setAlias(row.field("route_group").getString());
			trip.setSeatCount(row.field("sale_amount").getInt());
			trip.setDistance(row.field("sale_price").getDouble()); //出售价格
			trip.setLowestRate(row.field("max_price").getDouble()); //最高价格
			trip.setHighestRate(row.field("min_price").getDouble()); //最低价格
			trip.setMinSeats(row.field("coach_num").getInt());
			trip.setMaxSeats(row.field("refund").getInt());
			trip.setStops(row.field("book_phones").getStrings());
			trip.setStatus(row.field("sale_type").getInt());
			trip.setNote(row.field("route").getString());
			trip.setStock(row.field("remain_number").getInt());
			trip.setDays(row.field("routes").getStrings());
			trip.setSaleState(row.field("has_reverse").getInt());
			trip.setTimes(row.field("serve_phones").getStrings());
			trip.setTags(row.field("groups").getStrings());
			trip.setMaxPrice(row.field("xq_voucher").getDouble());
			trip.setMinPrice(row.field("promo_voucher").getDouble());
			trip.setEnabledFlag(row.field("is_fans").getInt());
			trip.setFare(row.field("full_price").getDouble());
			trip.setBalance(row.field("favour_price").getDouble());
			trip.setScheduleNote(row.field("dpcaption").getString());
			trip.setLabel(row.field("voucher_msg").getString());

			// Station lists are set only when present and are wrapped with Arrays.asList. That
			// gives a fixed-size list backed by the array, so adding to it throws
			// UnsupportedOperationException.
			String[] stations = row.field("start_stations").getStrings();
			if (null != stations) {
				trip.setStations(Arrays.asList(stations));
			}
			// Destination stations become the trip's transfers, under the same null rule.
			stations = row.field("dest_stations").getStrings();
			if (null != stations) {
				trip.setTransfers(Arrays.asList(stations));
			}
			return trip;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
		}

		@Override
		public final MapperDescriptor descriptor() {
			return null;
		}

	}

	/**
	 * “交通指引”映射器
	 */
	final class TrafficGuideMapper implements EntityMapper {

		@Override
		public final Object read(MappingRow row) {
			// Produces the ResultPair type that findResult casts its response to. It fills the
			// public first and second fields directly from the boarding and alighting guide texts.
			ResultPair rp = new ResultPair();
			rp.first = row.field("guide_geton").getString();
			rp.second = row.field("guide_getoff").getString();
			return rp;
		}

		@Override
		public final void write(Object row, MappingRow cols) {
		}

		@Override
		public final MapperDescriptor descriptor() {
			return null;
		}

	}

}
