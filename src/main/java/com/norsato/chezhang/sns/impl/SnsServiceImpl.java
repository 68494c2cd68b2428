/*
 * Implements SnsService by combining two kinds of work: remote calls made through the data
 * source's invoker, and queries and updates on locally stored chat records, consult talks and
 * system messages read through ResultPage cursors. Remote wrappers mostly follow one pattern: a
 * failed Response gives null (or -1 or false), and a successful call with a null list result gives
 * an empty list. poll fetches push messages and saves the type stamp of the newest one, so the
 * next poll resumes from there. The pushMsgTo... methods turn a push into a local record and flush
 * it. The inner SnsDiImpl owns persisters and name-keyed mapper registrations, and the Mapper
 * classes convert between Mapped field maps and domain objects.
 */
package com.norsato.chezhang.sns.impl;

import android.content.Context;

import com.norsato.SysConfig;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.Fans;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.sns.PromoXianQuan;
import com.norsato.chezhang.sns.RecommendXianQuan;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.XianQuanRule;
import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.sns.message.AppealReply;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.sns.message.PushMessages;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.sns.params.AppealParams;
import com.norsato.chezhang.sns.params.ChatParams;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.sns.params.ConsultParams;
import com.norsato.chezhang.sns.params.RouteInNeed;
import com.norsato.chezhang.sns.params.RouteTemplate;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.traffic.GroupResource;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserConfig;
import com.norsato.mobile.persistence.SqliteResultPage;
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
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.util.Misc;
import com.norsato.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service entry point shared by callers; all state lives in the data source and in the single
 * SnsDiImpl built by the constructor, so instances hold no caches of their own.
 */
public class SnsServiceImpl implements SnsService {
    public static final Logger _Logger = LoggerFactory.getLogger(SnsServiceImpl.class);
    /**
     * Source of the invoker for remote calls, the persisters for local tables, the mapper set and
     * the user/system config used for poll timestamps; every method in this file goes through it.
     */
    DataSource m_DataSource;
    /**
     * Helper passed into every constructed domain object (ChatRecord, ConsultTalk, RouteGroup and
     * others) and used for persister lookups; its field initializers create persisters when it is
     * built.
     */
    SnsDiImpl m_Di;

    /**
     * The data source must be assigned before the SnsDiImpl is created, because SnsDiImpl's field
     * initializers and constructor read m_DataSource at once to create persisters and register
     * mappers; swapping these two lines would make them see null.
     */
    public SnsServiceImpl(DataSource dataSource) {
        this.m_DataSource = dataSource;
        this.m_Di = new SnsDiImpl();
    }

    /**
     * Doubles each single quote so a value can sit inside a quoted literal in the search strings
     * built below, for example O'Neil becomes O''Neil; a null argument gives null, which string
     * concatenation then writes as the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    <E> List<E> fromMappedList(Object objArray) {
        // Turns an array of Variants, each wrapping a SerializeMapped, into domain objects by
        // finding a mapper through the nested object's metadata name, which is why SnsDiImpl
        // registers mappers under names such as RouteGroup and PushMessage. A non-array or null
        // argument gives null, a zero-length array gives an immutable empty list, and a name
        // without a registered mapper stops the whole conversion with NoSuchElementException.
        List<E> ls;
        if (objArray != null && objArray.getClass().isArray()) {
            Object[] array = (Object[]) objArray;
            if (array.length == 0) {
                // The shared empty list is immutable, so callers must not add to it.
                ls = Collections.emptyList();
            } else {
                ls = new ArrayList<E>(array.length);
                for (int i = 0; i < array.length; i++) {
                    // Each element is cast directly; an element that is not a Variant holding a
                    // SerializeMapped fails with ClassCastException.
                    SerializeMapped nextMapped = (SerializeMapped) ((Variant) array[i]).getObject();
                    // The lookup is by name rather than by class, so one list can hold objects of
                    // different kinds as long as each name is registered.
                    Mapper<?> mapper = this.m_DataSource.getMappers().getMapper(nextMapped.getMetadata().getName());
                    if (mapper == null) {
                        throw new NoSuchElementException("没有合适的映射器：" + nextMapped.getMetadata());
                    }
                    // The unchecked cast to E is not checked at runtime here; a mismatch shows up
                    // only when the caller reads an element.
                    ls.add((E) mapper.fromMapped(nextMapped));
                }
            }
        } else {
            ls = null;
        }
        return ls;
    }

    /**
     * Loads every stored system message newest first into a list; returns null when no persister
     * is registered for SystemMessage and an empty list when the search gives no page.
     */
    @Override
    public List<SystemMessage> listSystemMessages() {
        List<SystemMessage> list = null;

        Persister<SystemMessage> sps = this.m_Di.getPersister(SystemMessage.class);
        if (sps != null) {
            // The always-true condition only exists so the string can carry an ORDER BY; no rows
            // are filtered.
            ResultPage<SystemMessage> rp = sps.search("1==1 ORDER BY send_time DESC");
            if (rp != null) {
                // Integer.MAX_VALUE as the limit reads every row, and the cursor is closed only
                // after the rows have been copied into the list.
                list = AbstractResultPage.toList(rp, Integer.MAX_VALUE);
                SqliteResultPage.closeCursor(rp);
            } else {
                list = Collections.emptyList();
            }
        }
        return list;
    }

    /**
     * Cap shared by loadAssistantMessages and ureadConsultTalkCount so the unread count never
     * exceeds the number of talks the assistant view loads.
     */
    private final int ASSISTANTMESSAGES_COUNT = 40;
    /**
     * Returns up to 40 of the newest consult talks that are not of type 4, oldest first, dropping
     * comment-type talks older than one day; returns null when the persister or result page is
     * missing.
     */
    @Override
    public List<ConsultTalk> loadAssistantMessages() {
        // Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
        final long oneday=24*60*60*1000;
        long cur = System.currentTimeMillis();
        Persister<ConsultTalk> cps = this.m_Di.getPersister(ConsultTalk.class);
        if (cps != null) {
            Calendar cd = Calendar.getInstance();
            cd.add(Calendar.DAY_OF_MONTH, -1);
            // Newest first, so the 40-row cap in toList keeps the most recent talks.
            ResultPage<ConsultTalk> rp = cps.search("NOT type = 4 ORDER BY create_time DESC");
            if (rp != null) {
                List<ConsultTalk> list = AbstractResultPage.toList(rp, ASSISTANTMESSAGES_COUNT);
                SqliteResultPage.closeCursor(rp);
                List<ConsultTalk> list1 = new ArrayList<ConsultTalk>(list.size());
                for (final ConsultTalk ct : list) {
                    if (ct != null) {
                        // A comment talk created at 10:00 yesterday is kept until 10:00 today: its
                        // create time plus 86,400,000 ms must be at or after the current time;
                        // talks of other types are kept whatever their age.
                        if(ct.isType(ConsultTalk.TYPE_COMMENT)){
                            // getCreateTime is read without a null check, so a comment talk must
                            // carry a create time.
                            long fcreateTime =ct.getCreateTime().getTime();
                            if(fcreateTime+oneday>=cur)
                                list1.add(ct);
                        }else{
                            list1.add(ct);
                        }
                    }
                }
                // The rows were read newest first; reversing gives display order, oldest at index
                // 0 and newest last.
                Collections.reverse(list1);
                return list1;
            }
        }
        return null;
    }

    /**
     * Marks every stored consult talk that is unread and not of type 4 as read, stamping and
     * flushing each one individually.
     */
    @Override
    public void markConsultTalkReaded() {
        Persister<ConsultTalk> cps = this.m_Di.getPersister(ConsultTalk.class);
        if (cps != null) {
            ResultPage<ConsultTalk> rp = cps.search("NOT type = 4 and readed = 0 ORDER BY create_time DESC");
            // No result page means nothing to update and no cursor to close.
            if (rp == null) return;
            // Pages through the whole result: each outer pass moves to the page after the current
            // one and the inner loop walks its rows, ending when gotoPage reports there is no
            // further page.
            while (rp.gotoPage(rp.getPage() + 1)) {
                while (rp.hasNext()) {
                    final ConsultTalk ct = rp.next();
                    if (ct != null) {
                        // The query already selects readed = 0; the check repeats it per row so a
                        // row changed during the walk is not stamped again.
                        if (ct.getReaded() == 0) {
                            // The timestamp is set before flush so the stored row carries the time
                            // of this change.
                            ct.beReaded();
                            ct.markTimestamp();
                            ct.flush();
                        }
                    }
                }
            }
            SqliteResultPage.closeCursor(rp);
        }
    }

    /**
     * Sends the consult content to the remote createCSCheckTalk call and returns the talk the
     * server sends back, or null when the call fails; nothing is stored locally here.
     */
    @Override
    public ConsultTalk askForAssistant(ConsultParams params) {
        Response res = m_DataSource.getInvoker().invoke("createCSCheckTalk", Parameter.valueOf("content", params.getContent()));
        return res.isSuccess() ? (ConsultTalk) res.getResult() : null;
    }

