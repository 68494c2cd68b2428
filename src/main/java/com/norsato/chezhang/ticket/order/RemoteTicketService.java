/*
 * Implements TicketService by sending named remote operations through the AppCore remote client
 * and by supplying the row mappers that turn stored or received rows into Coach, Order, BookOrder,
 * Account, TicketOption, DateRange and TicketDetail objects. The constructor stores the AppCore
 * and then builds an OrderRegistry, whose own constructor registers the Coach entity mapper and
 * binds the Coach, Ticket, PayForm, ReservationParams and RefundSituation mappers by name. The
 * Order and BookOrder mappers are registered only when initOrderMappers is called. The nested
 * mappers read the outer serviceLocator and registry fields, so both must be set before any row is
 * mapped. Most query methods return the cast remote result on success and null otherwise.
 */
package com.norsato.chezhang.ticket.order;

import android.util.Log;

import com.norsato.chezhang.AppCore;
import com.norsato.chezhang.sns.ReviewTag;
import com.norsato.chezhang.ticket.Account;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CouponTypes;
import com.norsato.chezhang.ticket.DateRange;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.Ticket;
import com.norsato.chezhang.ticket.TicketDetail;
import com.norsato.chezhang.ticket.TicketOption;
import com.norsato.chezhang.ticket.TicketRecord;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.ticket.service.TicketStore;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.ChatSession;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.EntityTable;
import com.norsato.tern.FieldSpec;
import com.norsato.tern.FieldType;
import com.norsato.tern.FieldValue;
import com.norsato.tern.InsuranceType;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.MappingRow;
import com.norsato.tern.ref.EntityRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shared state for every nested class: serviceLocator gives access to the remote client, entity
 * store and type registry, and registry is the TicketStore handed to each Coach, Order and
 * BookOrder the mappers create.
 */
public final class RemoteTicketService implements TicketService{

	/**
	 * Maps refund-situation rows onto a TicketDetail by reusing that type's setters: three int
	 * capability columns, three description strings, two int time-window flags and two double
	 * fees. It is bound to the name "RefundSituation" in the OrderRegistry constructor.
	 */
	final class RefundSituationMapper implements EntityMapper{

		@Override
		public Object fromRow(MappingRow row){
			TicketDetail ad = new TicketDetail();
			ad.setCapacity(row.field("can_apply_with_draw").getInt());
			ad.setDiscount(row.field("support_easy_refund").getInt());
			ad.setRoundTrip(row.field("support_online_refund").getInt());
			ad.setFromStation(row.field("self_refund_desc").getString());
			ad.setToStation(row.field("onLine_refund_desc").getString());
			ad.setTime(row.field("easy_refund_desc").getString());
			ad.setChargeable(row.field("in_onlinerefund_time").getInt());
			ad.setRefundable(row.field("in_easyrefund_time").getInt());
			ad.setDistance(row.field("online_refund_poundage").getDouble());
			ad.setCost(row.field("easy_refund_poundage").getDouble());
			return ad;
		}

		@Override
		public void toRow(Object obj, MappingRow row){
			TicketDetail ad = (TicketDetail)obj;
			row.put("can_apply_with_draw", FieldValue.ofInt(ad.getCapacity()));
			row.put("support_easy_refund", FieldValue.ofInt(ad.getDiscount()));
			row.put("support_online_refund", FieldValue.ofInt(ad.getRoundTrip()));
			row.put("self_refund_desc", FieldValue.ofString(ad.getFromStation()));
			row.put("onLine_refund_desc", FieldValue.ofString(ad.getToStation()));
			row.put("easy_refund_desc", FieldValue.ofString(ad.getTime()));
			row.put("in_onlinerefund_time", FieldValue.ofInt(ad.getChargeableFlag()));
			row.put("in_easyrefund_time", FieldValue.ofInt(ad.getRefundableFlag()));
			row.put("online_refund_poundage", FieldValue.ofDouble(ad.getDistance()));
			row.put("easy_refund_poundage", FieldValue.ofDouble(ad.getCost()));
		}

		@Override
		public MapperDescriptor describe(){
			return null;
		}
	}
 // end class RefundSituationMapper

	final class ReservationParamsMapper implements EntityMapper{

		/**
		 * Builds a DateRange from two date columns (begin_date, last_date) and two int slot
		 * columns (begin_hour, last_hour). toRow writes the same four columns back from the
		 * matching getters, so a DateRange survives a write followed by a read unchanged.
		 */
		@Override
		public Object fromRow(MappingRow row){
			DateRange dr = new DateRange();
			dr.setStartDate(row.field("begin_date").getDate());
			dr.setEndDate(row.field("last_date").getDate());
			dr.setStartSlot(row.field("begin_hour").getInt());
			dr.setEndSlot(row.field("last_hour").getInt());
			return dr;
		}

		@Override
		public void toRow(Object obj, MappingRow row){
			DateRange dr = (DateRange)obj;
			row.put("begin_date", FieldValue.ofDate(dr.getStartDate()));
			row.put("last_date", FieldValue.ofDate(dr.getEndDate()));
			row.put("begin_hour", FieldValue.ofInt(dr.getStartSlot()));
			row.put("last_hour", FieldValue.ofInt(dr.getEndSlot()));
		}

