/*
 * Client-side traffic service: each query is sent to the data source's remote invoker as a named
 * operation with named parameters, and the response result is cast to the domain type the caller
 * expects. Most list methods return null when the response reports failure and an immutable empty
 * list when it succeeds with no result, so callers can tell "request failed" from "nothing found".
 * Two searches keep their results in the data source's cache controller, keyed by a prefix plus
 * the query. The inner TrafficDiImpl, built once in the constructor, creates persisters and
 * registers mappers by type name. The Mapper classes turn Mapped records into domain objects and
 * back, and give each object m_Di as its link back to this service.
 */
package com.norsato.chezhang.traffic.impl;

import com.norsato.CacheController;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.traffic.ChieftionRoute;
import com.norsato.chezhang.traffic.CoachGroup;
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.chezhang.traffic.CoursesNearStation;
import com.norsato.chezhang.traffic.GroupResource;
import com.norsato.chezhang.traffic.MatchGroup;
import com.norsato.chezhang.traffic.PlanSearchParams;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.RouteSearchParams;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.traffic.TrafficGuide;
import com.norsato.chezhang.traffic.TrafficPlan;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.chezhang.traffic.di.TrafficDi;
import com.norsato.gis.EarthPoint;
import com.norsato.gis.EarthPointExt;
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
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.serialize.SerializeMapped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Shares one DataSource between the service methods, the inner TrafficDiImpl and every mapper;
 * non-static inner classes reach it through the outer instance.
 */
public class TrafficServiceImpl implements TrafficService {
	/**
	 * Source of the remote invoker, the cache controller, the persisters and the mapper set used
	 * throughout this class.
	 */
	DataSource m_DataSource;
	/**
	 * Passed into TrafficPlan, StationInRoute, PortStation, CommunityVehicle and Route when
	 * mappers build them, and used by getRouteGroup to reach the RouteGroup persister.
	 */
	TrafficDiImpl m_Di;

	public TrafficServiceImpl(DataSource ds) {
		// Must be assigned before TrafficDiImpl is constructed, because that constructor calls
		// m_DataSource.createPersister and getPersisters; swapping these two lines would throw
		// NullPointerException.
		m_DataSource = ds;
		m_Di = new TrafficDiImpl();
	}