    /**
     * Remote route-group search by type, point and destination; null means the call failed, while
     * an empty list means it succeeded with no groups.
     */
    @Override
    public List<RouteGroup> searchChiefRoutes(int type, String point, String dest) {
        Response res = m_DataSource.getInvoker().invoke("searchChiefRoute", Parameter.valueOf("type", type), Parameter.valueOf("point", point), Parameter.valueOf("dest", dest));
        List<RouteGroup> result = null;
        if (res.isSuccess()) {
            result = (List<RouteGroup>) res.getResult();
            if (result == null) {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Sends the template's name, start and end stations, price and stay stations as a recommended
     * route; the result is only whether the call succeeded.
     */
    @Override
    public boolean createRecommRoute(RouteTemplate template) {
        Response res = m_DataSource.getInvoker().invoke("createRecommRoute", Parameter.valueOf("name", template.getName()), Parameter.valueOf("start", template.getStStation()), Parameter.valueOf("dest", template.getEndStation()), Parameter.valueOf("price", template.getPrice()), Parameter.valueOf("stay_stations", template.getStayStations()));
        return res.isSuccess();
    }

    /**
     * Reports a wanted route; the template's serve line is sent under the parameter name phone and
     * its in-need text as content.
     */
    @Override
    public boolean routeFeedback(RouteInNeed routeInNeed) {
        Response res = m_DataSource.getInvoker().invoke("routeGroupMsgFeedback", Parameter.valueOf("dest", routeInNeed.getEndStation()), Parameter.valueOf("start", routeInNeed.getStStation()), Parameter.valueOf("phone", routeInNeed.getServeLine()), Parameter.valueOf("content", routeInNeed.getInNeed()));
        return res.isSuccess();
    }

    /**
     * Route groups the current user has attended, using the null-on-failure, empty-on-null-result
     * convention.
     */
    @Override
    public List<RouteGroup> getAttendedGroups() {
        Response res = m_DataSource.getInvoker().invoke("attendedGroups");
        List<RouteGroup> result = null;
        if (res.isSuccess()) {
            result = (List<RouteGroup>) res.getResult();
            if (result == null) result = Collections.emptyList();
        }
        return result;
    }

    @Override
    public List<StationInRoute> getAttendedStations() {
        return null;
    }

    /**
     * Fetches one route group by id; null on a failed call. attendRouteGroup calls the same remote
     * method with an extra toAttend parameter.
     */
    @Override
    public RouteGroup loadRouteGroup(String id) {
        Response res = m_DataSource.getInvoker().invoke("loadRouteGroup", Parameter.valueOf("id", id));
        return res.isSuccess() ? (RouteGroup) res.getResult() : null;
    }

    /**
     * Sends free-text feedback about the route group with the given id and reports only success.
     */
    @Override
    public boolean routeInfoFeedback(String id, String content) {
        Response res = m_DataSource.getInvoker().invoke("routeInfoFeedback", Parameter.valueOf("id", id), Parameter.valueOf("content", content));
        return res.isSuccess();
    }

    /**
     * Remote chiefRoute call with a point and a list of history entries; the same method name is
     * called by chiefRoutes(int) with only a page, and the two return different element types.
     */
    @Override
    public List<GroupResource> chiefRoutes(String point, List<String> historys) {
        Response res = m_DataSource.getInvoker().invoke("chiefRoute", Parameter.valueOf("point", point), Parameter.valueOf("historys", historys));
        List<GroupResource> result = null;
        if (res.isSuccess()) {
            result = (List<GroupResource>) res.getResult();
            if (result == null) {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Builds a new, unflushed chat record whose id is the current Date's toString text; nothing is
     * written until the caller flushes it.
     */
    @Override
    public ChatRecord addChatMessage() {
        return new ChatRecord(m_Di, new Date().toString());
    }

    /**
     * Long-polls for push messages newer than the stored peer, group and broadcast stamps, with ms
     * set to 100 and Parameter.UNNOTIFY passed. Returns null on failure, an empty list for a null
     * or unrecognised result, and otherwise the messages, after saving the stamp of the last one.
     */
    @Override
    public List<PushMessage> poll() {
        // Each get...Time call reads its stored value or a fallback based on the clock, so the
        // very first poll sends clock-based stamps.
        Response res = m_DataSource.getInvoker().longPoll(Parameter.valueOf("pts", getLastPeerTime()), Parameter.valueOf("gts", getLastGroupTime()), Parameter.valueOf("bts", getLastBroadcastTime()), Parameter.valueOf("ms", 100), Parameter.UNNOTIFY);
        List<PushMessage> list = null;
        if (res.isSuccess()) {
            Object o = res.getResult();
            if (o == null) {
                list = Collections.emptyList();
            } else {
                PushMessage p;
                // A single push arrives as one PushMessage and is wrapped in a one-element list;
                // several arrive as a PushMessages container built by MapperPushMessages.
                if (o instanceof PushMessage) {
                    p = (PushMessage) res.getResult();
                    list = Collections.singletonList(p);
                } else if (o instanceof PushMessages) {
                    list = ((PushMessages) o).list;
                } else {
                    // Any other result type returns immediately, so no timestamp is updated for
                    // it.
                    return Collections.emptyList();
                }
                // Only the last element updates a stamp, and only the stamp matching its own type;
                // for example a batch ending in a group message advances the group stamp while the
                // peer and broadcast stamps stay as they were.
                if (!list.isEmpty()) updateTime(list.get(list.size() - 1));
            }
        }
        return list;
    }

    /**
     * Routes the push's type stamp to the matching setter: broadcast, group or peer. Pushes of any
     * other type, or null, change nothing.
     */
    private void updateTime(PushMessage push) {
        if (push != null) {
            if (push.isType(PushMessage.TYPE_BROADCAST)) {
                setLastBroadcastTime(push.getTypeStamp());
            } else if (push.isType(PushMessage.TYPE_GROUP)) {
                setLastGroupTime(push.getTypeStamp());
            } else if (push.isType(PushMessage.TYPE_PEER)) {
                setLastPeerTime(push.getTypeStamp());
            }
        }
    }

    /**
     * Reads the peer stamp from user config key last_peer. When it is absent or empty the fallback
     * is the current milliseconds masked to the low eight bits, a value from 0 to 255. A stored
     * value that is not a number throws NumberFormatException from Long.valueOf.
     */
    @Override
    public Long getLastPeerTime() {
        long last = 0L;
        last = System.currentTimeMillis() & 0xFF;
        UserConfig sysc = m_DataSource.getUserConfig("last_peer");
        if (sysc != null && !Misc.isEmpty(sysc.value)) {
            last = Long.valueOf(sysc.value);
        }
        Long typeTimeStamp = last;
        return typeTimeStamp;
    }

    @Override
    public void setLastPeerTime(long typeTimeStamp) {
        m_DataSource.setUserConfig("last_peer", String.valueOf(typeTimeStamp));
    }

    /**
     * Reads the group stamp from user config key last_group, falling back to the full current time
     * in milliseconds when nothing is stored.
     */
    @Override
    public Long getLastGroupTime() {
        long last = 0L;
        last = System.currentTimeMillis();
        UserConfig sysc = m_DataSource.getUserConfig("last_group");
        if (sysc != null && !Misc.isEmpty(sysc.value)) {
            last = Long.valueOf(sysc.value);
        }
        Long typeTimeStamp = last;
        return typeTimeStamp;
    }

    @Override
    public void setLastGroupTime(long typeTimeStamp) {
        m_DataSource.setUserConfig("last_group", String.valueOf(typeTimeStamp));
    }

    /**
     * Unlike the peer and group stamps, the broadcast stamp lives in system config under
     * last_broadcast rather than user config; the fallback is the current time in milliseconds.
     */
    @Override
    public Long getLastBroadcastTime() {
        long last = 0L;
        last = System.currentTimeMillis();
        SysConfig sysc = m_DataSource.getSystemConfig("last_broadcast");
        if (sysc != null && !Misc.isEmpty(sysc.value)) {
            last = Long.valueOf(sysc.value);
        }
        Long typeTimeStamp = last;
        return typeTimeStamp;
    }

    @Override
    public void setLastBroadcastTime(long typeTimeStamp) {
        // Writes to system config, matching where getLastBroadcastTime reads.
        m_DataSource.setSystemConfig("last_broadcast", String.valueOf(typeTimeStamp));
    }

    /**
     * Returns at most the 20 newest chat records of one route group in oldest-first order, or null
     * when the search gives no page. The persister is used without a null check, so ChatRecord
     * must already have one.
     */
    @Override
    public List<ChatRecord> listChatMessage(String groupId) {
        List<ChatRecord> list = null;
        ResultPage<ChatRecord> rp = m_Di.getPersister(ChatRecord.class).search("route_group = '" + escapeLiteral(groupId) + "' ORDER BY create_time ASC");
        if (rp != null) {
            list = AbstractResultPage.toList(rp, Integer.MAX_VALUE);
            SqliteResultPage.closeCursor(rp);
            // The full group history is loaded and then trimmed: with 35 records the result is
            // subList(15, 35), the last 20; with 12 records all 12 are kept.
            if (list.size() >= 20) list = list.subList(list.size() - 20, list.size());
        }
        return list;
    }

    /**
     * Unread chat records in a group written by anyone other than the given user, oldest first;
     * empty rather than null when the persister or result page is missing.
     */
    @Override
    public List<ChatRecord> unReadChatMessage(String groupId, String user) {
        List<ChatRecord> list = null;
        Persister<ChatRecord> cps = m_DataSource.getPersister(ChatRecord.class);
        if (cps == null) {
            list = Collections.emptyList();
        } else {
            // Both values are quoted literals passed through escapeLiteral; the condition also
            // needs readed=0 to match.
            ResultPage<ChatRecord> rp = cps.search("route_group = '" + escapeLiteral(groupId) + "'and user !='" + escapeLiteral(user) + "' and readed=0 ORDER BY create_time ASC");
            if (rp != null) {
                list = AbstractResultPage.toList(rp, Integer.MAX_VALUE);
                SqliteResultPage.closeCursor(rp);
            } else {
                list = Collections.emptyList();
            }
        }
        return list;
    }

    /**
     * Marks all unread chat records of a group as read and returns true when there were any before
     * the update; false also covers a missing persister or page.
     */
    @Override
    public boolean setAllChatMessageReaded(String groupId) {
        boolean result = false;
        Persister<ChatRecord> cps = m_DataSource.getPersister(ChatRecord.class);
        if (cps != null) {
            ResultPage<ChatRecord> rp = cps.search("route_group = '" + escapeLiteral(groupId) + "' and readed=0 ORDER BY create_time ASC");
            if (rp != null) {
                // The count is taken before the walk, since rows updated in the loop would no
                // longer match readed=0.
                if (rp.getCount() > 0) result = true;
                // Same paging walk as markConsultTalkReaded: advance one page at a time until
                // gotoPage fails, visiting every row on each page.
                while (rp.gotoPage(rp.getPage() + 1)) {
                    while (rp.hasNext()) {
                        final ChatRecord rc = rp.next();
                        if (rc != null) {
                            rc.beReaded();
                            // Unlike the consult-talk walk, no timestamp is set before flush here.
                            rc.flush();
                        }
                    }
                }
                SqliteResultPage.closeCursor(rp);
            }
        }
        return result;
    }

    /**
     * Fetches a chat record remotely and refreshes it locally; when the call succeeds but returns
     * nothing, the record is read from the local chat persister. A failed call returns null
     * without consulting local storage.
     */
    @Override
    public ChatRecord loadChatRecord(String id) {
        Response res = m_DataSource.getInvoker().invoke("loadChatRecord", Parameter.valueOf("id", id));
        ChatRecord result = null;
        if (res.isSuccess()) {
            result = (ChatRecord) res.getResult();
            if (result == null) {
                // psChatMessage is only set by updatePersister, so updateRegisterPersister must
                // have run before this fallback is reached.
                result = m_Di.psChatMessage.get(id);
            }
            if (result != null) {
                // The author is stamped and flushed before the record, so the stored record refers
                // to an author that has already been saved.
                if (result.getAuthor() != null) {
                    result.getAuthor().markTimestamp();
                    result.getAuthor().flush();
                }
                result.markTimestamp();
                result.flush();
            }
        }
        return result;
    }

    /**
     * Converts a group push into a flushed chat record that reuses the push's persistence id. The
     * push's reference becomes the route group, and its content becomes either an image or text.
     */
    @Override
    public ChatRecord pushMsgToChatRecord(PushMessage pushMsg) {
        String id = pushMsg.getPersistenceId().getId();
        ChatRecord record = new ChatRecord(m_Di, id);
        record.setCreateTime(pushMsg.getSendTime());
        record.setRouteGroup(pushMsg.getReference());
        // If the content parses as a declared UniteId it is treated as an image reference; any
        // other text is stored as message content.
        UniteId uid=UniteId.valueOf(pushMsg.getContent());
        if(uid.isDeclareType()){
            record.setImage(pushMsg.getContent());
        }else{
            record.setContent(pushMsg.getContent());
        }
        String from;
        // The sender keeps only the text after the first $; for example abc$42 gives 42, and a
        // sender without $ is used unchanged.
        int index = pushMsg.getFrom().indexOf("$");
        if (-1 == index) from = pushMsg.getFrom();
        else {
            from = pushMsg.getFrom().substring(index + 1);
        }
        record.setFrom(from);
        record.setType(ChatRecord.TYPE_PUSH.id);
        record.markTimestamp();
        record.flush();
        return record;
    }

    /**
     * Stores a push as a system message unless one with the same ordinal already exists. Returns
     * true only in that already-stored case; a newly stored message, or any exception along the
     * way, yields false.
     */
    @Override
    public boolean pushMsgToSystemMsg(PushMessage pushMsg) {
        boolean b=false;
        try {
            // Looked up by the ordinal part of the push id, but a new message is created with the
            // full id string; getPersister is dereferenced directly, so a missing persister ends
            // in the swallowed exception.
            SystemMessage sm = m_DataSource.getPersister(SystemMessage.class).get(pushMsg.getPersistenceId().getOrdinal());
            if (sm != null) {
                b=true;
            } else {
                sm = new SystemMessage(m_Di, pushMsg.getPersistenceId().getId());
                sm.setTitle(pushMsg.getContent());
                sm.setSubject(pushMsg.getSubject());
                sm.setSendTime(pushMsg.getSendTime());
                sm.setReference(pushMsg.getReference());
                sm.setFrom(pushMsg.getFrom());
                sm.setReaded(0);
                sm.setType(pushMsg.getTypeItem().id);
                // For a feedback reply the title is replaced with a fixed label and the push
                // content moves into the reference field, overwriting the reference copied two
                // lines above.
                if (sm.isType(PushMessage.TYPE_FEEDBACK_RELPY.id)) {
                    sm.setTitle("反馈回复~");
                    sm.setReference(pushMsg.getContent());
                }
                sm.markTimestamp();
                sm.flush();
            }
        } catch (Exception e) {
        }
          // Exceptions from lookup or flush are caught without logging, leaving the result false.
          return b;
    }

    /**
     * Counts unread system messages in local storage; 0 when the persister or result page is
     * missing.
     */
    @Override
    public int ureadSystemMsgCount() {

        Persister<SystemMessage> srp = m_DataSource.getPersister(SystemMessage.class);
        if (srp != null) {
            ResultPage<SystemMessage> rp = srp.search("readed = 0 ORDER BY send_time DESC");
            if (rp != null) {
                int count=rp.getCount();
                SqliteResultPage.closeCursor(rp);
                return count;
            }
        }
        return 0;
    }

    /**
     * Remote count of conductors; -1 signals a failed call, so callers can tell it apart from a
     * real count of 0.
     */
    @Override
    public int loadConductorCount() {
        Response res = m_DataSource.getInvoker().invoke("loadConductorCount");
        return res.isSuccess() ? (Integer) res.getResult() : -1;
    }

    /**
     * Creates an empty consult talk with the caller's id; it is not flushed, so nothing is stored
     * until the caller fills and flushes it.
     */
    @Override
    public ConsultTalk createNativeTalk(String id) {
        ConsultTalk ct = new ConsultTalk(m_Di, id);
        return ct;
    }

    /**
     * Stores a reply push as an unread consult talk: id from the push, reference as the consult,
     * content as image or text by the UniteId check. Returns true once flushed.
     */
    @Override
    public boolean pushMsgToConsultTalk(PushMessage pushMsg) {
        ConsultTalk ct = new ConsultTalk(m_Di, pushMsg.getPersistenceId().getId());
        UniteId uid=UniteId.valueOf(pushMsg.getContent());
        if(uid.isDeclareType()){
            ct.setImage(pushMsg.getContent());
        }else{
            ct.setContent(pushMsg.getContent());
        }
        ct.setCreateTime(pushMsg.getSendTime());
        ct.setConsult(pushMsg.getReference());
        ct.setReaded(0);
        ct.setType(ConsultTalk.TYPE_RELPY.id);
        ct.markTimestamp();
        ct.flush();
        return true;
    }

    /**
     * Stores an order-change push as an unread consult talk. The push reference becomes a
     * one-element command object id array, and the order-detail command is attached only when that
     * reference is non-empty, so an empty reference leaves the command unset.
     */
    @Override
    public boolean pushOrderMsgToConsultTalk(PushMessage pushMsg) {
        ConsultTalk ct = new ConsultTalk(m_Di, pushMsg.getPersistenceId().getId());
        UniteId uid=UniteId.valueOf(pushMsg.getContent());
        if(uid.isDeclareType()){
            ct.setImage(pushMsg.getContent());
        }else{
            ct.setContent(pushMsg.getContent());
        }
        ct.setCreateTime(pushMsg.getSendTime());
        final String[] orderId = new String[]{pushMsg.getReference()};
        ct.setCommandObjectId(orderId);
        ct.setReaded(0);
        ct.setType(ConsultTalk.TYPE_ORDDR_CHANGE.id);
        if (!Misc.isEmpty(pushMsg.getReference())) ct.setCommand(ConsultTalk.CMD_ORDER_DETAIL.id);
        ct.markTimestamp();
        ct.flush();
        return true;
    }

    /**
     * Stores a get-ticket push as an unread consult talk with its content and send time; unlike
     * the order variants it sets no consult, command or command object id.
     */
    @Override
    public boolean pushGetTicketMsgToConsultTalk(PushMessage pushMsg) {
        ConsultTalk ct = new ConsultTalk(m_Di, pushMsg.getPersistenceId().getId());
        UniteId uid=UniteId.valueOf(pushMsg.getContent());
        if(uid.isDeclareType()){
            ct.setImage(pushMsg.getContent());
        }else{
            ct.setContent(pushMsg.getContent());
        }
        ct.setCreateTime(pushMsg.getSendTime());
        final String[] orderId = new String[]{pushMsg.getReference()};
        ct.setReaded(0);
        ct.setType(ConsultTalk.TYPE_GET_TICKET.id);
        ct.markTimestamp();
        ct.flush();

        return true;
    }

    /**
     * Same as pushOrderMsgToConsultTalk except the stored type is the order-token type; the
     * order-detail command again depends on a non-empty reference.
     */
    @Override
    public boolean pushOrderTokenToConsultTalk(PushMessage pushMsg) {
        ConsultTalk ct = new ConsultTalk(m_Di, pushMsg.getPersistenceId().getId());
        UniteId uid=UniteId.valueOf(pushMsg.getContent());
        if(uid.isDeclareType()){
            ct.setImage(pushMsg.getContent());
        }else{
            ct.setContent(pushMsg.getContent());
        }
        ct.setCreateTime(pushMsg.getSendTime());
        final String[] orderId = new String[]{pushMsg.getReference()};
        ct.setCommandObjectId(orderId);
        ct.setReaded(0);
        ct.setType(ConsultTalk.TYPE_ORDER_TOKEN.id);
        if (!Misc.isEmpty(pushMsg.getReference())) ct.setCommand(ConsultTalk.CMD_ORDER_DETAIL.id);
        ct.markTimestamp();
        ct.flush();
        return true;
    }

    /**
     * Stores a carrier push as an unread consult talk linked to the push reference and returns the
     * stored talk rather than a boolean.
     */
    @Override
    public ConsultTalk pushMsgToCarrierConsultTalk(PushMessage pushMsg) {
        ConsultTalk ct = new ConsultTalk(m_Di, pushMsg.getPersistenceId().getId());
        UniteId uid=UniteId.valueOf(pushMsg.getContent());
        if(uid.isDeclareType()){
            ct.setImage(pushMsg.getContent());
        }else{
            ct.setContent(pushMsg.getContent());
        }
        ct.setCreateTime(pushMsg.getSendTime());
        ct.setConsult(pushMsg.getReference());
        ct.setReaded(0);
        ct.setType(ConsultTalk.TYPE_CARRIER.id);
        ct.markTimestamp();
        ct.flush();
        return ct;
    }

    /**
     * Builds comment parameters bound to this service's helper so they can later be saved through
     * the CommentParams persister.
     */
    @Override
    public CommentParams createCommentParams(String id) {
        return new CommentParams(m_Di, id);
    }

    /**
     * Remote link text for the rules page, or null on failure.
     */
    @Override
    public String loadRuleLink() {
        Response res = m_DataSource.getInvoker().invoke("loadRuleLink");
        return res.isSuccess() ? (String) res.getResult() : null;
    }

    /**
     * Counts unread consult talks in local storage, capped at 40. This query does not exclude type
     * 4, unlike the assistant list.
     */
    @Override
    public int ureadConsultTalkCount() {
        Persister<ConsultTalk> crp = m_DataSource.getPersister(ConsultTalk.class);
        if (crp != null) {
            ResultPage<ConsultTalk> rp = crp.search("readed = 0 ORDER BY create_time DESC");
            if (rp != null) {
                int count=rp.getCount();
                SqliteResultPage.closeCursor(rp);
                // For example 57 unread rows report 40, the same number loadAssistantMessages
                // would show at most; 12 rows report 12.
                if(count>ASSISTANTMESSAGES_COUNT) count=ASSISTANTMESSAGES_COUNT;
                return count;
            }
        }
        return 0;
    }

    /**
     * Creates the chat, comment-params, group-message, consult-talk and recommendation persisters
     * and re-registers their mapper names; the return value is false whatever happens.
     */
    @Override
    public boolean updateRegisterPersister() {
        m_Di.updatePersister();
        return false;
    }

    /**
     * Sign-in call: refrence is sent as id and xqId as xq, and both booleans are sent as 1 or 0.
     * Returns the server's string result or null on failure.
     */
    @Override
    public String signIn(String xqId,String refrence, boolean isStart, boolean isCoach,String point) {
        Response res = m_DataSource.getInvoker().invoke("signIn",Parameter.valueOf("id",refrence),Parameter.valueOf("xq", xqId),Parameter.valueOf("is_start",isStart ? 1 : 0),Parameter.valueOf("point",point),Parameter.valueOf("is_coach",isCoach ? 1 : 0));
        return res.isSuccess() ? (String) res.getResult() : null;
    }

    /**
     * Three-way answer: null when the call fails, true when the server returns 1, false for any
     * other integer. The coach's remote id identifies it.
     */
    @Override
    public Boolean isFansWithCoach(Coach coach) {
        Response res = m_DataSource.getInvoker().invoke("isFansWithCoach",Parameter.valueOf("cid",coach.getPersistenceId().getRemoteId()));
        Boolean b=null;
        if(res.isSuccess()){
            int result = (Integer) res.getResult();
            b=result==1?true:false;
        }
        return b;
    }

    /**
     * Passes the scanned code to the server and returns whatever object comes back, with no cast;
     * null on failure.
     */
    @Override
    public Object dealWithQRCode(String code) {
        Response res=m_DataSource.getInvoker().invoke("dealWithQRCode",Parameter.valueOf("qrCode",code));
        return res.isSuccess()?res.getResult():null;
    }

    /**
     * Same remote method as loadRouteGroup, with toAttend=attend added so the load also attends
     * the group.
     */
    @Override
    public RouteGroup attendRouteGroup(String id) {
        Response res = m_DataSource.getInvoker().invoke("loadRouteGroup",Parameter.valueOf("id",id),Parameter.valueOf("toAttend","attend"));
        return res.isSuccess()?(RouteGroup)res.getResult():null;
    }

    @Override
    public Comment loadCommentMsg(String id) {
        Response res = m_DataSource.getInvoker().invoke("loadCommentMsg",Parameter.valueOf("id",id));
        return res.isSuccess()?(Comment)res.getResult():null;
    }

    @Override
    public AppealMessage loadAppealMsg(String id) {
        Response res=m_DataSource.getInvoker().invoke("loadAppealMsg",Parameter.valueOf("id",id));
        return res.isSuccess()?(AppealMessage)res.getResult():null;
    }

    /**
     * Delegates to the helper, which sends the appeal remotely.
     */
    @Override
    public AppealMessage createAppeal(String id, AppealParams params) {
        return m_Di.createAppeal(id,params);
    }

    /**
     * Delegates to the helper's remote releaseComment; returns a Boolean that is never null here.
     */
    @Override
    public Boolean releaseComment(String id, CommentParams params) {
       return m_Di.releaseComment(id,params);
    }

    /**
     * Looks up a route group for a coach by the coach's remote id, with Parameter.UNNOTIFY passed;
     * a null coach returns null without any remote call, as does a failed call.
     */
    @Override
    public RouteGroup tryLoadingRouteGroup(Coach coach) {
        RouteGroup group=null;
        if(coach!=null){
            Response res =m_DataSource.getInvoker().invoke("tryLoadingRouteGroup",Parameter.valueOf("id",coach.getPersistenceId().getRemoteId()),Parameter.UNNOTIFY);
            if(res.isSuccess())
                group=(RouteGroup)res.getResult();
        }
        return  group;
    }


    /**
     * Pages through chief routes; uses the same chiefRoute method as chiefRoutes(String, List) but
     * sends only a page number.
     */
    @Override
    public List<RouteGroup> chiefRoutes(int page) {
        Response res = m_DataSource.getInvoker().invoke("chiefRoute",Parameter.valueOf("page",page));
        List<RouteGroup> result = null;
        if (res.isSuccess()) {
            result = (List<RouteGroup>) res.getResult();
            if (result == null) {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Route groups near a point, one page at a time; pair with localChiefRoutesCount to know how
     * many exist.
     */
    @Override
    public List<RouteGroup> localChiefRoutes(String point, int page) {
        Response res=m_DataSource.getInvoker().invoke("localChiefRoute",Parameter.valueOf("point",point),Parameter.valueOf("page",page));
        List<RouteGroup> result=null;
        if (res.isSuccess()){
             result=(List<RouteGroup>) res.getResult();
            if(result==null)
                result=Collections.emptyList();
        }
        return result;
    }

    /**
     * Count of local chief routes for a point, or -1 when the call fails.
     */
    @Override
    public int localChiefRoutesCount(String point) {
        Response res =m_DataSource.getInvoker().invoke("localChiefRoutesCount",Parameter.valueOf("point",point));
        return res.isSuccess()?(Integer)res.getResult():-1;
    }

    /**
     * True only when the call succeeds and the server's result equals the string success; any
     * other result, even on success, gives false.
     */
    @Override
    public boolean carrierConsultTalk(ConsultParams params) {
        Response res = m_DataSource.getInvoker().invoke("carrierConsultTalk",Parameter.valueOf("content",params.getContent()),Parameter.valueOf("carrier",params.getCarrier()));
        return res.isSuccess()&&"success".equals(res.getResult())?true:false;
    }

    /**
     * Lists authors of up to 100 of a group's oldest chat records, leaving out the given user and
     * records without an author. An author appears once per record they wrote, so the list can
     * repeat a user. With no persister the empty ArrayList is returned; with no records, an
     * immutable empty list.
     */
    @Override
    public List<User> listUserForAT(User user,String groupId) {
        List<User> users = new ArrayList<User>(10);
        Persister<ChatRecord> crp = m_DataSource.getPersister(ChatRecord.class);
        if (crp != null) {
            ResultPage<ChatRecord> rp = crp.search("route_group = '" + escapeLiteral(groupId) + "' ORDER BY create_time ASC");
            if (rp != null&&rp.getCount() >= 1) {
                List<ChatRecord> records = AbstractResultPage.toList(rp, 100);
                SqliteResultPage.closeCursor(rp);
                for (ChatRecord record : records) {
                    if (record != null) {
                        if (record.getAuthor() == null) {
                            continue;
                        }
                        if (!record.getAuthor().isSameUser(user)) {
                            users.add(record.getAuthor());
                        }
                    }
                }
            } else {
                SqliteResultPage.closeCursor(rp);
                users=Collections.emptyList();
            }
        }
        return users;
    }

    @Override
    public boolean shareDealing(String id) {
        Response res=m_DataSource.getInvoker().invoke("shareDealing",Parameter.valueOf("id",id));
        return res.isSuccess();
    }

    /**
     * Asks the server for weather at the coach's destination city and stores the answer as an
     * unread client-type consult talk. Returns null when the call fails or the text is empty.
     */
    @Override
    public ConsultTalk getDestWeather(Context context, Coach coach) {
        String city=coach.getEnd().getCity();
        // A trailing 市 (city) is removed only when the name has at least two characters, so a name
        // made only of 市 is sent unchanged.
        if(city.length()>1&&"市".equals(city.substring(city.length()-1))){
            city=city.substring(0,city.length()-1);
        }
        Response res=m_DataSource.getInvoker().invoke("getDestWeather",Parameter.valueOf("city",city));
        if(res.isSuccess()){
            final String result=(String)res.getResult();
            if(!Misc.isEmpty(result)){
                final long curr = System.currentTimeMillis();
                // The id is the current time in milliseconds as text, so two calls within the same
                // millisecond would build talks with the same id.
                ConsultTalk talk =new ConsultTalk(m_Di, String.valueOf(curr));
                talk.setContent(result);
                talk.setCreateTime(new Date());
                talk.setReaded(0);
                talk.setType(ConsultTalk.TYPE_CLIENT.id);
                talk.markTimestamp();
                talk.flush();
                return talk;
            }
        }
        return null;
    }
	
	/**
	 * Loads several route groups in one call from a list of ids, with the usual null-or-empty
	 * convention.
	 */
	@Override
    public List<RouteGroup> loadGroupMsgList(List<String> ids) {
        Response res= m_DataSource.getInvoker().invoke("loadGroupMsgList",Parameter.valueOf("ids", ids));
        List<RouteGroup> result =null;
        if(res.isSuccess()){
            result=(List<RouteGroup>)res.getResult();
            if(result==null)
                result=Collections.emptyList();
        }
        return result;
    }

    /**
     * Delegates to the helper's routeAttended remote call.
     */
    @Override
    public boolean attendXianQuan(String id) {
        return m_Di.routeAttention(id);
    }

    /**
     * True only when the call succeeds and the server returns 1; a failed call or any other
     * integer gives false.
     */
    @Override
    public boolean isCanBuy(String id){
        final Response res= m_DataSource.getInvoker().invoke("isCoachCanbuy",Parameter.valueOf("id", id));
        boolean canbuy=false;
        if(res.isSuccess()){
            int r = (Integer)res.getResult();
            if(r==1){
                canbuy=true;
            }else {
                canbuy=false;
            }
        }
        return canbuy;
    }
	
	/**
	 * Remote QR code text for an id, or null on failure.
	 */
	@Override
    public String loadQRCode(String id) {
        final Response res =m_DataSource.getInvoker().invoke("loadQRCode", Parameter.valueOf("id", id));
        return res.isSuccess()?(String)res.getResult():null;
    }

    /**
     * Fans of one group by its id, via the remote fansList method.
     */
    @Override
    public List<Fans> loadXqfansList(String xqId) {
        Response res=m_DataSource.getInvoker().invoke("fansList",Parameter.valueOf("id",xqId));
        List<Fans> result=null;
        if (res.isSuccess()){
            result=(List<Fans>) res.getResult();
            if(result==null)
                result=Collections.emptyList();
        }
        return result;
    }

    /**
     * The page number is sent as text through Misc.toString, unlike the other paged calls, which
     * pass the int directly.
     */
    @Override
    public List<Fans> loadXqfansFank(String xqId, int page) {
        Response res=m_DataSource.getInvoker().invoke("fansRank",Parameter.valueOf("id",xqId),Parameter.valueOf("page",Misc.toString(page)));
        List<Fans> result=null;
        if (res.isSuccess()){
            result=(List<Fans>) res.getResult();
            if(result==null)
                result=Collections.emptyList();
        }
        return result;
    }

    /**
     * Deletes guide messages, but only those among the talks loadAssistantMessages returns: at
     * most 40 recent ones, with old comment-type talks already filtered out; older guide messages
     * stay stored.
     */
    @Override
    public void removeGuideMsg() {
        final List<ConsultTalk> list=this.loadAssistantMessages();
        Persister<ConsultTalk> cps=this.m_Di.getPersister(ConsultTalk.class);
        if(list!=null&&cps!=null){
            for(final ConsultTalk ct : list){
                if(ct.isGuideMsg()){
                    cps.remove(ct.getPersistenceId());
                }
            }
        }
    }

    /**
     * Hot search terms from the server; empty list for a null result, null on failure.
     */
    @Override
    public List<String> loadHotSearch() {
        Response res=m_DataSource.getInvoker().invoke("hotSearch");
        List<String> result=null;
        if (res.isSuccess()){
            result=(List<String>)res.getResult();
            if (result==null)
                result=Collections.emptyList();
        }
        return result;
    }

    /**
     * Recommendation lists built by MapperRecommendXianQuan from the response, with
     * Parameter.UNNOTIFY passed.
     */
    @Override
    public RecommendXianQuan loadRecommendXianQuan() {
        Response res=m_DataSource.getInvoker().invoke("recommendXianQuan", Parameter.UNNOTIFY);
        return res.isSuccess()?(RecommendXianQuan)res.getResult():null;
    }

    /**
     * Point-based variant calling recommendXqByPoint; unlike the no-argument version it does not
     * pass UNNOTIFY.
     */
    @Override
    public RecommendXianQuan loadRecommendXianQuan(String point) {
        Response res = m_DataSource.getInvoker().invoke("recommendXqByPoint", Parameter.valueOf("point",point));
        return res.isSuccess()?(RecommendXianQuan)res.getResult():null;
    }

    /**
     * Promotion data for one group, converted by MapperPromoXianQuan.
     */
    @Override
    public PromoXianQuan loadRmdXqPromo(String groupid) {
        Response res=m_DataSource.getInvoker().invoke("recommendXqPromo", Parameter.valueOf("groupid",groupid), Parameter.UNNOTIFY);
        return res.isSuccess()?(PromoXianQuan)res.getResult():null;
    }

    /**
     * Helper handed to domain objects: holds the persisters this service creates, registers
     * mappers under the names remote payloads use, and carries the remote calls that domain
     * objects need.
     */
    class SnsDiImpl implements SnsDi {

        /**
         * Field initializers run before the constructor body, so these seven persisters exist by
         * the time the constructor looks up their mappers by class.
         */
        final Persister<AppealMessage> psAppealMessageo = m_DataSource.createPersister(AppealMessage.class, new MapperAppealMessage());
        final Persister<RouteGroup> psRouteGroup = m_DataSource.createPersister(RouteGroup.class, new MapperRouteGroup());
        final Persister<Comment> psComment = m_DataSource.createPersister(Comment.class, new MapperComment());
        final Persister<PushMessage> psPushMessage = m_DataSource.createPersister(PushMessage.class, new MapperPushMessage());
        final Persister<AppealReply> psAppealReply = m_DataSource.createPersister(AppealReply.class, new MapperAppealReply());
        final Persister<Fans> psFans = m_DataSource.createPersister(Fans.class, new MapperFans());
        final Persister<PromoXianQuan> psPromoXianQuan = m_DataSource.createPersister(PromoXianQuan.class,new MapperPromoXianQuan());
        /**
         * These five stay null until updatePersister runs; loadChatRecord's local fallback reads
         * psChatMessage.
         */
        Persister<ChatRecord> psChatMessage;
        Persister<CommentParams> psCommentParams;
        Persister<SystemMessage> psGroupMessage;
        Persister<ConsultTalk> psConsultTalk;
        Persister<RecommendXianQuan> psRecommendXianQuan;

        /**
         * Registers mappers under names so fromMappedList and remote decoding can find them by
         * metadata name. Each alias copies whatever mapper the set holds for the class at this
         * moment.
         */
        SnsDiImpl() {
            MapperSet mappers = m_DataSource.getPersisters().getMappedSet();

            // ImageInfo has no persister, so its mapper is registered by class first and then
            // aliased by name.
            mappers.regsiter(new MapperImageInfo(), ImageInfo.class);
            mappers.register(mappers.getMapper(ImageInfo.class), "ImageInfo");
            mappers.register(mappers.getMapper(RouteGroup.class), "RouteGroup");
            mappers.register(mappers.getMapper(Route.class), "Route");
            mappers.register(mappers.getMapper(Comment.class), "Comment");
            mappers.register(mappers.getMapper(PushMessage.class), "PushMessage");
            // Two names share one mapper, so payloads named either PushMessage or SimpleMessage
            // decode into PushMessage objects.
            mappers.register(mappers.getMapper(PushMessage.class), "SimpleMessage");
            // PushMessages has only a name registration, which is all poll's decoding needs since
            // the mapper has no metadata.
            mappers.register(new MapperPushMessages(), "PushMessages");
            mappers.register(mappers.getMapper(AppealMessage.class), "Appeal");
            mappers.register(mappers.getMapper(SystemMessage.class), "GroupMessage");
            mappers.register(mappers.getMapper(ConsultTalk.class), "ConsultTalk");
            mappers.register(mappers.getMapper(ChatRecord.class), "ChatMessage");
            mappers.register(mappers.getMapper(AppealReply.class), "AppealReply");
            // Same two-step pattern as ImageInfo: register by class, then alias the class mapper
            // by name.
            mappers.regsiter(new MapperXianQuanRule(), XianQuanRule.class);
            mappers.register(mappers.getMapper(XianQuanRule.class), "XianQuanRule");
            mappers.register(mappers.getMapper(Fans.class), "Fans");
            mappers.register(mappers.getMapper(PromoXianQuan.class), "PromoXianQuan");
        }

        /**
         * Creates the five deferred persisters, each with its own mapper, then re-registers the
         * name aliases. The aliases come after the creates so each name points at the mapper now
         * held for its class.
         */
        public void updatePersister() {
            this.psChatMessage = m_DataSource.createPersister(ChatRecord.class, new MapperChatMessage());
            final MapperSet mappers = m_DataSource.getPersisters().getMappedSet();
            this.psCommentParams = m_DataSource.createPersister(CommentParams.class, new MapperCommentParams());
            this.psGroupMessage = m_DataSource.createPersister(SystemMessage.class, new MapperGroupMessage());
            this.psConsultTalk = m_DataSource.createPersister(ConsultTalk.class,new MapperConsultTalk());
            this.psRecommendXianQuan = m_DataSource.createPersister(RecommendXianQuan.class,new MapperRecommendXianQuan());
            mappers.register(mappers.getMapper(ChatRecord.class), "ChatMessage");
            mappers.register(mappers.getMapper(SystemMessage.class), "GroupMessage");
            mappers.register(mappers.getMapper(ConsultTalk.class), "ConsultTalk");
            mappers.register(mappers.getMapper(RecommendXianQuan.class), "RecommendXianQuan");
        }

        /**
         * Looks up through the data source, so persisters created elsewhere are found too; may
         * return null, which most callers check.
         */
        @Override
        public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
            return m_DataSource.getPersister(clazz);
        }


        /**
         * Paged comments of a group from groupCommentList, with the null-or-empty convention.
         */
        @Override
        public List<Comment> loadComments(String id, int page) {
            Response res = m_DataSource.getInvoker().invoke("groupCommentList",Parameter.valueOf("id",id),Parameter.valueOf("page",page));
            List<Comment> result =null;
            if (res.isSuccess()){
                result=(List<Comment>)res.getResult();
                if (result==null)
                    result =Collections.emptyList();
            }
            return result;
        }

		/**
		 * Flattens the comment parameters into named remote parameters: scores, points, times, GIS
		 * ids, route, coach and tags, sent as lables. Only success is reported.
		 */
		@Override
        public Boolean releaseComment(String id, CommentParams params) {
            final Response res = m_DataSource.getInvoker().invoke("releaseComment",Parameter.valueOf("id",id),Parameter.valueOf("content",params.getContent())
                    ,Parameter.valueOf("start_point",params.getStartPoint()),Parameter.valueOf("start_time",params.getStartTime())
                    ,Parameter.valueOf("arrived_point",params.getArrivedPoint()),Parameter.valueOf("arrived_time",params.getArrivedTime())
                    ,Parameter.valueOf("start_gis",params.getStartGisId()),Parameter.valueOf("dest_gis",params.getArrivedGisId())
                    ,Parameter.valueOf("rid",params.getRoute()),Parameter.valueOf("cid",params.getCoach()),Parameter.valueOf("serve_score",params.getServerScore())
                    ,Parameter.valueOf("station_score",params.getStationScore()),Parameter.valueOf("bus_score",params.getBusScore()),Parameter.valueOf("lables",params.getTags()));
            return res.isSuccess();
        }

        /**
         * Sends a chiefPK request for the id and reports only success.
         */
        @Override
        public boolean chiefPk(String id) {
            final Response res = m_DataSource.getInvoker().invoke("chiefPK", Parameter.valueOf("id",id));
            return res.isSuccess();
        }

        /**
         * Ranking of users for an id; empty when the server returns no list.
         */
        @Override
        public List<User> rankingList(String id) {
            final Response res = m_DataSource.getInvoker().invoke("rankingList", Parameter.valueOf("id", id));
            List<User> result =null;
            if(res.isSuccess()){
                result = (List<User>)res.getResult();
                if(result==null)
                    result = Collections.emptyList();
            }
            return result;
        }

		/**
		 * Text and image chat share the remote groupChat method and differ only in sending content
		 * or image.
		 */
		@Override
        public boolean groupChatInText(String id, ChatParams params) {
            final Response res =m_DataSource.getInvoker().invoke("groupChat",Parameter.valueOf("id",id),Parameter.valueOf("content",params.getContent()));
            return res.isSuccess();
        }

        /**
         * Returns the server's string result for an image message, or null on failure.
         */
        @Override
        public String groupChatInImage(String id, ChatParams params) {
            final Response res =m_DataSource.getInvoker().invoke("groupChat",Parameter.valueOf("id",id),Parameter.valueOf("image",params.getImage()));
            return res.isSuccess()?(String)res.getResult():null;
        }

        /**
         * Sends an appeal with content, subject as title and image, returning the server's appeal
         * object or null.
         */
        @Override
        public AppealMessage createAppeal(String id, AppealParams params) {
            final Response res =m_DataSource.getInvoker().invoke("routeAppeal",Parameter.valueOf("id",id),Parameter.valueOf("content",params.getContent())
                    ,Parameter.valueOf("title",params.getSubject()),Parameter.valueOf("image",params.getImage()));
            return res.isSuccess()?(AppealMessage) res.getResult():null;
        }

        /**
         * Paged appeals of a group, with the null-or-empty convention.
         */
        @Override
        public List<AppealMessage> getAppealList(String id, int page) {
            final Response res =m_DataSource.getInvoker().invoke("groupAppealList",Parameter.valueOf("id",id),Parameter.valueOf("page",page));
            List<AppealMessage> result =null;
            if(res.isSuccess()){
                result = (List<AppealMessage>) res.getResult();
                if(result==null)
                    result = Collections.emptyList();
            }
            return result;
        }

		/**
		 * Local chat history of a group newest first, the reverse of listChatMessage's order and
		 * without its 20-row trim; null when the persister or page is missing.
		 */
		@Override
        public List<ChatRecord> getChatMessage(String id) {
            List<ChatRecord> list = null;
            Persister<ChatRecord> rps = m_DataSource.getPersister(ChatRecord.class);
            if (rps != null) {
                ResultPage<ChatRecord> rp = rps.search("route_group = '" + escapeLiteral(id) + "' ORDER BY create_time DESC");
                if (rp != null) {
                    list = AbstractResultPage.toList(rp, Integer.MAX_VALUE);
                    SqliteResultPage.closeCursor(rp);
                }
            }
            return list;
        }

        /**
         * Praise for a comment, sending the group as xqid and the comment id as commId.
         */
        @Override
        public boolean supportToPraise(String routeGroup, String commentId) {
            final Response res=m_DataSource.getInvoker().invoke("supportToPraise",Parameter.valueOf("xqid",routeGroup),Parameter.valueOf("commId",commentId));
            return res.isSuccess();
        }
		
		/**
		 * Delegates straight to the invoker's downloadToFile with the id, link and a true flag,
		 * returning its result.
		 */
		@Override
        public boolean downLoadResouece(String id, String resLink) {
            return m_DataSource.getInvoker().downloadToFile(id,resLink,true);
        }

        /**
         * Calls loadRoute but returns the result as a RouteGroup.
         */
        @Override
        public RouteGroup getRoute(String id) {
            final Response res = m_DataSource.getInvoker().invoke("loadRoute",Parameter.valueOf("id",id));
            return res.isSuccess()?(RouteGroup)res.getResult():null;
        }

		/**
		 * Contribution of one fan in a group; -1 on a failed call.
		 */
		@Override
        public int loadFansContribute(String id, String fansId) {
            final Response res =m_DataSource.getInvoker().invoke("loadFansContribute",Parameter.valueOf("id",id),Parameter.valueOf("fansId",fansId));
            return res.isSuccess()?(Integer)res.getResult():-1;
        }

        @Override
        public User loadAuther(String id) {
            final Response res =m_DataSource.getInvoker().invoke("get", Parameter.valueOf("id",id));
            if(res.isSuccess()){
                res.getResult();
            }
            return null;
        }

		/**
		 * Unlike the other list calls, a successful call with a null result returns null here, not
		 * an empty list.
		 */
		@Override
        public List<AppealReply> getAppealReply(String id, int page) {
            final Response res = m_DataSource.getInvoker().invoke("appealReplyList",Parameter.valueOf("id",id),Parameter.valueOf("page",page));
            return res.isSuccess()?(List<AppealReply>)res.getResult():null;
        }

        /**
         * Posts a reply to an appeal and returns the server's reply object, or null.
         */
        @Override
        public AppealReply replyAppel(String id, String content) {
            final Response res =m_DataSource.getInvoker().invoke("replyAppeal",Parameter.valueOf("id",id),Parameter.valueOf("content",content));
            return res.isSuccess()?(AppealReply)res.getResult():null;
        }

        /**
         * Rules of a group, decoded by MapperXianQuanRule; empty when none are returned.
         */
        @Override
        public List<XianQuanRule> loadXuanQianRule(String id) {
            final Response res=m_DataSource.getInvoker().invoke("loadXianQuanRule",Parameter.valueOf("id",id));
            List<XianQuanRule> result =null;
            if (res.isSuccess()){
                result=(List<XianQuanRule>)res.getResult();
                if(result==null)
                    result=Collections.emptyList();
            }
            return result;
        }

		/**
		 * Uploads raw image bytes for an appeal; only success is reported.
		 */
		@Override
        public boolean uploadAppealImage(byte[] image, String id) {
            final Response res=m_DataSource.getInvoker().invoke("uploadAppealImage",Parameter.valueOf("id",id),Parameter.valueOf("image", image));
            return res.isSuccess();
        }

		/**
		 * Same as uploadAppealImage but for a reply, through uploadReplyImage.
		 */
		@Override
        public boolean uploadReplyImage(byte[] image, String id) {
            final Response res=m_DataSource.getInvoker().invoke("uploadReplyImage",Parameter.valueOf("id",id),Parameter.valueOf("image", image));
            return res.isSuccess();
        }

        /**
         * True only when the call succeeds and returns 1; sent with Parameter.UNNOTIFY.
         */
        @Override
        public boolean hasShared(String id, String fansId) {
            final Response res=m_DataSource.getInvoker().invoke("hasShared",Parameter.valueOf("id",id),Parameter.valueOf("fans_id",fansId),Parameter.UNNOTIFY);
            boolean z=false;
            if(res.isSuccess()){
                int result=(Integer)res.getResult();
                z=(1==result);
            }
            return z;

        }

		/**
		 * Marks a reply as adopted remotely; success only.
		 */
		@Override
        public boolean adoptReply(String id) {
            final Response res=m_DataSource.getInvoker().invoke("adoptReply",Parameter.valueOf("id",id));
            return res.isSuccess();
        }

		/**
		 * Attends a route via routeAttended; attendXianQuan on the service calls this.
		 */
		@Override
        public boolean routeAttention(String id) {
            final Response res=m_DataSource.getInvoker().invoke("routeAttended",Parameter.valueOf("id",id));
            return res.isSuccess();
        }

		/**
		 * Counterpart of routeAttention through routeUnAttend.
		 */
		@Override
        public boolean routeUnAttention(String id) {
            final Response res=m_DataSource.getInvoker().invoke("routeUnAttend",Parameter.valueOf("id",id));
            return res.isSuccess();
        }

        /**
         * Routes in a group from loadGroupRoutes, with the null-or-empty convention.
         */
        @Override
        public List<Route> loadRoutes(String id) {
            final Response res=m_DataSource.getInvoker().invoke("loadGroupRoutes",Parameter.valueOf("id",id));
            List<Route> result =null;
            if (res.isSuccess()){
                result=(List<Route>)res.getResult();
                if (result==null)
                    result= Collections.emptyList();
            }
            return result;
        }
    }

    /**
     * Converts route groups between Mapped fields and RouteGroup objects, both for server payloads
     * and for the RouteGroup table described by getMetadata.
     */
    class MapperRouteGroup implements Mapper<RouteGroup> {

        @Override
        public RouteGroup fromMapped(Mapped mapped) {
            // The incoming id is retyped to the RouteGroup class while its remote part is kept, so
            // an id sent under another type still maps onto the local RouteGroup id.
            String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(),RouteGroup.class);
            RouteGroup routeGroup = new RouteGroup(m_Di, id);
            routeGroup.setName(mapped.get("name").getString());
            routeGroup.setAppealNum(mapped.get("appeal_num").getInt());
            routeGroup.setCommentNum(mapped.get("comment_num").getInt());

            // The conductor may arrive as a nested object, decoded by the User mapper, or as an id
            // string resolved through the data source; any other form leaves it null.
            Object varObj = mapped.get("conductor").getObject();
            User conductor = null;
            if (varObj instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped) varObj;
                conductor = (User) m_DataSource.getMappers().getMapper(User.class).fromMapped(sm);
            } else if (varObj instanceof String) {
                conductor = (User) m_DataSource.getObject((String) varObj);
            }
            routeGroup.setConductor(conductor);

            routeGroup.setContribute(mapped.get("contribute").getInt());
            routeGroup.setContibuteInneed(mapped.get("contribute_inneed").getInt());
            routeGroup.setCreateTime(mapped.get("create_time").getDate());
            routeGroup.setFansAmount(mapped.get("fans_amount").getInt());
            routeGroup.setNumber(mapped.get("number").getString());
            routeGroup.setState(mapped.get("state").getInt());
            // Both tag fields are read as id arrays and stored as string arrays by toMapped.
            String[] commTags=mapped.get("comm_tags").getIdArray();
            routeGroup.setCommTags(commTags);
            String[] usualTags=mapped.get("usual_tags").getIdArray();
            routeGroup.setUsualTags(usualTags);
            return routeGroup;
        }

        /**
         * Writes the conductor only as its id string, which the String branch of fromMapped
         * resolves when the row is read back.
         */
        @Override
        public void toMapped(RouteGroup object, Mapped mapped) {
            mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
            mapped.put("name", Variant.valueOf(object.getName()));
            mapped.put("appeal_num", Variant.valueOf(object.getAppealNum()));
            mapped.put("comment_num", Variant.valueOf(object.getCommentNum()));
            // A null conductor simply leaves the field out instead of failing.
            if(object.getConductor()!=null)
            mapped.put("conductor", Variant.valueOf(object.getConductor().getPersistenceId().getId()));
            mapped.put("contribute", Variant.valueOf(object.getContribute()));
            mapped.put("contribute_inneed", Variant.valueOf(object.getContibuteInneed()));
            mapped.put("create_time", Variant.valueOf(object.getCreateTime()));
            mapped.put("fans_amount", Variant.valueOf(object.getFansAmount()));
            mapped.put("number", Variant.valueOf(object.getNumber()));
            mapped.put("state", Variant.valueOf(object.getState()));
            mapped.put("comm_tags", Variant.valueOf(object.getCommTags(), Metatype.ARRAY_STRING));
            mapped.put("usual_tags", Variant.valueOf(object.getUsualTags(), Metatype.ARRAY_STRING));
        }

        /**
         * Column layout of the stored table; the keys must match those used by fromMapped and
         * toMapped for a row to round-trip.
         */
        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(RouteGroup.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT32, "appeal_num"),
                    Metaitem.valueOf(Metatype.INT32, "comment_num"), Metaitem.valueOf(Metatype.STRING, "conductor"),
                    Metaitem.valueOf(Metatype.STRING, "name"), Metaitem.valueOf(Metatype.INT32, "contribute"), Metaitem.valueOf(Metatype.INT32, "contribute_inneed")
                    , Metaitem.valueOf(Metatype.DATE, "create_time"), Metaitem.valueOf(Metatype.STRING, "number"), Metaitem.valueOf(Metatype.INT32, "state"), Metaitem.valueOf(Metatype.INT32, "fans_amount"),Metaitem.valueOf(Metatype.ARRAY_STRING,"comm_tags"),Metaitem.valueOf(Metatype.ARRAY_STRING,"usual_tags"));
        }
    }

    /**
     * Converts appeals; the author comes from the user field, and images from an id array into
     * ImageInfo objects.
     */
    class MapperAppealMessage implements Mapper<AppealMessage> {

        @Override
        public AppealMessage fromMapped(Mapped mapped) {
            AppealMessage appeal = new AppealMessage(m_Di, mapped.get("id").getString());
            Object varObj = mapped.get("user").getObject();
            User user = null;
            if (varObj instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped) varObj;
                user = (User) m_DataSource.getMappers().getMapper(User.class).fromMapped(sm);
            } else if (varObj instanceof String) {
                user = (User) m_DataSource.getObject((String) varObj);
            }
            appeal.setAuthor(user);

            appeal.setContent(mapped.get("content").getString());
            appeal.setReleaseTime(mapped.get("release_time").getDate());
            // The reply total is kept under the key replay_total, which toMapped and the metadata
            // also use.
            appeal.setReplyTotal(mapped.get("replay_total").getInt());
            appeal.setSubject(mapped.get("subject").getString());
            appeal.setState(mapped.get("state").getInt());
            appeal.setAcceptId(mapped.get("accept_id").getString());

            // Each image id becomes one ImageInfo; a null array leaves the appeal's image list
            // unset.
            String[] images=mapped.get("images").getIdArray();
            if(images!=null){
                List<ImageInfo> imageList=new ArrayList<ImageInfo>(images.length);
                for(int i=0;i<images.length;i++){
                    imageList.add(new ImageInfo(images[i]));
                }
                appeal.setImageList(imageList);
            }
            appeal.setXianQuan(mapped.get("xianquan").getString());
            return appeal;
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(AppealMessage.class,Metaitem.ID_STRING,Metaitem.valueOf(Metatype.INT32,"state")
                    ,Metaitem.valueOf(Metatype.STRING,"subject"),Metaitem.valueOf(Metatype.STRING,"content")
                    ,Metaitem.valueOf(Metatype.DATE,"release_time"),Metaitem.valueOf(Metatype.STRING,"replay_total")
                    ,Metaitem.valueOf(Metatype.STRING,"accept_id"),Metaitem.valueOf(Metatype.STRING,"xianquan")
                    ,Metaitem.valueOf(Metatype.STRING,"user"));
        }

        /**
         * Images are not written, so a stored appeal reloads with no images. The author must be
         * set, since its id is read without a null check.
         */
        @Override
        public void toMapped(AppealMessage object, Mapped mapped) {
            mapped.put("id",Variant.valueOf(object.getPersistenceId().getId()));
            mapped.put("subject",Variant.valueOf(object.getSubject()));
            mapped.put("content",Variant.valueOf(object.getContent()));
            mapped.put("release_time",Variant.valueOf(object.getReleaseTime()));
            mapped.put("replay_total",Variant.valueOf(object.getReplyTotal()));
            mapped.put("state",Variant.valueOf(object.getState()));
            mapped.put("accept_id",Variant.valueOf(object.getAcceptId()));
            mapped.put("xianquan",Variant.valueOf(object.getXuanQuan()));
            mapped.put("user",Variant.valueOf(object.getAuthor().getPersistenceId().getId()));
        }

    }
    /**
     * Converts stored comment parameters, the state of a comment still being written: scores,
     * sign-in states, points, times and GIS ids.
     */
    class MapperCommentParams implements  Mapper<CommentParams>{

        @Override
        public CommentParams fromMapped(Mapped mapped) {
            CommentParams params = new CommentParams(m_Di,mapped.get("id").getString());
            params.setArrivedTime(mapped.get("arrived_time").getDate());
            params.setBusScore(mapped.get("bus_score").getInt());
            params.setStationScore(mapped.get("station_score").getInt());
            params.setServerScore(mapped.get("server_score").getInt());
            params.setTags(mapped.get("tags").getIdArray());
            params.setSended(mapped.get("send_state").getInt());
            params.setRoute(mapped.get("route").getString());
            params.setCoach(mapped.get("coach").getString());
            params.setStarted(mapped.get("start_state").getInt());
            params.setArrived(mapped.get("arrived_state").getInt());
            params.setStartTime(mapped.get("started_time").getDate());
            params.setStartPoint(mapped.get("start_point").getString());
            params.setArrivePoint(mapped.get("arrived_point").getString());
            params.setContent(mapped.get("content").getString());
            params.setStartGisId(mapped.get("startgisid").getString());
            params.setArrivedGisId(mapped.get("arrivedgisid").getString());
            params.setXqId(mapped.get("xq").getString());
            params.setMinCost(mapped.get("mincost").getInt());
            return params;
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(CommentParams.class,Metaitem.ID_STRING,Metaitem.valueOf(Metatype.STRING,"arrived_time")
            ,Metaitem.valueOf(Metatype.INT32,"arrived_state"),Metaitem.valueOf(Metatype.INT32,"bus_score")
            ,Metaitem.valueOf(Metatype.INT32,"station_score"),Metaitem.valueOf(Metatype.INT32,"server_score")
            ,Metaitem.valueOf(Metatype.ARRAY_STRING,"tags"),Metaitem.valueOf(Metatype.INT32,"send_state")
            ,Metaitem.valueOf(Metatype.STRING,"route"),Metaitem.valueOf(Metatype.STRING,"coach")
            ,Metaitem.valueOf(Metatype.INT32,"start_state"),Metaitem.valueOf(Metatype.DATE,"started_time")
            ,Metaitem.valueOf(Metatype.STRING,"start_point"),Metaitem.valueOf(Metatype.STRING,"arrived_point")
            ,Metaitem.valueOf(Metatype.STRING,"content"),Metaitem.valueOf(Metatype.STRING,"startgisid")
            ,Metaitem.valueOf(Metatype.STRING,"arrivedgisid"),Metaitem.valueOf(Metatype.STRING,"xq")
            ,Metaitem.valueOf(Metatype.INT32,"mincost"));
        }

        /**
         * Arrival and start sign-in states are stored under arrived_state and start_state, the
         * same keys fromMapped reads back.
         */
        @Override
        public void toMapped(CommentParams object, Mapped mapped) {
            mapped.put("id",Variant.valueOf(object.getPersistenceId().getId()));
            mapped.put("arrived_time",Variant.valueOf(object.getArrivedTime()));
            mapped.put("arrived_state",Variant.valueOf(object.getArrivedSignState()));
            mapped.put("bus_score",Variant.valueOf(object.getBusScore()));
            mapped.put("station_score",Variant.valueOf(object.getStationScore()));
            mapped.put("server_score",Variant.valueOf(object.getServerScore()));
            mapped.put("tags",Variant.valueOf(object.getTags(),Metatype.ARRAY_STRING));
            mapped.put("send_state",Variant.valueOf(object.getSendState()));
            mapped.put("route",Variant.valueOf(object.getRoute()));
            mapped.put("coach",Variant.valueOf(object.getCoach()));
            mapped.put("start_state",Variant.valueOf(object.getStartSignState()));
            mapped.put("started_time",Variant.valueOf(object.getStartTime()));
            mapped.put("start_point",Variant.valueOf(object.getStartPoint()));
            mapped.put("arrived_point",Variant.valueOf(object.getArrivedPoint()));
            mapped.put("content",Variant.valueOf(object.getContent()));
            mapped.put("startgisid",Variant.valueOf(object.getStartGisId()));
            mapped.put("arrivedgisid",Variant.valueOf(object.getArrivedGisId()));
            mapped.put("xq",Variant.valueOf(object.getXqId()));
            mapped.put("mincost",Variant.valueOf(object.getMinCost()));
        }
    }

    /**
     * Converts comments received from the server, including the author in either nested or id form
     * and the tag list sent as lables.
     */
    class MapperComment implements Mapper<Comment> {

        @Override
        public Comment fromMapped(Mapped mapped) {
            // Retypes the id to Comment while keeping its remote part, as MapperRouteGroup does
            // for groups.
            String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(),Comment.class);
            Comment comment = new Comment(m_Di, id);

            Object varObj = mapped.get("user").getObject();
            User user = null;
            if (varObj instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped) varObj;
                user = (User) m_DataSource.getMappers().getMapper(User.class).fromMapped(sm);
            } else if (varObj instanceof String) {
                user = (User) m_DataSource.getObject((String) varObj);
            }
            comment.setRouteGroup(mapped.get("routegroup_id").getString());
            comment.setAuthor(user);
            comment.setReleaseTime(mapped.get("create_time").getDate());
            comment.setContent(mapped.get("content").getString());
            comment.setBusScore(mapped.get("bus_score").getInt());
            comment.setScore(mapped.get("score").getInt());
            comment.setStationScore(mapped.get("station_service").getInt());
            comment.setServeScore(mapped.get("serve").getInt());
            comment.setDesc(mapped.get("desc").getString());
            comment.setSupportAmount(mapped.get("praise_num").getInt());
            // Tags arrive under the server's key lables and are written back under the same key.
            String[] tags=mapped.get("lables").getIdArray();
            comment.setTags(tags);
            comment.setRefName(mapped.get("ref_name").getString());
            return comment;
        }

        @Override
        public void toMapped(Comment object, Mapped mapped) {
            mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
            mapped.put("content", Variant.valueOf(object.getContent()));
            mapped.put("create_time", Variant.valueOf(object.getReleaseTime()));
            mapped.put("routegroup_id", Variant.valueOf(object.getRouteGroup()));
            mapped.put("user", Variant.valueOf(object.getAuthor().getPersistenceId().getId()));
            mapped.put("bus_score", Variant.valueOf(object.getBusScore()));
            mapped.put("station_score",Variant.valueOf(object.getStationScore()));
            mapped.put("serve_score",Variant.valueOf(object.getServeScore()));
            mapped.put("score", Variant.valueOf(object.getScore()));
            mapped.put("desc", Variant.valueOf(object.getDesc()));
            mapped.put("lables", Variant.valueOf(object.getTags(),Metatype.ARRAY_STRING));
            mapped.put("ref_name",Variant.valueOf(object.getRefName()));
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(Comment.class, Metaitem.ID_STRING
                    ,Metaitem.valueOf(Metatype.OBJECT,"user")
                    ,Metaitem.valueOf(Metatype.STRING, "routegroup_id")
                    ,Metaitem.valueOf(Metatype.DATE,"create_time")
                    ,Metaitem.valueOf(Metatype.STRING,"content")
                    ,Metaitem.valueOf(Metatype.ARRAY_STRING,"lables")
                    ,Metaitem.valueOf(Metatype.STRING,"desc")
                    ,Metaitem.valueOf(Metatype.STRING,"ref_name")
                    ,Metaitem.valueOf(Metatype.INT32, "score")
                    ,Metaitem.valueOf(Metatype.INT32, "station_score")
                    ,Metaitem.valueOf(Metatype.INT32, "serve_score")
                    ,Metaitem.valueOf(Metatype.INT32, "bus_score")
                    ,Metaitem.valueOf(Metatype.INT32,"praise_num"));
        }
    }

    /**
     * Builds PushMessage objects from poll payloads; the type stamp read here is what poll's
     * updateTime stores for the next request.
     */
    class MapperPushMessage implements Mapper<PushMessage> {

        @Override
        public PushMessage fromMapped(Mapped mapped) {
            PushMessage info = new PushMessage(m_Di, mapped.get("id").getString());
            String content = mapped.get("content").getString();
            // Content is HTML-decoded before storing, so the pushMsgTo... methods and the UniteId
            // checks work on plain text.
            info.setContent(Utils.decodeHTML(content));
            int expiry = mapped.get("expiry").getInt();
            info.setExpiry(expiry);
            String from = mapped.get("from").getString();
            info.setFrom(from);
            String reference = mapped.get("reference").getString();
            info.setReference(reference);
            Date sendTime = mapped.get("sendTime").getDate();
            info.setSendTime(sendTime);
            String subject = mapped.get("subject").getString();
            info.setSubject(subject);
            // Read as a 64-bit value, matching the INT64 metadata item, since it is a
            // millisecond-scale stamp.
            long timestamp = mapped.get("timestamp").getLong();
            info.setTypeStamp(timestamp);
            int type = mapped.get("type").getInt();
            info.setType(type);
            return info;
        }

        @Override
        public void toMapped(PushMessage object, Mapped mapped) {
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(PushMessage.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "content"), Metaitem.valueOf(Metatype.INT32, "expiry"), Metaitem.valueOf(Metatype.STRING, "from"), Metaitem.valueOf(Metatype.STRING, "reference"), Metaitem.valueOf(Metatype.DATE, "sendTime"), Metaitem.valueOf(Metatype.STRING, "subject"), Metaitem.valueOf(Metatype.INT64, "timestamp"), Metaitem.valueOf(Metatype.INT32, "type"));
        }
    }

