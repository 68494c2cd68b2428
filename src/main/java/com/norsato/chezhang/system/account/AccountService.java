/*
 * Implements the account and app-settings service over a shared AppCore: remote login variants,
 * session setup, persisted auto-login credentials, a cached city list and short recent-id
 * histories kept as comma-separated settings. Every login path ends in saveUser, which stores the
 * credentials, sets request headers, opens the user session and caches the user that
 * getCurrentUser and isLoggedIn later read and clear. Inner converters map Awoker, RcmdApp and
 * GisMap objects to named row fields. ConverterRegistry registers those converters with the
 * context when the service is constructed.
 */
package com.norsato.chezhang.system.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norsato.SettingEntry;
import com.norsato.chezhang.AppCore;
import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.system.AppService;
import com.norsato.chezhang.system.Awoker;
import com.norsato.chezhang.system.RcmdApp;
import com.norsato.chezhang.system.service.SystemStore;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.TimedEntry;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;
import com.norsato.gis.GisMap;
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
import com.norsato.tern.ext.JsonUtil;
import com.norsato.tern.util.StringUtil;

import logging.local.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AccountService implements AppService {

    /**
     * Maps an Awoker to and from a row; read feeds the columns to the constructor in the same
     * order write fills them, so columns and getters must stay paired.
     */
    final class AwokerConverter implements EntityMapper {

        @Override
        public Object read(MappingRow row) {
            // Constructor order is id, orderid, departtime, stationinfo; orderid holds the title
            // and stationinfo the detail, matching what write stores under those columns.
            Awoker awoker = new Awoker(registry, row.getField("id").getString(), row.getField("orderid").getString(),
                    row.getField("departtime").getDate(), row.getField("stationinfo").getString());
            awoker.setTimestamp(row.getField("timestamp").getDate());
            // The "toggle" column carries the read state and "trigger" the handled state; write
            // uses the same pairing.
            awoker.setReadState(row.getField("toggle").getInt());
            awoker.setHandledState(row.getField("trigger").getInt());
            awoker.setType(row.getField("type").getInt());
            return awoker;
        }

        @Override
        public void write(Object entity, MappingRow row) {
            final Awoker awoker = (Awoker) entity;
            row.put("id", FieldValue.ofString(awoker.getKey().getId()));
            row.put("departtime", FieldValue.ofDate(awoker.getTime()));
            row.put("stationinfo", FieldValue.ofString(awoker.getDetail()));
            row.put("orderid", FieldValue.ofString(awoker.getTitle()));
            row.put("timestamp", FieldValue.ofDate(awoker.getTimestamp()));
            row.put("toggle", FieldValue.ofInt(awoker.getReadState()));
            row.put("trigger", FieldValue.ofInt(awoker.getHandledState()));
            row.put("type", FieldValue.ofInt(awoker.getType()));
        }

        @Override
        public MapperDescriptor descriptor() {
            // The descriptor is registered under Awoker's simple class name; its field list must
            // name every column that read and write use, or those columns cannot be stored.
            return MapperDescriptor.forName(Awoker.class.getSimpleName(),
                    FieldSpec.ID,
                    FieldSpec.of(FieldType.DATE, "departtime"),
                    FieldSpec.of(FieldType.STRING, "stationinfo"),
                    FieldSpec.of(FieldType.STRING, "orderid"),
                    FieldSpec.of(FieldType.INT, "toggle"),
                    FieldSpec.of(FieldType.INT, "trigger"),
                    FieldSpec.of(FieldType.INT, "type"),
                    FieldSpec.of(FieldType.DATE, "timestamp"));
        }

    }

    /**
     * Maps GisMap cities using the short keys n, py, p, v, k and c, the same keys used by the
     * default JSON city list in the constructor.
     */
    final class CityConverter implements EntityMapper {

        @Override
        public Object read(MappingRow row) {
            GisMap place = new GisMap();
            place.setId(row.getField("id").getInt());
            place.setName(row.getField("n").getString());
            place.setPinYin(row.getField("py").getString());
            place.setProvince(row.getField("p").getString());
            // Visibility is stored as an int; only the value 1 reads back as visible, so any other
            // number means hidden.
            place.setVisible(row.getField("v").getInt() == 1);
            place.setKeyword(row.getField("k").getString());
            // Same 1/0 encoding as "v": only 1 marks the place as a city.
            place.setCity(row.getField("c").getInt() == 1);
            return place;
        }

        @Override
        public void write(Object entity, MappingRow row) {
            final GisMap place = (GisMap) entity;
            row.put("id", FieldValue.ofInt(place.getId()));
            row.put("n", FieldValue.ofString(place.getName()));
            row.put("py", FieldValue.ofString(place.getPinyin()));
            row.put("p", FieldValue.ofString(place.getProvince()));
            // Booleans are written as 1 or 0 so that read, which tests for == 1, gets back the
            // same value.
            row.put("v", FieldValue.ofInt(place.isVisible() ? 1 : 0));
            row.put("k", FieldValue.ofString(place.getKeyword()));
            row.put("c", FieldValue.ofInt(place.isCity() ? 1 : 0));
        }

        @Override
        public MapperDescriptor descriptor() {
            return MapperDescriptor.forClass(GisMap.class,
                    FieldSpec.of(FieldType.INT, "id"),
                    FieldSpec.of(FieldType.STRING, "n"),
                    FieldSpec.of(FieldType.STRING, "py"),
                    FieldSpec.of(FieldType.STRING, "p"),
                    FieldSpec.of(FieldType.INT, "v"),
                    FieldSpec.of(FieldType.STRING, "k"),
                    FieldSpec.of(FieldType.INT, "c")
            );
        }
    }

    /**
     * Registers the entity converters when it is constructed, so building one of these is what
     * makes Awoker, RcmdApp and GisMap storable through the context.
     */
    final class ConverterRegistry implements SystemStore {

        /**
         * Field initializers run before the instance initializer block, so both mappers are
         * already registered when the block looks them up to add aliases.
         */
        final EntityTable awokerMapper = context.registerEntity(Awoker.class, new AwokerConverter());
        final EntityTable rcmdAppMapper = context.registerEntity(RcmdApp.class, new RcmdAppConverter());

        {
            // Adds name aliases for the registered mappers. GisMap has no entity table, so its
            // converter is registered directly with the mapper registry.
            final MapperRegistry mapperRegistry = context.getEntityStore().getMapperRegistry();
            mapperRegistry.registerAlias(mapperRegistry.getMapper(RcmdApp.class), "RcmdApp");
            mapperRegistry.registerAlias(mapperRegistry.getMapper(Awoker.class), "Awoker");

            final CityConverter cityConverter = new CityConverter();
            mapperRegistry.register(cityConverter, GisMap.class);
            mapperRegistry.registerAlias(cityConverter, "GisMap");
        }

        @Override
        public EntityTable getTable(Class type) {
            // Looks up the table through the context each time rather than returning the fields
            // above, so any class registered with the context resolves here.
            return context.findEntity(type);
        }
    }

    /**
     * Maps recommended apps; read passes name, info and link to the constructor in the same
     * positions write fills from title, url and icon url.
     */
    final class RcmdAppConverter implements EntityMapper {

        @Override
        public Object read(MappingRow row) {
            final String name = row.getField("name").getString();
            final String info = row.getField("info").getString();
            final String link = row.getField("link").getString();
            final String id = row.getField("id").getString();
            // The stored id is the short id; it is turned back into a full key with
            // ChatSession.buildId before the object is built.
            final RcmdApp app = new RcmdApp(registry, ChatSession.buildId(id, RcmdApp.class), name, info, link);
            app.setDate(row.getField("create_time").getDate());
            return app;
        }

        @Override
        public void write(Object entity, MappingRow row) {
            final RcmdApp app = (RcmdApp) entity;
            row.put("id", FieldValue.ofString(app.getKey().getId()));
            row.put("name", FieldValue.ofString(app.getTitle()));
            row.put("info", FieldValue.ofString(app.getUrl()));
            row.put("link", FieldValue.ofString(app.getIconUrl()));
            row.put("create_time", FieldValue.ofDate(app.getDate()));
        }

        @Override
        public MapperDescriptor descriptor() {
            return MapperDescriptor.forClass(RcmdApp.class,
                    FieldSpec.ID,
                    FieldSpec.of(FieldType.STRING, "name"),
                    FieldSpec.of(FieldType.STRING, "info"),
                    FieldSpec.of(FieldType.STRING, "link"),
                    FieldSpec.of(FieldType.DATE, "create_time")
            );
        }

    }

    /**
     * Created in the constructor before the city list is parsed; Awoker and RcmdApp objects built
     * here are given it as their store.
     */
    ConverterRegistry registry;

    /**
     * Cache of the logged-in user; null means getCurrentUser must rebuild it from the saved
     * auto-login settings.
     */
    User currentUser;

    /**
     * Visible cities, replaced as a whole by updateCitys; getCityList hands out copies.
     */
    List cities;
    AppCore context;

    /**
     * Registers the converters first, then loads the city list from the "city_visible" setting or,
     * if none is saved, from the built-in JSON array.
     */
    public AccountService(AppCore context) {
        this.context = context;
        this.registry = new ConverterRegistry();

        SettingEntry setting = this.context.loadSysConfig("city_visible");
        String cityList;
        if (setting != null) {
            cityList = setting.value;
        } else {
            // Built-in JSON array of GisMap records using the same short keys CityConverter reads,
            // used only when no list has been downloaded yet.
            cityList = "[{\"id\":1,\"n\":\"广州\",\"py\":\"guangzhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|广州市|gzs|广州|gz|穗|guangzhou|!\",\"c\":1},{\"id\":2,\"n\":\"北京\",\"py\":\"beijing\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|北京市|bjs|北京|bj|京|beijing|;!\",\"c\":1},{\"id\":3,\"n\":\"上海\",\"py\":\"shanghai\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|上海市|shs|上海|sh|沪|shanghai|;!\",\"c\":1},{\"id\":4,\"n\":\"深圳\",\"py\":\"shenzhen\",\"p\":\"广东省\",\"v\":1,\"k\":\"|深圳市|szs|深圳|sz|shenzhen|!\",\"c\":1},{\"id\":5,\"n\":\"长沙\",\"py\":\"changsha\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|长沙市|css|长沙|cs|changsha|;!\",\"c\":1},{\"id\":6,\"n\":\"杭州\",\"py\":\"hangzhou\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|杭州市|hzs|杭州|hz|hangzhou|;!\",\"c\":1},{\"id\":7,\"n\":\"济南\",\"py\":\"jinan\",\"p\":\"山东省\",\"v\":1,\"k\":\"|济南市|jns|济南|jn|jinan|;!\",\"c\":1},{\"id\":8,\"n\":\"南京\",\"py\":\"nanjing\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|南京市|njs|南京|nj|nanjing|;!\",\"c\":1},{\"id\":9,\"n\":\"青岛\",\"py\":\"qingdao\",\"p\":\"山东省\",\"v\":1,\"k\":\"|青岛市|qds|青岛|qd|qingdao|;!\",\"c\":1},{\"id\":10,\"n\":\"苏州\",\"py\":\"suzhou\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|苏州市|szs|苏州|sz|suzhou|;!\",\"c\":1},{\"id\":11,\"n\":\"重庆\",\"py\":\"chongqing\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|重庆市|cqs|重庆|cq|渝|chongqing|;!\",\"c\":1},{\"id\":12,\"n\":\"郑州\",\"py\":\"zhengzhou\",\"p\":\"河南省\",\"v\":1,\"k\":\"|郑州市|zzs|郑州|zz|zhengzhou|;!\",\"c\":1},{\"id\":13,\"n\":\"厦门\",\"py\":\"xiamen\",\"p\":\"福建省\",\"v\":1,\"k\":\"|厦门市|xms|厦门|xm|xiamen|;!\",\"c\":1},{\"id\":14,\"n\":\"西安\",\"py\":\"xian\",\"p\":\"陕西省\",\"v\":1,\"k\":\"|西安市|xas|西安|xa|xian|;!$\",\"c\":1},{\"id\":15,\"n\":\"武汉\",\"py\":\"wuhan\",\"p\":\"湖北省\",\"v\":1,\"k\":\"|武汉市|whs|武汉|wh|wuhan|;!\",\"c\":1},{\"id\":16,\"n\":\"无锡\",\"py\":\"wuxi\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|无锡市|wxs|无锡|wx|wuxi|;!\",\"c\":1},{\"id\":17,\"n\":\"天津\",\"py\":\"tianjin\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|天津市|tjs|天津|tj|津|tianjin|;!\",\"c\":1},{\"id\":18,\"n\":\"沈阳\",\"py\":\"shenyang\",\"p\":\"辽宁省\",\"v\":1,\"k\":\"|沈阳市|sys|沈阳|sy|shenyang|;!$\",\"c\":1},{\"id\":19,\"n\":\"三亚\",\"py\":\"sanya\",\"p\":\"海南省\",\"v\":1,\"k\":\"|三亚市|sys|三亚|sy|sanya|;!\",\"c\":1},{\"id\":20,\"n\":\"宁波\",\"py\":\"ningbo\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|宁波市|nbs|宁波|nb|ningbo|;!\",\"c\":1},{\"id\":21,\"n\":\"海口\",\"py\":\"haikou\",\"p\":\"海南省\",\"v\":1,\"k\":\"|海口市|hks|海口|hk|haikou|;!$\",\"c\":1},{\"id\":22,\"n\":\"哈尔滨\",\"py\":\"haerbin\",\"p\":\"黑龙江省\",\"v\":1,\"k\":\"|哈尔滨市|hebs|哈尔滨|heb|haerbin|;$!\",\"c\":1},{\"id\":23,\"n\":\"大连\",\"py\":\"dalian\",\"p\":\"辽宁省\",\"v\":1,\"k\":\"|大连市|dls|大连|dl|dalian|;!\",\"c\":1},{\"id\":24,\"n\":\"成都\",\"py\":\"chengdu\",\"p\":\"四川省\",\"v\":1,\"k\":\"|成都市|cds|成都|cd|chengdu|;!\",\"c\":1},{\"id\":25,\"n\":\"长春\",\"py\":\"changchun\",\"p\":\"吉林省\",\"v\":1,\"k\":\"|长春市|ccs|长春|cc|changchun|;!\",\"c\":1},{\"id\":26,\"n\":\"福州\",\"py\":\"fuzhou\",\"p\":\"福建省\",\"v\":1,\"k\":\"|福州市|fzs|福州|fz|fuzhou|;!\",\"c\":1},{\"id\":29,\"n\":\"泉州\",\"py\":\"quanzhou\",\"p\":\"福建省\",\"v\":1,\"k\":\"|泉州市|qzs|泉州|qz|quanzhou|;!\",\"c\":1},{\"id\":34,\"n\":\"石家庄\",\"py\":\"shijiazhuang\",\"p\":\"河北省\",\"v\":1,\"k\":\"|石家庄市|sjzs|石家庄|sjz|shijiazhuang|;!$\",\"c\":1},{\"id\":39,\"n\":\"唐山\",\"py\":\"tangshan\",\"p\":\"河北省\",\"v\":1,\"k\":\"|唐山市|tss|唐山|ts|tangshan|;!\",\"c\":1},{\"id\":40,\"n\":\"秦皇岛\",\"py\":\"qinhuangdao\",\"p\":\"河北省\",\"v\":1,\"k\":\"|秦皇岛市|qhds|秦皇岛|qhd|qinhuangdao|;!\",\"c\":1},{\"id\":45,\"n\":\"太原\",\"py\":\"taiyuan\",\"p\":\"山西省\",\"v\":1,\"k\":\"|太原市|tys|太原|ty|taiyuan|;!$\",\"c\":1},{\"id\":57,\"n\":\"呼和浩特\",\"py\":\"huhehaote\",\"p\":\"内蒙古自治区\",\"v\":1,\"k\":\"|呼和浩特|hhht|呼和浩特市|hhhts|huhehaote|;!$\",\"c\":1},{\"id\":80,\"n\":\"吉林\",\"py\":\"jilin\",\"p\":\"吉林省\",\"v\":1,\"k\":\"|吉林市|jls|吉林|jl|jilinshi|jilin|;!\",\"c\":1},{\"id\":101,\"n\":\"南通\",\"py\":\"nantong\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|南通市|nts|南通|nt|nantong|;!\",\"c\":1},{\"id\":107,\"n\":\"常州\",\"py\":\"changzhou\",\"p\":\"江苏省\",\"v\":1,\"k\":\"|常州市|czs|常州|cz|changzhou|;!\",\"c\":1},{\"id\":112,\"n\":\"嘉兴\",\"py\":\"jiaxing\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|嘉兴市|jxs|嘉兴|jx|jiaxing|;!\",\"c\":1},{\"id\":113,\"n\":\"绍兴\",\"py\":\"shaoxing\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|绍兴市|sxs|绍兴|sx|shaoxing|;!\",\"c\":1},{\"id\":115,\"n\":\"温州\",\"py\":\"wenzhou\",\"p\":\"浙江省\",\"v\":1,\"k\":\"|温州市|wzs|温州|wz|wenzhou|;!\",\"c\":1},{\"id\":120,\"n\":\"合肥\",\"py\":\"hefei\",\"p\":\"安徽省\",\"v\":1,\"k\":\"|合肥市|hfs|合肥|hf|hefei|;!$\",\"c\":1},{\"id\":136,\"n\":\"汕尾\",\"py\":\"shanwei\",\"p\":\"广东省\",\"v\":1,\"k\":\"|汕尾市|sws|汕尾|sw|shanwei|;!\",\"c\":1},{\"id\":138,\"n\":\"阳江\",\"py\":\"yangjiang\",\"p\":\"广东省\",\"v\":1,\"k\":\"|阳江市|yjs|阳江|yj|yangjiang|!\",\"c\":1},{\"id\":139,\"n\":\"揭阳\",\"py\":\"jieyang\",\"p\":\"广东省\",\"v\":1,\"k\":\"|揭阳市|jys|揭阳|jy|jieyang|;!\",\"c\":1},{\"id\":140,\"n\":\"茂名\",\"py\":\"maoming\",\"p\":\"广东省\",\"v\":1,\"k\":\"|茂名市|mms|茂名|mm|maoming|;!\",\"c\":1},{\"id\":141,\"n\":\"江门\",\"py\":\"jiangmen\",\"p\":\"广东省\",\"v\":1,\"k\":\"|江门市|jms|江门|jm|jiangmen|;!\",\"c\":1},{\"id\":142,\"n\":\"韶关\",\"py\":\"shaoguan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|韶关市|sgs|韶关|sg|shaoguan|;!\",\"c\":1},{\"id\":143,\"n\":\"惠州\",\"py\":\"huizhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|惠州市|hzs|惠州|hz|huizhou|!\",\"c\":1},{\"id\":144,\"n\":\"梅州\",\"py\":\"meizhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|梅州市|mzs|梅州|mz|meizhou|;!\",\"c\":1},{\"id\":145,\"n\":\"汕头\",\"py\":\"shantou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|汕头市|sts|汕头|st|shantou|;!\",\"c\":1},{\"id\":146,\"n\":\"珠海\",\"py\":\"zhuhai\",\"p\":\"广东省\",\"v\":1,\"k\":\"|珠海市|zhs|珠海|zh|zhuhai|!\",\"c\":1},{\"id\":147,\"n\":\"佛山\",\"py\":\"foshan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|佛山市|fss|佛山|fs|foshan|!\",\"c\":1},{\"id\":148,\"n\":\"肇庆\",\"py\":\"zhaoqing\",\"p\":\"广东省\",\"v\":1,\"k\":\"|肇庆市|zqs|肇庆|zq|zhaoqing|;!\",\"c\":1},{\"id\":149,\"n\":\"湛江\",\"py\":\"zhanjiang\",\"p\":\"广东省\",\"v\":1,\"k\":\"|湛江市|zjs|湛江|zj|zhanjiang|;!\",\"c\":1},{\"id\":150,\"n\":\"中山\",\"py\":\"zhongshan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|中山市|zss|中山|zs|zhongshan|!\",\"c\":1},{\"id\":151,\"n\":\"河源\",\"py\":\"heyuan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|河源市|hys|河源|hy|heyuan|;!\",\"c\":1},{\"id\":152,\"n\":\"清远\",\"py\":\"qingyuan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|清远市|qys|清远|qy|qingyuan|!\",\"c\":1},{\"id\":154,\"n\":\"云浮\",\"py\":\"yunfu\",\"p\":\"广东省\",\"v\":1,\"k\":\"|云浮市|yfs|云浮|yf|yunfu|;!\",\"c\":1},{\"id\":155,\"n\":\"潮州\",\"py\":\"chaozhou\",\"p\":\"广东省\",\"v\":1,\"k\":\"|潮州市|czs|潮州|cz|chaozhou|;!\",\"c\":1},{\"id\":156,\"n\":\"东莞\",\"py\":\"dongguan\",\"p\":\"广东省\",\"v\":1,\"k\":\"|东莞市|dgs|东莞|dg|dongguan|!\",\"c\":1},{\"id\":159,\"n\":\"南昌\",\"py\":\"nanchang\",\"p\":\"江西省\",\"v\":1,\"k\":\"|南昌市|ncs|南昌|nc|nanchang|;!$\",\"c\":1},{\"id\":178,\"n\":\"威海\",\"py\":\"weihai\",\"p\":\"山东省\",\"v\":1,\"k\":\"|威海市|whs|威海|wh|weihai|;!\",\"c\":1},{\"id\":191,\"n\":\"洛阳\",\"py\":\"luoyang\",\"p\":\"河南省\",\"v\":1,\"k\":\"|洛阳市|lys|洛阳|ly|luoyang|;!\",\"c\":1},{\"id\":214,\"n\":\"岳阳\",\"py\":\"yueyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|岳阳市|yys|岳阳|yy|yueyang|;!\",\"c\":1},{\"id\":215,\"n\":\"湘潭\",\"py\":\"xiangtan\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|湘潭市|xts|湘潭|xt|xiangtan|;!\",\"c\":1},{\"id\":216,\"n\":\"株洲\",\"py\":\"zhuzhou\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|株洲市|zzs|株洲|zz|zhuzhou|;!\",\"c\":1},{\"id\":217,\"n\":\"衡阳\",\"py\":\"hengyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|衡阳市|hys|衡阳|hy|hengyang|;!\",\"c\":1},{\"id\":218,\"n\":\"郴州\",\"py\":\"chenzhou\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|郴州市|czs|郴州|cz|chenzhou|;!\",\"c\":1},{\"id\":219,\"n\":\"常德\",\"py\":\"changde\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|常德市|cds|常德|cd|changde|;!\",\"c\":1},{\"id\":220,\"n\":\"益阳\",\"py\":\"yiyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|益阳市|yys|益阳|yy|yiyang|;!\",\"c\":1},{\"id\":221,\"n\":\"娄底\",\"py\":\"loudi\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|娄底市|lds|娄底|ld|loudi|;!\",\"c\":1},{\"id\":222,\"n\":\"邵阳\",\"py\":\"shaoyang\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|邵阳市|sys|邵阳|sy|shaoyang|;!\",\"c\":1},{\"id\":223,\"n\":\"湘西\",\"py\":\"xiangxi\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|湘西土家族苗族自治州|xxtjzmzzzz|湘西自治州|xxzzz|湘西州|xxz|湘西|xx|湘西市|xxs|xiangxi|;!_test\",\"c\":1},{\"id\":224,\"n\":\"张家界\",\"py\":\"zhangjiajie\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|张家界市|zjjs|张家界|zjj|zhangjiajie|;!_test\",\"c\":1},{\"id\":225,\"n\":\"怀化\",\"py\":\"huaihua\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|怀化市|hhs|怀化|hh|huaihua|;!\",\"c\":1},{\"id\":226,\"n\":\"永州\",\"py\":\"yongzhou\",\"p\":\"湖南省\",\"v\":1,\"k\":\"|永州市|yzs|永州|yz|yongzhou|;!_test\",\"c\":1},{\"id\":227,\"n\":\"南宁\",\"py\":\"nanning\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|南宁市|nns|南宁|nn|nanning|;!\",\"c\":1},{\"id\":228,\"n\":\"防城港\",\"py\":\"fangchenggang\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|防城港市|fcgs|防城港|fcg|fangchenggang|;!_test\",\"c\":1},{\"id\":230,\"n\":\"桂林\",\"py\":\"guilin\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|桂林市|gls|桂林|gl|guilin|;!\",\"c\":1},{\"id\":231,\"n\":\"梧州\",\"py\":\"wuzhou\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|梧州市|wzs|梧州|wz|wuzhou|;!\",\"c\":1},{\"id\":238,\"n\":\"北海\",\"py\":\"beihai\",\"p\":\"广西壮族自治区\",\"v\":1,\"k\":\"|北海市|bhs|北海|bh|beihai|;!_test\",\"c\":1},{\"id\":267,\"n\":\"昆明\",\"py\":\"kunming\",\"p\":\"云南省\",\"v\":1,\"k\":\"|昆明市|kms|昆明|km|kunming|;!$\",\"c\":1},{\"id\":283,\"n\":\"拉萨\",\"py\":\"lasa\",\"p\":\"西藏自治区\",\"v\":1,\"k\":\"|拉萨市|lss|拉萨|ls|lasa|;!$\",\"c\":1},{\"id\":290,\"n\":\"咸阳\",\"py\":\"xianyang\",\"p\":\"陕西省\",\"v\":1,\"k\":\"|咸阳市|xys|咸阳|xy|xianyang|;!\",\"c\":1},{\"id\":299,\"n\":\"兰州\",\"py\":\"lanzhou\",\"p\":\"甘肃省\",\"v\":1,\"k\":\"|兰州市|lzs|兰州|lz|lanzhou|;!\",\"c\":1},{\"id\":313,\"n\":\"西宁\",\"py\":\"xining\",\"p\":\"青海省\",\"v\":1,\"k\":\"|西宁市|xns|西宁|xn|xining|;!_test\",\"c\":1},{\"id\":326,\"n\":\"乌鲁木齐\",\"py\":\"wulumuqi\",\"p\":\"新疆维吾尔自治区\",\"v\":1,\"k\":\"|乌鲁木齐市|wlmqs|乌鲁木齐|wlmq|wulumuqi|;!$\",\"c\":1},{\"id\":993,\"n\":\"香港\",\"py\":\"hongkong\",\"p\":\"直辖市\",\"v\":1,\"k\":\"|香港特别行政区|xgtbxzq|香港|xg|hk|hongkong|xianggang|港|;!\",\"c\":1}]";
            // With only the built-in list, "city_update" is set to time zero so the first
            // updateCitys call asks the server with the earliest possible last-update time.
            this.context.saveSysConfig("city_update", StringUtil.formatDate(new Date(0)));
        }
        cities = JsonUtil.parseList(cityList, this.context.getTypeRegistry().getMapper(GisMap.class));
    }

    @Override
    public boolean isBlacklisted(String accountName) {
        // Sends the account name as "mobile" to the "smsCode" call and reports only whether the
        // call succeeded.
        Response response = context.getRemoteClient().call("smsCode", Param.of("mobile", accountName));
        return response.isSuccess();
    }

    @Override
    public boolean saveToken(String accountName, String verifyCode, String loginPoint) {
        // The digest of the code alone becomes the user's stored password, while the server
        // receives the digest of account name plus code.
        final String vp = StringUtil.digest(verifyCode);
        final String authPassword = StringUtil.digest(accountName + verifyCode);

        Response response = context.getRemoteClient().call("loginWithCode",
                Param.of("mobile", accountName),
                Param.of("vertifyCode", authPassword),
                Param.of("point", loginPoint)
        );

        if (response.isSuccess()) {
            final User user = (User) response.getResult();
            if (user == null) {
                return false;
            }

            // The phone number returned by the server becomes the account name saved for
            // auto-login.
            user.setPassword(vp);
            user.setAccount(user.getPhone());
            user.setDate(new Date());
            user.touch();
            user.flush();
            // saveUser persists the credentials and opens the session; a success response with a
            // null user returns false before any of this.
            saveUser(user);
        }
        return response.isSuccess();
    }

    @Override
    public boolean authenticate(String accountName, String password, String passwd, String loginPoint) {
        if ("1".equals(passwd)) {
            password = StringUtil.digest(password);
        }

        // Headers must be set before the "login" call because that call carries no credentials of
        // its own.
        context.setRequestHeaders(accountName, password);
        Response response = context.getRemoteClient().call("login", Param.of("point", loginPoint));

        if (response.isSuccess()) {
            final User user = (User) response.getResult();
            if (user == null) {
                return false;
            }

            user.setPassword(password);
            user.setAccount(accountName);
            user.setDate(new Date());
            user.touch();
            user.flush();
            saveUser(user);

            // Stores a digest of account, device id and password under "login_msg";
            // checkLocalLogin recomputes the same string to allow a login when the server rejects
            // one.
            String defaultLogin = accountName + "|" + context.getDeviceId() + "|" + password;
            defaultLogin = StringUtil.digest(defaultLogin);
            context.saveSysConfig("login_msg", defaultLogin);
            return true;
        }
        // On any remote failure the login still succeeds if the same account, password and device
        // produced the saved "login_msg" digest.
        return checkLocalLogin(accountName, password);
    }

    @Override
    public boolean changePassword(final String account, String oldPassword, String passwd) {

        if ("1".equals(passwd)) {
            oldPassword = StringUtil.digest(oldPassword);
        }

        context.setRequestHeaders(account, oldPassword);

        return checkLocalLogin(account, oldPassword);
    }

    /**
     * Offline login check: the digest of "account|deviceId|password" must equal the saved
     * "login_msg" value, e.g. a different device id or password gives a different digest and
     * false.
     */
    private boolean checkLocalLogin(String accountName, String password) {
        SettingEntry loginMsg = context.loadSysConfig("login_msg");
        String defaultLog = accountName + "|" + context.getDeviceId() + "|" + password;
        // Must be built exactly as in authenticate, separator and order included, or no saved
        // value will ever match.
        defaultLog = StringUtil.digest(defaultLog);

        // 检测本机验证与之前是否一致
        if (!(loginMsg != null && defaultLog.equals(loginMsg.value))) {
            return false;
        }

        // If no UserService is registered the check still returns true, but no user is loaded,
        // saved or cached.
        UserService userService = (UserService) context.getService(UserService.class);
        if (userService != null) {
            // The account name is looked up as an email; an unknown account fails even when the
            // digest matched.
            final User user = userService.getUserByEmail(accountName);
            if (user == null) {
                return false;
            }

            user.setAccount(accountName);
            user.setPassword(password);
            user.setDate(new Date());
            user.touch();
            user.flush();
            saveUser(user);
        }
        return true;
    }

    @Override
    public boolean isSameUser(User user) {
        user.setDate(new Date());
        user.touch();
        user.flush();
        saveUser(user);
        return true;
    }

    @Override
    public void saveUser(final User user) {
        try {
            // Chief users are never written to the auto-login settings, so getCurrentUser cannot
            // restore them after a restart.
            if (!user.isChief()) {
                String id = user == null ? null : user.getKey().getId();
                context.saveSysConfig("auto_login_id", id);
                context.saveSysConfig("auto_login_psw", user.getPassword());
                context.saveSysConfig("auto_login_account", user.getAccount());
            }
            // Headers and session are set for every user, chief or not, before the per-user
            // settings below are read, which depend on the session.
            context.setRequestHeaders(user.getAccount(), user.getPassword());
            context.initUserSession(user);

            // For a user with positive points, each of the three per-user markers is seeded with
            // the points value only if it has never been set; zero or negative points seed
            // nothing.
            long points = user.getPoints();
            if (points > 0) {
                if (context.loadUserConfig("last_broadcast") == null) {
                    context.saveUserConfig("last_broadcast", String.valueOf(points));
                }
                if (context.loadUserConfig("last_group") == null) {
                    context.saveUserConfig("last_group", String.valueOf(points));
                }
                if (context.loadUserConfig("last_peer") == null) {
                    context.saveUserConfig("last_peer", String.valueOf(points));
                }
            }
            // Set last, so if any earlier step throws, the previous current user stays cached and
            // the error is only logged.
            this.currentUser = user;
        } catch (Exception e) {
            BuyApplication.logger.error("初始化用户出错" + e.getMessage());
        }
    }

    @Override
    public Object readObject(final String uuid) {
        final Response resp = context.getRemoteClient().call("wxlogin", Param.of("code", uuid));

        if (resp.isSuccess()) {
            final Object result = resp.getResult();
            if (result != null) {
                if (result instanceof User) {
                    final User user = (User) resp.getResult();
                    user.setAccount(user.getToken());
                    user.setDate(new Date());
                    user.touch();
                    user.flush();
                    saveUser(user);
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public boolean modifyPassword(final String wxAccount, String authCode, String tokenjson, String loginPoint) {
        final String authPassword = StringUtil.digest(wxAccount + authCode);

        Response resp = context.getRemoteClient().call("wxloginWithCode",
                Param.of("mobile", wxAccount),
                Param.of("vertifyCode", authPassword),
                Param.of("tokenjson", tokenjson),
                Param.of("point", loginPoint)
        );

        if (resp.isSuccess()) {
            final User user = (User) resp.getResult();
            if (user == null) {
                return false;
            }

            user.setAccount(user.getToken());
            user.setDate(new Date());
            user.touch();
            user.flush();
            saveUser(user);
        }
        return resp.isSuccess();
    }

    @Override
    public boolean isFavorite(final String comment) {
        byte[] message = LoggerFactory.readLog();
        Response response = context.getRemoteClient().call("feedBack",
                Param.of("content", comment), Param.of("log", message));

        if (response.isSuccess()) {
            if (message != null) {
                LoggerFactory.clearLog();
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLimit(final int id) {
        context.saveSysConfig("assist_setting", String.valueOf(id));
    }

    @Override
    public int getUnreadCount() {
        SettingEntry setting = context.loadSysConfig("assist_setting");
        return setting != null ? StringUtil.toInt(setting.value.toString(), 0) : 0;
    }

    @Override
    public Bitmap loadImage(String uri, String destUri, boolean background) {
        context.getRemoteClient().download(uri, destUri, background);
        return context.getAppStorage().loadBitmap(destUri, (BitmapFactory.Options) null);
    }

    @Override
    public Bitmap loadThumbnail(String uri, String destUri, boolean force) {
        // The thumbnail is stored under "thumbnail" plus the destination path, and that prefixed
        // path is what gets loaded; -1 is passed for both sizes.
        final String distUri = "thumbnail" + destUri;
        context.getRemoteClient().downloadThumbnail(uri, destUri, distUri, -1, -1, force);
        return context.getAppStorage().loadBitmap(distUri, (BitmapFactory.Options) null);
    }

    @Override
    public Bitmap loadBitmapCached(String uri, String fileUri, boolean force) {
        // Same as loadThumbnail except that it passes 250 and 350 as the sizes.
        final String distUri = "thumbnail" + fileUri;
        context.getRemoteClient().downloadThumbnail(uri, fileUri, distUri, 250, 350, force);
        return context.getAppStorage().loadBitmap(distUri, (BitmapFactory.Options) null);
    }

    @Override
    public User getCurrentUser() {
        if (this.currentUser != null) {
            return this.currentUser;
        }

        final SettingEntry configIdEntry = context.loadSysConfig("auto_login_id");
        final SettingEntry localLogPsw = context.loadSysConfig("auto_login_psw");
        final SettingEntry configAccount = context.loadSysConfig("auto_login_account");

        // An empty or missing id, a missing password entry or an empty account each leave the user
        // null; the password may be empty.
        if (configIdEntry == null || StringUtil.isEmpty(configIdEntry.value)) {
            this.currentUser = null;
        } else if (localLogPsw == null) {
            this.currentUser = null;
        } else if (configAccount == null || StringUtil.isEmpty(configAccount.value)) {
            this.currentUser = null;
        } else {
            // The user is fetched by the saved id; a chief user is discarded, matching saveUser,
            // which never saves chief users.
            this.currentUser = (User) context.getEntityByName(configIdEntry.value);
            if (this.currentUser.isChief()) {
                this.currentUser = null;
            } else {
                // The saved password and account are put back on the stored user and persisted
                // before it is returned.
                this.currentUser.setPassword(localLogPsw.value);
                if (StringUtil.isEmpty(configAccount.value)) {
                    BuyApplication.logger.info("====>configAccount.value为null==>" + configAccount.value);
                }
                this.currentUser.setAccount(configAccount.value);
                this.currentUser.touch();
                this.currentUser.flush();
            }
        }
        return this.currentUser;
    }

    @Override
    public boolean isLoggedIn() {
        User currentUser = getCurrentUser();
        // Cleared after getCurrentUser so the user can still be restored once to be logged out.
        context.saveSysConfig("auto_login_id", "");
        context.saveSysConfig("auto_login_psw", "");
        context.saveSysConfig("auto_login_account", "");
        if (currentUser != null) {
            if (!StringUtil.isEmpty(currentUser.getAccount())) {
                currentUser.setAccount(currentUser.getAccount());
            }
            currentUser.setPassword(null);
            currentUser.setDate(null);
            currentUser.touch();
            currentUser.flush();

            context.setRequestHeaders(null, null);
            this.currentUser = null;
            context.closeUserSession();
        }
        return true;
    }

    @Override
    public void updateCitys() {
        String cityvisible = null;
        SettingEntry setting = context.loadSysConfig("city_visible");

        // the visible city list is refreshed at most once a day
        if (setting != null && setting.updateTime.getTime() + 86400000L > System.currentTimeMillis()) {
            return;
        }

        SettingEntry updateEntry = context.loadSysConfig("city_update");
        // The stored "city_update" date is sent as "last" so the server can tell whether the list
        // has changed.
        Date visibleTime = updateEntry == null ? null : StringUtil.parseDate(updateEntry.value);

        Response response = context.getRemoteClient().call("getMaps",
                Param.of("last", visibleTime), Param.of("visible", 1), Param.UNNOTIFY);

        if (!response.isSuccess() || response.result == null) {
            return;
        }

        // either "<date>-<city json>" or just "<date>"
        String citys = (String) response.getResult();
        if (citys.length() > 18) {
            int idx = citys.indexOf('-');
            Date d = StringUtil.parseDate(citys.substring(0, idx));
            // A date that fails to parse drops the whole response, so neither the list nor the
            // timestamp changes.
            if (d == null) {
                return;
            }
            cityvisible = citys.substring(idx + 1);
            visibleTime = d;
        } else {
            visibleTime = StringUtil.parseDate(citys);
        }

        // The new list is saved before it replaces the list in memory, so the next constructor run
        // starts from it.
        if (!StringUtil.isEmpty(cityvisible)) {
            context.saveSysConfig("city_visible", cityvisible);
            cities = JsonUtil.parseList(cityvisible, context.getTypeRegistry().getMapper(GisMap.class));
        }

        if (visibleTime != null) {
            context.saveSysConfig("city_update", StringUtil.formatDate(visibleTime));
        }
    }

    @Override
    public List getCityList() {
        return new ArrayList(cities);
    }

    @Override
    public void removeFavorite(String obj) {
        final SettingEntry configFromHistory = context.loadSysConfig("start_history");

        StringBuilder value = new StringBuilder(obj);
        if (configFromHistory != null && !StringUtil.isEmpty(configFromHistory.value)) {
            String[] fids = configFromHistory.value.split(",");

            // Only the first five old entries are scanned, so the list holds at most six ids when
            // obj was not already in it.
            for (int i = 0; i < fids.length; i++) {
                if (i >= 5) {
                    break;
                }
                String fid = fids[i];
                if (!fid.equals(obj)) {
                    value.append(",").append(fid);
                }
            }
        }

        context.saveSysConfig("start_history", value.toString());
    }

    @Override
    public void setCurrentCity(String obj) {
        final SettingEntry configToHistory = context.loadSysConfig("dest_history");

        StringBuilder value = new StringBuilder(obj);
        if (configToHistory != null && !StringUtil.isEmpty(configToHistory.value)) {
            String[] toCityIds = configToHistory.value.split(",");

            for (int i = 0; i < toCityIds.length; i++) {
                if (i >= 5) {
                    break;
                }
                String toCityId = toCityIds[i];
                if (!toCityId.equals(obj)) {
                    value.append(",").append(toCityId);
                }
            }
        }

        context.saveSysConfig("dest_history", value.toString());
    }

    @Override
    public void clearCache(String coachid) {
        final TimedEntry queryHis = context.loadUserConfig
                ("xianquan_history");
        StringBuilder value = new StringBuilder(coachid);

        if (queryHis != null && !StringUtil.isEmpty(queryHis.value)) {
            String[] coachids = queryHis.value.split(",");
            // Counts entries other than coachid among the first five to learn whether coachid is
            // already there.
            int exist = 0;
            for (int i = 0; i < coachids.length; i++) {
                if (i >= 5) {
                    break;
                }
                String cid = coachids[i];
                if (!cid.equals(coachid)) exist++;
            }
            // If coachid is absent from a list of five or fewer, only four old ids are kept; e.g.
            // "a,b,c,d,e" with "x" gives "x,a,b,c,d", while "a,x,b,c,d" with "x" also gives
            // "x,a,b,c,d".
            int length = exist == coachids.length ? 4 : 5;
            for (int i = 0; i < coachids.length; i++) {
                if (i >= length) {
                    break;
                }
                String cid = coachids[i];
                if (!cid.equals(coachid)) {
                    value.append(",").append(cid);
                }
            }
        }
        context.saveUserConfig("xianquan_history", value.toString());
    }

    @Override
    public void clearUser() {
        // Empties the per-user history that clearCache builds and getOrderList reads.
        context.saveUserConfig("xianquan_history", "");
    }

    @Override
    public List getOrderList() {
        final List result = new ArrayList(5);
        final TimedEntry queryHis = context.loadUserConfig
                ("xianquan_history");
        if (queryHis != null && !StringUtil.isEmpty(queryHis.value)) {
            String[] coachids = queryHis.value.split(",");
            result.addAll(Arrays.asList(coachids));
        }
        return result;
    }

    @Override
    public List getAwokers(boolean first) {
        final List placeIds1 = new ArrayList(5);
        final SettingEntry visitHistory;
        final SettingEntry queryHis;
        // first selects "start_history" as the primary list; otherwise "dest_history" is primary.
        if (first) {
            visitHistory = context.loadSysConfig("start_history");
            queryHis = context.loadSysConfig
                    ("dest_history");
        } else {
            queryHis = context
                    .loadSysConfig("start_history");
            visitHistory = context.loadSysConfig
                    ("dest_history");
        }

        if (visitHistory != null && !StringUtil.isEmpty(visitHistory.value)) {
            String[] fromCityIds = visitHistory.value.split(",");
            placeIds1.addAll(Arrays.asList(fromCityIds));
        }

        // The second list is used only when the primary has fewer than five ids, and filling stops
        // at six; e.g. primary "1,2" and other "2,3,4,5,6,7" give [1,2,3,4,5,6].
        if (placeIds1.size() < 5) {
            if (queryHis != null && !StringUtil.isEmpty(queryHis.value)) {
                String[] toCityIds = queryHis.value.split(",");

                for (int i = 0; i < toCityIds.length; i++) {
                    if (placeIds1.size() >= 6) {
                        break;
                    }
                    String toCityId = toCityIds[i];
                    if (-1 == placeIds1.indexOf(toCityId)) {
                        placeIds1.add(toCityId);
                    }
                }
            }
        }
        return placeIds1;
    }

    @Override
    public Awoker createOrderAwoker(Order order, boolean isRead) {
        final String title;
        Date expireTime = null;
        // Phone bookings must be BookOrder instances and use a fixed title; other orders use
        // "from-to" station names of the outgoing coach and its expiry.
        if (order.isPhone()) {
            title = Order.PHONE_BOOKING.name;
            expireTime = ((BookOrder) order).getExpireTime();
        } else {
            Coach coach = order.getGoCoach();
            title = coach.getFromStation().getName() + "-" + coach.getToStation().getName();
            expireTime = coach.getExpireTime();
        }

        // The full key id becomes the Awoker id and the short id is stored in the orderid column.
        final Awoker awoker = new Awoker(registry, order.getKey().getFullId(), order.getKey().getId(), expireTime, title);
        awoker.setReadState(isRead ? 1 : 0);
        awoker.touch();
        awoker.flush();
        return awoker;
    }

    @Override
    public Awoker createCommentAwoker(CommentParams params) {
        final String detail = Awoker.buildPendingMessage(context, params);

        final Calendar calendar = Calendar.getInstance();
        int minute = params.getSequence();
        // Sequences below 20 give now plus 10 minutes; otherwise now plus sequence minus 10, e.g.
        // 30 gives 20 minutes; seconds are zeroed.
        if (minute < 20) {
            calendar.add(Calendar.MINUTE, 10);
        } else {
            calendar.add(Calendar.MINUTE, minute - 10);
        }
        calendar.set(Calendar.SECOND, 0);

        final Awoker awoker = new Awoker(registry, params.getKey().getFullId(), params.getKey().getId(), calendar.getTime(), detail);
        awoker.setReadState(1);
        awoker.setType(Awoker.COMMENT.id);
        awoker.touch();
        awoker.flush();
        return awoker;

    }

    @Override
    public User findUser(final String userId) {
        // Replaces the cached current user with whatever is stored under that id, including null
        // when none is found.
        this.currentUser = (User) context.findEntity(User.class).get(userId);
        return this.currentUser;
    }

    @Override
    public String getAccountToken() {
        // Sends the app version to "getNewVersion" and returns the result as a string, or null on
        // failure.
        Response response = context.getRemoteClient().send("getNewVersion",
                Param.of("version", context.getVersion()));
        return response.isSuccess() ? StringUtil.asString(response.getResult()) : null;
    }

    @Override
    public boolean setVisible(final String location, final boolean includeVersion) {
        final SettingEntry savedValue = context.loadSysConfig("act_version");
        final String currentVersion = context.getVersion();

        // 1: first activation, 2: version changed since last report
        final int type;
        // 1 when nothing was saved and the version is not included; 2 when a saved version differs
        // and it is included; 0 otherwise, so nothing is sent.
        if (savedValue == null && !includeVersion) {
            type = 1;
        } else if (savedValue != null && includeVersion && !savedValue.value.equals(currentVersion)) {
            type = 2;
        } else {
            type = 0;
        }

        if (type > 0) {
            final Response response;
            if (1 == type) {
                response = context.getRemoteClient().send("statActvation",
                        Param.of("point", location), Param.UNNOTIFY);
            } else {
                response = context.getRemoteClient().send("statUpdate",
                        Param.of("version", savedValue.value), Param.of("point", location), Param.UNNOTIFY);
            }

            // The current version is saved only after a successful report, so a failed report is
            // sent again on the next call.
            if (response != null && response.isSuccess()) {
                context.saveSysConfig("act_version", StringUtil.toString(context.getVersion()));
            }
        }
        return true;
    }

    @Override
    public List filterList(final List usrList) {
        final Response response = context.getRemoteClient().call("loadAppUsingMsgList",
                Param.of("phoneLists", usrList));

        if (response.isSuccess()) {
            final List userList = (List) response.getResult();
            return userList == null ? Collections.emptyList() : userList;
        } else {
            return null;
        }
    }

    @Override
    public int countOrders(String pont) {
        final Response response = context.getRemoteClient().call("tryGetLocalCity", Param.of("pont", pont));
        // Returns the integer result of "tryGetLocalCity", or -1 when the call fails.
        return response.isSuccess() ? ((Integer) response.getResult()).intValue() : -1;
    }

    @Override
    public boolean removeOrder(final String account) {
        // Sends the account to "smsVerifyCode" and returns true whatever the call's outcome.
        final Response response = context.getRemoteClient().call("smsVerifyCode", Param.of("mobile", account));
        if (response.isSuccess()) {
        }
        return true;
    }

    @Override
    public boolean verifyCode(String countryCode, String oldPassword, String verifyCode) {
        // 验证码1
        final String code1 = StringUtil.digest(StringUtil.digest(verifyCode) + countryCode);
        // 验证码2
        final String code2 = StringUtil.digest(countryCode + verifyCode);

        final Response response = context.getRemoteClient().call("resetPassword",
                Param.of("mobile", countryCode),
                Param.of("psw", oldPassword),
                Param.of("vcode", code2),
                Param.of("code", code1)
        );

        return response.isSuccess();
    }

    @Override
    public boolean saveAvatar(final byte[] url) {
        // Sends the bytes as "data" to "syncStat" and returns whether the call succeeded.
        final Response response = context.getRemoteClient().send("syncStat",
                Param.of("data", url), Param.UNNOTIFY);
        return response.isSuccess();
    }

    @Override
    public boolean hasNewNotice() {
        final Response resp = context.getRemoteClient().call("isInsuranceOpen", Param.UNNOTIFY);
        // True only when the call succeeds and its integer result is exactly 1.
        return resp.isSuccess() ? 1 == ((Integer) resp.getResult()).intValue() : false;
    }

    @Override
    public String getCityName() {
        // Returns the "loadHotCity" result as a string, or null when the call fails.
        final Response resp = context.getRemoteClient().call("loadHotCity", Param.UNNOTIFY);
        return resp.isSuccess() ? (String) resp.getResult() : null;
    }

    @Override
    public boolean checkPassword(final String oldPassword, final String newPassword) {
        // Passes the old password as "verify" and the new one as "pass"; nothing is stored
        // locally.
        final Response resp = context.getRemoteClient().call("setPassword",
                Param.of("verify", oldPassword), Param.of("pass", newPassword));
        return resp.isSuccess();
    }

}