		@Override
		public MapperDescriptor describe(){
			return null;
		}
	}
 // end class ReservationParamsMapper

	final class CoachMapper implements EntityMapper{

		/**
		 * Builds a Coach keyed by the row's "id" string after it passes through ChatSession.toId
		 * with Coach.class. The new Coach gets the outer registry, so the registry field must
		 * already be set when rows are read. Every column except sale_price and fans_price is
		 * dereferenced directly, so each must be present in the row.
		 */
		@Override
		public Object fromRow(MappingRow row){
			final Coach coach = new Coach(registry, ChatSession.toId(row.field("id").getString(), Coach.class));
			coach.setTypeName(row.field("coach_name").getString());
			coach.setCoachNo(row.field("coach_number").getString());
			coach.setRouteId(row.field("route").getString());
			coach.setExpireTime(row.field("depart_time").getDate());
			// sale_price and fans_price may be absent. A missing column yields a price of 0
			// instead of failing, so a row without "fans_price" gives a half price of 0.
			if(row.field("sale_price") != null){
				coach.setFullPrice(row.field("sale_price").getDouble());
			}else{
				coach.setFullPrice(0);
			}
			FieldValue fv = row.field("fans_price");
			if(fv != null){
				coach.setHalfPrice(fv.getDouble());
			}else{
				coach.setHalfPrice(0);
			}
			coach.setState(row.field("state").getInt());
			coach.setStationCount(row.field("remainder").getInt());
			coach.setVehicleNo(row.field("bus_type").getString());
			coach.setDepartTime(row.field("get_ticket_way").getString());
			coach.setArriveTime(row.field("refound_way").getString());
			coach.setFixedFlag(row.field("can_buy").getInt());
			coach.setNotice(row.field("flow_depart").getString());
			coach.setBookLimit(row.field("remainderticket").getInt());

			// a station comes either as an entity reference or as a lookup key
			final Object obj = row.field("start").getObject();
			// Stays null when "start" is neither an EntityRef nor a String. toRow writes the
			// station key id as a plain string, so rows written by this mapper are read back
			// through the getEntityByName branch.
			StationInRoute start = null;
			if (obj instanceof EntityRef){
				start = (StationInRoute)serviceLocator.getTypeRegistry().forClass(StationInRoute.class).resolve((EntityRef)obj);
			}else if (obj instanceof String){
				start = (StationInRoute)serviceLocator.getEntityByName((String)obj);
			}
			coach.setFromStation(start);
			// Same two-way resolution as "start", using the "end" column and the StationInRoute
			// type registry entry.
			final Object obj2 = row.field("end").getObject();
			StationInRoute end = null;
			if (obj2 instanceof EntityRef){
				end = (StationInRoute)serviceLocator.getTypeRegistry().forClass(StationInRoute.class).resolve((EntityRef)obj2);
			}else if (obj2 instanceof String){
				end = (StationInRoute)serviceLocator.getEntityByName((String)obj2);
			}
			coach.setFromStation(start);
			coach.setToStation(end);
			coach.setSellableSeats(row.field("mileage").getInt());
			coach.setSoldSeats(row.field("time_cost").getInt());
			coach.setBookedSeats(row.field("has_reputation").getInt());
			coach.setFreeSeats(row.field("has_reverse").getInt());
			coach.setLockedSeats(row.field("is_mutil").getInt());
			coach.setStartPrice(row.field("promo_voucher").getDouble());
			coach.setEndPrice(row.field("xq_voucher").getDouble());
			coach.setHalfPriceFlag(row.field("is_fans").getInt());
			coach.setDiscountFlag(row.field("is_tejia").getInt());
			coach.setDiscountPrice(row.field("favour_price").getDouble());
			coach.setPrice(row.field("full_price").getDouble());
			coach.setMaxSeats(row.field("remain_number").getInt());
			coach.setSeatInfo(row.field("voucher_msg").getString());
			coach.setDepartDate(row.field("xianquan").getString());
			coach.setDriverName(row.field("route_desc").getString());
			coach.setArriveDate(row.field("coach_title").getString());
			coach.setServiceFee(row.field("cash_fee").getDouble());
			coach.setSeatLayout(row.field("is_follow").getInt());
			coach.setSeatCount(row.field("iscanrefund").getInt());

			coach.setOpenState(row.field("iscanalterticket").getInt());

			coach.setSequence(row.field("mincost").getInt());
			coach.setReserveFlag(row.field("is_support_easy_refund").getInt());
			coach.setLockFlag(row.field("is_support_online_refund").getInt());

			coach.setDescription(row.field("special_msg").getString());
			coach.setPromotionFlag(row.field("begin_is_through").getInt());
			coach.setReturnFlag(row.field("end_is_through").getInt());
			coach.setTicketCount(row.field("throughnum").getInt());
			return coach;
		}