	<E> List<E> fromMappedList(Object array) {
		// Returns null when the argument is null or not an array, an immutable empty list for a
		// zero-length array, and otherwise one decoded object per element, in array order.
		List<E> ls = null;
		if (array != null && array.getClass().isArray()) {
			// The cast needs an array of objects; each element must be a Variant wrapping a
			// SerializeMapped record, otherwise a ClassCastException ends the whole conversion.
			Object[] arrays = (Object[]) array;
			if (arrays.length == 0)
				ls = Collections.emptyList();
			else {
				ls = new ArrayList<E>(arrays.length);
				for (int i = 0; i < arrays.length; i++) {
					Variant v = (Variant) arrays[i];
					SerializeMapped mapped = (SerializeMapped) v.getObject();
					// The mapper is chosen per element by the record's metadata name, so one array
					// can mix types, for example a "PortStation" record followed by a "Route"
					// record.
					Mapper<?> ss = m_DataSource.getMappers().getMapper(
							mapped.getMetadata().getName());
					if (null == ss) {
						// A record whose name has no registered mapper aborts the conversion with
						// NoSuchElementException carrying that record's metadata, instead of
						// silently dropping the element.
						throw new NoSuchElementException("没有合适的映射器："
								+ mapped.getMetadata());
					}
					// The cast to E is unchecked; a mismatch between the decoded type and the
					// caller's element type surfaces only later, when the caller reads the
					// element.
					ls.add((E) ss.fromMapped(mapped));
				}
			}
		}
		return ls;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PortStation> stationMatch(String keyWord) {
		List<PortStation> list = null;
		Response res = m_DataSource.getInvoker().invoke("stationMatch",
				Parameter.valueOf("keyword", keyWord));
		// On failure list stays null; on success a null result becomes the shared immutable empty
		// list, so callers must not add to it.
		if (res.isSuccess()) {
			list = (List<PortStation>) res.getResult();
			if (list == null)
				list = Collections.emptyList();
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<StationInRoute> upDateValidableStations() {
		List<StationInRoute> list = null;
		// Sends the operation with no parameters; the returned stations are passed back without
		// copying.
		Response res = m_DataSource.getInvoker().invoke("validableStations");
		if (res.isSuccess()) {
			list = (List<StationInRoute>) res.getResult();
			if (list == null)
				list = Collections.emptyList();
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<CoachGroup> searchRoutes(RouteSearchParams params) {
		List<CoachGroup> list = null;
		// Fields of params map one-to-one onto the named parameters start, end, point, date and
		// carrier; params must not be null.
		Response res = m_DataSource.getInvoker().invoke(
				"searchRoute",
				Parameter.valueOf("start", params.getStStation()),
				Parameter.valueOf("end", params.getEndStation()),
				Parameter.valueOf("point", params.getUserPosition()),
				Parameter.valueOf("date", params.getDepartDate()),
				Parameter.valueOf("carrier", params.getCarrier()),
				Parameter.valueOf("round_trip", params.getRoundTrip() ? 1 : 0));
		if (res.isSuccess()) {
			list = (List<CoachGroup>) res.getResult();
			// Unlike its siblings, an empty list from the server is also swapped for the immutable
			// empty list, so both null and size 0 end up as the same shared instance.
			if (list == null || list.size() <= 0)
				list = Collections.emptyList();
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<TrafficPlan> searchTrafficPlan(PlanSearchParams params) {
		List<TrafficPlan> cache = null;
		CacheController cacheController = m_DataSource.getCacheController();
		// Two parameter objects whose toString output matches share one cache entry, so the key
		// depends entirely on PlanSearchParams.toString.
		String cacheKey = "plans:" + params.toString();
		// A cache hit returns the stored list directly without calling the server; the caller gets
		// the same list object the cache holds.
		cache = (List<TrafficPlan>) cacheController.get(cacheKey);
		if (cache == null) {
			Response res = m_DataSource.getInvoker().invoke("searchPlan",
					Parameter.valueOf("start", params.getStart()),
					Parameter.valueOf("dest", params.getDest()));
			List<TrafficPlan> list = null;
			if (res.isSuccess()) {
				list = (List<TrafficPlan>) res.getResult();
				if (list == null)
					list = Collections.emptyList();
				else {
					// Only a non-null server list is stored, with a lifetime argument of 600_000L;
					// a null result becomes an empty list that is not cached, so the next call
					// asks the server again.
					cacheController.put(cacheKey, list, 600_000L);
				}
				// Reached only on success; after a failed call cache stays null, nothing is
				// stored, and null is returned.
				cache = list;
			}
		}
		return cache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<CoursesNearStation> coursesSurround(String id) {
		CacheController cacheController = m_DataSource.getCacheController();
		// Keyed by the station id alone, so each id has its own entry, for example "courses:"
		// followed by the id.
		String cacheKey = "courses:" + id;
		List<CoursesNearStation> cache = (List<CoursesNearStation>) cacheController
				.get(cacheKey);
		if (cache == null) {
			Response res = m_DataSource.getInvoker().invoke("coursesSurround",
					Parameter.valueOf("id", id));
			List<CoursesNearStation> list = null;
			if (res.isSuccess()) {
				list = (List<CoursesNearStation>) res.getResult();
				if (list == null)
					list = Collections.emptyList();
				else {
					// Same caching rule as searchTrafficPlan: non-null results are stored under
					// the same lifetime argument, empty or failed answers are refetched on the
					// next call.
					cacheController.put(cacheKey, list, 600_000L);
				}
				cache = list;
			}
		}
		return cache;
	}

	@Override
	public boolean hasRoundTrip(RouteSearchParams params) {
		// Stays false when the request fails, so a failure reads as "no return trip".
		boolean retCol = false;
		// Sends the same start, end, point and date parameters as searchRoutes, but no carrier or
		// round-trip flag.
		Response res = m_DataSource
				.getInvoker()
				.invoke("findReturnCoachGroup",
						Parameter.valueOf("start", params.getStStation()),
						Parameter.valueOf("end", params.getEndStation()),
						Parameter.valueOf("point", params.getUserPosition()),
						Parameter.valueOf("date", params.getDepartDate()),
						Parameter.UNNOTIFY);
		if (res.isSuccess()) {
			// The result must be an Integer; only exactly 1 gives true, so 0, 2 or -1 all give
			// false.
			final int result = (Integer) res.getResult();
			retCol = 1 == result;
		}
		return retCol;

	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PortStation> locateStations(String point) {
		List<PortStation> list = null;
		Response res = m_DataSource.getInvoker().invoke("locateStations",
				Parameter.valueOf("point", point));
		// Unlike loadCityStations, a successful response with a null result is returned as null,
		// so null here can mean either failure or no result.
		if (res.isSuccess())
			list = (List<PortStation>) res.getResult();
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PortStation> loadCityStations(String input, String point) {
		List<PortStation> list = null;
		Response res = m_DataSource.getInvoker().invoke("loadCityStations",
				Parameter.valueOf("input", input),
				Parameter.valueOf("point", point));
		// A null result on success is normalised to the immutable empty list.
		if (res.isSuccess()) {
			list = (List<PortStation>) res.getResult();
			if (list == null)
				list = Collections.emptyList();
		}
		return list;
	}

	@Override
	public Route loadRouteMsg(String id) {
		Route route = null;
		// The operation name differs from the method name; the result is cast straight to Route,
		// and null is returned on failure.
		Response res = m_DataSource.getInvoker().invoke(
				"loadRouteMsgWithCoach", Parameter.valueOf("id", id));
		if (res.isSuccess())
			route = (Route) res.getResult();
		return route;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ChieftionRoute> routesOfCoachGroup(List<String> ids,
			String sid, String did) {
		List<ChieftionRoute> list = null;
		// The whole id list is sent as one "ids" parameter; sid and did travel as "start" and
		// "dest".
		Response res = m_DataSource.getInvoker().invoke("routesOfCoachGroup",
				Parameter.valueOf("ids", ids), Parameter.valueOf("start", sid),
				Parameter.valueOf("dest", did));
		if (res.isSuccess()) {
			list = (List<ChieftionRoute>) res.getResult();
			if (list == null)
				list = Collections.emptyList();
		}
		return list;
	}

	@Override
	public StationInRoute loadStationMsg(String id) {
		StationInRoute station = null;
		Response res = m_DataSource.getInvoker().invoke("loadStationMsg",
				Parameter.valueOf("id", id));
		if (res.isSuccess())
			station = (StationInRoute) res.getResult();
		return station;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Route> tryLoadRoutes(List<String> routeIds) {
		List<Route> ls = null;
		final Response res = m_DataSource.getInvoker().invoke("tryLoadRoutes",
				Parameter.valueOf("ids", routeIds));
		// The server's list is returned as-is, including null, with no empty-list normalisation.
		if (res.isSuccess())
			ls = (List<Route>) res.getResult();
		return ls;
	}

	@Override
	public TrafficGuide tryGetTafficGuide(String sGetOn, String dGetOn,
			String sGetOff, String dGetOff) {
		TrafficGuide guide = null;
		// The four strings are sent under their own parameter names; the result is cast to
		// TrafficGuide, the type MapperTrafficGuide builds from the guide_geton and guide_getoff
		// fields.
		Response res = m_DataSource.getInvoker().invoke("tryGetTafficGuide",
				Parameter.valueOf("sGetOn", sGetOn),
				Parameter.valueOf("dGetOn", dGetOn),
				Parameter.valueOf("sGetOff", sGetOff),
				Parameter.valueOf("dGetOff", dGetOff));
		if (res.isSuccess())
			guide = (TrafficGuide) res.getResult();
		return guide;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MatchGroup> matchStationGroup(String keyword) {
		List<MatchGroup> list = null;
		// Uses the same remote operation as stationMatch, then groups the raw stations instead of
		// returning them flat.
		Response res = m_DataSource.getInvoker().invoke("stationMatch",
				Parameter.valueOf("keyword", keyword));
		if (res.isSuccess()) {
			// A null result still reaches groupStations, which turns it into an immutable empty
			// list, so null from this method means only a failed request.
			List<PortStation> result = (List<PortStation>) res.getResult();
			list = groupStations(result);
		}
		return list;
	}

	/**
	 * Splits stations into at most two groups, first those whose persistence id contains
	 * "GisPortStation", then all others, keeping input order inside each group; null entries are
	 * skipped.
	 */
	public List<MatchGroup> groupStations(final List<PortStation> list) {
		List<MatchGroup> group = null;
		// Example: ids [GisPortStation:a in city C, x, GisPortStation:b] give two groups, the
		// first holding a and b titled with C, the second holding x; a list of only nulls gives an
		// empty mutable list.
		if (list != null) {
			List<PortStation> st = new ArrayList<PortStation>();
			List<PortStation> poi = new ArrayList<PortStation>();
			for (PortStation ps : list) {
				if (ps != null) {
					// Every non-null entry needs a non-null persistence id and id string, or the
					// check throws NullPointerException.
					if (ps.getPersistenceId().getId().contains("GisPortStation")) {
						st.add(ps);// 自己的数据
					} else {
						poi.add(ps);// poi点
					}
				}
			}
			group = new ArrayList<MatchGroup>();
			if (st.size() > 0) {
				// The group title uses only the first matched station's city, even when later
				// stations in the group belong to other cities.
				group.add(new MatchGroup(st.get(0).getCity() + "的客运站", st));
			}
			if (poi.size() > 0) {
				group.add(new MatchGroup("其他站点", poi));
			}
		} else {
			group = Collections.emptyList();
		}
		return group;
	}

	/**
	 * Non-static inner class, so it reads the outer m_DataSource; it serves the persister lookups
	 * and remote calls that domain objects make through the m_Di reference they receive.
	 */
	class TrafficDiImpl implements TrafficDi {
		/**
		 * Created once in the constructor, each paired with its mapper, and held for the lifetime
		 * of this object.
		 */
		final Persister<StationInRoute> psStation;
		final Persister<TrafficPlan> psPlan;
		final Persister<CommunityVehicle> psVehicle;
		final Persister<PortStation> psPortStation;
		final Persister<Route> psRoute;

		TrafficDiImpl() {
			// These persister creations run before the registrations below, which fetch the mapper
			// for each class back from the persisters' mapped set.
			psStation = m_DataSource.createPersister(StationInRoute.class,
					new MapperStationInRoute());
			psPlan = m_DataSource.createPersister(TrafficPlan.class,
					new MapperTrafficPlan());
			psVehicle = m_DataSource.createPersister(CommunityVehicle.class,
					new MapperVehicle());
			psPortStation = m_DataSource.createPersister(PortStation.class,
					new MapperPortStation());
			psRoute = m_DataSource.createPersister(Route.class,
					new MapperRoute());
			// Registering under plain type names is what lets fromMappedList find a mapper from a
			// record's metadata name, such as "StationInRoute".
			MapperSet mappers = m_DataSource.getPersisters().getMappedSet();
			mappers.register(mappers.getMapper(StationInRoute.class),
					"StationInRoute");
			mappers.register(mappers.getMapper(TrafficPlan.class),
					"TrafficPlan");
			mappers.register(mappers.getMapper(PortStation.class),
					"PortStation");
			// Types without a persister here get a fresh mapper instance registered directly;
			// these mappers return null from getMetadata.
			mappers.register(new MapperGroupResource(), "GroupResource");
			mappers.register(mappers.getMapper(CommunityVehicle.class),
					"CommunityVehicle");
			mappers.register(new MapperCoursesNearStation(),
					"CoursesNearStation");
			mappers.register(mappers.getMapper(CoursesNearStation.class),
					"CoursesNearStation");
			mappers.register(new MapperChieftionRoute(), "ChieftionRoute");
			// Records named "CoachGroup" are decoded by MapperTempRoute.
			mappers.register(new MapperTempRoute(), "CoachGroup");
			mappers.register(new MapperTrafficGuide(), "TrafficGuide");
		}

		@Override
		public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
			// Delegates to the data source for any Persistent class; it does not consult the
			// persister fields held by this object.
			return m_DataSource.getPersister(clazz);
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<ImageInfo> loadStationImage(int type, final String id) {
			// The image type is sent under the parameter name "classify"; a null result on success
			// becomes the immutable empty list.
			List<ImageInfo> list = null;
			Response res = m_DataSource.getInvoker().invoke("stationImages",
					Parameter.valueOf("id", id),
					Parameter.valueOf("classify", type));
			if (res.isSuccess()) {
				list = (List<ImageInfo>) res.getResult();
				if (list == null)
					list = Collections.emptyList();
			}
			return list;
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<ImageInfo> loadBusImage(int type, String id) {
			List<ImageInfo> list = null;
			Response res = m_DataSource.getInvoker().invoke("busImages",
					Parameter.valueOf("id", id),
					Parameter.valueOf("classify", type));
			if (res.isSuccess()) {
				list = (List<ImageInfo>) res.getResult();
				if (list == null)
					list = Collections.emptyList();
			}
			return list;
		}

		@Override
		public boolean upLoadVehicleImage(byte[] image, int type, String vehicleId) {
			// Sends the raw bytes as one parameter and reports only whether the server accepted
			// the upload.
			Response res = m_DataSource.getInvoker().invoke("uploadVehicleImage",
					Parameter.valueOf("id", vehicleId),
					Parameter.valueOf("image", image),
					Parameter.valueOf("classify", type));
			return res.isSuccess();
		}

		@Override
		public boolean upLoadStationImage(byte[] image, int type, String stationId) {
			// Same shape as the vehicle upload but with a different operation name and the station
			// id.
			Response res = m_DataSource.getInvoker().invoke("uploadStationImage",
					Parameter.valueOf("id", stationId),
					Parameter.valueOf("image", image),
					Parameter.valueOf("classify", type));
			return res.isSuccess();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<CommunityVehicle> loadRouteVehicles(String id) {
			List<CommunityVehicle> list = null;
			// Calls the same remote operation with the same parameters as loadRouteBus, so both
			// methods return the same kind of answer for a given id.
			Response res = m_DataSource.getInvoker().invoke("loadRouteBus",
					Parameter.valueOf("id", id));
			if (res.isSuccess()) {
				list = (List<CommunityVehicle>) res.getResult();
				if (list == null)
					list = Collections.emptyList();
			}
			return list;
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<Comment> loadComments(String id, int page) {
			List<Comment> list = null;
			// The page number is passed through unchanged; no paging arithmetic is done here.
			Response res = m_DataSource.getInvoker().invoke("commentsOfRoute",
					Parameter.valueOf("id", id), Parameter.valueOf("page", page));
			if (res.isSuccess()) {
				list = (List<Comment>) res.getResult();
				if (list == null)
					list = Collections.emptyList();
			}
			return list;
		}

		@Override
		public EarthPoint getPoint(UniteId id, int type) {
			// Only the uuid part of the UniteId is sent; id must not be null.
			Response ret = m_DataSource.getInvoker().invoke("getPoint",
					Parameter.valueOf("id", id.getUuid()),
					Parameter.valueOf("type", type), Parameter.UNNOTIFY);
			// The result is expected as a string that EarthPoint.valueOf parses; a failed request
			// gives null.
			return ret.isSuccess() ? EarthPoint.valueOf((String) ret.getResult())
					: null;
		}

		@Override
		public RouteGroup getRouteGroup(String id) {
			// Checks the local RouteGroup persister first and asks the server only on a miss; m_Di
			// is this same object once the outer constructor has finished.
			RouteGroup rg = m_Di.getPersister(RouteGroup.class).get(id);
			if (rg == null) {
				Response res = m_DataSource.getInvoker().invoke("loadRouteGroup",
						Parameter.valueOf("id", id));
				// The fetched group is returned without being stored in the persister here, so the
				// next call with the same id asks the server again unless something else stores
				// it.
				if (res.isSuccess())
					rg = (RouteGroup) res.getResult();
			}
			return rg;
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<CommunityVehicle> loadRouteBus(String id) {
			List<CommunityVehicle> list = null;
			Response res = m_DataSource.getInvoker().invoke("loadRouteBus",
					Parameter.valueOf("id", id));
			if (res.isSuccess()) {
				list = (List<CommunityVehicle>) res.getResult();
				if (list == null)
					list = Collections.emptyList();
			}
			return list;
		}

		@Override
		public boolean routeMsgFeedback(String id, String content) {
			// Returns only the success flag; no result is read from the response.
			Response res = m_DataSource.getInvoker().invoke("routeMsgFeedback",
					Parameter.valueOf("id", id),
					Parameter.valueOf("content", content));
			return res.isSuccess();
		}

		@Override
		public boolean signIn(String sId, String point) {
			// The station id and the caller's point string are sent together; the outcome is just
			// the success flag.
			Response res = m_DataSource.getInvoker().invoke("signIn",
					Parameter.valueOf("id", sId),
					Parameter.valueOf("point", point));
			return res.isSuccess();
		}

	}

	/**
	 * Converts between TrafficPlan objects and records holding id, content, subject, time, type
	 * and fare.
	 */
	class MapperTrafficPlan implements Mapper<TrafficPlan> {
		@Override
		public TrafficPlan fromMapped(Mapped mapped) {
			// The plan receives m_Di and the raw id string from the record.
			TrafficPlan plan = new TrafficPlan(m_Di, mapped.get("id").getString());
			Variant content = mapped.get("content");
			// Records that carry text under "caption" instead of "content" still fill the plan's
			// content; toMapped writes only "content".
			if (content.isNull())
				content = mapped.get("caption");
			plan.setContent(content.getString());
			// The record's "fare" becomes the plan's fee, and "time" below becomes its time cost.
			plan.setFee(mapped.get("fare").getInt());
			plan.setSubject(mapped.get("subject").getString());
			plan.setTimeCost(mapped.get("time").getInt());
			plan.setType(mapped.get("type").getInt());
			return plan;
		}

		@Override
		public void toMapped(TrafficPlan object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("content", Variant.valueOf(object.getContent()));
			mapped.put("subject", Variant.valueOf(object.getSubject()));
			mapped.put("time", Variant.valueOf(object.getTimeCost()));
			mapped.put("type", Variant.valueOf(object.getType()));
			mapped.put("fare", Variant.valueOf(object.getFee()));
		}

		@Override
		public Metadata getMetadata() {
			// Declares the same six fields that toMapped writes, with time, type and fare as
			// 32-bit integers.
			return Metadata.valueOf(TrafficPlan.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "content"),
					Metaitem.valueOf(Metatype.STRING, "subject"),
					Metaitem.valueOf(Metatype.INT32, "time"),
					Metaitem.valueOf(Metatype.INT32, "type"),
					Metaitem.valueOf(Metatype.INT32, "fare"));
		}
	}

	/**
	 * Builds CoursesNearStation objects, which carry no id and no m_Di reference, from station and
	 * course strings.
	 */
	class MapperCoursesNearStation implements Mapper<CoursesNearStation> {
		@Override
		public void toMapped(CoursesNearStation object, Mapped mapped) {
			mapped.put("station", Variant.valueOf(object.getStation()));
			mapped.put("course", Variant.valueOf(object.getCourses()));
		}

		@Override
		public CoursesNearStation fromMapped(Mapped mapped) {
			CoursesNearStation coursesStation = new CoursesNearStation();
			coursesStation.setCourses(mapped.get("courses").getString());
			coursesStation.setStation(mapped.get("station").getString());
			return coursesStation;
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}
	}

	class MapperGroupResource implements Mapper<GroupResource> {

		@Override
		public GroupResource fromMapped(Mapped mapped) {
			// The group type comes from "type"; the object list comes from the "routes" field by
			// one of two decoding paths.
			GroupResource gr = new GroupResource();
			gr.setType(mapped.get("type").getInt());
			List<Persistent> ls;

			Variant var = mapped.get("routes");
			// An id array or a string is treated as ids resolved through the data source's
			// persisters; any other value is treated as an array of embedded records decoded by
			// fromMappedList.
			if (var.getType() == Metatype.ARRAY_ID
					|| var.getType() == Metatype.STRING)
				ls = AbstractPersistent.fromIdArray(var.getIdArray(),
						m_DataSource.getPersisters());
			else
				ls = fromMappedList(var.getObject());
			gr.setObjList(ls);
			return gr;
		}

		@Override
		public void toMapped(GroupResource object, Mapped mapped) {

		}

		@Override
		public Metadata getMetadata() {
			return null;
		}
	}

	class MapperChieftionRoute implements Mapper<ChieftionRoute> {

		@Override
		public ChieftionRoute fromMapped(Mapped mapped) {
			// Builds a ChieftionRoute from a route that is either embedded or referenced, plus a
			// group id.
			final ChieftionRoute chieftionRoute = new ChieftionRoute();
			Route route = null;
			final Object varRoute = mapped.get("route").getObject();
			// An embedded record is decoded by the Route mapper looked up by class; a string is
			// treated as an object id and fetched from the data source.
			if (varRoute instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varRoute;
				route = (Route) m_DataSource.getMappers()
						.getMapper(Route.class).fromMapped(sm);
			} else if (varRoute instanceof String) {
				// Any other value, including null, leaves the route null.
				route = (Route) m_DataSource.getObject((String) varRoute);
			}
			chieftionRoute.setRoute(route);
			// The group id is read independently of how the route was resolved.
			chieftionRoute.setGroupId(mapped.get("group").getString());
			return chieftionRoute;
		}

		@Override
		public void toMapped(ChieftionRoute object, Mapped mapped) {

		}

		@Override
		public Metadata getMetadata() {
			return null;
		}

	}

	class MapperTempRoute implements Mapper<CoachGroup> {
		@Override
		public CoachGroup fromMapped(Mapped mapped) {
			// Builds a CoachGroup from departure dates, two stations and many price, sale and
			// contact fields.
			CoachGroup route = new CoachGroup();
			route.setFirstDepart(mapped.get("first_depart").getDate());
			route.setLastDepart(mapped.get("last_depart").getDate());
			StationInRoute stStation = null;
			// The start and end stations each follow the embedded-record or id-string rule used in
			// MapperRoute; any other value leaves that station null.
			Object varStart = mapped.get("start_station").getObject();
			if (varStart instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varStart;
				stStation = (StationInRoute) m_DataSource.getMappers()
						.getMapper(StationInRoute.class).fromMapped(sm);
			} else if (varStart instanceof String) {
				stStation = (StationInRoute) m_DataSource
						.getObject((String) varStart);
			}
			route.setStStation(stStation);
			StationInRoute endStation = null;
			Object varEnd = mapped.get("end_station").getObject();
			if (varEnd instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varEnd;
				endStation = (StationInRoute) m_DataSource.getMappers()
						.getMapper(StationInRoute.class).fromMapped(sm);
			} else if (varEnd instanceof String) {
				endStation = (StationInRoute) m_DataSource
						.getObject((String) varEnd);
			}
			route.setEdStation(endStation);

			// Prices and vouchers are read as doubles, counts and flags as ints.
			route.setFansPrice(mapped.get("fans_price").getDouble());
			route.setReputation(mapped.get("reputation").getString());
			route.setRouteGroup(mapped.get("route_group").getString());
			route.setSaleAmount(mapped.get("sale_amount").getInt());
			route.setSalePrice(mapped.get("sale_price").getDouble());
			route.setMaxPrice(mapped.get("max_price").getDouble());
			route.setMinPrice(mapped.get("min_price").getDouble());
			route.setCoachNum(mapped.get("coach_num").getInt());
			route.setRefund(mapped.get("refund").getInt());
			// Phone lists, route ids and group ids arrive as string arrays through getIdArray.
			route.setBookPhones(mapped.get("book_phones").getIdArray());
			route.setSaleType(mapped.get("sale_type").getInt());
			route.setRoute(mapped.get("route").getString());
			route.setRemainNumber(mapped.get("remain_number").getInt());
			route.setRouteIds(mapped.get("routes").getIdArray());
			route.setHasReverse(mapped.get("has_reverse").getInt());
			route.setServePhones(mapped.get("serve_phones").getIdArray());
			route.setGroupIds(mapped.get("groups").getIdArray());
			route.setXqVoucher(mapped.get("xq_voucher").getDouble());
			route.setPromoVoucher(mapped.get("promo_voucher").getDouble());
			route.setIsFans(mapped.get("is_fans").getInt());
			route.setFullPrice(mapped.get("full_price").getDouble());
			route.setFavourPrice(mapped.get("favour_price").getDouble());
			// The depart caption is stored under the short key "dpcaption".
			route.setDepartCaption(mapped.get("dpcaption").getString());
			route.setVoucherMsg(mapped.get("voucher_msg").getString());
			return route;
		}

		@Override
		public void toMapped(CoachGroup object, Mapped mapped) {

		}

		@Override
		public Metadata getMetadata() {
			return null;
		}
	}

	class MapperStationInRoute implements Mapper<StationInRoute> {

		@Override
		public StationInRoute fromMapped(Mapped mapped) {
			// The incoming id is passed through UniteId.changeTypeKeepRemote with
			// StationInRoute.class before the station is constructed with it.
			final String id = UniteId.changeTypeKeepRemote(
					mapped.get("id").getString(), StationInRoute.class);
			StationInRoute station = new StationInRoute(m_Di, id);
			station.setName(mapped.get("name").getString());
			station.setLevel(mapped.get("level").getString());
			station.setDescription(mapped.get("description").getString());
			station.setCity(mapped.get("city").getString());
			station.setAddress(mapped.get("address").getString());
			String pointStr = mapped.get("point").getString();
			// The point arrives as a string and is parsed by EarthPointExt.parsePoint; toMapped
			// writes it back with toString.
			station.setPoint(EarthPointExt.parsePoint(pointStr));
			station.setServeDescrip(mapped.get("serve_descrip").getString());
			station.setServeLines(mapped.get("serve_lines").getIdArray());
			station.setDefaultImage(mapped.get("default_image").getString());
			station.setImageNum(mapped.get("image_num").getInt());
			station.setGisStation(mapped.get("gis_station").getString());
			Variant var = mapped.get("distance");
			// Distance is set only when the record carries a non-null value, so records without it
			// leave the station's own default untouched.
			if (var != null && var.getObject() != null)
				station.setDistance(var.getDouble());
			station.setGrade(mapped.get("grade").getInt());
			return station;
		}

		@Override
		public void toMapped(StationInRoute object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name", Variant.valueOf(object.getName()));
			mapped.put("level", Variant.valueOf(object.getLevel()));
			mapped.put("description", Variant.valueOf(object.getDescription()));
			mapped.put("city", Variant.valueOf(object.getCity()));
			mapped.put("address", Variant.valueOf(object.getAddress()));
			// getPoint must be non-null here or toMapped throws NullPointerException.
			mapped.put("point", Variant.valueOf(object.getPoint().toString()));
			mapped.put("serve_descrip", Variant.valueOf(object.getServeDescrip()));
			mapped.put("default_image", Variant.valueOf(object.getDefaultImage()));
			mapped.put("image_num", Variant.valueOf(object.getImageNum()));
			mapped.put("gis_station", Variant.valueOf(object.getGisStation()));
			mapped.put("distance", Variant.valueOf(object.getDistacnce()));
			// Serve lines are written as a string array, matching the getIdArray read in
			// fromMapped.
			mapped.put("serve_lines",
					Variant.valueOf(object.getServeLines(), Metatype.ARRAY_STRING));
			mapped.put("grade", Variant.valueOf(object.getGrade()));
		}

		@Override
		public Metadata getMetadata() {
			// Declares the same fourteen fields, id included, that toMapped writes, in a different
			// order; distance is a double and image_num and grade are 32-bit integers.
			return Metadata.valueOf(StationInRoute.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "level"),
					Metaitem.valueOf(Metatype.STRING, "description"),
					Metaitem.valueOf(Metatype.STRING, "city"),
					Metaitem.valueOf(Metatype.STRING, "address"),
					Metaitem.valueOf(Metatype.STRING, "point"),
					Metaitem.valueOf(Metatype.STRING, "serve_descrip"),
					Metaitem.valueOf(Metatype.INT32, "image_num"),
					Metaitem.valueOf(Metatype.STRING, "default_image"),
					Metaitem.valueOf(Metatype.STRING, "gis_station"),
					Metaitem.valueOf(Metatype.ARRAY_STRING, "serve_lines"),
					Metaitem.valueOf(Metatype.DOUBLE, "distance"),
					Metaitem.valueOf(Metatype.INT32, "grade"));
		}
	}

	class MapperPortStation implements Mapper<PortStation> {

		@Override
		public PortStation fromMapped(Mapped mapped) {
			// The id is passed through UniteId.changeTypeKeepRemote with PortStation.class, and
			// the station receives m_Di.
			final PortStation station = new PortStation(m_Di,
					(UniteId.changeTypeKeepRemote(mapped.get("id").getString(),
							PortStation.class)));
			station.setName(mapped.get("name").getString());
			station.setCity(mapped.get("city").getString());
			String point = mapped.get("point").getString();
			EarthPointExt ep = EarthPointExt.parsePoint(point);
			station.setPoint(ep);
			station.setGrade(mapped.get("grade").getInt());
			// Distance is read as an int here, matching the INT32 declared in this mapper's
			// metadata.
			station.setDistance(mapped.get("distance").getInt());
			station.setAddress(mapped.get("address").getString());
			// Consult phones come as a string array and go back out under the same key as
			// ARRAY_STRING.
			String[] phones = mapped.get("consult_phones").getIdArray();
			station.setConsultPhones(phones);
			station.setServeDescrip(mapped.get("serve_des").getString());
			return station;
		}

		@Override
		public void toMapped(PortStation object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name", Variant.valueOf(object.getName()));
			mapped.put("city", Variant.valueOf(object.getCity()));
			mapped.put("point", Variant.valueOf(object.getPoint().toString()));
			mapped.put("grade", Variant.valueOf(object.getGrade()));
			mapped.put("distance", Variant.valueOf(object.getDistacnce()));
			mapped.put("consult_phones", Variant.valueOf(object.getConsultPhones(),
					Metatype.ARRAY_STRING));
			mapped.put("serve_des", Variant.valueOf(object.getServeDescrip()));
			mapped.put("address", Variant.valueOf(object.getAddress()));
		}

		@Override
		public Metadata getMetadata() {
			// Declares the same nine fields, id included, that toMapped writes.
			return Metadata.valueOf(PortStation.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "point"),
					Metaitem.valueOf(Metatype.STRING, "city"),
					Metaitem.valueOf(Metatype.INT32, "grade"),
					Metaitem.valueOf(Metatype.INT32, "distance"),
					Metaitem.valueOf(Metatype.STRING, "address"),
					Metaitem.valueOf(Metatype.STRING, "serve_des"),
					Metaitem.valueOf(Metatype.ARRAY_STRING, "consult_phones"));
		}
	}

	class MapperVehicle implements Mapper<CommunityVehicle> {

		@Override
		public CommunityVehicle fromMapped(Mapped mapped) {
			// The id is passed through UniteId.changeTypeKeepRemote with CommunityVehicle.class,
			// and the vehicle receives m_Di.
			CommunityVehicle vehicle = new CommunityVehicle(m_Di,
					(UniteId.changeTypeKeepRemote(mapped.get("id").getString(),
							CommunityVehicle.class)));
			vehicle.setAudiovisual(mapped.get("audiovisual").getString());
			vehicle.setModel(mapped.get("model").getString());
			vehicle.setRouteInfoId(mapped.get("routeInfoId").getString());
			vehicle.setSeatDesc(mapped.get("seatDesc").getString());
			vehicle.setSpeed(mapped.get("speed").getString());
			vehicle.setType(mapped.get("type").getString());
			vehicle.setDefaultImage(mapped.get("default_image").getString());
			vehicle.setImageNum(mapped.get("image_num").getInt());
			// The key "air_condition" fills the air-condition description; the keys here mix
			// camelCase and snake_case, and both forms must match the records exactly.
			vehicle.setAirConditionDesc(mapped.get("air_condition").getString());
			return vehicle;
		}

		@Override
		public void toMapped(CommunityVehicle object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("audiovisual", Variant.valueOf(object.getAudiovisual()));
			mapped.put("model", Variant.valueOf(object.getModel()));
			mapped.put("routeInfoId", Variant.valueOf(object.getRouteInfoId()));
			mapped.put("seatDesc", Variant.valueOf(object.getSeatDesc()));
			mapped.put("speed", Variant.valueOf(object.getSpeed()));
			mapped.put("type", Variant.valueOf(object.getType()));
			mapped.put("default_image", Variant.valueOf(object.getDefaultImage()));
			mapped.put("image_num", Variant.valueOf(object.getImageNum()));
			mapped.put("air_condition", Variant.valueOf(object.getAirConditionDesc()));
		}

		@Override
		public Metadata getMetadata() {
			// Declares the same ten fields, id included, that toMapped writes.
			return Metadata.valueOf(CommunityVehicle.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "audiovisual"),
					Metaitem.valueOf(Metatype.STRING, "model"),
					Metaitem.valueOf(Metatype.STRING, "routeInfoId"),
					Metaitem.valueOf(Metatype.STRING, "seatDesc"),
					Metaitem.valueOf(Metatype.STRING, "speed"),
					Metaitem.valueOf(Metatype.STRING, "default_image"),
					Metaitem.valueOf(Metatype.STRING, "air_condition"),
					Metaitem.valueOf(Metatype.INT32, "image_num"),
					Metaitem.valueOf(Metatype.STRING, "type"));
		}
	}

	class MapperRoute implements Mapper<Route> {

		@Override
		public Route fromMapped(Mapped mapped) {
			final String id = UniteId.changeTypeKeepRemote(
					mapped.get("id").getString(), Route.class);
			// The route receives m_Di and the id rewritten through UniteId.changeTypeKeepRemote
			// with Route.class.
			Route route = new Route(m_Di, id);
			route.setXianQuan(mapped.get("xianquan").getString());
			route.setDescription(mapped.get("description").getString());

			// A station may arrive as an embedded record, decoded by the StationInRoute mapper, or
			// as an id string fetched from the data source; any other value leaves it null.
			final Object varStart = mapped.get("start_station").getObject();
			StationInRoute stStation = null;
			if (varStart instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varStart;
				stStation = (StationInRoute) m_DataSource.getMappers()
						.getMapper(StationInRoute.class).fromMapped(sm);
			} else if (varStart instanceof String) {
				stStation = (StationInRoute) m_DataSource
						.getObject((String) varStart);
			}
			route.setStStation(stStation);

			final Object varEnd = mapped.get("end_station").getObject();
			StationInRoute endStation = null;
			if (varEnd instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varEnd;
				endStation = (StationInRoute) m_DataSource.getMappers()
						.getMapper(StationInRoute.class).fromMapped(sm);
			} else if (varEnd instanceof String) {
				endStation = (StationInRoute) m_DataSource
						.getObject((String) varEnd);
			}
			route.setEndStation(endStation);

			route.setMileage(mapped.get("mileage").getInt());
			route.setOperators(mapped.get("operators").getIdArray());
			route.setPhones(mapped.get("phones").getIdArray());
			route.setMaxPrice(mapped.get("max_price").getDouble());
			route.setMinPrice(mapped.get("min_price").getDouble());
			// The record's max_time and min_time become the route's maximum and minimum time cost.
			route.setMaxTimeCost(mapped.get("max_time").getInt());
			route.setMinTimeCost(mapped.get("min_time").getInt());
			route.setRouteName(mapped.get("route_name").getString());
			route.setStopStations(mapped.get("stop_stations").getIdArray());
			route.setTags(mapped.get("tags").getIdArray());
			route.setTotal(mapped.get("total").getInt());
			route.setCanBook(mapped.get("can_book").getInt());
			route.setCanSale(mapped.get("can_sale").getInt());
			route.setScore(mapped.get("score").getInt());
			route.setShareImage(mapped.get("share_image").getString());
			route.setIsFans(mapped.get("is_fans").getInt());
			route.setXqVoucher(mapped.get("xq_voucher").getDouble());
			return route;
		}

		@Override
		public void toMapped(Route object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			// Stations are written as id strings only, so both stations must be non-null; when
			// such a record is read back, fromMapped takes the string branch and fetches each
			// station by id.
			mapped.put("end_station", Variant.valueOf(object.getEndStation()
					.getPersistenceId().getId()));
			mapped.put("start_station", Variant.valueOf(object.getStStation()
					.getPersistenceId().getId()));
			mapped.put("mileage", Variant.valueOf(object.getMileage()));
			mapped.put("operators",
					Variant.valueOf(object.getOperators(), Metatype.ARRAY_STRING));
			mapped.put("phones",
					Variant.valueOf(object.getPhones(), Metatype.ARRAY_STRING));
			mapped.put("max_price", Variant.valueOf(object.getMaxPrice()));
			mapped.put("min_price", Variant.valueOf(object.getMinPrice()));
			mapped.put("route_name", Variant.valueOf(object.getRouteName()));
			mapped.put("max_time", Variant.valueOf(object.getMaxTimeCost()));
			mapped.put("min_time", Variant.valueOf(object.getMinTimeCost()));
			mapped.put("stop_stations", Variant.valueOf(object.getStopStations(),
					Metatype.ARRAY_STRING));
			mapped.put("tags",
					Variant.valueOf(object.getTags(), Metatype.ARRAY_STRING));
			mapped.put("total", Variant.valueOf(object.getTotal()));
			mapped.put("can_sale", Variant.valueOf(object.getCanSale()));
			mapped.put("score", Variant.valueOf(object.getScore()));
			mapped.put("can_book", Variant.valueOf(object.getCanBook()));
			mapped.put("share_image", Variant.valueOf(object.getShareImage()));
			mapped.put("xianquan", Variant.valueOf(object.getXianQuan()));
			mapped.put("description", Variant.valueOf(object.getDescription()));
			mapped.put("is_fans", Variant.valueOf(object.getIsFans()));
			mapped.put("xq_voucher", Variant.valueOf(object.getXqVoucher()));

		}

		@Override
		public Metadata getMetadata() {
			// Declares twenty-two fields, id included, the same set toMapped writes, with both
			// stations typed as plain strings.
			return Metadata.valueOf(Route.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.INT32, "can_sale"),
					Metaitem.valueOf(Metatype.INT32, "can_book"),
					Metaitem.valueOf(Metatype.STRING, "description"),
					Metaitem.valueOf(Metatype.STRING, "end_station"),
					Metaitem.valueOf(Metatype.STRING, "start_station"),
					Metaitem.valueOf(Metatype.INT32, "mileage"),
					Metaitem.valueOf(Metatype.ARRAY_STRING, "operators"),
					Metaitem.valueOf(Metatype.ARRAY_STRING, "phones"),
					Metaitem.valueOf(Metatype.DOUBLE, "max_price"),
					Metaitem.valueOf(Metatype.DOUBLE, "min_price"),
					Metaitem.valueOf(Metatype.INT32, "max_time"),
					Metaitem.valueOf(Metatype.INT32, "min_time"),
					Metaitem.valueOf(Metatype.STRING, "route_name"),
					Metaitem.valueOf(Metatype.ARRAY_STRING, "stop_stations"),
					Metaitem.valueOf(Metatype.ARRAY_STRING, "tags"),
					Metaitem.valueOf(Metatype.INT32, "score"),
					Metaitem.valueOf(Metatype.STRING, "share_image"),
					Metaitem.valueOf(Metatype.STRING, "xianquan"),
					Metaitem.valueOf(Metatype.INT32, "total"),
					Metaitem.valueOf(Metatype.DOUBLE, "xq_voucher"),
					Metaitem.valueOf(Metatype.INT32, "is_fans"));
		}
	}

	class MapperTrafficGuide implements Mapper<TrafficGuide> {

		@Override
		public TrafficGuide fromMapped(Mapped mapped) {
			// Builds a TrafficGuide from its two guide strings only.
			TrafficGuide guide = new TrafficGuide();
			guide.setGuideGetOn(mapped.get("guide_geton").getString());
			guide.setGuideGetOff(mapped.get("guide_getoff").getString());
			return guide;
		}

		@Override
		public void toMapped(TrafficGuide object, Mapped mapped) {

		}

		@Override
		public Metadata getMetadata() {
			return null;
		}
	}
}