    /**
     * Builds the container poll receives when several pushes arrive at once; its list is either an
     * id array, resolved through the persisters, or an array of nested objects decoded by
     * fromMappedList.
     */
    class MapperPushMessages implements Mapper<PushMessages> {

        @Override
        public PushMessages fromMapped(Mapped mapped) {
            PushMessages pms = new PushMessages();
            Variant var = mapped.get("list");
            List<PushMessage> ls;
            // A list sent as id text (ARRAY_ID or STRING) refers to stored objects; any other
            // variant is treated as inline objects, which fromMappedList maps by name.
            if (var.getType() == Metatype.ARRAY_ID || var.getType() == Metatype.STRING) {
                ls = AbstractPersistent.fromIdArray(var.getIdArray(), m_DataSource.getPersisters());
            } else {
                ls = fromMappedList(var.getObject());
            }
            pms.setList(ls);
            return pms;
        }

        @Override
        public void toMapped(PushMessages object, Mapped mapped) {
        }

        /**
         * No metadata means this container has no table of its own; it exists only while decoding.
         */
        @Override
        public Metadata getMetadata() {
            return null;
        }
    }

    /**
     * Converts appeal replies, with the author in either nested or id form and the images as
     * ImageInfo objects built from an id array.
     */
    class MapperAppealReply implements Mapper<AppealReply> {