		@Override
		public void toRow(Object obj, MappingRow row){
			Coach coach = (Coach)obj;
			row.put("id", FieldValue.ofString(coach.getKey().getId()));
			row.put("coach_name", FieldValue.ofString(coach.getTypeName()));
			row.put("coach_number", FieldValue.ofString(coach.getCoachNo()));
			row.put("route", FieldValue.ofString(coach.getRouteId()));
			row.put("depart_time", FieldValue.ofDate(coach.getExpireTime()));
			row.put("sale_price", FieldValue.ofDouble(coach.getFullPrice()));
			row.put("fans_price", FieldValue.ofDouble(coach.getHalfPrice()));
			row.put("remainder", FieldValue.ofInt(coach.getStationCount()));
			row.put("bus_type", FieldValue.ofString(coach.getVehicleNo()));
			row.put("get_ticket_way", FieldValue.ofString(coach.getDepartTime()));
			row.put("refound_way", FieldValue.ofString(coach.getArriveTime()));
			row.put("can_buy", FieldValue.ofInt(coach.getFixedFlag()));
			row.put("state", FieldValue.ofInt(coach.getState()));
			row.put("flow_depart", FieldValue.ofString(coach.getNotice()));
			if(coach.getFromStation() != null){
				row.put("start", FieldValue.ofString(coach.getFromStation().getKey().getId()));
			}
			if(coach.getToStation() != null){
				row.put("end", FieldValue.ofString(coach.getToStation().getKey().getId()));
			}
			row.put("mileage", FieldValue.ofInt(coach.getSellableSeats()));
			row.put("time_cost", FieldValue.ofInt(coach.getSoldSeats()));
			row.put("has_reputation", FieldValue.ofInt(coach.getBookedSeats()));
			row.put("has_reverse", FieldValue.ofInt(coach.getFreeSeats()));
			row.put("is_mutil", FieldValue.ofInt(coach.getLockedSeats()));
			row.put("xq_voucher", FieldValue.ofDouble(coach.getEndPrice()));
			row.put("promo_voucher", FieldValue.ofDouble(coach.getStartPrice()));
			row.put("is_fans", FieldValue.ofInt(coach.getHalfPriceFlag()));
			row.put("is_tejia", FieldValue.ofInt(coach.getDiscountFlag()));
			row.put("favour_price", FieldValue.ofDouble(coach.getDiscountPrice()));
			row.put("full_price", FieldValue.ofDouble(coach.getPrice()));
			row.put("remain_number", FieldValue.ofInt(coach.getMaxSeats()));
			row.put("voucher_msg", FieldValue.ofString(coach.getSeatInfo()));
			row.put("xianquan", FieldValue.ofString(coach.getDepartDate()));
			row.put("route_desc", FieldValue.ofString(coach.getDriverName()));
			row.put("coach_title", FieldValue.ofString(coach.getArriveDate()));
			row.put("cash_fee", FieldValue.ofDouble(coach.getServiceFee()));
			row.put("is_follow", FieldValue.ofInt(coach.getSeatLayout()));
			row.put("iscanrefund", FieldValue.ofInt(coach.getSeatCount()));
			row.put("iscanalterticket", FieldValue.ofInt(coach.getOpenState()));
			row.put("remainderticket", FieldValue.ofInt(coach.getBookLimit()));
			row.put("mincost", FieldValue.ofInt(coach.getSequence()));
			row.put("is_support_easy_refund", FieldValue.ofInt(coach.getReserveFlag()));
			row.put("is_support_online_refund", FieldValue.ofInt(coach.getLockFlag()));
			row.put("special_msg", FieldValue.ofString(coach.getDescription()));
			row.put("begin_is_through", FieldValue.ofInt(coach.getPromotionFlag()));
			row.put("end_is_through", FieldValue.ofInt(coach.getReturnFlag()));
			row.put("throughnum", FieldValue.ofInt(coach.getTicketCount()));
		}

		@Override
		public MapperDescriptor describe(){
			// Declares the type of each stored Coach column, with the id first. The types must
			// agree with the FieldValue kinds toRow writes. For example, "start" and "end" are
			// STRING because only station ids are stored, and the price columns are DOUBLE.
			return  MapperDescriptor.create(Coach.class, new FieldSpec[] { FieldSpec.ID, FieldSpec.of(FieldType.STRING, "coach_name"), FieldSpec.of(FieldType.STRING, "coach_number"), FieldSpec.of(FieldType.STRING, "route"), FieldSpec.of(FieldType.DATE, "depart_time"), FieldSpec.of(FieldType.DOUBLE, "sale_price"), FieldSpec.of(FieldType.DOUBLE, "fans_price"), FieldSpec.of(FieldType.INT, "remainder"), FieldSpec.of(FieldType.STRING, "bus_type"), FieldSpec.of(FieldType.STRING, "get_ticket_way"), FieldSpec.of(FieldType.STRING, "refound_way"), FieldSpec.of(FieldType.INT, "can_buy"), FieldSpec.of(FieldType.INT, "state"),FieldSpec.of(FieldType.STRING, "start"), FieldSpec.of(FieldType.STRING, "flow_depart"), FieldSpec.of(FieldType.STRING, "end"), FieldSpec.of(FieldType.INT, "mileage"), FieldSpec.of(FieldType.INT, "has_reputation"), FieldSpec.of(FieldType.INT, "time_cost"), FieldSpec.of(FieldType.INT, "has_reverse"), FieldSpec.of(FieldType.INT, "is_mutil"), FieldSpec.of(FieldType.INT, "is_fans"), FieldSpec.of(FieldType.INT, "is_tejia"), FieldSpec.of(FieldType.DOUBLE, "xq_voucher"), FieldSpec.of(FieldType.DOUBLE, "favour_price"), FieldSpec.of(FieldType.DOUBLE, "full_price"), FieldSpec.of(FieldType.INT, "remain_number"), FieldSpec.of(FieldType.INT, "is_follow"), FieldSpec.of(FieldType.STRING, "voucher_msg"), FieldSpec.of(FieldType.STRING, "xianquan"), FieldSpec.of(FieldType.STRING, "route_desc"), FieldSpec.of(FieldType.STRING, "coach_title"), FieldSpec.of(FieldType.DOUBLE, "promo_voucher"), FieldSpec.of(FieldType.INT, "iscanrefund"), FieldSpec.of(FieldType.INT, "iscanalterticket"), FieldSpec.of(FieldType.INT, "remainderticket"), FieldSpec.of(FieldType.INT, "mincost"), FieldSpec.of(FieldType.DOUBLE, "cash_fee"), FieldSpec.of(FieldType.INT, "is_support_online_refund"), FieldSpec.of(FieldType.INT, "is_support_easy_refund"), FieldSpec.of(FieldType.STRING, "special_msg"), FieldSpec.of(FieldType.INT, "begin_is_through"), FieldSpec.of(FieldType.INT, "end_is_through"), FieldSpec.of(FieldType.INT, "throughnum")  } );
		}
	}
 // end class CoachMapper

