/*
 * Carrier service backed by a DataSource. The constructor builds a CompanyDiImpl, which creates
 * the Carrier persister with MapperCarrier and registers that mapper under the name Carrier. It
 * then loads or builds the built-in carrier into CARRIER_ZUOCHE. The user config key
 * carrier_id_list holds recently chosen carrier ids as one comma-separated string:
 * updateCarrierList rewrites it, and listValiableCarrier reads it back through the persister with
 * the built-in carrier placed first. Carrier details and logo downloads both go through the
 * DataSource invoker.
 */
package com.norsato.chezhang.company.impl;

import android.graphics.Bitmap;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.company.CompanyService;
import com.norsato.chezhang.company.di.CompanyDi;
import com.norsato.chezhang.user.UserConfig;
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
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyServiceImpl implements CompanyService {

	public static final Logger _Logger = LoggerFactory.getLogger(CompanyServiceImpl.class);

	DataSource m_DataSource;
	CompanyDiImpl m_Di;

	public CompanyServiceImpl(DataSource dataSource) {
		// This assignment must come before CompanyDiImpl is built, because its field initializer
		// and constructor read m_DataSource. initZuocheCarrier in turn needs m_Di.
		m_DataSource = dataSource;
		m_Di = new CompanyDiImpl();
		initZuocheCarrier();
	}

	/**
	 * 初始化小圈车公司
	 */
	void initZuocheCarrier() {
		// When the persister has no stored record, the built-in carrier is built in memory from
		// the Carrier constants.
		CARRIER_ZUOCHE = m_Di.getPersister(Carrier.class).get(Carrier.ID_ZUOCHE);
		if (CARRIER_ZUOCHE == null) {
			CARRIER_ZUOCHE = new Carrier(m_Di, Carrier.ID_ZUOCHE);
			CARRIER_ZUOCHE.setName(Carrier.NAME_ZUOCHE);
			CARRIER_ZUOCHE.setShortName(Carrier.SHORT_NAME_ZUOCHE);
			CARRIER_ZUOCHE.setLogoId(Carrier.ID_ZUOCHE);
		}
	}

	@Override
	public List<Carrier> listValiableCarrier() {
		List<Carrier> cs = new ArrayList<Carrier>(6);
		UserConfig uc = m_DataSource.getUserConfig("carrier_id_list");
		if (uc != null && !Misc.isEmpty(uc.value)) {
			// Ids the persister cannot resolve are skipped. For example, the list "a,b" with only
			// b stored yields [built-in, b].
			String[] ids = uc.value.split(",");
			for (String s : ids) {
				Carrier carrier = m_Di.psCarrier.get(s);
				if (carrier != null) {
					cs.add(carrier);
				}
			}
		}
		cs.add(0, CARRIER_ZUOCHE);
		return cs;
	}

	@Override
	public Carrier loadCarrierMsg(String carrierId) {
		Response res = m_DataSource.getInvoker().invoke("loadCarrierMsg", Parameter.valueOf("id", carrierId));
		// Returns null on any unsuccessful response; on success the result is cast to Carrier.
		return res.isSuccess() ? (Carrier) res.getResult() : null;
	}

	@Override
	public void updateCarrierList(String carrierId) {
		UserConfig uc = m_DataSource.getUserConfig("carrier_id_list");
		final int MAX_CARRIER_LIST = 6;
		if (uc == null || Misc.isEmpty(uc.value)) {
			m_DataSource.setUserConfig("carrier_id_list", carrierId);
		} else {
			// Nothing is written only when the whole stored value is exactly this one id.
			// Otherwise the id is moved to the front.
			if (!uc.value.equals(carrierId)) {
				StringBuilder carrierIds = new StringBuilder(carrierId);
				String[] ids = uc.value.split(",");
				// j counts the ids written, starting at 1 for carrierId, so the list keeps at most
				// six. Stored "a,b,c,d,e,f" with carrierId g becomes "g,a,b,c,d,e". With carrierId
				// c it becomes "c,a,b,d,e,f", because the old c is skipped.
				for (int i = 0, j = 1; i < ids.length && j < MAX_CARRIER_LIST; i++) {
					if (!carrierId.equals(ids[i])) {
						carrierIds.append(",").append(ids[i]);
						j++;
					}
				}
				m_DataSource.setUserConfig("carrier_id_list", carrierIds.toString());
			}
		}
	}

	@Override
	public Carrier loadZuoCheCarrier() {
		if (CARRIER_ZUOCHE == null) {
			initZuocheCarrier();
		}
		return CARRIER_ZUOCHE;
	}

	class CompanyDiImpl implements CompanyDi {
		/**
		 * The field initializer runs before the constructor body, so the persister is created
		 * before the mapper is registered.
		 */
		final Persister<Carrier> psCarrier = m_DataSource.createPersister(Carrier.class, new MapperCarrier());

		@Override
		public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
			return m_DataSource.getPersister(clazz);
		}

		CompanyDiImpl() {
			MapperSet ms = m_DataSource.getPersisters().getMappedSet();
			ms.register(ms.getMapper(Carrier.class), "Carrier");
		}

		@Override
		public Bitmap loadIconImage(String ownerId, String imgName, Date lastUpTime) {
			// Downloads the image under the owner and image name through the loadCarrierIcon call,
			// then loads the bitmap by image name from the image factory.
			m_DataSource.getInvoker().downloadToFile(ownerId, imgName, "loadCarrierIcon", lastUpTime);
			return m_DataSource.getImageFactory().load(imgName);
		}

	}

	class MapperCarrier implements Mapper<Carrier> {

		@Override
		public void toMapped(Carrier object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name", Variant.valueOf(object.getName()));
			mapped.put("logo_id", Variant.valueOf(object.getLogoId()));
			mapped.put("short_name", Variant.valueOf(object.getShortName()));
			mapped.put("logo_modified", Variant.valueOf(object.getLogoModified()));
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
		}

		@Override
		public Carrier fromMapped(Mapped mapped) {
			String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(), Carrier.class);
			Carrier carrier = new Carrier(m_Di, id);
			carrier.setLogoId(mapped.get("logo_id").getString());
			carrier.setLogoModified(mapped.get("logo_modified").getDate());
			carrier.setName(mapped.get("name").getString());
			carrier.setShortName(mapped.get("short_name").getString());
			carrier.setTimestamp(mapped.get("timestamp").getDate());
			return carrier;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Carrier.class, Metaitem.valueOf(Metatype.STRING, "id"),
					Metaitem.valueOf(Metatype.STRING, "name"), Metaitem.valueOf(Metatype.STRING, "short_name"),
					Metaitem.valueOf(Metatype.STRING, "logo_id"), Metaitem.valueOf(Metatype.DATE, "logo_modified"),
					Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}
	}

	Carrier CARRIER_ZUOCHE;
}