        @Override
        public AppealReply fromMapped(Mapped mapped) {
            AppealReply reply = new AppealReply(m_Di, mapped.get("id").getString());
            reply.setAppealId(mapped.get("appeal_id").getString());

            Object varObj = mapped.get("user").getObject();
            User user = null;
            if (varObj instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped) varObj;
                user = (User) m_DataSource.getMappers().getMapper(User.class).fromMapped(sm);
            } else if (varObj instanceof String) {
                user = (User) m_DataSource.getObject((String) varObj);
            }
            reply.setAuthor(user);

            reply.setContent(mapped.get("content").getString());
            reply.setReplyTime(mapped.get("reply_time").getDate());
            reply.setState(mapped.get("state").getInt());

            String[] images=mapped.get("images").getIdArray();
            if(images!=null){
                List<ImageInfo> imageList=new ArrayList<ImageInfo>(images.length);
                for(int i=0;i<images.length;i++){
                    imageList.add(new ImageInfo(images[i]));
                }
                reply.setImages(imageList);
            }
            return reply;
        }

        @Override
        public void toMapped(AppealReply object, Mapped mapped) {
            mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
            // The author is optional here; without one, the user field is left out.
            if(object.getAuthor()!=null)
            mapped.put("user", Variant.valueOf(object.getAuthor().getPersistenceId().getId()));
            mapped.put("appeal_id", Variant.valueOf(object.getAppealId()));
            mapped.put("reply_time", Variant.valueOf(object.getReplyTime()));
            mapped.put("state", Variant.valueOf(object.getState()));
            mapped.put("content", Variant.valueOf(object.getContent()));
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(AppealReply.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "user"), Metaitem.valueOf(Metatype.STRING, "appeal_id"), Metaitem.valueOf(Metatype.STRING, "content"), Metaitem.valueOf(Metatype.DATE, "reply_time"), Metaitem.valueOf(Metatype.INT32, "state"));
        }

    }

    /**
     * Stores SystemMessage objects, the class pushMsgToSystemMsg fills. It is registered under the
     * name GroupMessage and includes the readed and opened flags the unread queries use.
     */
    class MapperGroupMessage implements Mapper<SystemMessage> {
        @Override
        public SystemMessage fromMapped(Mapped mapped) {
            SystemMessage info = new SystemMessage(m_Di, mapped.get("id").getString());
            String title = mapped.get("title").getString();
            info.setTitle(title);
            int expiry = mapped.get("expiry").getInt();
            info.setExpiry(expiry);
            String from = mapped.get("from").getString();
            info.setFrom(from);
            String reference = mapped.get("reference").getString();
            info.setReference(reference);
            // The send time key is send_time here, unlike the PushMessage payload's sendTime;
            // listSystemMessages orders by this column.
            Date sendTime = mapped.get("send_time").getDate();
            info.setSendTime(sendTime);
            String subject = mapped.get("subject").getString();
            info.setSubject(subject);
            long timestamp = mapped.get("timestamp").getLong();
            info.setTypeStamp(timestamp);
            int type = mapped.get("type").getInt();
            info.setType(type);
            info.setReaded(mapped.get("readed").getInt());
            info.setOpened(mapped.get("opened").getInt());
            return info;
        }

        @Override
        public void toMapped(SystemMessage object, Mapped mapped) {
            mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
            mapped.put("title", Variant.valueOf(object.getTitle()));
            mapped.put("expiry", Variant.valueOf(object.getExpiry()));
            mapped.put("from", Variant.valueOf(object.getFrom()));
            mapped.put("reference", Variant.valueOf(object.getReference()));
            mapped.put("send_time", Variant.valueOf(object.getSendTime()));
            mapped.put("subject", Variant.valueOf(object.getSubject()));
            mapped.put("timestamp", Variant.valueOf(object.getTypeStamp()));
            mapped.put("type", Variant.valueOf(object.getType()));
            mapped.put("readed", Variant.valueOf(object.getReaded()));
            mapped.put("opened", Variant.valueOf(object.getOpened()));
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(SystemMessage.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "title"), Metaitem.valueOf(Metatype.INT32, "expiry"), Metaitem.valueOf(Metatype.STRING, "from"), Metaitem.valueOf(Metatype.STRING, "reference"), Metaitem.valueOf(Metatype.DATE, "send_time"), Metaitem.valueOf(Metatype.STRING, "subject"), Metaitem.valueOf(Metatype.INT64, "timestamp"), Metaitem.valueOf(Metatype.INT32, "type"), Metaitem.valueOf(Metatype.INT32, "readed"), Metaitem.valueOf(Metatype.INT32, "opened"));
        }

    }

    /**
     * Stores chat records with their author, group, read flag, image, type and send state; the
     * route_group, readed and create_time keys are the columns the chat queries filter and sort
     * on.
     */
    class MapperChatMessage implements Mapper<ChatRecord> {

        @Override
        public ChatRecord fromMapped(Mapped mapped) {
            ChatRecord chatMsg = new ChatRecord(m_Di, mapped.get("id").getString());
            Object varObj = mapped.get("user").getObject();
            User user = null;
            if (varObj instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped) varObj;
                user = (User) m_DataSource.getMappers().getMapper(User.class).fromMapped(sm);
            } else if (varObj instanceof String) {
                user = (User) m_DataSource.getObject((String) varObj);
            }

            chatMsg.setAuthor(user);
            chatMsg.setContent(mapped.get("content").getString());
            chatMsg.setCreateTime(mapped.get("create_time").getDate());
            chatMsg.setRouteGroup(mapped.get("route_group").getString());
            chatMsg.setReaded(mapped.get("readed").getInt());
            String image = mapped.get("image").getString();
            chatMsg.setImage(image);
            chatMsg.setType(mapped.get("type").getInt());
            chatMsg.setSendState(mapped.get("send_state").getInt());
            return chatMsg;
        }

        @Override
        public void toMapped(ChatRecord object, Mapped mapped) {
            mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
            mapped.put("content", Variant.valueOf(object.getContent()));
            mapped.put("create_time", Variant.valueOf(object.getCreateTime()));
            mapped.put("route_group", Variant.valueOf(object.getRouteGroup()));
            mapped.put("readed", Variant.valueOf(object.getReaded()));
            // The type is given explicitly for the image, so the field keeps a string type even
            // when the record has no image.
            mapped.put("image", Variant.valueOf(object.getImage(), Metatype.STRING));
            mapped.put("type", Variant.valueOf(object.getType()));
            mapped.put("send_state", Variant.valueOf(object.getSendState()));
            // An author is optional; pushMsgToChatRecord sets only a from value, so such records
            // are stored without a user field.
            if (object.getAuthor() != null)
                mapped.put("user", Variant.valueOf(object.getAuthor().getPersistenceId().getId()));
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(ChatRecord.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "content"), Metaitem.valueOf(Metatype.DATE, "create_time"), Metaitem.valueOf(Metatype.STRING, "route_group"), Metaitem.valueOf(Metatype.INT32, "readed"), Metaitem.valueOf(Metatype.INT32, "type"), Metaitem.valueOf(Metatype.INT32, "send_state"), Metaitem.valueOf(Metatype.STRING, "image"), Metaitem.valueOf(Metatype.STRING, "user"));
        }

    }

    /**
     * Converts consult talks, resolving both the sender and the carrier from either a nested
     * object or an id string.
     */
    class MapperConsultTalk implements Mapper<ConsultTalk> {

        @Override
        public ConsultTalk fromMapped(Mapped mapped) {
            ConsultTalk ctalk = new ConsultTalk(m_Di, mapped.get("id").getString());
            Object varObj = mapped.get("sender").getObject();
            User user = null;
            if (varObj instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped) varObj;
                user = (User) m_DataSource.getMappers().getMapper(User.class).fromMapped(sm);
            } else if (varObj instanceof String) {
                user = (User) m_DataSource.getObject((String) varObj);
            }

            // The carrier uses the same two-way resolution as the sender, through the Carrier
            // mapper or the data source.
            Object varCarrier = mapped.get("carrier").getObject();
            Carrier carrier = null;
            if (varCarrier instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped) varCarrier;
                carrier = (Carrier) m_DataSource.getMappers().getMapper(Carrier.class).fromMapped(sm);
            } else if (varCarrier instanceof String) {
                carrier = (Carrier) m_DataSource.getObject((String) varCarrier);
            }

            ctalk.setCarrier(carrier);
            ctalk.setAuthor(user);
            ctalk.setCommand(mapped.get("command").getInt());
            ctalk.setCommandObjectId(mapped.get("cmdobjid").getIdArray());
            ctalk.setCommandSubject(mapped.get("command_subj").getString());
            ctalk.setContent(mapped.get("content").getString());
            ctalk.setCreateTime(mapped.get("create_time").getDate());
            ctalk.setImage(mapped.get("image").getString());
            ctalk.setType(mapped.get("type").getInt());
            ctalk.setSendState(mapped.get("send_state").getInt());
            ctalk.setReaded(mapped.get("readed").getInt());
            ctalk.setIsGuidemsg(mapped.get("isguidemsg").getInt());
            return ctalk;
        }

        @Override
        public void toMapped(ConsultTalk object, Mapped mapped) {
            mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
            // Sender and carrier are each written only when present, as their id strings.
            if (object.getAuthor() != null) mapped.put("sender", Variant.valueOf(object.getAuthor().getPersistenceId().getId()));
            if(object.getCarrier()!=null)
            mapped.put("carrier", Variant.valueOf(object.getCarrier().getPersistenceId().getId()));
            mapped.put("command", Variant.valueOf(object.getCommand()));
            mapped.put("cmdobjid", Variant.valueOf(object.getCommandObjectId(), Metatype.ARRAY_STRING));
            mapped.put("command_subj", Variant.valueOf(object.getCommandSubject()));
            mapped.put("content", Variant.valueOf(object.getContent()));
            mapped.put("create_time", Variant.valueOf(object.getCreateTime()));
            mapped.put("image", Variant.valueOf(object.getImage()));
            mapped.put("type", Variant.valueOf(object.getType()));
            mapped.put("send_state", Variant.valueOf(object.getSendState()));
            mapped.put("readed", Variant.valueOf(object.getReaded()));
            mapped.put("isguidemsg", Variant.valueOf(object.getIsGuideMsg()));
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(ConsultTalk.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "sender"), Metaitem.valueOf(Metatype.STRING, "command"), Metaitem.valueOf(Metatype.ARRAY_ID, "cmdobjid"), Metaitem.valueOf(Metatype.STRING, "command_subj"), Metaitem.valueOf(Metatype.STRING, "content"), Metaitem.valueOf(Metatype.DATE, "create_time"), Metaitem.valueOf(Metatype.STRING, "image"), Metaitem.valueOf(Metatype.INT32, "type"), Metaitem.valueOf(Metatype.INT32, "readed"), Metaitem.valueOf(Metatype.STRING, "carrier"), Metaitem.valueOf(Metatype.INT32, "send_state"),Metaitem.valueOf(Metatype.INT32,"isguidemsg"));
        }
    }


    /**
     * Converts fans of a group: role, contribution, the group under the key xianquan, and the user
     * in either nested or id form.
     */
    class MapperFans implements Mapper<Fans>{

        @Override
        public Fans fromMapped(Mapped mapped) {
            String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(),Fans.class);
            Fans fans = new Fans(m_Di,id);
            fans.setRole(mapped.get("role").getInt());
            fans.setContribute(mapped.get("contribute").getInt());
            fans.setRouteGroup(mapped.get("xianquan").getString());
            Object varObj = mapped.get("user").getObject();
            User user = null;
            if (varObj instanceof SerializeMapped) {
                SerializeMapped sm = (SerializeMapped)varObj;
                user = (User) m_DataSource.getMappers().getMapper(User.class).fromMapped(sm);
            }else if(varObj instanceof String){
                user=(User)m_DataSource.getObject((String) varObj);
            }
            fans.setUser(user);
            return fans;
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(Fans.class,Metaitem.ID_STRING,Metaitem.valueOf(Metatype.INT32,"role")
                    ,Metaitem.valueOf(Metatype.INT32,"contribute")
                    ,Metaitem.valueOf(Metatype.STRING,"xianquan")
                    ,Metaitem.valueOf(Metatype.INT32,"state")
                    ,Metaitem.valueOf(Metatype.STRING,"user"));
        }

        @Override
        public void toMapped(Fans object, Mapped mapped) {
            mapped.put("id",Variant.valueOf(object.getPersistenceId().getId()));
            mapped.put("role",Variant.valueOf(object.getRole()));
            mapped.put("contribute",Variant.valueOf(object.getContribute()));
            mapped.put("xianquan",Variant.valueOf(object.getRouteGroup()));
            // The user must be set, since its id is read without a null check.
            mapped.put("user",Variant.valueOf(object.getUser().getPersistenceId().getId()));
        }
    }
    /**
     * Converts image descriptors; it has no metadata, so it is used only for nested decoding and
     * is registered by class and by the ImageInfo name.
     */
    class MapperImageInfo implements Mapper<ImageInfo> {

        @Override
        public ImageInfo fromMapped(Mapped mapped) {
            ImageInfo info=new ImageInfo();
            info.setImageId(mapped.get("image_id").getString());
            info.setResourceName(mapped.get("resource_name").getString());
            info.setImageDescr(mapped.get("image_descr").getString());
            info.setType(mapped.get("type").getString());
            return info;
        }

        @Override
        public Metadata getMetadata() {
            return null;
        }

        @Override
        public void toMapped(ImageInfo object, Mapped mapped) {
            mapped.put("image_id",Variant.valueOf(object.getImageId()));
            mapped.put("resource_name",Variant.valueOf(object.getResourceName()));
            mapped.put("type",Variant.valueOf(object.getType()));
            mapped.put("image_descr",Variant.valueOf(object.getImageDescr()));
        }
    }

    /**
     * Builds a rule from its number, title and content; it has no metadata and only decodes server
     * data.
     */
    class MapperXianQuanRule implements Mapper<XianQuanRule>{

        @Override
        public XianQuanRule fromMapped(Mapped mapped) {
            int number =mapped.get("number").getInt();
            String title=mapped.get("title").getString();
            String content=mapped.get("content").getString();
            XianQuanRule rule = new XianQuanRule(number,title,content);
            return rule;
        }

        @Override
        public Metadata getMetadata() {
            return null;
        }

        @Override
        public void toMapped(XianQuanRule object, Mapped mapped) {

        }
    }

    /**
     * Decodes the four recommendation lists (backs, news, promos, likes), each in either id form
     * or inline object form.
     */
    class MapperRecommendXianQuan implements Mapper<RecommendXianQuan>{

        @Override
        public RecommendXianQuan fromMapped(Mapped mapped) {
            RecommendXianQuan reply= new RecommendXianQuan(m_Di);
            Variant varBacks=mapped.get("backs");
            List<RouteGroup> backs;
            // Data written by toMapped below comes back as id text and takes the fromIdArray
            // branch, resolving groups through the persisters; server payloads with inline objects
            // take the fromMappedList branch.
            if(varBacks.getType()==Metatype.ARRAY_ID||varBacks.getType()==Metatype.STRING){
                backs=AbstractPersistent.fromIdArray(varBacks.getIdArray(),m_DataSource.getPersisters());
            }else{
                backs=fromMappedList(varBacks.getObject());
            }
            reply.setBacks(backs);
            Variant varNews=mapped.get("news");
            List<RouteGroup> news;
            if(varNews.getType()==Metatype.ARRAY_ID||varNews.getType()==Metatype.STRING){
                news=AbstractPersistent.fromIdArray(varNews.getIdArray(),m_DataSource.getPersisters());
            }else{
                news=fromMappedList(varNews.getObject());
            }
            reply.setNews(news);
            Variant varPromos=mapped.get("promos");
            List<RouteGroup> promos;
            if(varPromos.getType()==Metatype.ARRAY_ID||varPromos.getType()==Metatype.STRING){
                promos=AbstractPersistent.fromIdArray(varPromos.getIdArray(),m_DataSource.getPersisters());
            }else{
                promos=fromMappedList(varPromos.getObject());
            }
            reply.setPromos(promos);
            Variant varLikes=mapped.get("likes");
            List<RouteGroup> likes;
            if(varLikes.getType()==Metatype.ARRAY_ID||varLikes.getType()==Metatype.STRING){
                likes=AbstractPersistent.fromIdArray(varLikes.getIdArray(),m_DataSource.getPersisters());
            }else{
                likes=fromMappedList(varLikes.getObject());
            }
            reply.setLikes(likes);
            return reply;
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(RecommendXianQuan.class,Metaitem.valueOf(Metatype.ARRAY_ID,"backs")
                    ,Metaitem.valueOf(Metatype.ARRAY_ID,"news"),Metaitem.valueOf(Metatype.ARRAY_ID,"likes")
                    ,Metaitem.valueOf(Metatype.ARRAY_ID,"promos"));
        }

        /**
         * Each non-null list is stored as an id array string, the form fromMapped resolves through
         * the persisters; a null list leaves its key unwritten.
         */
        @Override
        public void toMapped(RecommendXianQuan object, Mapped mapped) {
            if(object.getBacks()!=null){
                mapped.put("backs",Variant.valueOf(AbstractPersistent.toIdArrayString(object.getBacks())));
            }
            if(object.getLikes()!=null){
                mapped.put("likes",Variant.valueOf(AbstractPersistent.toIdArrayString(object.getLikes())));
            }
            if(object.getNews()!=null){
                mapped.put("news",Variant.valueOf(AbstractPersistent.toIdArrayString(object.getNews())));
            }
            if(object.getPromos()!=null){
                mapped.put("promos",Variant.valueOf(AbstractPersistent.toIdArrayString(object.getPromos())));
            }
        }
    }

    /**
     * Converts promotion data of a group: a price as a double and a caption.
     */
    class MapperPromoXianQuan implements Mapper<PromoXianQuan>{

        @Override
        public PromoXianQuan fromMapped(Mapped mapped) {
            PromoXianQuan pxq= new PromoXianQuan(m_Di);
            pxq.setPrice(mapped.get("price").getDouble());
            pxq.setPromoCaption(mapped.get("promocaption").getString());
            return pxq;
        }

        @Override
        public Metadata getMetadata() {
            return Metadata.valueOf(PromoXianQuan.class,Metaitem.valueOf(Metatype.DOUBLE,"price")
            ,Metaitem.valueOf(Metatype.STRING,"promocaption"));
        }

        @Override
        public void toMapped(PromoXianQuan object, Mapped mapped) {
            // The price is boxed to a Double before wrapping, matching the DOUBLE metadata item.
            mapped.put("price",Variant.valueOf(Double.valueOf(object.getPrice())));
            mapped.put("promocaption", Variant.valueOf(object.getPromoCaption()));
        }
    }
}