	final class BookOrderMapper implements EntityMapper{

		@Override
		public Object fromRow(MappingRow row){
			final String  id = row.field("id").getString();
			final BookOrder bookOrder = new BookOrder(registry, id);
			bookOrder.setTypeName(row.field("coach_name").getString());
			bookOrder.setExpireTime(row.field("depart_time").getDate());
			bookOrder.setRemark2(row.field("order_number").getString());
			bookOrder.setCreateTime(row.field("create_time").getDate());
			bookOrder.setType(row.field("type").getInt());
			bookOrder.setState(row.field("state").getInt());
			return bookOrder;
		}

		@Override
		public void toRow(Object obj, MappingRow row){
			final BookOrder bookOrder = (BookOrder)obj;
			row.put("id", FieldValue.ofString(bookOrder.getKey().getId()));
			row.put("coach_name", FieldValue.ofString(bookOrder.getTypeName()));
			row.put("depart_time", FieldValue.ofDate(bookOrder.getExpireTime()));
			row.put("order_number", FieldValue.ofString(bookOrder.getOrderNo()));
			row.put("create_time", FieldValue.ofDate(bookOrder.getCreateTime()));
			row.put("type", FieldValue.ofInt(bookOrder.getType()));
			row.put("state", FieldValue.ofInt(bookOrder.getState()));
		}

		@Override
		public MapperDescriptor describe(){
			// Uses the varargs form of MapperDescriptor.create, where CoachMapper passes an
			// explicit FieldSpec array. Both list FieldSpec.ID first.
			return MapperDescriptor.create(BookOrder.class, FieldSpec.ID, FieldSpec.of(FieldType.STRING, "order_number"), FieldSpec.of(FieldType.DATE, "depart_time"), FieldSpec.of(FieldType.DATE, "create_time"), FieldSpec.of(FieldType.STRING, "coach_name"), FieldSpec.of(FieldType.INT, "state"), FieldSpec.of(FieldType.INT, "type"));
		}
	}
 // end class BookOrderMapper

	final class TicketMapper implements EntityMapper{

		@Override
		public Object fromRow(MappingRow row){
			final String code = row.field("number").getString();
			final String password = row.field("psw").getString();
			final int commodityCount = row.field("seat_num").getInt();
			final String name = row.field("entrance").getString();
			final int state = row.field("status").getInt();
			final String mobile = row.field("ticket_num").getString();
			final String primary = row.field("trans_number").getString();
			final Account account = new Account(code, password, commodityCount, state, name, primary);
			account.setPhone(mobile);
			return account;
		}

		@Override
		public void toRow(Object obj, MappingRow row){
		}

		@Override
		public MapperDescriptor describe(){
			return null;
		}
	}
 // end class TicketMapper

	final class PayFormMapper implements EntityMapper{

		@Override
		public Object fromRow(MappingRow row){
			return new TicketOption(row.field("data").getString(), row.field("test_url").getString(), row.field("type").getInt());
		}

		@Override
		public void toRow(Object obj, MappingRow row){
			TicketOption u = (TicketOption)obj;
			row.put("data", FieldValue.ofString(u.option));
			row.put("test_url", FieldValue.ofString(u.label));
			row.put("type", FieldValue.ofInt(u.type));
		}

		@Override
		public MapperDescriptor describe(){
			return null;
		}
	}
 // end class PayFormMapper

	final class OrderRegistry implements TicketStore{
		/**
		 * orderMapper and bookOrderMapper stay null until registerMappers runs from
		 * initOrderMappers. Code reading them earlier sees null.
		 */
		protected EntityTable orderMapper;
		protected EntityTable bookOrderMapper;
		/**
		 * Set once in the constructor from registerEntity for Coach, so it is available as soon as
		 * the service exists.
		 */
		final EntityTable coachMapper;

