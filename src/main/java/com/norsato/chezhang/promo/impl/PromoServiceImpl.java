/*
 * Promotion queries run as named remote calls on the app core's remote client, and each result is
 * cast to the type the query expects. Construction first registers a codec in the entity store's
 * mapper registry, also under the alias "Promo". The codec maps Promo fields to and from rows with
 * snake_case names. A failed call yields null.
 */
package com.norsato.chezhang.promo.impl;

import com.norsato.chezhang.AppCore;
import com.norsato.chezhang.promo.Promo;
import com.norsato.chezhang.promo.PromoService;
import com.norsato.chezhang.promo.mapping.PromoMappings;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.EntityTable;
import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.MappingRow;

import java.util.Collections;
import java.util.List;

public final class PromoServiceImpl implements PromoService {

	AppCore client;

	PromoMappingsImpl mappings;

	public PromoServiceImpl(AppCore client) {
		this.client = client;
		// Built in the constructor so the Promo codec is registered before any call result is cast
		// to Promo.
		mappings = new PromoMappingsImpl();
	}

	final class PromoMappingsImpl implements PromoMappings {
		
		PromoMappingsImpl(){
			MapperRegistry m = client.getEntityStore().getMapperRegistry();
			m.register(new PromoCodec(), Promo.class);
			m.registerAlias(m.getMapper(Promo.class), "Promo");
		}
		
		@Override
		public EntityTable getEntityTable(Class cls) {
			return client.findEntity(cls);
		}
	}

	final class PromoCodec implements EntityMapper {
		
		@Override
		public MapperDescriptor getDescriptor() {
			return null;
		}

		@Override
		public Object read(MappingRow mr) {
			Promo p = new Promo();
			// These column names must match the ones used in write, or a Promo loses fields on a
			// round trip through a row.
			p.setCanUseCoupon(mr.getField("can_use_coupon").getInt());
			p.setCanUseVoucher(mr.getField("can_use_voucher").getInt());
			p.setId(mr.getField("id").getString());
			p.setCaption(mr.getField("caption").getString());
			p.setPresentAmount(mr.getField("present_amount").getDouble());
			return p;
		}

		@Override
		public void write(Object obj, MappingRow mr) {
			Promo p = (Promo) obj;
			mr.put("id", FieldValue.ofString(p.getId()));
			mr.put("can_use_coupon", FieldValue.ofInt(p.getCanUseCoupon()));
			mr.put("can_use_voucher", FieldValue.ofInt(p.getCanUseVoucher()));
			mr.put("caption", FieldValue.ofString(p.getCaption()));
			mr.put("present_amount", FieldValue.ofDouble(p.getPresentAmount()));
		}
	}
	@Override
	public Promo getPromo(Coach from, Coach to, int tripCount) {
		String gid = "";
		// A missing coach sends an empty string rather than leaving the parameter out.
		if (null != from)
			gid = from.getPersistenceId().getLocalId();
		String fid = "";
		if (null != to)
			fid = to.getPersistenceId().getLocalId();
		// For example, coaches with local ids 12 and 34 and a tripCount of 2 send gid=12, bid=34
		// and count=2.
		Param[] params = new Param[]{Param.of("gid", gid), Param.of("bid", fid),Param.of("count", tripCount), Param.ACKNOWLEDGE};
		Response response = client.getRemoteClient().call("getPromo", params);
		// The result is cast to Promo without a type check.
		if (response.isSuccess()) 
			return (Promo) response.getResult();
		return null;
	}

	
	@Override
	public List getTradeValidCoupon(Coach from, Coach to) {
		String gid = "";
		if (null != from)
			gid = from.getPersistenceId().getLocalId();
		String fid = "";
		if (null != to)
			fid = to.getPersistenceId().getLocalId();
		Param[] params = new Param[]{Param.of("gid", gid), Param.of("bid", fid), Param.ACKNOWLEDGE};
		Response response = client.getRemoteClient().call("getTradeValidCoupon", params);
		// Stays null when the call fails, so callers can tell a failure from a successful call
		// with no coupons, which yields an empty list.
		List rt = null;
		if (response.isSuccess()) {
			rt = (List) response.getResult();
			if( null == rt ) {
				rt = Collections.EMPTY_LIST;
			}
		}
		return rt;
	}

	@Override
	public String getRoutePromo(String id, String groupId) {
		Param[] params = new Param[]{Param.of("id", id), Param.of("groupid", groupId), Param.ACKNOWLEDGE};
		Response response = client.getRemoteClient().call("getRoutePromo", params);
		// Null on failure, and an empty string when the call succeeds but returns nothing.
		String rt = null;
		if (response.isSuccess()) {
			rt = (String) response.getResult();
			if( null == rt ) {
				rt = "";
			}
		}
		return rt;
	}

}
