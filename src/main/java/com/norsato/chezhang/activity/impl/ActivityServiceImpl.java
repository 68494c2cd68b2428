/*
 * Serves each activity query by sending a named remote call through the data source's invoker and
 * casting the response result. Creating the service also builds the inner dependency object, which
 * registers the Promo mapper with the data source's mapper set. A failed call gives null rather
 * than an exception.
 */
package com.norsato.chezhang.activity.impl;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.activity.Promo;
import com.norsato.chezhang.activity.di.ActivityDi;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.user.Coupon;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.Variant;

import java.util.Collections;
import java.util.List;

public class ActivityServiceImpl implements ActivityService {
	DataSource m_DataSource;
	ActivityDiImpl m_Di;
	public ActivityServiceImpl(DataSource dataSource) {
		m_DataSource=dataSource;
		// This must come after the assignment above, because ActivityDiImpl's constructor reads
		// m_DataSource.
		m_Di = new ActivityDiImpl();
	}
	@Override
	public Promo getSuitPromo(Coach gcoach, Coach bcoach,int count) {
		// A missing coach is sent as an empty id, so the call always carries both gid and bid.
		String gid="";
		if(gcoach!=null){
			gid=gcoach.getPersistenceId().getRemoteId();
		}
		String bid="";
		if(bcoach!=null){
			bid = bcoach.getPersistenceId().getRemoteId();
		}
		Response res = m_DataSource.getInvoker().invoke("getPromo", Parameter.valueOf("gid", gid),Parameter.valueOf("bid", bid),Parameter.valueOf("count", Integer.valueOf(count)), Parameter.UNNOTIFY);
		if (res.isSuccess()) {
			return (Promo) res.getResult();
		}
		// Null is returned when the call fails, but a successful call can also return null if its
		// result is null.
		return null;
	}

	@Override
	public List<Coupon> getTradeValidCoupon(Coach gcoach, Coach bcoach) {
		String gid="";
		if(gcoach!=null){
			gid=gcoach.getPersistenceId().getRemoteId();
		}
		String bid="";
		if(bcoach!=null){
			bid = bcoach.getPersistenceId().getRemoteId();
		}
		Response res = m_DataSource.getInvoker().invoke("getTradeValidCoupon", Parameter.valueOf("gid", gid),Parameter.valueOf("bid", bid), Parameter.UNNOTIFY);
		List<Coupon> result = null;
		if (res.isSuccess()){
				result =(List<Coupon>)res.getResult();
				// On success a null list becomes an empty list, so a null from this method means
				// only that the call failed.
				if (result == null) {
					return Collections.emptyList();
				}
		}
		return result;
	}

	@Override
	public String getRoutePromo(String id, String groupid) {
		Response res = m_DataSource.getInvoker().invoke("getRoutePromo", Parameter.valueOf("id", id),Parameter.valueOf("groupid", groupid), Parameter.UNNOTIFY);
		String s = null;
		if (res.isSuccess()){
			s =(String)res.getResult();
			// This follows the same rule as the coupon list: success with no result gives "", and
			// failure gives null.
			if (s == null) {
				return "";
			}
		}
		return s;
	}
	
	class ActivityDiImpl implements ActivityDi{
		ActivityDiImpl() {
			MapperSet mappers = m_DataSource.getPersisters()
					.getMappedSet();
			// The mapper is registered for the Promo class, then fetched back and registered again
			// under the name "Promo", so it can be found by class or by name.
			mappers.regsiter(new MapperPromo(), Promo.class);
			mappers.register(mappers.getMapper(Promo.class), "Promo");
		}

		@Override
		public <E extends Persistent> Persister<E> getPersister(
				Class<E> objectClass) {
			return m_DataSource.getPersister(objectClass);
		}
	}

	
	/**
	 * Promo与Mapped之间的转换
	 */
	class MapperPromo implements Mapper<Promo> {
		/**
		 * Reads the same five keys that toMapped writes. The flags come in as ints, so the
		 * is-checks on Promo hold only when the remote value is 1.
		 */
		@Override
		public Promo fromMapped(Mapped mapped) {
			Promo promo = new Promo();
			promo.setCanUseCoupon(mapped.get("can_use_coupon").getInt());
			promo.setCanUserVoucher(mapped.get("can_use_voucher").getInt());
			promo.setPromoId(mapped.get("id").getString());
			promo.setCaption(mapped.get("caption").getString());
			promo.setPresentAmount(mapped.get("present_amount").getDouble());			
			return promo;
		}
		@Override
		public void toMapped(Promo object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPromoId()));
			mapped.put("can_use_coupon",Variant.valueOf(object.getCanUseCoupon()));
			mapped.put("can_use_voucher",Variant.valueOf(object.getCanUserVoucher()));
			mapped.put("caption",Variant.valueOf(object.getCaption()));
			mapped.put("present_amount",Variant.valueOf(Double.valueOf(object.getPresentAmount())));
		}
		@Override
		public Metadata getMetadata() {
			return null;
		}
	}

	
}