		/**
		 * Runs inside the RemoteTicketService constructor after serviceLocator has been assigned;
		 * calling it before that assignment would dereference a null field. mapperFor(Coach.class)
		 * is queried only after registerEntity has been given the CoachMapper, and that result is
		 * bound to the name "Coach". The other four mappers are bound by name only.
		 */
		OrderRegistry(){
			coachMapper = serviceLocator.registerEntity(Coach.class, new CoachMapper());
			final MapperRegistry mifs = serviceLocator.getEntityStore().getMapperRegistry();
			mifs.register(mifs.mapperFor(Coach.class), "Coach");
			mifs.register(new TicketMapper(), "Ticket");
			mifs.register(new PayFormMapper(), "PayForm");
			mifs.register(new ReservationParamsMapper(), "ReservationParams");
			mifs.register(new RefundSituationMapper(), "RefundSituation");
		}

		/**
		 * Follows the same pattern as the constructor for Order: it registers the entity, then
		 * binds the mapper found for Order.class under "Order". BookOrder is registered as an
		 * entity but gets no name binding.
		 */
		public void registerMappers(){
			orderMapper = serviceLocator.registerEntity(Order.class, new OrderMapper());
			final MapperRegistry mifs = serviceLocator.getEntityStore().getMapperRegistry();
			mifs.register(mifs.mapperFor(Order.class), "Order");
			bookOrderMapper = serviceLocator.registerEntity(BookOrder.class, new BookOrderMapper());
		}

		@Override
		public EntityTable getMapper(Class cls){
			return serviceLocator.findEntity(cls);
		}

		@Override
		public TicketOption findOption(String orderId, int payType){
			final Response res = serviceLocator.getRemoteClient().call("orderPay", Param.of("id", orderId), Param.of("type", payType));
			return res.isSuccess() ? (TicketOption)res.getResult() : null;
		}

		@Override
		public boolean saveTicket(String orderId, String reason, double fee, boolean exchange){
			final Response res = serviceLocator.getRemoteClient().call("orderRefund", Param.of("id", orderId), Param.of("cause", reason), Param.of("poudage", fee), Param.of("iseasy", exchange ? 1 : 0));
			return res.isSuccess();
		}

		@Override
		public boolean saveTickets(String ordId, List refundCodes, List refundIds){
			final Response res = serviceLocator.getRemoteClient().call("orderAlter", Param.of("oid", ordId), Param.of("transIds", refundCodes), Param.of("coachIds", refundIds));
			return res.isSuccess();
		}

		@Override
		public boolean deleteTicket(String ordId){
			final Response res = serviceLocator.getRemoteClient().call("orderCancel", Param.of("id", ordId));
			return res.isSuccess();
		}
	}
 // end class OrderRegistry

	final class OrderMapper implements EntityMapper{

		@Override
		public Object fromRow(MappingRow row){
			final String ordNo = row.field("order_number").getString();
			final int bookCount = row.field("go_count").getInt();
			final int returnCount = row.field("back_count").getInt();
			final double price = row.field("user_amount").getDouble();
			final Date createTime = row.field("create_time").getDate();
			final String id = ChatSession.toId(row.field("id").getString(), Order.class);

			final Order order = new Order(registry, id, ordNo, bookCount, returnCount, price, createTime);

			// The outbound coach uses the same EntityRef-or-name resolution as the Coach stations.
			// setGoCoach runs only when resolution gives a coach, so an unresolvable value leaves
			// whatever the constructor set.
			final Object obj = row.field("go_coach").getObject();
			Coach ca = null;
			if (obj instanceof EntityRef){
				ca = (Coach)serviceLocator.getTypeRegistry().forClass(Coach.class).resolve((EntityRef)obj);
			}else if (obj instanceof String){
				ca = (Coach)serviceLocator.getEntityByName((String)obj);
			}
			if(ca != null){
				order.setGoCoach(ca);
			}
			if(ca == null){
				Log.i("te","");
			}

			// Arrays.asList wraps the stored array in a fixed-size list, so callers of
			// getPassengers cannot add to or remove from the list produced here.
			order.setPassengers(Arrays.asList(row.field("go_insurances").getStringArray()));
			order.setPassengerName(row.field("go_passenger").getString());

			// Each stored string becomes an Account via its single-string constructor. This must
			// stay compatible with toRow, which stores each seat as Account.toString().
			final String[] str = row.field("go_tickets").getStringArray();
			final List list = new ArrayList(str.length);
			for (int j = 0; j < str.length; ++j){
				list.add(new Account(str[j]));
			}
			order.setGoSeats(list);

			order.setAmount(row.field("order_amount").getDouble());
			order.setPayTime(row.field("pay_time").getDate());
			order.setPaidCount(row.field("remaind_pay_time").getInt());
			order.setState(row.field("state").getInt());
			order.setRemark(row.field("detial_list").getString());
			order.setType(row.field("type").getInt());

			// The return-leg block runs only when "back_coach" is present. toRow writes back_coach
			// and the other back_* columns only when a return coach exists, so a one-way order
			// read back keeps its return coach, tickets, passenger id and return seats unset.
			final Object obj2 = row.field("back_coach").getObject();
			if (obj2 != null){
				Coach ca2 = null;
				if (obj2 instanceof EntityRef){
					ca2 = (Coach)serviceLocator.getTypeRegistry().forClass(Coach.class).resolve((EntityRef)obj2);
				}else if (obj2 instanceof String){
					ca2 = (Coach)serviceLocator.getEntityByName((String)obj2);
				}
				if(ca2 != null){
					order.setReturnCoach(ca2);
				}

				order.setTickets(Arrays.asList(row.field("back_insurances").getStringArray()));
				order.setPassengerId(row.field("back_passenger").getString());
				final String[] str2 = row.field("back_tickets").getStringArray();
				final List list2 = new ArrayList(str2.length);
				for (int k = 0; k < str2.length; ++k){
					list2.add(new Account(str2[k]));
				}
				order.setReturnSeats(list2);
			}
			// The remaining columns are read unconditionally for both one-way and return orders.
			order.setContactPhone(row.field("user").getString());
			order.setDiscountType(row.field("can_alter").getInt());
			order.setPayWay(row.field("can_refund").getInt());
			order.setTradeNo(row.field("back_trans_id").getString());
			order.setPayOrderNo(row.field("go_trans_id").getString());
			order.setChangeFlag(row.field("has_insurance").getInt());
			order.setCheckFlag(row.field("is_zero_stock").getInt());
			order.setRefundableCount(row.field("can_reservate").getInt());
			order.setConfirmTime(row.field("reservate_time").getDate());
			order.setRefundState(row.field("promo_state").getInt());
			order.setDisplayName(row.field("promo_msg").getString());
			order.setDepartTime(row.field("go_tk_msg").getString());
			order.setArriveTime(row.field("go_rf_msg").getString());
			order.setSeatNumbers(row.field("bk_tk_msg").getString());
			order.setIdentity(row.field("bk_rf_msg").getString());
			order.setChannelNo(row.field("wx_p_tips").getString());
			order.setPayChannel(row.field("yl_p_tips").getString());
			order.setMemo(row.field("zfb_p_tips").getString());
			return order;
		}

