/*
 * Provides the ticket service on top of a DataSource, turning most calls into named remote
 * invocations whose results are cast to domain types. A failed call yields null. Where a list is
 * expected and the call succeeds with no result, the method returns an empty list instead. The
 * inner TicketDiImpl is created once by the constructor and is bound to every Coach, Order and
 * BookOrder built here. It also registers mappers in the shared MapperSet, and it creates the
 * Order and BookOrder persisters only when updateRegisterPersister runs. The mapper classes
 * convert between Mapped key/value records and domain objects. The Coach and Order mappers store
 * nested coaches and stations as ids, and accept either a nested record or an id when reading.
 */
package com.norsato.chezhang.ticket.impl;

import android.util.Log;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.ticket.Insurance;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.OrderParams;
import com.norsato.chezhang.ticket.PayForm;
import com.norsato.chezhang.ticket.ReservationParams;
import com.norsato.chezhang.ticket.SearchParam;
import com.norsato.chezhang.ticket.Ticket;
import com.norsato.chezhang.ticket.TicketDetail;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.ticket.di.TicketDi;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.NameItem;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.serialize.SerializeMapped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TicketServiceImpl implements TicketService {
	
	/**
	 * Supplies the remote invoker, the persisters, the mapper registry and object lookup used by
	 * every method and inner class in this file.
	 */
	DataSource m_DataSource;
	/**
	 * Bound to each Coach, Order and BookOrder created here and by the mappers, and also carries
	 * the remote order actions such as pay, refund, alter and cancel.
	 */
	TicketDiImpl m_Di;
	/**
	 * m_DataSource must be assigned before TicketDiImpl is created, because the field initializer
	 * and the constructor of that inner class both read it through the outer instance.
	 */
	public TicketServiceImpl(final DataSource ds) {
		m_DataSource =ds;
		m_Di = new TicketDiImpl();
	}

	/**
	 * Sends type unchanged and returns one of three things: null if the call fails, an immutable
	 * empty list if it succeeds without a result, or the returned list unchanged otherwise.
	 */
	@Override
	public List<Order> searchOrder(int type) {
			final Response res = m_DataSource.getInvoker().invoke(
					"searchOrder", Parameter.valueOf("type", type));
			List<Order> result ;
			if(res.isSuccess()){
				result = (List<Order>)res.getResult();
				if(null==result) result = Collections.emptyList();
			}else{
				result = null;
			}
			return result;	
	}
	/**
	 * Sends both legs of a trip in one call. For a single trip, backCoach is sent as an empty
	 * string and getBackCoach is never called, so it may be null then. getGoCaoch must be non-null
	 * because its remote id is read directly. isQrScan is sent as 1 or 0. On success, a non-null
	 * order is passed to Order.orderFlush before it is returned. A failed call gives null.
	 */
	@Override
	public Order createOrder(final OrderParams ops) {
		final Response res = m_DataSource.getInvoker().invoke("createOrder",
				Parameter.valueOf("backCoach",
						ops.isSingleTrip() ? "" : (ops.getBackCoach()
								.getPersistenceId().getRemoteId())),
				Parameter.valueOf("goCoach", ops.getGoCaoch().getPersistenceId()
						.getRemoteId()),
				Parameter.valueOf("backInsrances", ops.getBackInsrances()),
				Parameter.valueOf("goInsrances", ops.getGoInsurances()),
				Parameter.valueOf("backCount", ops.getBackCount()),
				Parameter.valueOf("goCount", ops.getGoCount()),
				Parameter.valueOf("backPassenger", ops.getBackPassenger()),
				Parameter.valueOf("goPassenger", ops.getGoPassenger()),
				Parameter.valueOf("name", ops.getName()),
				Parameter.valueOf("mobile", ops.getMobile()),
				Parameter.valueOf("insurancetype", ops.getInsurance()),
				Parameter.valueOf("regulaitionId", ops.getRegulaitionId()),
				Parameter.valueOf("voucher", ops.getVoucher()),
				Parameter.valueOf("rebateCoupons", ops.getRebateCoupons()),
				Parameter.valueOf("giftCoupons", ops.getGiftCoupons()),
				Parameter.valueOf("isqrscan", ops.isQrScan()?1:0)
				);
		Order order;
		if (res.isSuccess()) {
			 order = (Order) res.getResult();
			if(null!=order) {
				Order.orderFlush(order);
			}
		}else{
			order = null;
		}
		return order;
	}
	
	/**
	 * Invokes the remote method updateOrder with the id. Unlike createOrder and notifyPay, it does
	 * not pass the result through Order.orderFlush. Returns null on failure.
	 */
	@Override
	public Order updateOrderdata(final String id) {
		final Response res = m_DataSource.getInvoker().invoke("updateOrder", Parameter.valueOf("id", id));

		return res.isSuccess()?(Order) res.getResult():null;
	}
	
	
	/**
	 * Dependency object for domain objects. It owns the Coach persister from construction and the
	 * Order and BookOrder persisters once updatePersister has run. Payment and order changes are
	 * forwarded as remote calls.
	 */
	class TicketDiImpl implements TicketDi {
		/**
		 * Java runs the psCoach field initializer before this body, so the Coach persister already
		 * exists with a MapperCoach when the Coach mapper is fetched and registered under the name
		 * Coach. The other mappers are registered under their simple class names, except the
		 * TicketDetail mapper, which is registered under RefundSituation.
		 */
		public TicketDiImpl(){
			final MapperSet st = ((MapperSet) m_DataSource.getPersisters()
					.getMappedSet());
			st.register(st.getMapper(Coach.class), Coach.class.getSimpleName());
			st.register(new MapperTicket(), Ticket.class.getSimpleName());
			st.register(new MapperPayForm(), PayForm.class.getSimpleName());	
			st.register(new MapperReservationParams(), ReservationParams.class.getSimpleName());
			st.register(new MapperRefundSituation(), "RefundSituation");
		}

		/**
		 * Stays null until updatePersister assigns it; psBookOrder below follows the same rule.
		 */
		protected Persister<Order> psOrder;
		/**
		 * Initialized while the outer constructor is still building this object, so the outer m_Di
		 * field is still null when this line runs.
		 */
		final Persister<Coach> psCoach = m_DataSource.createPersister(
				Coach.class, new MapperCoach());
		protected Persister<BookOrder> psBookOrder;

		/**
		 * Reached through updateRegisterPersister. The Order mapper is looked up in the MapperSet
		 * only after the Order persister has been created with a MapperOrder, and it is then
		 * registered under the name Order. Each call creates new persisters and registers again.
		 */
		public void updatePersister() {
			
			psOrder = m_DataSource.createPersister(Order.class, new MapperOrder());
			MapperSet st = ((MapperSet) m_DataSource.getPersisters()
					.getMappedSet());
			st.register(st.getMapper(Order.class), Order.class.getSimpleName());
			psBookOrder = m_DataSource.createPersister(BookOrder.class, new MapperBookOrder());
					
		}

		/**
		 * Resolves the persister by class from the DataSource rather than returning psOrder,
		 * psCoach or psBookOrder.
		 */
		@Override
		public <E extends Persistent> Persister<E> getPersister(
				final Class<E> objClass) {
			return m_DataSource.getPersister(objClass);
		}

		/**
		 * Sends the order id together with the payment channel, which goes under the key type. The
		 * result is cast to PayForm, or null is returned if the call fails.
		 */
		@Override
		public PayForm pay(final String id, final int channel) {
			final Response res = m_DataSource.getInvoker().invoke("orderPay",
					Parameter.valueOf("id", id),
					Parameter.valueOf("type", channel));
			return res.isSuccess() ? (PayForm) res.getResult() : null;
		}

		/**
		 * Goes through the outer field m_Di, which refers to this same object once the outer
		 * constructor has finished. The stored object is cast to RouteGroup.
		 */
		@Override
		public RouteGroup getRoute(String id) {
			return  (RouteGroup) m_Di.getPersister(RouteGroup.class).get(id);
		}

		/**
		 * Sends only the order id. The return value reports whether the call succeeded, and any
		 * result content is ignored.
		 */
		@Override
		public boolean applyRefund(String orderId) {
			Response res = m_DataSource.getInvoker().invoke("orderRefund",Parameter.valueOf("id", orderId));
			return res.isSuccess();
		}

		
		/**
		 * The order id goes under oid and the two lists under transIds and coachIds. Returns true
		 * when the call succeeds.
		 */
		@Override
		public boolean applyAlter(String orderId , List<String> transIds,List<String> coaches) {
			Response res = m_DataSource.getInvoker().invoke("orderAlter",
			Parameter.valueOf("oid", orderId),
			Parameter.valueOf("transIds", transIds),
			Parameter.valueOf("coachIds", coaches));
			return res.isSuccess();
		}

		/**
		 * Uses the same remote method as the one-argument applyRefund and adds the cause, the fee
		 * under the key poudage, and easy as 1 or 0.
		 */
		@Override
		public boolean applyRefund(String orderId, String cause, double poundage, boolean easy) {
			Response res = m_DataSource.getInvoker().invoke("orderRefund",
					Parameter.valueOf("id", orderId),
					Parameter.valueOf("cause", cause),
					Parameter.valueOf("poudage", poundage),
					Parameter.valueOf("iseasy", easy ? 1 : 0));
			return res.isSuccess();
		}

		/**
		 * Reports only whether the remote cancel call succeeded.
		 */
		@Override
		public boolean applyCancel(String orderId) {
			Response res = m_DataSource.getInvoker().invoke("orderCancel",Parameter.valueOf("id", orderId));
			return res.isSuccess();
		}

		/**
		 * Follows the same three outcomes as searchOrder: null on failure, an immutable empty list
		 * when there is no result, otherwise the returned list unsorted.
		 */
		@Override
		public List<Coach> listReverseCoaches(String coachId, Date date) {
			Response res = m_DataSource.getInvoker().invoke("listReverseCoaches", 
					Parameter.valueOf("id", coachId),Parameter.valueOf("date", date));
            List<Coach> list;
			if(res.isSuccess()){
              list =(List<Coach>)res.getResult();
			  if(null==list) list = Collections.emptyList(); 
			}else{
				list = null;
			}
			return list;
		}
		
	}
	
	/**
	 * Returns the shared static array itself, so any write into it by a caller is seen by every
	 * later caller.
	 */
	@Override
	public NameItem[] insuranceList() {
		return Insurance.INSURANCES;
	}
	/**
	 * The id goes under the key oid. As in createOrder, a non-null order returned by a successful
	 * call passes through Order.orderFlush.
	 */
	@Override
	public Order notifyPay(String oid) {
		final Response res = m_DataSource.getInvoker().invoke(
				"notifyPay", Parameter.valueOf("oid", oid));
		Order order;
		if(res.isSuccess()){
			order = ((Order) res.getResult());
			if(null!=order) Order.orderFlush(order);
		}else{
			order = null;
		}
		return order;
	}

	/**
	 * Works in one direction only: toMapped writes nothing and getMetadata returns null, so this
	 * mapper defines no typed columns for Ticket.
	 */
	class MapperTicket implements Mapper<Ticket> {
		public MapperTicket() {
		}

		@Override
		public Ticket fromMapped(final Mapped mapped) {
			// number, psw, seat_num, status, entrance and trans_number are passed to the
			// constructor in that order. ticket_num is not a constructor argument and is set
			// afterwards.
			final String number = mapped.get("number").getString();
			final String password = mapped.get("psw").getString();
			final int seatNum = mapped.get("seat_num").getInt();
			final String entrance = mapped.get("entrance").getString();
			final int status =  mapped.get("status").getInt();
			final String ticketnum = mapped.get("ticket_num").getString();
		    final String transactionNumber = mapped.get("trans_number").getString();
			Ticket ticket = new Ticket(number,password,seatNum,status,entrance,transactionNumber);
			ticket.setTicketNum(ticketnum);
			return ticket;
		}

		@Override
		public void toMapped(final Ticket ticket, final Mapped mapped) {

		}

		@Override
		public Metadata getMetadata() {
			return null;
		}

	}
	
	/**
	 * Round-trips three keys taken directly from the PayForm fields: data and test_url as strings
	 * and type as an int. It declares no metadata.
	 */
	class MapperPayForm implements Mapper<PayForm> {

		@Override
		public void toMapped(PayForm payForm, Mapped mapped) {
			mapped.put("data", Variant.valueOf(payForm.data));
			mapped.put("test_url", Variant.valueOf(payForm.testUrl));
			mapped.put("type", Variant.valueOf(payForm.type));
		}

		@Override
		public PayForm fromMapped(Mapped mapped) {
			final PayForm pf = new PayForm(mapped.get("data").getString(),
					mapped.get("test_url").getString(), mapped.get("type")
							.getInt());
			return pf;
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}

	}

	/**
	 * Forwards the carrier, xianquan and QR-scan settings that loadAlertCoaches leaves out. On
	 * success, the result list itself is sorted in place with Coach.SORT_DATE and returned.
	 * Failure gives null.
	 */
	@Override
	public List<Coach> loadCoaches(CoachSearchParams params) {
		final Response res = m_DataSource.getInvoker().invoke("loadCoaches",
				Parameter.valueOf("routeId", params.getRoute()),
				Parameter.valueOf("start", params.getStStation()),
				Parameter.valueOf("dest", params.getEndStation()),
				Parameter.valueOf("carrier", params.getCarrier()),
				Parameter.valueOf("xianquan", params.getXianquan()),
				Parameter.valueOf("isqrscan", params.getQrScan()),
				Parameter.valueOf("date", params.getDate()));
		
		List<Coach> list;
		if(res.isSuccess()){
			list = (List<Coach>)res.getResult();
			if(null==list) list = Collections.emptyList();
			Collections.sort(list,Coach.SORT_DATE);
		}else{
			list = null;
		}
		return list;
	}
	
	/**
	 * Uses the remote loadCoaches method with only the route, stations and date, then filters the
	 * result locally. Example: with coachId C1 and price 50, and results C1 at 40, C2 at 45 and C3
	 * at 60, only C2 remains. C1 is dropped as the current coach and C3 because it costs more.
	 */
	@Override
	public List<Coach> loadAlertCoaches(CoachSearchParams params) {
		Response res = m_DataSource.getInvoker().invoke("loadCoaches",
				Parameter.valueOf("routeId", params.getRoute()),
				Parameter.valueOf("start", params.getStStation()),
				Parameter.valueOf("dest", params.getEndStation()),
				Parameter.valueOf("date", params.getDate()));
		List<Coach> list;
		if(res.isSuccess()){
			list = (List<Coach>)res.getResult();
			if(null==list){
				list = Collections.emptyList();
			}else{
				// Null entries are skipped. getPersistenceId().getRemoteId() is called on every
				// other coach, so each of them must carry a remote id.
				List<Coach> newList = new ArrayList<Coach>(list.size());
				for(Coach coach:list){
					if(coach==null) continue;
					// The price test is inclusive, so a coach whose pay price equals
					// params.getPrice() is kept.
					if(!(coach.getPersistenceId().getRemoteId().equals(params.getCoachId()))&&coach.getPayPrice()<=params.getPrice()){
						newList.add(coach);
					}
				}
				list=newList;
			}
		}else{
			list=null;
		}
		return list;
	}

	/**
	 * Sends resourceid under the key id and returns the coach as delivered, without any flush.
	 * Returns null on failure.
	 */
	@Override
	public Coach updateCoachMsg(final String resourceid) {
	    final Response res = m_DataSource.getInvoker().invoke("updateCoachMsg",
		    Parameter.valueOf("id", resourceid));
	    Coach coach;
	    if(res.isSuccess()){
	    coach = (Coach)res.getResult();
	    }else{
	    coach = null;
	    	}
	    return coach;
	}
	
	/**
	 * Two-way mapping for Coach. The keys match the columns declared in getMetadata, and
	 * TicketDiImpl uses this mapper to create its Coach persister.
	 */
	class MapperCoach implements Mapper<Coach> {

		@Override
		public Coach fromMapped(final Mapped mapped) {
			// Each coach read here is bound to m_Di. Its id is the stored id passed through
			// UniteId.changeTypeKeepRemote with Coach.class.
			final Coach g = new Coach(m_Di, UniteId.changeTypeKeepRemote(mapped.get("id").getString(), Coach.class));
			g.setCoachName(mapped.get("coach_name").getString());
			g.setCoachNumber(mapped.get("coach_number").getString());
			g.setRoute(mapped.get("route").getString());
			g.setDepartTime(mapped.get("depart_time").getDate());
			// Only sale_price and fans_price are checked for null, and each defaults to 0.0 when
			// missing. Every other key is dereferenced directly, so the record must contain it.
			final Variant v = mapped.get("sale_price");
			if(v!=null)
			{
				g.setSalePrice(mapped.get("sale_price").getDouble());
				
			}else{
				g.setSalePrice(0.0);
				
			}
			final Variant t = mapped.get("fans_price");
			if(t!=null)
			{
				g.setFansPrice(t.getDouble());	
			}else{
				g.setFansPrice(0.0);	
			}
			g.setState(mapped.get("state").getInt());
			g.setRemainder(mapped.get("remainder").getInt());
			g.setBusType(mapped.get("bus_type").getString());
			g.setGetTicketWay(mapped.get("get_ticket_way").getString());
			g.setRefoundWay(mapped.get("refound_way").getString());
			g.setCanBuy(mapped.get("can_buy").getInt());
			g.setFlowDepart(mapped.get("flow_depart").getString());
			g.setRemainderTicket(mapped.get("remainderticket").getInt());
			// start and end arrive in one of two forms. A nested SerializeMapped is decoded by the
			// StationInRoute mapper, and an id string is resolved through m_DataSource.getObject.
			// Any other value, including a null object, leaves the station null.
			StationInRoute start =null;
			final Object varSt = mapped.get("start").getObject();
			if (varSt instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varSt;
				start = m_DataSource.getMappers().getMapper(StationInRoute.class)
						.fromMapped(sm);
			} else if (varSt instanceof String) {
				start = m_DataSource.getObject(String.class.cast(varSt));
			}
			g.setStart(start);
			StationInRoute dest =null;
			final Object varDst = mapped.get("end").getObject();
			if (varDst instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varDst;
				dest = m_DataSource.getMappers().getMapper(StationInRoute.class)
						.fromMapped(sm);
			} else if (varDst instanceof String) {
				dest = m_DataSource.getObject(String.class.cast(varDst));
			}
			g.setStart(start);
			g.setEnd(dest);
			g.setMileage(mapped.get("mileage").getInt());
			g.setTimeCost(mapped.get("time_cost").getInt());
			g.setHasReputation(mapped.get("has_reputation").getInt());
			g.setHasReverse(mapped.get("has_reverse").getInt());
			g.setIsMutil(mapped.get("is_mutil").getInt());
			g.setPromoVoucher(mapped.get("promo_voucher").getDouble());
			g.setXqVoucher(mapped.get("xq_voucher").getDouble());
			g.setIsFans(mapped.get("is_fans").getInt());
			g.setIsTejia(mapped.get("is_tejia").getInt());
			g.setFavourPrice(mapped.get("favour_price").getDouble());
			g.setFullPrice(mapped.get("full_price").getDouble());
			g.setRemainNumber(mapped.get("remain_number").getInt());
			g.setVoucherMsg(mapped.get("voucher_msg").getString());
			g.setXianQuan(mapped.get("xianquan").getString());
			g.setRouteDesc(mapped.get("route_desc").getString());
			g.setCoachTitle(mapped.get("coach_title").getString());
			g.setCashFee(mapped.get("cash_fee").getDouble());
			g.setIsFollow(mapped.get("is_follow").getInt());
			g.setCanRefund(mapped.get("iscanrefund").getInt());
			g.setCanAlterTicket(mapped.get("iscanalterticket").getInt());
			g.setMinCost(mapped.get("mincost").getInt());
			// These flags arrive as ints. toMapped writes them from boolean getters as 1 or 0, so
			// a coach written by this mapper reads back with the same flags.
			g.setEasyRefund(mapped.get("is_support_easy_refund").getInt());
			g.setFreeChild(mapped.get("is_free_child").getInt());
			g.setStartThrough(mapped.get("begin_is_through").getInt());
			g.setEndThrough(mapped.get("end_is_through").getInt());
			g.setStationCount(mapped.get("throughnum").getInt());
			g.setSaleFlags(mapped.get("sale_type").getInt());
			g.setBookPhones(mapped.get("book_phones").getIdArray());
			g.setCoachNote(mapped.get("special_msg").getString());
			return g;
		}

		/**
		 * Stations are stored only as their persistence ids, and only when they are set. Reading
		 * them back therefore goes through the String branch of fromMapped.
		 */
		@Override
		public void toMapped(final Coach g, final Mapped mapped) {
			mapped.put("id", Variant.valueOf(g.getPersistenceId().getId()));
			mapped.put("coach_name", Variant.valueOf(g.getCoachName()));
			mapped.put("coach_number", Variant.valueOf(g.getCoachNumber()));
			mapped.put("route", Variant.valueOf(g.getRoute()));
			mapped.put("depart_time", Variant.valueOf(g.getDepartTime()));
			mapped.put("sale_price", Variant.valueOf(g.getSalePrice()));
			mapped.put("fans_price", Variant.valueOf((g.getFansPrice())));
			mapped.put("remainder", Variant.valueOf(g.getrRemainder()));
			mapped.put("bus_type", Variant.valueOf(g.getBusType()));
			mapped.put("get_ticket_way", Variant.valueOf(g.getGetTicketWay()));
			mapped.put("refound_way", Variant.valueOf(g.getRefoundWay()));
			mapped.put("can_buy", Variant.valueOf(g.getCanBuy()));
			mapped.put("state", Variant.valueOf(g.getState()));
			mapped.put("flow_depart", Variant.valueOf(g.getFlowDepart()));
			if(g.getStart()!=null)
			mapped.put("start", Variant.valueOf(g.getStart().getPersistenceId()
					.getId()));
			if(g.getEnd()!=null)
			mapped.put("end", Variant.valueOf(g.getEnd().getPersistenceId()
					.getId()));
			mapped.put("mileage", Variant.valueOf(g.getMileage()));
			mapped.put("time_cost", Variant.valueOf(g.getTimeCost()));
			mapped.put("has_reputation",Variant.valueOf(g.getHasReputation()));
			mapped.put("has_reverse", Variant.valueOf(g.getHasReverse()));
			mapped.put("is_mutil", Variant.valueOf(g.getIsMutil()));
			mapped.put("xq_voucher",Variant.valueOf(g.getXqVoucher()));
			mapped.put("promo_voucher", Variant.valueOf(g.getPromoVoucher()));
			mapped.put("is_fans", Variant.valueOf(g.getIsFans()));
			mapped.put("is_tejia", Variant.valueOf(g.getIsTejia()));
			mapped.put("favour_price",Variant.valueOf(g.getFavourPrice()));
			mapped.put("full_price", Variant.valueOf(g.getFullPrice()));
			mapped.put("remain_number",Variant.valueOf(g.getRemainNumber()));
			mapped.put("voucher_msg", Variant.valueOf(g.getVoucherMsg()));
			mapped.put("xianquan", Variant.valueOf(g.getXianQuan()));
			mapped.put("route_desc", Variant.valueOf(g.getRouteDesc()));
			mapped.put("coach_title", Variant.valueOf(g.getCoachTitle()));
			mapped.put("cash_fee", Variant.valueOf(g.getCashFee()));
			mapped.put("is_follow", Variant.valueOf(g.getIsFollow()));
			mapped.put("iscanrefund", Variant.valueOf(g.getCanrefund()));
			mapped.put("iscanalterticket", Variant.valueOf(g.getCanAlterTicket()));
			mapped.put("remainderticket", Variant.valueOf(g.getRemainderTicket()));
			mapped.put("mincost", Variant.valueOf(g.getMinCost()));
			mapped.put("is_support_easy_refund", Variant.valueOf(g.isEasyRefund() ? 1 : 0));
			mapped.put("is_free_child", Variant.valueOf(g.isFreeChild() ? 1 : 0));
			mapped.put("begin_is_through", Variant.valueOf(g.isStartThrough() ? 1 : 0));
			mapped.put("end_is_through", Variant.valueOf(g.isEndThrough() ? 1 : 0));
			mapped.put("throughnum", Variant.valueOf(g.getStationCount()));
			mapped.put("sale_type", Variant.valueOf(g.getSaleFlags()));
			mapped.put("book_phones", Variant.valueOf(g.getBookPhones(), Metatype.ARRAY_STRING));
			mapped.put("special_msg", Variant.valueOf(g.getCoachNote()));
		}

		/**
		 * Declares a typed column for each key that toMapped writes. The id uses
		 * Metaitem.ID_STRING, and start and end are STRING because only ids are stored for them.
		 */
		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Coach.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "coach_name"),
					Metaitem.valueOf(Metatype.STRING, "coach_number"),
					Metaitem.valueOf(Metatype.STRING, "route"),	
					Metaitem.valueOf(Metatype.DATE, "depart_time"),
					Metaitem.valueOf(Metatype.DOUBLE, "sale_price"),
					Metaitem.valueOf(Metatype.DOUBLE, "fans_price"),
					Metaitem.valueOf(Metatype.INT32, "remainder"),
					Metaitem.valueOf(Metatype.STRING, "bus_type"),
					Metaitem.valueOf(Metatype.STRING, "get_ticket_way"),
					Metaitem.valueOf(Metatype.STRING, "refound_way"),
					Metaitem.valueOf(Metatype.INT32, "can_buy"),
					Metaitem.valueOf(Metatype.INT32, "state"),	
					Metaitem.valueOf(Metatype.STRING, "start"),	
					Metaitem.valueOf(Metatype.STRING, "flow_depart"),
					Metaitem.valueOf(Metatype.STRING, "end"),	
					Metaitem.valueOf(Metatype.INT32, "mileage"),
					Metaitem.valueOf(Metatype.INT32, "has_reputation"),
					Metaitem.valueOf(Metatype.INT32, "time_cost"),
					Metaitem.valueOf(Metatype.INT32, "has_reverse"),
					Metaitem.valueOf(Metatype.INT32, "is_mutil"),
					Metaitem.valueOf(Metatype.INT32, "is_fans"),
					Metaitem.valueOf(Metatype.INT32, "is_tejia"),
					Metaitem.valueOf(Metatype.DOUBLE, "xq_voucher"),
					Metaitem.valueOf(Metatype.DOUBLE, "favour_price"),
					Metaitem.valueOf(Metatype.DOUBLE, "full_price"),
					Metaitem.valueOf(Metatype.INT32, "remain_number"),
					Metaitem.valueOf(Metatype.INT32, "is_follow"),
					Metaitem.valueOf(Metatype.STRING, "voucher_msg"),
					Metaitem.valueOf(Metatype.STRING, "xianquan"),
					Metaitem.valueOf(Metatype.STRING, "route_desc"),
					Metaitem.valueOf(Metatype.STRING, "coach_title"),
					Metaitem.valueOf(Metatype.DOUBLE, "promo_voucher"),
					Metaitem.valueOf(Metatype.INT32, "iscanrefund"),
					Metaitem.valueOf(Metatype.INT32, "iscanalterticket"),
					Metaitem.valueOf(Metatype.INT32, "remainderticket"),
					Metaitem.valueOf(Metatype.INT32, "mincost"),
					Metaitem.valueOf(Metatype.DOUBLE, "cash_fee"),
					Metaitem.valueOf(Metatype.INT32, "is_support_easy_refund"),
					Metaitem.valueOf(Metatype.INT32, "is_free_child"),
					Metaitem.valueOf(Metatype.INT32, "begin_is_through"),
					Metaitem.valueOf(Metatype.INT32, "end_is_through"),
					Metaitem.valueOf(Metatype.INT32, "throughnum"),
					Metaitem.valueOf(Metatype.INT32, "sale_type"),
					Metaitem.valueOf(Metatype.ARRAY_STRING, "book_phones"),
					Metaitem.valueOf(Metatype.STRING, "special_msg")
					);
		}
	}

	/**
	 * Two-way mapping for Order. The return-leg keys back_coach, back_insurances, back_passenger
	 * and back_tickets are written only when a back coach exists. They are read only when
	 * back_coach yields a non-null object.
	 */
	class MapperOrder implements Mapper<Order> {

		@Override
		public Order fromMapped(final Mapped mapped) {
			// The constructor arguments are read first. user_amount, which toMapped writes from
			// getPayAmount, goes to the constructor, while order_amount is applied later through
			// setSumAmount.
			final String on = mapped.get("order_number").getString();
			final int goC = mapped.get("go_count").getInt();
			final  int backC = mapped.get("back_count").getInt();
			final double su = mapped.get("user_amount").getDouble();
			final Date ct = mapped.get("create_time").getDate();
			final String orderid = UniteId.changeTypeKeepRemote( mapped.get("id").getString(), Order.class);
			final Order order = new Order(m_Di, orderid, on, goC,backC, su, ct);
			// The outbound coach is either nested or an id, handled as stations are in
			// MapperCoach. If neither form resolves to a coach, setGoCoach is never called.
			final Object varGObj = mapped.get("go_coach").getObject();	
			Coach go_coach = null;
			if (varGObj instanceof SerializeMapped) {
				final SerializeMapped sm = (SerializeMapped) varGObj;
				go_coach = (Coach) m_DataSource.getMappers().getMapper(Coach.class)
						.fromMapped(sm);
			} else if (varGObj instanceof String) {
				String id = (String) (varGObj);
				go_coach = m_DataSource.getObject(id);
			}
		if(go_coach!=null)	order.setGoCoach(go_coach);
		
		if(go_coach==null){
			Log.i("te","");
		}
		
			// go_insurances must be present. Arrays.asList returns a fixed-size list backed by the
			// array, so adding to or removing from the stored list throws.
			String[] str = mapped.get("go_insurances").getIdArray();
			order.setGoInsurances(Arrays.asList(str));	
			order.setGoPassenger(mapped.get("go_passenger").getString());
			// toMapped omits go_tickets when there are no tickets, so a null value becomes an
			// empty array here. Each stored string is one ticket's toString and is rebuilt through
			// the Ticket(String) constructor. For example, three stored strings give a
			// three-ticket list.
			String[] tks_g = mapped.get("go_tickets").isNull() ? new String[0] : mapped.get("go_tickets").getIdArray();
			final List<Ticket> tickets = new ArrayList<Ticket>(tks_g.length);
			for (String tk_b : tks_g) {
				Ticket ticket =  new Ticket(tk_b);
			  tickets.add(ticket);
			}
			order.setGoTickets(tickets);
			order.setSumAmount(mapped.get("order_amount").getDouble());
			order.setPayTime(mapped.get("pay_time").getDate());
			order.setRemaindPayTime(mapped.get("remaind_pay_time").getInt());
			order.setState(mapped.get("state").getInt());	
			order.setDetialList(mapped.get("detial_list").getString());
			order.setType(mapped.get("type").getInt());
			// The return leg is decoded the same way as the outbound leg, but only when back_coach
			// holds an object.
			Object varBObj = mapped.get("back_coach").getObject();
			if(varBObj!=null){
				Coach back_coach = null;
				if (varBObj instanceof SerializeMapped) {
					final SerializeMapped sm = (SerializeMapped) varBObj;
					back_coach = (Coach) m_DataSource.getMappers().getMapper(Coach.class)
							.fromMapped(sm);
				} else if (varBObj instanceof String) {
					String id = (String) (varBObj);
					back_coach = m_DataSource.getObject(id);
				}
				if(back_coach!=null) order.setBackCoach(back_coach);
				str = mapped.get("back_insurances").getIdArray();
				order.setBackInsurances(Arrays.asList(str));	
				order.setBackPassenger(mapped.get("back_passenger").getString());
			   tks_g = mapped.get("back_tickets").isNull() ? new String[0] : mapped.get("back_tickets").getIdArray();
				final List<Ticket> tks = new ArrayList<Ticket>(tks_g.length);
				for (String tk_b : tks_g) {
					Ticket ticket =  new Ticket(tk_b);
				  tks.add(ticket);
				}
				order.setBackTickets(tks);
			}		
			
			
			// These scalars are written by toMapped in every case, so they are read regardless of
			// whether there is a return leg.
			order.setUser(mapped.get("user").getString());
			order.setCanAlter(mapped.get("can_alter").getInt());
			order.setCanRefund(mapped.get("can_refund").getInt());
			order.setBackTransId(mapped.get("back_trans_id").getString());
			order.setGoTransId(mapped.get("go_trans_id").getString());
			order.setHasInsurance(mapped.get("has_insurance").getInt());
			order.setIsZeroStock(mapped.get("is_zero_stock").getInt());
			order.setCanReservate(mapped.get("can_reservate").getInt());
			order.setReservateTime(mapped.get("reservate_time").getDate());
			order.setPromoState(mapped.get("promo_state").getInt());
			order.setPromoMsg(mapped.get("promo_msg").getString());
			order.setGoTkMsg(mapped.get("go_tk_msg").getString());
			order.setGoRfMsg(mapped.get("go_rf_msg").getString());
			order.setBkTkMsg(mapped.get("bk_tk_msg").getString());
			order.setBkRfMsg(mapped.get("bk_rf_msg").getString());
			return order;
		}


		/**
		 * getGoInsurances must be non-null, and getBackInsurances must be non-null as well
		 * whenever a back coach is set. Coaches are stored as persistence ids only.
		 */
		@Override
		public void toMapped(final Order o, final Mapped mapped) {
			mapped.put("id", Variant.valueOf(o.getPersistenceId().getId()));
			mapped.put("order_number", Variant.valueOf(o.getOrderNumber()));
			mapped.put("create_time", Variant.valueOf(o.getCreateTime()));
			if(o.getGoCoach()!=null)
			mapped.put("go_coach", Variant.valueOf(o.getGoCoach().getPersistenceId().getId()));
			mapped.put("go_count", Variant.valueOf(o.getGoCount()));
			// The insurance list is copied into an array of the same size and stored as ARRAY_ID.
			String[] gis = o.getGoInsurances().toArray(
					new String[o.getGoInsurances().size()]);
			mapped.put("go_insurances", Variant.valueOf(gis, Metatype.ARRAY_ID));	
			mapped.put("go_passenger",Variant.valueOf(o.getGoPassenger()));
			mapped.put("order_amount",Variant.valueOf(o.getSumAmount()));
			mapped.put("user_amount",Variant.valueOf(o.getPayAmount()));
			mapped.put("pay_time",Variant.valueOf(o.getPayTime()));
			mapped.put("remaind_pay_time",Variant.valueOf(o.getRemaindPayTime()));
			mapped.put("state",Variant.valueOf(o.getState()));
			mapped.put("detial_list",Variant.valueOf(o.getdetail()));
			mapped.put("user",Variant.valueOf(o.getUser()));
			mapped.put("go_trans_id",Variant.valueOf(o.getGoTransId()));
			mapped.put("back_trans_id",Variant.valueOf(o.getBackTransId()));
			
			// A null or empty ticket list writes no go_tickets key at all, and fromMapped turns
			// that absence back into an empty list.
			List<Ticket> tickets_g = o.getGoTickets();
			if(tickets_g!=null&&tickets_g.size()>0){
				String[] tksG = new String[tickets_g.size()];
				for(int i=0; i<tickets_g.size(); i++) {
					final Ticket ticket = tickets_g.get(i);
					tksG[i] = ticket.toString();
				}
				mapped.put("go_tickets", Variant.valueOf(tksG, Metatype.ARRAY_ID));
			}
			mapped.put("type",Variant.valueOf(o.getType()));
			if(o.getBackCoach()!=null){
				mapped.put("back_coach",Variant.valueOf(o.getBackCoach().getPersistenceId().getId()));
				mapped.put("back_count", Variant.valueOf(o.getBackCount()));
				String[] bis = o.getBackInsurances().toArray(
						new String[o.getBackInsurances().size()]);
				mapped.put("back_insurances", Variant.valueOf(bis, Metatype.ARRAY_ID));
				mapped.put("back_passenger", Variant.valueOf(o.getBackPassenger()));
			   List<Ticket> tickets_b = o.getBackTickets();
			   if(tickets_b!=null&&tickets_b.size()>0){
				   String[] tksG = new String[tickets_b.size()];
					for(int i=0; i<tickets_b.size(); i++) {
						final Ticket ticket = tickets_b.get(i);
						tksG[i] = ticket.toString();
					}
					mapped.put("back_tickets", Variant.valueOf(tksG, Metatype.ARRAY_ID));
			   }
			}	
			mapped.put("can_refund", Variant.valueOf(o.getCanRefund()));
			mapped.put("can_alter", Variant.valueOf(o.getCanAlter()));
			mapped.put("has_insurance", Variant.valueOf(o.getHasInsurance()));
			mapped.put("is_zero_stock", Variant.valueOf(o.getIsZeroStock()));
			mapped.put("can_reservate", Variant.valueOf(o.getCanReservate()));
			mapped.put("reservate_time", Variant.valueOf(o.getReservateTime()));
			mapped.put("promo_state", Variant.valueOf(o.getPromoState()));
			mapped.put("promo_msg", Variant.valueOf(o.getPromoMsg()));
			mapped.put("go_tk_msg", Variant.valueOf(o.getGoTkMsg()));
			mapped.put("go_rf_msg", Variant.valueOf(o.getGoRfMsg()));
			mapped.put("bk_tk_msg", Variant.valueOf(o.getBkTkMsg()));
			mapped.put("bk_rf_msg", Variant.valueOf(o.getBkRfMsg()));
		}

		/**
		 * go_coach and back_coach are STRING columns because only ids are stored for them. Ticket
		 * and insurance lists are ARRAY_ID columns.
		 */
		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Order.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "order_number"),
					Metaitem.valueOf(Metatype.DATE, "create_time"),
					Metaitem.valueOf(Metatype.STRING, "go_coach"),
					Metaitem.valueOf(Metatype.INT32, "go_count"),
					Metaitem.valueOf(Metatype.STRING, "go_passenger"),
					Metaitem.valueOf(Metatype.ARRAY_ID, "go_insurances"),
					Metaitem.valueOf(Metatype.DOUBLE, "order_amount"),
					Metaitem.valueOf(Metatype.DOUBLE, "user_amount"),
					Metaitem.valueOf(Metatype.DATE, "pay_time"),
					Metaitem.valueOf(Metatype.INT32, "remaind_pay_time"),
					Metaitem.valueOf(Metatype.INT32, "state"),
					Metaitem.valueOf(Metatype.STRING, "back_coach"),
					Metaitem.valueOf(Metatype.INT32, "back_count"),	
					Metaitem.valueOf(Metatype.STRING, "detial_list"),
					Metaitem.valueOf(Metatype.STRING, "back_passenger"),
					Metaitem.valueOf(Metatype.ARRAY_ID, "back_insurances"),
					Metaitem.valueOf(Metatype.ARRAY_ID, "back_tickets"),
					Metaitem.valueOf(Metatype.ARRAY_ID, "go_tickets"),
					Metaitem.valueOf(Metatype.STRING, "user"),
					Metaitem.valueOf(Metatype.STRING, "go_trans_id"),
					Metaitem.valueOf(Metatype.STRING, "back_trans_id"),
					Metaitem.valueOf(Metatype.INT32, "can_refund"),
					Metaitem.valueOf(Metatype.INT32, "can_alter"),
					Metaitem.valueOf(Metatype.INT32, "type"),
					Metaitem.valueOf(Metatype.INT32, "has_insurance"),
					Metaitem.valueOf(Metatype.INT32, "is_zero_stock"),
					Metaitem.valueOf(Metatype.INT32, "can_reservate"),
					Metaitem.valueOf(Metatype.INT32, "promo_state"),
					Metaitem.valueOf(Metatype.DATE, "reservate_time"),
					Metaitem.valueOf(Metatype.STRING, "promo_msg"),
					Metaitem.valueOf(Metatype.STRING, "go_tk_msg"),
					Metaitem.valueOf(Metatype.STRING, "go_rf_msg"),
					Metaitem.valueOf(Metatype.STRING, "bk_tk_msg"),
					Metaitem.valueOf(Metatype.STRING, "bk_rf_msg")
					);
		}
	}
	/**
	 * Builds a local order bound to m_Di, using the current time in milliseconds as a decimal
	 * string for its id. It makes no remote call and does not flush.
	 */
	@Override
	public Order createOrder() {
		
		return new Order(m_Di, String.valueOf(new Date().getTime()));
	}
	/**
	 * Same approach as createOrder(): a local Coach bound to m_Di with an id taken from the
	 * current time in milliseconds.
	 */
	@Override
	public Coach createCoach() {
		return new Coach(m_Di, String.valueOf(new Date().getTime()));
	}
	/**
	 * Builds the Order and BookOrder persisters through m_Di.updatePersister. It returns false in
	 * every case, so the result says nothing about success.
	 */
	@Override
	public boolean updateRegisterPersister() {
		m_Di.updatePersister();
		return false;
	}

	/**
	 * Builds a BookOrder entirely locally with a time-based id, marks it through bookOnPhone and
	 * sets its state to the id of ORDER_STATE_SUCC. It is flushed after every setter has run and
	 * is returned as an Order, with no remote call.
	 */
	@Override
	public Order addBookOnPhoneOrder(final Date time,final String coachName) {
		String orderId  = String.valueOf(new Date().getTime());
		BookOrder bookOrder = new BookOrder(m_Di,orderId);
		bookOrder.setDepartTime(time);
		bookOrder.bookOnPhone();
		bookOrder.setState(Order.ORDER_STATE_SUCC.id);
		bookOrder.setCoachName(coachName);
		bookOrder.flush();
		return bookOrder;
	}
	
	/**
	 * Round-trips seven keys, and getMetadata declares each of them. The stored id is used
	 * unchanged, whereas MapperOrder passes it through UniteId.changeTypeKeepRemote.
	 */
	class MapperBookOrder  implements Mapper<BookOrder>{

		@Override
		public BookOrder fromMapped(final Mapped mapped) {
			final String id = mapped.get("id").getString();
			BookOrder order = new BookOrder(m_Di,id);
			order.setCoachName(mapped.get("coach_name").getString());
			order.setDepartTime(mapped.get("depart_time").getDate());
			order.setOrderNumber(mapped.get("order_number").getString());
			order.setCreateTime(mapped.get("create_time").getDate());
			order.setType(mapped.get("type").getInt());
			order.setState(mapped.get("state").getInt());
			return order;
		}

		@Override
		public void toMapped(BookOrder object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("coach_name", Variant.valueOf(object.getCoachName()));
			mapped.put("depart_time", Variant.valueOf(object.getDepartTime()));
			mapped.put("order_number", Variant.valueOf(object.getOrderNumber()));
			mapped.put("create_time", Variant.valueOf(object.getCreateTime()));
			mapped.put("type", Variant.valueOf(object.getType()));
			mapped.put("state", Variant.valueOf(object.getState()));
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(BookOrder.class,Metaitem.ID_STRING, 
			Metaitem.valueOf(Metatype.STRING,"order_number"),
			Metaitem.valueOf(Metatype.DATE,"depart_time"),
			Metaitem.valueOf(Metatype.DATE,"create_time"),
			Metaitem.valueOf(Metatype.STRING,"coach_name"),
			Metaitem.valueOf(Metatype.INT32,"state"),
			Metaitem.valueOf(Metatype.INT32,"type"));
		}
		
	}

	/**
	 * The result is cast to ReservationParams and stays null when the call fails.
	 */
	@Override
	public ReservationParams reservationParams(String id) {
		Response res = m_DataSource.getInvoker().invoke("reservationParams", Parameter.valueOf("id", id));
		ReservationParams params = null;
		if(res.isSuccess()){
			params = (ReservationParams) res.getResult();
		}
		return params;
	}
	/**
	 * 退票情况（refundSituation）读作TicketDetail，各成员的含义见TicketDetail
	 */
	class MapperRefundSituation implements Mapper<TicketDetail> {

		@Override
		public TicketDetail fromMapped(Mapped mapped) {
			// Each server key goes into the setter on the same line. For example,
			// easy_refund_poundage is read as a double into setCost, and in_easyrefund_time is
			// read as an int into setRefundable.
			TicketDetail d = new TicketDetail();
			d.setCapacity(mapped.get("can_apply_with_draw").getInt());
			d.setDiscount(mapped.get("support_easy_refund").getInt());
			d.setRoundTrip(mapped.get("support_online_refund").getInt());
			d.setFromStation(mapped.get("self_refund_desc").getString());
			d.setToStation(mapped.get("onLine_refund_desc").getString());
			d.setTime(mapped.get("easy_refund_desc").getString());
			d.setChargeable(mapped.get("in_onlinerefund_time").getInt());
			d.setRefundable(mapped.get("in_easyrefund_time").getInt());
			d.setDistance(mapped.get("online_refund_poundage").getDouble());
			d.setCost(mapped.get("easy_refund_poundage").getDouble());
			return d;
		}

		/**
		 * Writes nothing, and getMetadata returns null, so this mapper is used only for reading.
		 */
		@Override
		public void toMapped(TicketDetail d, Mapped mapped) {
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}
	}

	/**
	 * Round-trips a date range and an hour range as two dates and two ints. getMetadata returns
	 * null, so no typed columns are declared.
	 */
	class MapperReservationParams implements Mapper<ReservationParams>{

		@Override
		public void toMapped(ReservationParams params, Mapped mapped) {
			mapped.put("begin_date", Variant.valueOf(params.getBeginDate()));
			mapped.put("last_date", Variant.valueOf(params.getLastDate()));
			mapped.put("begin_hour", Variant.valueOf(params.getBeginHour()));
			mapped.put("last_hour", Variant.valueOf(params.getLastHour()));
			
		}

		@Override
		public ReservationParams fromMapped(Mapped mapped) {
			ReservationParams params = new ReservationParams();
			params.setBeginDate(mapped.get("begin_date").getDate());
			params.setLastDate(mapped.get("last_date").getDate());
			params.setBeginHour(mapped.get("begin_hour").getInt());
			params.setLastHour(mapped.get("last_hour").getInt());
			return params;
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}
		
	}

	/**
	 * Returns true only when the call succeeds and its result equals the string success. A failed
	 * call, a null result or any other value returns false.
	 */
	@Override
	public boolean ticketReservation(String id, Date date) {
		Response res = m_DataSource.getInvoker().invoke("ticketReservation", Parameter.valueOf("id", id),Parameter.valueOf("date", date));
		if(res.isSuccess()){
			Object result = res.getResult();
			if("success".equals(result)) return true;
			else return false;
		}else{
			return false;
		}
	}
	
	/**
	 * The content of the result is ignored; the method returns true exactly when the call
	 * succeeds.
	 */
	@Override
	public boolean statBooking(String id) {
		Response res = m_DataSource.getInvoker().invoke("statBooking", Parameter.valueOf("id", id));
		if(res.isSuccess()){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * The result is cast to String, and null is returned if the call fails.
	 */
	@Override
	public String loadInsuranceTipsLink() {
		Response res = m_DataSource.getInvoker().invoke("loadInsuranceTipsLink");
		String data = res.isSuccess()?(String) res.getResult():null;
		return data;
	}
	/**
	 * Delegates to the shared helper with the remote method name searchCoaches.
	 */
	@Override
	public List<Coach> searchCoaches(SearchParam param) {
		return searchCoaches("searchCoaches", param);
	}

	/**
	 * Same request as searchCoaches, sent to the remote method searchPayCoaches instead.
	 */
	@Override
	public List<Coach> searchPayCoaches(SearchParam param) {
		return searchCoaches("searchPayCoaches", param);
	}

	/**
	 * Sends the start and end names, the date, the time window and the paging values. Failure
	 * gives null. A success without a result gives a new, modifiable ArrayList, unlike the
	 * Collections.emptyList used elsewhere. The list is not sorted.
	 */
	private List<Coach> searchCoaches(String method, SearchParam param) {
		final Response res = m_DataSource.getInvoker().invoke(method,
				Parameter.valueOf("start", param.getStartName()),
				Parameter.valueOf("dest", param.getEndName()),
				Parameter.valueOf("date", param.getDate()),
				Parameter.valueOf("beginTime", param.getBeginTime()),
				Parameter.valueOf("endTime", param.getEndTime()),
				Parameter.valueOf("pageNo", param.getPageNo()),
				Parameter.valueOf("pageSize", param.getPageSize()));
		List<Coach> list = null;
		if (res.isSuccess()) {
			list = (List<Coach>) res.getResult();
			if (null == list) list = new ArrayList<Coach>();
		}
		return list;
	}

	/**
	 * Sends the id under the key orderid. The result is cast to TicketDetail, or null is returned
	 * if the call fails.
	 */
	@Override
	public TicketDetail loadRefundSituation(String orderId) {
		Response res = m_DataSource.getInvoker().invoke("refundSituation", Parameter.valueOf("orderid", orderId));
		return res.isSuccess() ? (TicketDetail) res.getResult() : null;
	}

	/**
	 * supportFreeChild is sent under the key support as 1 or 0. The result is cast to String, or
	 * null is returned on failure.
	 */
	@Override
	public String loadChildRuleLink(boolean supportFreeChild) {
		Response res = m_DataSource.getInvoker().invoke("loadChildRuleLink",
				Parameter.valueOf("support", supportFreeChild ? 1 : 0));
		return res.isSuccess() ? (String) res.getResult() : null;
	}

	/**
	 * Takes no parameters. The result is cast to String, or null is returned on failure.
	 */
	@Override
	public String loadBuyTipsLink() {
		Response res = m_DataSource.getInvoker().invoke("loadBuyTipsLink");
		String data = res.isSuccess()?(String) res.getResult():null;
		return data;
	}
	
	/**
	 * Takes no parameters. The result is cast to ImageInfo, or null is returned on failure.
	 */
	@Override
	public ImageInfo loadTicketPic() {
		final Response res = m_DataSource.getInvoker().invoke("loadTicketPic");
		final ImageInfo data = res.isSuccess()?(ImageInfo) res.getResult():null;
		return data;
	}
	/**
	 * Invokes the remote method autoJoinXqResult with the id under orderid. The result is cast to
	 * String, or null is returned on failure.
	 */
	@Override
	public String loadAutoJoinXqResult(String orderid) {
		final Response res = m_DataSource.getInvoker().invoke("autoJoinXqResult",Parameter.valueOf("orderid",orderid));
		final String result = res.isSuccess()?(String)res.getResult():null;
		return result;
	}




	
}
