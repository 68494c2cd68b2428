/*
 * Keeps a most-recent-first list of up to six carrier ids as one comma-separated user config
 * value, "carrier_id_list", and resolves those ids against a locally registered Carrier entity
 * table. The constructor first creates IconBridge, which registers that table and its mapper, and
 * then reads the default carrier from it. listCarriers always puts the default carrier first, and
 * recordRecentCarrier rewrites the stored id list. Single carriers are fetched on demand through
 * the app's remote client.
 */
package com.norsato.chezhang.company.service;

import a.a.a_2;
import a.a.b;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norsato.chezhang.AppCore;
import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.company.CarrierManager;
import com.norsato.chezhang.company.icon.IconSource;
import com.norsato.chezhang.user.TimedEntry;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.ChatSession;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.EntityTable;
import com.norsato.tern.FieldSpec;
import com.norsato.tern.FieldType;
import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.MappingRow;
import com.norsato.tern.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarrierManagerImpl implements CarrierManager {

	public static final a_2 LOG = b
			.f(CarrierManagerImpl.class);

	/**
	 * Set by the constructor; getDefaultCarrier runs initialisation again if this is null.
	 */
	Carrier defaultCarrier;
	AppCore appContext;
	IconBridge carrierStore;

	public CarrierManagerImpl(AppCore appContext) {
		this.appContext = appContext;
		// Must come before initDefaultCarrier, because the bridge constructor registers the
		// Carrier table that the lookup reads.
		carrierStore = new IconBridge();
		initDefaultCarrier();
	}

	private void initDefaultCarrier() {
		// Looks up the fixed id in the table returned by findEntity; if there is no row, a Carrier
		// is built here with that id as its logo id and a fixed name and short name.
		defaultCarrier = (Carrier) carrierStore.openTable(Carrier.class)
				.get("norsato0001");
		if (defaultCarrier == null) {
			defaultCarrier = new Carrier(carrierStore, "norsato0001");
			defaultCarrier.setName("\u5c0f\u5708");
			defaultCarrier.setShortName("norsato");
			defaultCarrier.setLogoId("norsato0001");
		}
	}

	/**
	 * 获得最近使用的承运商列表
	 */
	@Override
	public final List listCarriers() {
		// Stored ids keep their stored order after the default, and ids with no row in the table
		// are skipped: stored "a,b" with only a present gives [default, a].
		List ret = new ArrayList(6);
		TimedEntry te = appContext.loadUserConfig("carrier_id_list");
		if (te != null && !StringUtil.isEmpty(te.value)) {
			String values[] = te.value.split(",");
			for (String value : values) {
				Carrier carrier = (Carrier) carrierStore.carrierTable
						.get(value);
				if (carrier != null) {
					ret.add(carrier);
				}
			}
		}
		// 添加默认
		ret.add(0, defaultCarrier);
		return ret;
	}

	/**
	 * 从服务端加载承运商
	 */
	@Override
	public final Carrier loadCarrier(String id) {
		// Returns null when the response is not successful; otherwise the result is cast, so the
		// server result must map to a Carrier.
		Response res = appContext.getRemoteClient().invoke("loadCarrierMsg",
				Param.of("id", id));

		return res.isSuccess() ? (Carrier) res.getResult() : null;
	}

	/**
	 * 记录最近用户浏览的承运商
	 * 
	 * @param carrierId
	 */
	@Override
	public final void recordRecentCarrier(String carrierId) {
		TimedEntry te = appContext.loadUserConfig("carrier_id_list");
		String valueNew;
		// Example: stored "b,a,c,d,e,f" and new id "g" give "g,b,a,c,d,e", so the oldest id drops
		// off.
		if (te == null || StringUtil.isEmpty(te.value)) {
			valueNew = carrierId;
		} else {
			// Only an exact match of the whole stored string skips the save; an id already first
			// in a longer list is still rewritten.
			if (!te.value.equals(carrierId)) {
				StringBuilder value = new StringBuilder(carrierId);// 始终添加在第一位
				String ids[] = te.value.split(",");
				// Counts the new id at the front, which caps the list at six ids and drops any
				// earlier copy of it.
				int count = 1;
				for (int i = 0; i < ids.length && count < 6; i++) {
					if (!carrierId.equals(ids[i])) {
						value.append(",").append(ids[i]);
						count++;
					}
				}
				valueNew = value.toString();
			} else {
				return;
			}
		}
		appContext.saveUserConfig("carrier_id_list", valueNew);
	}

	@Override
	public final Carrier getDefaultCarrier() {
		// Lazily repeats initialisation if the field has been cleared.
		if (defaultCarrier == null) {
			initDefaultCarrier();
		}
		return defaultCarrier;
	}

	/**
	 * Serves as the Persister given to each Carrier, and its constructor registers the Carrier
	 * entity and its mapper.
	 */
	final class IconBridge implements IconSource {

		final EntityTable carrierTable;

		IconBridge() {
			carrierTable = appContext.registerEntity(Carrier.class,
					new CarrierMapper());
			// 注册实体绑定类
			MapperRegistry mr = appContext.getEntityStore().getMapperRegistry();
			// Registers the mapper entry found for Carrier under the name "Carrier" as well.
			mr.register(mr.lookup(Carrier.class), "Carrier");
		}

		@Override
		public final EntityTable openTable(Class type) {
			return appContext.findEntity(type);
		}

		@Override
		public final Bitmap loadIcon(String name, String logoId, Date modified) {
			// The download runs first, so loadBitmap then reads the stored file under logoId; the
			// modified date is passed on to the download call.
			appContext.getRemoteClient().download(name, logoId,
					"loadCarrierIcon", modified);
			return appContext.getAppStorage().loadBitmap(logoId, (BitmapFactory.Options) null);
		}

	}

	/**
	 * Converts between Carrier objects and rows; the column names here must match the ones
	 * declared in getSchema.
	 */
	final class CarrierMapper implements EntityMapper {

		@Override
		public final Object fromRecord(MappingRow mr) {
			String id = mr.get("id").getString();
			// The raw stored id is passed through ChatSession.idOf for the Carrier type before the
			// object is built.
			id = ChatSession.idOf(id, Carrier.class);
			Carrier c = new Carrier(carrierStore, id);
			c.setLogoId(mr.get("logo_id").getString());
			c.setLogoModified(mr.get("logo_modified").getDate());
			c.setName(mr.get("name").getString());
			c.setShortName(mr.get("short_name").getString());
			c.setTimestamp(mr.get("timestamp").getDate());
			return c;
		}

		@Override
		public final void toRecord(Object carrier, MappingRow mr) {
			Carrier c = (Carrier) carrier;
			// Writes the identity's id, which fromRecord reads back and passes through idOf.
			mr.put("id", FieldValue.ofString(c.getIdentity().getId()));

			mr.put("name", FieldValue.ofString(c.getName()));
			mr.put("logo_id", FieldValue.ofString(c.getLogoId()));
			mr.put("short_name", FieldValue.ofString(c.getShortName()));
			mr.put("logo_modified", FieldValue.ofDate(c.getLogoModified()));
			mr.put("timestamp", FieldValue.ofDate(c.getTimestamp()));
		}

		@Override
		public final MapperDescriptor getSchema() {
			// Declares four string columns and two date columns, matching the keys used by
			// fromRecord and toRecord.
			return MapperDescriptor.of(Carrier.class,
					FieldSpec.of(FieldType.STRING, "id"),

					FieldSpec.of(FieldType.STRING, "name"),
					FieldSpec.of(FieldType.STRING, "short_name"),

					FieldSpec.of(FieldType.STRING, "logo_id"),

					FieldSpec.of(FieldType.DATE, "logo_modified"),
					FieldSpec.of(FieldType.DATE, "timestamp"));
		}

	}

}