		@Override
		public void toRow(Object obj, MappingRow row){
			// Writes the key id and the outbound leg first. go_coach is written only when a coach
			// is set, and it stores that coach's key id as a string.
			final Order order = (Order)obj;
			row.put("id", FieldValue.ofString(order.getKey().getId()));
			row.put("order_number", FieldValue.ofString(order.getOrderNo()));
			row.put("create_time", FieldValue.ofDate(order.getCreateTime()));
			if(order.getGoCoach() != null){
				row.put("go_coach", FieldValue.ofString(order.getGoCoach().getKey().getId()));
			}
			row.put("go_count", FieldValue.ofInt(order.getTicketCount()));
			// getPassengers must be non-null and hold only Strings, because its elements are
			// copied into a String array.
			row.put("go_insurances", FieldValue.ofArray((String[])order.getPassengers().toArray(new String[order.getPassengers().size()]), FieldType.STRING_ARRAY));
			row.put("go_passenger", FieldValue.ofString(order.getPassengerName()));
			row.put("order_amount", FieldValue.ofDouble(order.getAmount()));
			row.put("user_amount", FieldValue.ofDouble(order.getTotalPrice()));
			row.put("pay_time", FieldValue.ofDate(order.getPayTime()));
			row.put("remaind_pay_time", FieldValue.ofInt(order.getPaidCount()));
			row.put("state", FieldValue.ofInt(order.getState()));
			row.put("detial_list", FieldValue.ofString(order.getRemark()));
			row.put("user", FieldValue.ofString(order.getContactPhone()));
			row.put("go_trans_id", FieldValue.ofString(order.getPayOrderNo()));
			row.put("back_trans_id", FieldValue.ofString(order.getTradeNo()));
			// n is shared by both seat loops and reset before each, so the return-seat array is
			// filled from index 0.
			int n = 0;
			List list = order.getGoSeats();
			// go_tickets is written only for a non-empty seat list. An order with two seats
			// produces a two-element array of Account.toString() values.
			if (list != null && list.size() > 0){
				final String[] str = new String[list.size()];
				n = 0;
				while (n < str.length){
					str[n] = ((Account)list.get(n)).toString();
					++n;
				}
				row.put("go_tickets", FieldValue.ofArray(str, FieldType.STRING_ARRAY));
			}
			row.put("type", FieldValue.ofInt(order.getType()));
			// The whole return leg, including back_count, is written only when a return coach
			// exists, which matches the obj2 != null check in fromRow.
			if(order.getReturnCoach() != null){
				row.put("back_coach", FieldValue.ofString(order.getReturnCoach().getKey().getId()));
				row.put("back_count", FieldValue.ofInt(order.getReturnTicketCount()));
				row.put("back_insurances", FieldValue.ofArray((String[])order.getTickets().toArray(new String[order.getTickets().size()]), FieldType.STRING_ARRAY));
				row.put("back_passenger", FieldValue.ofString(order.getPassengerId()));
				n = 0;
				list = order.getReturnSeats();
				if (list != null && list.size() > 0){
					final String[] str2 = new String[list.size()];
					while (n < str2.length){
						str2[n] = ((Account)list.get(n)).toString();
						++n;
					}
					row.put("back_tickets", FieldValue.ofArray(str2, FieldType.STRING_ARRAY));
				}
			}
			row.put("can_refund", FieldValue.ofInt(order.getPayWay()));
			row.put("can_alter", FieldValue.ofInt(order.getDiscountType()));
			row.put("has_insurance", FieldValue.ofInt(order.getChangeFlag()));
			row.put("is_zero_stock", FieldValue.ofInt(order.getCheckFlag()));
			row.put("can_reservate", FieldValue.ofInt(order.getRefundableCount()));
			row.put("reservate_time", FieldValue.ofDate(order.getConfirmTime()));
			row.put("promo_state", FieldValue.ofInt(order.getRefundState()));
			row.put("promo_msg", FieldValue.ofString(order.getDisplayName()));
			row.put("go_tk_msg", FieldValue.ofString(order.getDepartTime()));
			row.put("go_rf_msg", FieldValue.ofString(order.getArriveTime()));
			row.put("bk_tk_msg", FieldValue.ofString(order.getSeatNumbers()));
			row.put("bk_rf_msg", FieldValue.ofString(order.getIdentity()));
			row.put("wx_p_tips", FieldValue.ofString(order.getChannelNo()));
			row.put("yl_p_tips", FieldValue.ofString(order.getPayChannel()));
			row.put("zfb_p_tips", FieldValue.ofString(order.getMemo()));
		}

		@Override
		public MapperDescriptor describe(){
			// Declares every Order column with its type. The insurance and ticket lists are
			// STRING_ARRAY, matching the FieldValue.ofArray calls in toRow.
			return MapperDescriptor.create(Order.class, FieldSpec.ID, FieldSpec.of(FieldType.STRING, "order_number"), FieldSpec.of(FieldType.DATE, "create_time"), FieldSpec.of(FieldType.STRING, "go_coach"), FieldSpec.of(FieldType.INT, "go_count"), FieldSpec.of(FieldType.STRING, "go_passenger"), FieldSpec.of(FieldType.STRING_ARRAY, "go_insurances"), FieldSpec.of(FieldType.DOUBLE, "order_amount"), FieldSpec.of(FieldType.DOUBLE, "user_amount"), FieldSpec.of(FieldType.DATE, "pay_time"), FieldSpec.of(FieldType.INT, "remaind_pay_time"), FieldSpec.of(FieldType.INT, "state"), FieldSpec.of(FieldType.STRING, "back_coach"), FieldSpec.of(FieldType.INT, "back_count"), FieldSpec.of(FieldType.STRING, "detial_list"), FieldSpec.of(FieldType.STRING, "back_passenger"), FieldSpec.of(FieldType.STRING_ARRAY, "back_insurances"), FieldSpec.of(FieldType.STRING_ARRAY, "back_tickets"), FieldSpec.of(FieldType.STRING_ARRAY, "go_tickets"), FieldSpec.of(FieldType.STRING, "user"), FieldSpec.of(FieldType.STRING, "go_trans_id"), FieldSpec.of(FieldType.STRING, "back_trans_id"), FieldSpec.of(FieldType.INT, "can_refund"), FieldSpec.of(FieldType.INT, "can_alter"), FieldSpec.of(FieldType.INT, "type"), FieldSpec.of(FieldType.INT, "has_insurance"), FieldSpec.of(FieldType.INT, "is_zero_stock"), FieldSpec.of(FieldType.INT, "can_reservate"), FieldSpec.of(FieldType.INT, "promo_state"), FieldSpec.of(FieldType.DATE, "reservate_time"), FieldSpec.of(FieldType.STRING, "promo_msg"), FieldSpec.of(FieldType.STRING, "go_tk_msg"), FieldSpec.of(FieldType.STRING, "go_rf_msg"), FieldSpec.of(FieldType.STRING, "bk_tk_msg"), FieldSpec.of(FieldType.STRING, "bk_rf_msg"), FieldSpec.of(FieldType.STRING, "wx_p_tips"), FieldSpec.of(FieldType.STRING, "yl_p_tips"), FieldSpec.of(FieldType.STRING, "zfb_p_tips"));
		}
	}
 // end class OrderMapper

	AppCore serviceLocator;
	/**
	 * Passed into each Coach, Order and BookOrder created by the mappers and by queryOrder.
	 */
	OrderRegistry registry;

	/**
	 * serviceLocator must be assigned before the OrderRegistry is built, because the registry's
	 * constructor calls it right away.
	 */
	public RemoteTicketService(AppCore core){
		serviceLocator = core;
		registry = new OrderRegistry();
	}

	@Override
	public InsuranceType[] getStatuses(){
		return CouponTypes.COUPON_ITEMS;
	}

	@Override
	public Object saveTicket(Ticket ticket){
		Response res = serviceLocator.getRemoteClient().call("createSnsOrder",
							Param.of("backCoach", ticket.isOneWay() ? "" : ticket.getReturnCoach().getKey().asString()),
							Param.of("goCoach", ticket.getGoCoach().getKey().asString()),
							Param.of("backInsrances", ticket.getReturnInsurances()),
							Param.of("goInsrances", ticket.getGoInsurances()),
							Param.of("backCount", ticket.getReturnTicketCount()),
							Param.of("goCount", ticket.getTicketCount()),
							Param.of("backPassenger", ticket.getPassengerId()),
							Param.of("goPassenger", ticket.getPassengerName()),
							Param.of("name", ticket.getName()),
							Param.of("mobile", ticket.getMobile()),
							Param.of("insurancetype", ticket.getInsuranceType()),
							Param.of("regulaitionId", ticket.getRegulationId()),
							Param.of("voucher", ticket.getVoucher()),
							Param.of("rebateCoupons", ticket.getRebateCoupons()),
							Param.of("giftCoupons", ticket.getGiftCoupons()),
							Param.of("isqrscan", ticket.isQrScan() ? 1 : 0));
		return res.isSuccess() ? res.getResult() : null;
	}

	@Override
	public Order findOrderByNo(String orderNo){
		final Response res = serviceLocator.getRemoteClient().call("updateOrder", Param.of("id", orderNo));
		return res.isSuccess() ? (Order)res.getResult() : null;
	}

	@Override
	public Order findOrderById(String orderId){
		Order order = null;
		final Response res = serviceLocator.getRemoteClient().call("notifyPay", Param.of("oid", orderId));
		if (res.isSuccess()){
			order = (Order)res.getResult();
			if (order != null){
				Order.flushOrder(order);
			}
		}
		return order;
	}

    /**
     * Must be called before Order or BookOrder rows can be mapped through the entity store. It
     * returns false after the registration has run.
     */
    public boolean initOrderMappers(){
		registry.registerMappers();
		return false;
    }

	@Override
	public Order queryOrder(Date d, String content){
		final String ordNo = String.valueOf(new Date().getTime());
		final BookOrder order = new BookOrder(this.registry, ordNo);
		order.setExpireTime(d);
		order.markAsPhone();
		order.setState(Order.STATUS_DONE.id);
		order.setTypeName(content);
		order.flush();
		return order;
	}

	@Override
	public List queryList(TicketRecord tQuery){
		List list = null;
		final Response res = serviceLocator.getRemoteClient().call("loadCoaches", 
								  Param.of("routeId", tQuery.getRouteId()),
								  Param.of("start", tQuery.getFromCode()),
								  Param.of("dest", tQuery.getToCode()),
								  Param.of("carrier", tQuery.getExtraInfo()),
								  Param.of("xianquan", tQuery.getSeatInfo()),
								  Param.of("isqrscan", tQuery.getChecked()),
								  Param.of("date", tQuery.getDate()),
								  Param.of("switch", tQuery.getCount()));
		if (res.isSuccess()){
			list = (List)res.getResult();
			if (list == null){
				list = Collections.emptyList();
			}
			Collections.sort(list, Coach.comparator);
		}
		return list;
	}

	@Override
	public List queryListByType(TicketRecord tQuery){
		List list = null;
		final Response res = serviceLocator.getRemoteClient().call("loadCoaches",
								  Param.of("routeId", tQuery.getRouteId()),
								  Param.of("start", tQuery.getFromCode()),
								  Param.of("dest", tQuery.getToCode()),
								  Param.of("date", tQuery.getDate()));
		if (res.isSuccess()){
			list = (List)res.getResult();
			if (list == null){
				list = Collections.emptyList();
			}else{
				// keep other coaches that cost no more than the given price
				final List list2 = new ArrayList(list.size());
				// With a query price of 50 and coaches A at 45, B at 50 and C at 60, where A is
				// the query's own coach, only B is kept: A is excluded by id and C by price.
				for(Object obj : list){
					if (obj != null && !((Coach)obj).getKey().asString().equals(tQuery.getCoachId()) && ((Coach)obj).getActualPrice() <= tQuery.getPrice()){
						list2.add(obj);
					}
				}
				list = list2;
			}
		}
		return list;
	}

	@Override
	public Coach findCoach(String coachId){
		final Response res = serviceLocator.getRemoteClient().call("updateCoachMsg", Param.of("id", coachId));
		return res.isSuccess() ? (Coach)res.getResult() : null;
	}

	@Override
	public DateRange findDateRange(String routeId){
		final Response res = serviceLocator.getRemoteClient().call("reservationParams", Param.of("id", routeId));
		return res.isSuccess() ? (DateRange)res.getResult() : null;
	}

	@Override
	public boolean checkAvailable(String coachId, Date date){
		final Response res = serviceLocator.getRemoteClient().call("ticketReservation",
								  Param.of("id", coachId),
								  Param.of("date", date));
		boolean b = false;
		if (res.isSuccess() && "success".equals(res.getResult())){
			b = true;
		}
		return b;
	}

	@Override
	public String getApiHost(){
		final Response res = serviceLocator.getRemoteClient().call("loadInsuranceTipsLink");
		return res.isSuccess() ? (String)res.getResult() : null;
	}

	@Override
	public String getApiPath(){
		final Response res = serviceLocator.getRemoteClient().call("loadBuyTipsLink");
		return res.isSuccess() ? (String)res.getResult() : null;
	}

	@Override
	public ReviewTag getSnsService(){
		final Response res = serviceLocator.getRemoteClient().call("loadTicketPic");
		return res.isSuccess() ? (ReviewTag)res.getResult() : null;
		
	}

	@Override
	public String findCityName(String orderId){
		final Response res = serviceLocator.getRemoteClient().call("autoJoinXqResult", Param.of("orderid", orderId));
		return res.isSuccess() ? (String)res.getResult() : null;
	}

	@Override
	public TicketDetail findDetail(String orderId){
		final Response res = serviceLocator.getRemoteClient().call("refundSituation", Param.of("orderid", orderId));
		return res.isSuccess() ? (TicketDetail)res.getResult() : null;
	}
}
