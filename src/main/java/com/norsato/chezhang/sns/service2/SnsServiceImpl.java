/*
 * Serves the app's social features from two sources: remote calls made through the core's
 * RemoteClient, and local entity tables read with text filter expressions and written by flushing
 * entities. Incoming PushMessage objects are copied into local SystemMessage, ChatRecord or
 * ConsultTalk rows, one method per message kind, and each new row is set unread, stamped and
 * flushed. The inner mapper classes convert between named row fields and entity objects. SnsTables
 * registers most of them as it is built and is handed to entity constructors as their message
 * service, while initialize registers the remaining five tables. Most remote methods return the
 * decoded result on success and null on failure; list calls turn a null result into an empty list,
 * so callers can tell a failure from an empty answer.
 */
package com.norsato.chezhang.sns.service2;

import com.norsato.SettingEntry;
import com.norsato.chezhang.AppCore;
import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.Fans;
import com.norsato.chezhang.sns.PromoXianQuan;
import com.norsato.chezhang.sns.RecommendXianQuan;
import com.norsato.chezhang.sns.ReviewTag;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsContent;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.AppealReply;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.MessageList;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.sns.params.AuthInfo;
import com.norsato.chezhang.sns.params.Attachment;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.sns.params.PostContent;
import com.norsato.chezhang.sns.params.TravelPlan;
import com.norsato.chezhang.sns.service.MessageService;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.user.TimedEntry;
import com.norsato.chezhang.user.User;
import com.norsato.mobile.persistence.CursorList;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.RemoteClient;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.ChatSession;
import com.norsato.tern.EntityCursor;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.EntityTable;
import com.norsato.tern.FieldSpec;
import com.norsato.tern.FieldType;
import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.MappingRow;
import com.norsato.tern.ref.EntityRef;
import com.norsato.tern.util.StringUtil;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.ext.CursorLists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SnsServiceImpl implements SnsService {
    public static final a.a.a_2 LOG = a.a.b.f(SnsServiceImpl.class);

    /**
     * Upper bound shared by two methods: listNewRoutes copies at most this many talks from its
     * cursor, and countTotal never reports more than this many unread talks.
     */
    private final int pageSize = 40;

    /**
     * The context must be assigned before SnsTables is built. SnsTables' field initializers and
     * its constructor call registerEntity and getEntityStore on it, so swapping the two
     * assignments would run those calls against a null context and throw NullPointerException.
     */
    public SnsServiceImpl(AppCore context) {
        this.context = context;
        this.tables = new SnsTables();
    }

    @Override
    public final List listTopRoutes() {
        // A null table means SystemMessage has no registered table, and this returns null. A null
        // cursor returns an empty list instead, so callers must handle both results.
        EntityTable et = this.tables.getTable(SystemMessage.class);
        if (et == null) {
            return null;
        }
        // The always-true "1==1" condition leaves only an ordering in the filter, so every system
        // message is returned, newest send_time first. toList with Integer.MAX_VALUE copies all
        // rows before the cursor is closed.
        EntityCursor ec = et.query("1==1 ORDER BY send_time DESC");
        if (ec != null) {
            List ls = CursorLists.toList(ec, Integer.MAX_VALUE);
            CursorList.close(ec);
            return ls;
        }
        return Collections.emptyList();
    }

    /**
     * Builds a chronological list of recent consult talks. It reads the newest talks whose type is
     * not 4, drops null rows and leaves out COMMENT_CREATED talks older than a day. clearCache
     * works from this same filtered list.
     */
    @Override
    public final List listNewRoutes() {
        // 1天过期
        long time = System.currentTimeMillis();
        EntityTable et = this.tables.getTable(ConsultTalk.class);
        if (et == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        // Only the first pageSize (40) rows of this newest-first query are copied, so older talks
        // are never considered, even when some of the 40 are filtered out below.
        EntityCursor ec = et.query("NOT type = 4 ORDER BY create_time DESC");
        if (ec != null) {
            List ls = CursorLists.toList(ec, pageSize);
            CursorList.close(ec);
            List as = new ArrayList(ls.size());
            for (Iterator i = ls.iterator(); i.hasNext();) {
                ConsultTalk hs = (ConsultTalk) i.next();
                if (hs == null) {
                    continue;
                }
                // 86400000 is 24 × 60 × 60 × 1000 ms. With now at 100,000,000, a COMMENT_CREATED
                // talk sent at 20,000,000 passes because 106,400,000 ≥ 100,000,000, while one sent
                // at 10,000,000 fails at 96,400,000. Talks of other types are kept whatever their
                // age.
                if (!hs.isType(ConsultTalk.COMMENT_CREATED)) {
                    as.add(hs);
                } else if (hs.getSendTime().getTime() + 86400000l >= time) {
                    as.add(hs);
                }
            }
            // The query returned newest first, so reversing puts the kept talks in ascending time
            // order, oldest of the 40 first.
            Collections.reverse(as);
            return as;
        }
        return null;
    }

    /**
     * Marks each unread consult talk whose type is not 4 as read, restamps it and flushes it at
     * once, so rows are written one by one as they are visited.
     */
    @Override
    public final void refreshAll() {
        EntityTable et = this.tables.getTable(ConsultTalk.class);
        if (et == null) {
            return;
        }
        // 存在未读修改时间，否则不修改
        EntityCursor ec = et.query("NOT type = 4 and readed = 0 ORDER BY create_time DESC");
        // Walks the cursor page by page. Each round asks for the page after the current index and
        // stops when moveToPage reports no such page; in between, the loaded page is drained with
        // hasNext and next.
        for (int i = ec.getPageIndex() + 1; ec.moveToPage(i); i = ec.getPageIndex() + 1) {
            while (ec.hasNext()) {
                ConsultTalk ct = (ConsultTalk) ec.next();
                // The read state is checked again on the object, so a row already marked read
                // since the query is not flushed a second time.
                if (ct != null && ct.getReadState() == 0) {
                    ct.markRead();
                    ct.updateTimestamp();
                    ct.flush();
                }
            }
        }
        CursorList.close(ec);
    }

    /**
     * Sends only the content text to createCSCheckTalk and returns the server's ConsultTalk.
     * Nothing is stored locally, and a failed call gives null.
     */
    @Override
    public final ConsultTalk createConsult(AuthInfo params) {
        Param[] ps = new Param[] { Param.of("content", params.getContent()) };
        Response rs = this.context.getRemoteClient().call("createCSCheckTalk", ps);
        return rs.isSuccess() ? (ConsultTalk) rs.getResult() : null;
    }

    /**
     * The type parameter is always -1, and the two places travel as point and dest. Null signals a
     * failed call; an empty list signals a successful call with no result.
     */
    @Override
    public final List listMatches(String src, String des) {
        Param[] ps = new Param[] { Param.of("type", -1),
                Param.of("point", src), Param.of("dest", des) };
        Response rs = this.context.getRemoteClient().call("searchChiefRoute", ps);
        if (rs.isSuccess()) {
            List list = (List) rs.getResult();
            return list == null ? Collections.emptyList() : list;
        }
        return null;
    }

    /**
     * Sends the plan's name, origin, destination, price and stops to createRecommRoute. Only the
     * call's success is returned; any result it carries is dropped.
     */
    @Override
    public final boolean validateParams(TravelPlan params) {
        Param[] ps = new Param[] { Param.of("name", params.getName()),
                Param.of("start", params.getOrigin()),
                Param.of("dest", params.getDestination()),
                Param.of("price", params.getPrice()),
                Param.of("stay_stations", params.getStops()) };
        Response rs = this.context.getRemoteClient().call("createRecommRoute", ps);
        return rs.isSuccess();
    }

    /**
     * Returns the loadRouteGroup result for the id, or null when the call fails.
     */
    @Override
    public final RouteGroup getRouteGroup(String id) {
        Param[] ps = new Param[] { Param.of("id", id) };
        Response rs = this.context.getRemoteClient().call("loadRouteGroup", ps);
        return rs.isSuccess() ? (RouteGroup) rs.getResult() : null;
    }

    /**
     * The id is Date.toString() of the current time, which has one-second resolution, so two calls
     * in the same second build records with the same id. The record is not flushed here.
     */
    @Override
    public final ChatRecord getLatestChat() {
        String id = new Date().toString();
        return new ChatRecord(this.tables, id);
    }

    /**
     * Long-polls for peer, group and broadcast messages using three checkpoints, pts, gts and bts.
     * It then stores the checkpoint for the kind of the last message received, so the next poll
     * resumes from there.
     */
    @Override
    public final List listAllChats() {
        // 轮询：pts,gts,bts
        RemoteClient rc = this.context.getRemoteClient();
        Response rs;
        // Without a stored last_peer value, pts falls back to the low eight bits of the clock, a
        // number from 0 to 255. With the clock at 1000 ms it would be 1000 & 255 = 232.
        long a = System.currentTimeMillis() & 255l;
        TimedEntry hz = this.context.loadUserConfig("last_peer");
        if (hz != null && !StringUtil.isEmpty(hz.value)) {
            // Stored checkpoints are parsed with Long.valueOf, so stored text that is not a
            // decimal number throws NumberFormatException out of this method. The group and
            // broadcast checkpoints default to the current time instead of the low bits.
            a = Long.valueOf(hz.value);
        }
        long b = System.currentTimeMillis();
        TimedEntry hzb = this.context.loadUserConfig("last_group");
        if (hzb != null && !StringUtil.isEmpty(hzb.value)) {
            b = Long.valueOf(hzb.value);
        }
        long c = System.currentTimeMillis();
        // The peer and group checkpoints are per-user settings, but the broadcast checkpoint lives
        // in the system settings.
        SettingEntry hzc = this.context.loadSysConfig("last_broadcast");
        if (hzc != null && !StringUtil.isEmpty(hzc.value)) {
            c = Long.valueOf(hzc.value);
        }
        Param pts = Param.of("pts", a);
        Param gts = Param.of("gts", b);
        Param bts = Param.of("bts", c);
        // ms is sent as 100 along with the three checkpoints, and UNNOTIFY goes as an extra poll
        // parameter.
        Param waiting = Param.of("ms", 100);
        rs = rc.poll(new Param[] { pts, gts, bts, waiting, Param.UNNOTIFY });
        List msgs;
        if (rs.isSuccess()) {
            Object o = rs.getResult();
            // A null result, or one that is neither a single PushMessage nor a MessageList, counts
            // as no messages. MessageList objects with their messages field filled are what
            // PushMessagesMapper below produces.
            if (o == null) {
                return Collections.emptyList();
            }
            if (o instanceof PushMessage) {
                msgs = Collections.singletonList((PushMessage) rs.getResult());
            } else if (o instanceof MessageList) {
                msgs = ((MessageList) o).messages;
            } else {
                return Collections.emptyList();
            }
            // Only the last message decides which checkpoint moves. Its expire time, read by
            // PushMessageMapper from the row's timestamp field, is saved under last_broadcast for
            // MARK_B, last_group for MARK_G or last_peer for MARK_P; the other two checkpoints
            // keep their stored values.
            PushMessage pm = (PushMessage) msgs.get(msgs.size() - 1);
            if (pm != null) {
                if (pm.matchesType(PushMessage.MARK_B)) {
                    long l = pm.getExpireTime();
                    this.context.saveSysConfig("last_broadcast", String.valueOf(l));
                } else if (pm.matchesType(PushMessage.MARK_G)) {
                    long l = pm.getExpireTime();
                    this.context.saveUserConfig("last_group", String.valueOf(l));
                } else if (pm.matchesType(PushMessage.MARK_P)) {
                    long l = pm.getExpireTime();
                    this.context.saveUserConfig("last_peer", String.valueOf(l));
                }
            }
            return msgs;
        }
        return null;
    }

    /**
     * Returns the ChatRecords whose route_group equals the given id, oldest first, trimmed to the
     * 20 newest. Returns null when the query yields no cursor.
     */
    @Override
    public final List listFansOf(String groupId) {
        EntityTable et = this.tables.getTable(ChatRecord.class);
        // String.valueOf turns a null id into the text "null". Doubling each single quote keeps
        // the value inside the quoted literal of the filter, so a'b is sent as a''b.
        String group = String.valueOf(groupId).replace("'", "''");
        EntityCursor ec = et.query("route_group = '" + group + "' ORDER BY create_time ASC");
        if (ec != null) {
            List ls = CursorLists.toList(ec, Integer.MAX_VALUE);
            CursorList.close(ec);
            // The list is in ascending time order, so the tail holds the newest records. With 35
            // rows, subList(15, 35) keeps rows 15 to 34; with exactly 20 rows all are kept.
            // subList returns a view backed by the copied list.
            if (ls.size() >= 20) {
                ls = ls.subList(ls.size() - 20, ls.size());
            }
            return ls;
        }
        return null;
    }

    /**
     * Collects the unread ChatRecords of one route group sent by anyone other than the given user,
     * oldest first. Both ids get the same quote doubling as in listFansOf. A missing table or null
     * cursor gives an empty list rather than null.
     */
    @Override
    public final List listRelated(String routeId, String userId) {
        EntityTable et = this.context.findEntity(ChatRecord.class);
        if (et == null) {
            return Collections.emptyList();
        }
        String route = String.valueOf(routeId).replace("'", "''");
        String user = String.valueOf(userId).replace("'", "''");
        EntityCursor ec = et.query("route_group = '" + route + "'and user !='" + user + "' and readed=0 ORDER BY create_time ASC");
        if (ec != null) {
            List ls = CursorLists.toList(ec, Integer.MAX_VALUE);
            CursorList.close(ec);
            return ls;
        }
        return Collections.emptyList();
    }

    /**
     * Reports whether the route group had any unread ChatRecord, and as a side effect marks all of
     * them read and flushes them. An immediate second call therefore returns false unless new
     * unread records have arrived.
     */
    @Override
    public final boolean isFollowed(String routeId) {
        boolean hasData = false;
        EntityTable et = this.context.findEntity(ChatRecord.class);
        if (et == null) {
            return hasData;
        }
        String route = String.valueOf(routeId).replace("'", "''");
        EntityCursor ec = et.query("route_group = '" + route + "' and readed=0 ORDER BY create_time ASC");
        if (ec != null) {
            // The answer rests only on the cursor's count at query time, taken before any record
            // is marked read.
            if (ec.getCount() > 0) {
                hasData = true;
            }
            // Same page-by-page walk as refreshAll; each record is marked read and flushed on its
            // own.
            for (int i = ec.getPageIndex() + 1; ec.moveToPage(i); i = ec.getPageIndex() + 1) {
                while (ec.hasNext()) {
                    ChatRecord ct = (ChatRecord) ec.next();
                    if (ct != null) {
                        ct.markRead();
                        ct.flush();
                    }
                }
            }
            CursorList.close(ec);
        }
        return hasData;
    }

    /**
     * Loads a ChatRecord from the server. If the call succeeds with no result, it falls back to
     * the local chatRecords table, and whichever record is found is restamped and flushed along
     * with its user. A failed call returns null without consulting the local table.
     */
    @Override
    public final ChatRecord getChatRecord(String id) {
        Response rs = this.context.getRemoteClient().call("loadChatRecord",
                Param.of("id", id));
        if (rs.isSuccess()) {
            ChatRecord oc = (ChatRecord) rs.getResult();
            if (oc == null) {
                // tables.chatRecords is only assigned in initialize, so this fallback needs
                // initialize to have run first.
                oc = (ChatRecord) this.tables.chatRecords.load(id);
            }
            if (oc != null) {
                // The user is flushed before the record, and only when one is present; a record
                // without a user is still stored.
                if (oc.getUser() != null) {
                    oc.getUser().updateTimestamp();
                    oc.getUser().flush();
                }
                oc.updateTimestamp();
                oc.flush();
            }
            return oc;
        }
        return null;
    }

    /**
     * Stores a push message locally as a ChatRecord of source SOURCE_SYSTEM, reusing the message's
     * persistence id.
     */
    @Override
    public final ChatRecord createChatRecord(PushMessage msg) {
        String uuid = msg.getPersistenceId().getId();
        ChatRecord cr = new ChatRecord(this.tables, uuid);
        cr.setSendTime(msg.getSendTime());
        // The message link goes into summary, which ChatRecordMapper writes to the route_group
        // column. listFansOf, listRelated and isFollowed match against that column.
        cr.setSummary(msg.getLink());
        // Content that ChatSession.parse accepts as valid is kept as the media URL; any other
        // content is kept as text. The five methods below that turn a push message into a
        // ConsultTalk use the same split.
        ChatSession cs = ChatSession.parse(msg.getContent());
        if (cs.isValid()) {
            cr.setMediaUrl(msg.getContent());
        } else {
            cr.setContent(msg.getContent());
        }
        String peerId;
        // Only the part after the first '$' is kept, so "grp$42" gives "42"; an id with no '$' is
        // used whole.
        int index = msg.getPeerId().indexOf("$");
        if (-1 == index) {
            peerId = msg.getPeerId();
        } else {
            peerId = msg.getPeerId().substring(index + 1);
        }
        // ChatRecordMapper.write puts no peer field into the row, so the peer id is held only on
        // the returned object.
        cr.setPeerId(peerId);
        cr.setType(ChatRecord.SOURCE_SYSTEM.id);
        cr.updateTimestamp();
        cr.flush();
        return cr;
    }

    /**
     * Copies a push message into the SystemMessage table unless a row with its key already exists.
     * The result is true only in that duplicate case; a newly stored message and any exception
     * raised along the way both give false.
     */
    @Override
    public final boolean removeMessage(PushMessage msg) {
        try {
            SystemMessage sm;
            // If no SystemMessage table is registered, findEntity returns null and this line
            // throws. The catch below turns that into false.
            sm = (SystemMessage) this.context.findEntity(SystemMessage.class)
                    .load(msg.getPersistenceId().getKey());
            if (sm != null) {
                return true;
            }
            sm = new SystemMessage(this.tables, msg.getPersistenceId().getId());
            sm.setTitle(msg.getContent());
            sm.setSubject(msg.getSubject());
            sm.setSendTime(msg.getSendTime());
            sm.setLink(msg.getLink());
            sm.setPeerId(msg.getPeerId());
            sm.setReadState(0);
            sm.setType(msg.resolveType().id);
            // For FEEDBACK_REPLY messages, the content moves into the link and the title becomes a
            // fixed text, overriding the two values set above.
            if (sm.matchesTypeId(PushMessage.FEEDBACK_REPLY.id)) {
                sm.setTitle("反馈回复~");
                sm.setLink(msg.getContent());
            }
            sm.updateTimestamp();
            sm.flush();
            // False here means the message was newly stored, the same value a caught exception
            // gives, so the result alone does not separate the two cases.
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts unread system messages; the ordering in the filter does not change the count. A
     * missing table or null cursor counts as 0.
     */
    @Override
    public final int countUnread() {
        EntityTable et = this.context.findEntity(SystemMessage.class);
        if (et == null) {
            return 0;
        }
        EntityCursor ec = et.query("readed = 0 ORDER BY send_time DESC");
        if (ec != null) {
            int ret = ec.getCount();
            CursorList.close(ec);
            return ret;
        }
        return 0;
    }

    /**
     * Only wraps the id in a new ConsultTalk bound to the tables; nothing is loaded or flushed.
     */
    @Override
    public final ConsultTalk getConsult(String uuid) {
        return new ConsultTalk(this.tables, uuid);
    }

    /**
     * Stores a push message as an unread SERVICE_REPLY consult talk under the message's id and
     * always returns true. The link is kept as extra info.
     */
    @Override
    public final boolean markRead(PushMessage msg) {
        String uuid = msg.getPersistenceId().getId();
        ConsultTalk ct = new ConsultTalk(this.tables, uuid);
        ChatSession cs = ChatSession.parse(msg.getContent());
        if (cs.isValid()) {
            ct.setMediaUrl(msg.getContent());
        } else {
            ct.setContent(msg.getContent());
        }
        ct.setSendTime(msg.getSendTime());
        ct.setExtraInfo(msg.getLink());
        ct.setReadState(0);
        ct.setType(ConsultTalk.SERVICE_REPLY.id);
        ct.updateTimestamp();
        ct.flush();
        return true;
    }

    /**
     * Stores a push message as an unread ORDER_UPDATE consult talk and always returns true.
     */
    @Override
    public final boolean acceptMessage(PushMessage msg) {
        String uuid = msg.getPersistenceId().getId();
        ConsultTalk ct = new ConsultTalk(this.tables, uuid);
        ChatSession cs = ChatSession.parse(msg.getContent());
        if (cs.isValid()) {
            ct.setMediaUrl(msg.getContent());
        } else {
            ct.setContent(msg.getContent());
        }
        ct.setSendTime(msg.getSendTime());
        // The link becomes the only entry of the image URL array, which ConsultTalkMapper writes
        // to the cmdobjid column. A null link still yields a one-element array holding null.
        ct.setImageUrls(new String[] { msg.getLink() });
        ct.setReadState(0);
        ct.setType(ConsultTalk.ORDER_UPDATE.id);
        // A non-empty link also sets the level to ORDER_DETAIL, which ConsultTalkMapper stores in
        // the command column. Without a link, the level keeps whatever value the new talk has.
        if (!StringUtil.isEmpty(msg.getLink())) {
            ct.setLevel(ConsultTalk.ORDER_DETAIL.id);
        }
        ct.updateTimestamp();
        ct.flush();
        return true;
    }

    /**
     * Stores a push message as an unread TICKET_REMIND consult talk and always returns true.
     */
    @Override
    public final boolean retractMessage(PushMessage msg) {
        String uuid = msg.getPersistenceId().getId();
        ConsultTalk ct = new ConsultTalk(this.tables, uuid);
        ChatSession cs = ChatSession.parse(msg.getContent());
        if (cs.isValid()) {
            ct.setMediaUrl(msg.getContent());
        } else {
            ct.setContent(msg.getContent());
        }
        ct.setSendTime(msg.getSendTime());
        // the link is read but not stored on this talk
        (new String[1])[0] = msg.getLink();
        ct.setReadState(0);
        ct.setType(ConsultTalk.TICKET_REMIND.id);
        ct.updateTimestamp();
        ct.flush();
        return true;
    }

    /**
     * Same as acceptMessage except for the type, TICKET_INFO. The link fills the image URL array,
     * and a non-empty link sets level ORDER_DETAIL.
     */
    @Override
    public final boolean sendMessage(PushMessage msg) {
        String uuid = msg.getPersistenceId().getId();
        ConsultTalk ct = new ConsultTalk(this.tables, uuid);
        ChatSession cs = ChatSession.parse(msg.getContent());
        if (cs.isValid()) {
            ct.setMediaUrl(msg.getContent());
        } else {
            ct.setContent(msg.getContent());
        }
        ct.setSendTime(msg.getSendTime());
        ct.setImageUrls(new String[] { msg.getLink() });
        ct.setReadState(0);
        ct.setType(ConsultTalk.TICKET_INFO.id);
        if (!StringUtil.isEmpty(msg.getLink())) {
            ct.setLevel(ConsultTalk.ORDER_DETAIL.id);
        }
        ct.updateTimestamp();
        ct.flush();
        return true;
    }

    /**
     * Stores a push message as an unread MERCHANT_PUSH consult talk with the link as extra info,
     * as markRead does, but returns the flushed talk instead of true.
     */
    @Override
    public final ConsultTalk replyConsult(PushMessage msg) {
        String uuid = msg.getPersistenceId().getId();
        ConsultTalk ct = new ConsultTalk(this.tables, uuid);
        ChatSession cs = ChatSession.parse(msg.getContent());
        if (cs.isValid()) {
            ct.setMediaUrl(msg.getContent());
        } else {
            ct.setContent(msg.getContent());
        }
        ct.setSendTime(msg.getSendTime());
        ct.setExtraInfo(msg.getLink());
        ct.setReadState(0);
        ct.setType(ConsultTalk.MERCHANT_PUSH.id);
        ct.updateTimestamp();
        ct.flush();
        return ct;
    }

    /**
     * Wraps the id in a new CommentParams bound to the tables, without loading or flushing it.
     */
    @Override
    public final CommentParams getCommentParams(String id) {
        return new CommentParams(this.tables, id);
    }

    /**
     * loadRuleLink takes no parameters. Its result is returned as a String, or null when the call
     * fails.
     */
    @Override
    public final String getToken() {
        Response rs = this.context.getRemoteClient().call("loadRuleLink");
        return rs.isSuccess() ? (String) rs.getResult() : null;
    }

    /**
     * Counts unread consult talks of every type, unlike refreshAll and listNewRoutes, which skip
     * type 4. The result is capped at pageSize.
     */
    @Override
    public final int countTotal() {
        EntityTable et = this.context.findEntity(ConsultTalk.class);
        if (et == null) {
            return 0;
        }
        EntityCursor ec = et.query("readed = 0 ORDER BY create_time DESC");
        if (ec != null) {
            int ret = ec.getCount();
            CursorList.close(ec);
            // With 57 unread talks this returns 40; with 12 it returns 12.
            if (ret > pageSize) {
                return pageSize;
            }
            return ret;
        }
        return 0;
    }

    /**
     * Registers the five tables that SnsTables leaves unset and keeps each returned table on it,
     * then gives four of the mappers their aliases. It returns false on every path. Methods that
     * read tables.chatRecords directly need this to have run.
     */
    public final boolean initialize() {
        this.tables.chatRecords = this.context.registerEntity(ChatRecord.class, new ChatRecordMapper());
        MapperRegistry registry = this.context.getEntityStore().getMapperRegistry();
        this.tables.commentParams = this.context.registerEntity(CommentParams.class, new CommentParamsMapper());
        this.tables.systemMessages = this.context.registerEntity(SystemMessage.class, new SystemMessageMapper());
        this.tables.consultTalks = this.context.registerEntity(ConsultTalk.class, new ConsultTalkMapper());
        this.tables.recommendXianQuans = this.context.registerEntity(
                RecommendXianQuan.class, new RecommendXianQuanMapper());
        // These four aliases were already set in the SnsTables constructor, which runs earlier.
        // They are set again here, after the mappers for these classes have been registered above.
        registry.setAlias(registry.getMapper(ChatRecord.class), "ChatMessage");
        registry.setAlias(registry.getMapper(SystemMessage.class), "GroupMessage");
        registry.setAlias(registry.getMapper(ConsultTalk.class), "ConsultTalk");
        registry.setAlias(registry.getMapper(RecommendXianQuan.class), "RecommendXianQuan");
        return false;
    }

    /**
     * Sends the share request to signIn, turning the two flags into 1 or 0. fansId travels as id
     * and routeGroupId as xq. The returned text is handed back, or null on failure.
     */
    @Override
    public final String generateShareUrl(String routeGroupId, String fansId,
            boolean master, boolean loggedIn, String point) {
        Param p1 = Param.of("id", fansId);
        Param p2 = Param.of("xq", routeGroupId);
        Param p3 = Param.of("is_start", master ? 1 : 0);
        Param p4 = Param.of("point", point);
        Param p5 = Param.of("is_coach", loggedIn ? 1 : 0);
        Param[] ps = new Param[] { p1, p2, p3, p4, p5 };
        Response rs = this.context.getRemoteClient().call("signIn", ps);
        return rs.isSuccess() ? (String) rs.getResult() : null;
    }

    /**
     * Passes the text as qrCode to dealWithQRCode and returns the result object as it is, leaving
     * its type to the caller.
     */
    @Override
    public final Object loadRaw(String data) {
        Response rs = this.context.getRemoteClient().call("dealWithQRCode",
                Param.of("qrCode", data));
        return rs.isSuccess() ? rs.getResult() : null;
    }

    @Override
    public final Comment getComment(String id) {
        Response rs = this.context.getRemoteClient().call("loadCommentMsg",
                Param.of("id", id));
        return rs.isSuccess() ? (Comment) rs.getResult() : null;
    }

    @Override
    public final AppealMessage getAppeal(String id) {
        Response rs = this.context.getRemoteClient().call("loadAppealMsg",
                Param.of("id", id));
        return rs.isSuccess() ? (AppealMessage) rs.getResult() : null;
    }

    /**
     * Getter names and wire names differ: subject is sent as start_point, summary as
     * arrived_point, feedback as start_gis, reply as dest_gis, views as serve_score, replyCount as
     * station_score, rating as bus_score and pictures as lables. The success flag is autoboxed
     * into a Boolean, so the result is never null.
     */
    @Override
    public final Boolean addComment(String fansId, CommentParams params) {
        Param[] ps = new Param[] { Param.of("id", fansId),
                Param.of("content", params.getContent()),
                Param.of("start_point", params.getSubject()),
                Param.of("start_time", params.getCheckInTime()),
                Param.of("arrived_point", params.getSummary()),
                Param.of("arrived_time", params.getCheckOutTime()),
                Param.of("start_gis", params.getFeedback()),
                Param.of("dest_gis", params.getReply()),
                Param.of("rid", params.getRouteId()),
                Param.of("cid", params.getCoachId()),
                Param.of("serve_score", params.getViews()),
                Param.of("station_score", params.getReplyCount()),
                Param.of("bus_score", params.getRating()),
                Param.of("lables", params.getPictures()) };
        Response rs = this.context.getRemoteClient().call("releaseComment", ps);
        return rs.isSuccess();
    }

    /**
     * A null coach returns null without a remote call. Otherwise the coach's raw persistence id is
     * sent along with UNNOTIFY.
     */
    @Override
    public final RouteGroup routeGroupOf(Coach coach) {
        if (coach != null) {
            Param id = Param.of("id", coach.getPersistenceId().getRawId());
            Response rs = this.context.getRemoteClient().call("tryLoadingRouteGroup",
                    new Param[] { id, Param.UNNOTIFY });
            return rs.isSuccess() ? (RouteGroup) rs.getResult() : null;
        }
        return null;
    }

    /**
     * Null marks a failed call; a successful call with no result gives an empty list.
     */
    @Override
    public final List listRouteGroups(int page) {
        Response rs = this.context.getRemoteClient().call("chiefRoute",
                Param.of("page", page));
        if (rs.isSuccess()) {
            List list = (List) rs.getResult();
            return list == null ? Collections.emptyList() : list;
        }
        return null;
    }

    /**
     * Same null-or-empty contract as listRouteGroups, with the id sent as point.
     */
    @Override
    public final List listTalks(String id, int page) {
        Param p1 = Param.of("point", id);
        Param p2 = Param.of("page", page);
        Response rs = this.context.getRemoteClient().call("localChiefRoute", p1, p2);
        if (rs.isSuccess()) {
            List list = (List) rs.getResult();
            return list == null ? Collections.emptyList() : list;
        }
        return null;
    }

    /**
     * -1 marks a failed call, keeping it apart from a real count of 0.
     */
    @Override
    public final int countByRouteId(String id) {
        Response rs = this.context.getRemoteClient().call("localChiefRoutesCount",
                Param.of("point", id));
        return rs.isSuccess() ? (Integer) rs.getResult() : -1;
    }

    /**
     * Sends the content and the token, the token under the name carrier.
     */
    @Override
    public final boolean updateConsult(AuthInfo params) {
        Param p1 = Param.of("content", params.getContent());
        Param p2 = Param.of("carrier", params.getToken());
        Response rs = this.context.getRemoteClient().call("carrierConsultTalk",
                new Param[] { p1, p2 });
        // Success needs both a successful call and a result equal to "success". Calling equals on
        // the literal gives false for a null result instead of throwing.
        return rs.isSuccess() && "success".equals(rs.getResult());
    }

    /**
     * Only the success flag of shareDealing is returned.
     */
    @Override
    public final boolean isFavorited(String groupId) {
        Response rs = this.context.getRemoteClient().call("shareDealing",
                Param.of("id", groupId));
        return rs.isSuccess();
    }

    /**
     * Asks the server for text about the coach's destination city. When the text is non-empty, it
     * is stored as a new unread CLIENT_REMIND consult talk. Returns null when the call fails or
     * the text is null or empty.
     */
    @Override
    public final ConsultTalk createConsultFor(Coach coach) {
        String city = coach.getToStation().getCity();
        // A single trailing 市 is cut off, so 杭州市 is sent as 杭州. The length check keeps a
        // one-character name unchanged.
        if (city.length() > 1 && "市".equals(city.substring(city.length() - 1))) {
            city = city.substring(0, city.length() - 1);
        }
        Param p1 = Param.of("city", city);
        Response rs = this.context.getRemoteClient().call("getDestWeather", p1);
        if (rs.isSuccess()) {
            String content = (String) rs.getResult();
            if (StringUtil.isEmpty(content)) {
                return null;
            }
            long time = System.currentTimeMillis();
            // The id is the current time in milliseconds as text, so two talks created in the same
            // millisecond share an id.
            ConsultTalk ct = new ConsultTalk(this.tables, String.valueOf(time));
            ct.setContent(content);
            ct.setSendTime(new Date());
            ct.setReadState(0);
            ct.setType(ConsultTalk.CLIENT_REMIND.id);
            ct.updateTimestamp();
            ct.flush();
            return ct;
        } else {
            return null;
        }
    }

    /**
     * Sends the whole list as ids to loadGroupMsgList. Null on failure; empty list when the server
     * gives none.
     */
    @Override
    public final List filterList(List from) {
        Param p1 = Param.of("ids", from);
        Response rs = this.context.getRemoteClient().call("loadGroupMsgList", p1);
        if (rs.isSuccess()) {
            List list = (List) rs.getResult();
            return list == null ? Collections.emptyList() : list;
        }
        return null;
    }

    /**
     * Delegates to SnsTables.hasNewMessages, which only reports whether routeAttended succeeded
     * for the id.
     */
    @Override
    public final boolean isLiked(String peerId) {
        return this.tables.hasNewMessages(peerId);
    }

    /**
     * Returns the loadQRCode result for the id as a String, or null when the call fails.
     */
    @Override
    public final String getSummary(String gid) {
        Param p1 = Param.of("id", gid);
        Response rs = this.context.getRemoteClient().call("loadQRCode", p1);
        if (rs.isSuccess()) {
            return (String) rs.getResult();
        }
        return null;
    }

    /**
     * Unlike the other paged calls, the page number is sent as text produced by StringUtil.toText.
     * Null on failure; empty list for no result.
     */
    @Override
    public final List listComments(String title, int page) {
        Param p1 = Param.of("id", title);
        Param p2 = Param.of("page", StringUtil.toText(page));
        Response rs = this.context.getRemoteClient().call("fansRank", p1, p2);
        if (rs.isSuccess()) {
            List list = (List) rs.getResult();
            return list == null ? Collections.emptyList() : list;
        }
        return null;
    }

    /**
     * Removes handled consult talks, but only among those listNewRoutes returns. Rows beyond its
     * 40 newest, type-4 rows and COMMENT_CREATED rows older than a day are never removed here.
     * Nothing happens when that list or the table is null.
     */
    @Override
    public final void clearCache() {
        List list = this.listNewRoutes();
        EntityTable et = this.tables.getTable(ConsultTalk.class);
        if (list != null && et != null) {
            for (Iterator ls = list.iterator(); ls.hasNext();) {
                ConsultTalk ct = (ConsultTalk) ls.next();
                // listNewRoutes already drops null rows, so ct is never null here. Removal is by
                // persistence id.
                if (ct.isHandled()) {
                    et.remove(ct.getPersistenceId());
                }
            }
        }
    }

    /**
     * hotSearch takes no parameters and follows the same null-or-empty contract as the other list
     * calls.
     */
    @Override
    public final List listFavorites() {
        Response rs = this.context.getRemoteClient().call("hotSearch");
        if (rs.isSuccess()) {
            List list = (List) rs.getResult();
            return list == null ? Collections.emptyList() : list;
        }
        return null;
    }

    /**
     * Sends UNNOTIFY as the only parameter; null on failure.
     */
    @Override
    public final RecommendXianQuan getDefaultRecommendation() {
        Response rs = this.context.getRemoteClient()
                .call("recommendXianQuan", Param.UNNOTIFY);
        return rs.isSuccess() ? (RecommendXianQuan) rs.getResult() : null;
    }

    /**
     * Sends the text as point; null on failure.
     */
    @Override
    public final RecommendXianQuan getRecommendations(String data) {
        Param p1 = Param.of("point", data);
        Response rs = this.context.getRemoteClient().call("recommendXqByPoint", p1);
        return rs.isSuccess() ? (RecommendXianQuan) rs.getResult() : null;
    }

    /**
     * Sends cm as groupid together with UNNOTIFY; null on failure.
     */
    @Override
    public final PromoXianQuan getPromo(String cm) {
        Param p1 = Param.of("groupid", cm);
        Response rs = this.context.getRemoteClient().call("recommendXqPromo",
                p1, Param.UNNOTIFY);
        return rs.isSuccess() ? (PromoXianQuan) rs.getResult() : null;
    }

    /**
     * Maps promo rows: price to discount, promocaption to code, xianquan to the linked RouteGroup
     * and last_load to the expire time.
     */
    final class PromoXianQuanMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(PromoXianQuan.class,
                    FieldSpec.ID,
                    FieldSpec.of(FieldType.DOUBLE, "price"),
                    FieldSpec.of(FieldType.STRING, "promocaption"),
                    FieldSpec.of(FieldType.STRING, "xianquan"),
                    FieldSpec.of(FieldType.DATE, "last_load"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            PromoXianQuan px;
            RouteGroup rg;
            // The route field may hold an EntityRef, decoded by the RouteGroup mapper from the
            // type registry, or a name string resolved through getEntityByName; anything else
            // leaves the route null. The mappers below use the same three-way lookup for user and
            // carrier references.
            FieldValue gv = mr.getField("xianquan");
            Object o = gv.getObject();
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry()
                        .getMapper(RouteGroup.class);
                rg = (RouteGroup) em.read((EntityRef) o);
            } else if (o instanceof String) {
                rg = (RouteGroup) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                rg = null;
            }
            // The promo takes the route group's id rather than the row's own id field, and gets a
            // null id when no route group is found.
            if (rg != null) {
                px = new PromoXianQuan(SnsServiceImpl.this.tables, rg.getPersistenceId().getId());
            } else {
                px = new PromoXianQuan(SnsServiceImpl.this.tables, null);
            }
            px.setDiscount(mr.getField("price").getDouble());
            px.setCode(mr.getField("promocaption").getString());
            px.setRoute(rg);
            px.setExpireTime(mr.getField("last_load").getDate());
            return px;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            PromoXianQuan px = (PromoXianQuan) target;
            into.put("id", FieldValue.ofString(px.getPersistenceId().getId()));
            into.put("price", FieldValue.ofDouble(px.getDiscount()));
            into.put("promocaption", FieldValue.ofString(px.getCode()));
            // The route id is written only when a route is set, so a promo without one has no
            // xianquan field in the written row.
            if (px.getRoute() != null) {
                into.put("xianquan", FieldValue.ofString(px.getRoute().getPersistenceId().getId()));
            }
            into.put("last_load", FieldValue.ofDate(px.getExpireTime()));
        }

    }

    /**
     * Maps recommendation rows whose four list fields hold route references; on write, each list
     * is stored as an id string.
     */
    final class RecommendXianQuanMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(RecommendXianQuan.class,
                    FieldSpec.ID,
                    FieldSpec.of(FieldType.LIST, "backs"),
                    FieldSpec.of(FieldType.LIST, "news"),
                    FieldSpec.of(FieldType.LIST, "likes"),
                    FieldSpec.of(FieldType.LIST, "promos"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            RecommendXianQuan rx = new RecommendXianQuan(SnsServiceImpl.this.tables);
            FieldValue fv = mr.getField("backs");
            // A field that is neither LIST nor STRING is taken to hold an array of FieldValue
            // references and is decoded by readList. A LIST or STRING field is read as id strings
            // and loaded from the entity store. Columns pair with properties as backs–hotRoutes,
            // news–nearbyRoutes, promos–recommendedRoutes and likes–newRoutes.
            if (fv.getFieldType() != FieldType.LIST && fv.getFieldType() != FieldType.STRING) {
                rx.setHotRoutes(SnsServiceImpl.this.readList(fv.getObject()));
            } else {
                List list = AbstractPersistent.loadAll(fv.getStrings(),
                        SnsServiceImpl.this.context.getEntityStore());
                rx.setHotRoutes(list);
            }

            fv = mr.getField("news");
            if (fv.getFieldType() != FieldType.LIST && fv.getFieldType() != FieldType.STRING) {
                rx.setNearbyRoutes(SnsServiceImpl.this.readList(fv.getObject()));
            } else {
                List list = AbstractPersistent.loadAll(fv.getStrings(),
                        SnsServiceImpl.this.context.getEntityStore());
                rx.setNearbyRoutes(list);
            }

            fv = mr.getField("promos");
            if (fv.getFieldType() != FieldType.LIST && fv.getFieldType() != FieldType.STRING) {
                rx.setRecommendedRoutes(SnsServiceImpl.this.readList(fv.getObject()));
            } else {
                List list = AbstractPersistent.loadAll(fv.getStrings(),
                        SnsServiceImpl.this.context.getEntityStore());
                rx.setRecommendedRoutes(list);
            }

            fv = mr.getField("likes");
            if (fv.getFieldType() != FieldType.LIST && fv.getFieldType() != FieldType.STRING) {
                rx.setNewRoutes(SnsServiceImpl.this.readList(fv.getObject()));
            } else {
                List list = AbstractPersistent.loadAll(fv.getStrings(),
                        SnsServiceImpl.this.context.getEntityStore());
                rx.setNewRoutes(list);
            }

            return rx;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            // Only non-null lists are written, each turned into one id string by toIdString. The
            // read side accepts that STRING form through its loadAll branch.
            RecommendXianQuan rx = (RecommendXianQuan) target;
            String ref;
            if (rx.getHotRoutes() != null) {
                ref = AbstractPersistent.toIdString(rx.getHotRoutes());
                into.put("backs", FieldValue.ofString(ref));
            }
            if (rx.getNewRoutes() != null) {
                ref = AbstractPersistent.toIdString(rx.getNewRoutes());
                into.put("likes", FieldValue.ofString(ref));
            }
            if (rx.getNearbyRoutes() != null) {
                ref = AbstractPersistent.toIdString(rx.getNearbyRoutes());
                into.put("news", FieldValue.ofString(ref));
            }
            if (rx.getRecommendedRoutes() != null) {
                ref = AbstractPersistent.toIdString(rx.getRecommendedRoutes());
                into.put("promos", FieldValue.ofString(ref));
            }
        }
    }

    /**
     * Read-only mapper that builds a MessageList, the multi-message result that listAllChats
     * unpacks. It has no descriptor and its write does nothing. It is reached through the
     * PushMessages alias set in SnsTables.
     */
    final class PushMessagesMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            return null;
        }

        @Override
        public final Object read(MappingRow mr) {
            MessageList ml = new MessageList();
            FieldValue fv = mr.getField("list");
            // Uses the same two decoding branches as RecommendXianQuanMapper uses for its list
            // fields.
            if (fv.getFieldType() != FieldType.LIST && fv.getFieldType() != FieldType.STRING) {
                ml.messages = SnsServiceImpl.this.readList(fv.getObject());
            } else {
                List list = AbstractPersistent.loadAll(fv.getStrings(),
                        SnsServiceImpl.this.context.getEntityStore());
                ml.messages = list;
            }
            return ml;
        }

        @Override
        public final void write(Object target, MappingRow into) {
        }
    }

    /**
     * Read-only mapper for push messages; its write does nothing.
     */
    final class PushMessageMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(PushMessage.class, FieldSpec.ID, FieldSpec.of(FieldType.STRING, "content"), FieldSpec.of(FieldType.INT, "expiry"), FieldSpec.of(FieldType.STRING, "from"), FieldSpec.of(FieldType.STRING, "reference"), FieldSpec.of(FieldType.DATE, "sendTime"), FieldSpec.of(FieldType.STRING, "subject"), FieldSpec.of(FieldType.LONG, "timestamp"), FieldSpec.of(FieldType.INT, "type"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            PushMessage msg = new PushMessage(SnsServiceImpl.this.tables, mr.getField("id").getString());
            String content = mr.getField("content").getString();
            // Null or empty content is passed on unchanged. For "<p>Hi</p>&nbsp;&lt;b&gt;", the
            // steps below give "Hi\n <b>".
            if (content != null && content.length() != 0) {
                // Tags are turned into line breaks or removed before entities are decoded. That
                // way an escaped "&lt;p&gt;" becomes a literal "<p>" and survives; decoding first
                // would strip it. None of these patterns holds a regex metacharacter, so
                // replaceAll matches them literally.
                content = content.replaceAll("<br>", "\n");
                content = content.replaceAll("<p>", "");
                content = content.replaceAll("</p>", "\n");
                content = content.replaceAll("<br/>", "\n");
                content = content.replaceAll("&lt;", "<");
                content = content.replaceAll("&gt;", ">");
                content = content.replaceAll("&nbsp;", " ");
            }
            msg.setContent(content);
            // Column names differ from property names: expiry fills priority, from the peer id,
            // reference the link, and timestamp the expire time, which listAllChats saves as its
            // poll checkpoint.
            msg.setPriority(mr.getField("expiry").getInt());
            msg.setPeerId(mr.getField("from").getString());
            msg.setLink(mr.getField("reference").getString());
            msg.setSendTime(mr.getField("sendTime").getDate());
            msg.setSubject(mr.getField("subject").getString());
            msg.setExpireTime(mr.getField("timestamp").getLong());
            msg.setType(mr.getField("type").getInt());
            return msg;
        }

        @Override
        public final void write(Object target, MappingRow into) {
        }
    }

    /**
     * Maps appeal replies. The user column may hold a reference or a name, and reply_time fills
     * the valid time.
     */
    final class AppealReplyMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(AppealReply.class,
                    FieldSpec.ID, FieldSpec.of(FieldType.STRING, "user"),
                    FieldSpec.of(FieldType.STRING, "appeal_id"),
                    FieldSpec.of(FieldType.STRING, "content"),
                    FieldSpec.of(FieldType.DATE, "reply_time"),
                    FieldSpec.of(FieldType.INT, "state"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            AppealReply reply = new AppealReply(
                    SnsServiceImpl.this.tables, mr.getField("id").getString());
            reply.setAppealId(mr.getField("appeal_id").getString());
            FieldValue fv = mr.getField("user");
            Object o = fv.getObject();
            User user;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry()
                        .getMapper(User.class);
                user = (User) em.read((EntityRef) o);
            } else if (o instanceof String) {
                user = (User) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                user = null;
            }
            reply.setUser(user);
            reply.setContent(mr.getField("content").getString());
            reply.setValidTime(mr.getField("reply_time").getDate());
            reply.setState(mr.getField("state").getInt());
            // images is not in the descriptor but is read anyway: each string becomes a ReviewTag,
            // and when the field gives null the attachments stay unset. write puts no images field
            // into the row.
            String[] obj = mr.getField("images").getStrings();
            if (obj != null) {
                List list = new ArrayList(obj.length);
                for (int i = 0; i < obj.length; i++) {
                    list.add(new ReviewTag(obj[i]));
                }
                reply.setAttachments(list);
            }
            return reply;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            AppealReply reply = (AppealReply) target;
            into.put("id", FieldValue.ofString(reply.getPersistenceId().getId()));
            if (reply.getUser() != null) {
                into.put("user", FieldValue.ofString(reply.getUser().getPersistenceId().getId()));
            }
            into.put("appeal_id", FieldValue.ofString(reply.getAppealId()));
            into.put("reply_time", FieldValue.ofDate(reply.getValidTime()));
            into.put("state", FieldValue.ofInt(reply.getState()));
            into.put("content", FieldValue.ofString(reply.getContent()));
        }

    }

    /**
     * Read-only mapper that builds an SnsContent from number, title and content. SnsTables
     * registers it for SnsContent under the XianQuanRule alias.
     */
    final class XianQuanRuleMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            return null;
        }

        @Override
        public final Object read(MappingRow mr) {
            int number = mr.getField("number").getInt();
            String title = mr.getField("title").getString();
            String content = mr.getField("content").getString();
            return new SnsContent(number, title, content);
        }

        @Override
        public final void write(Object target, MappingRow into) {
        }
    }

    /**
     * Maps fan rows: role fills the follow count, contribute the fans count and xianquan the
     * nickname. state is in the descriptor but is neither read nor written.
     */
    final class FansMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(Fans.class, FieldSpec.ID, FieldSpec.of(FieldType.INT, "role"), FieldSpec.of(FieldType.INT, "contribute"), FieldSpec.of(FieldType.STRING, "xianquan"), FieldSpec.of(FieldType.INT, "state"), FieldSpec.of(FieldType.STRING, "user"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            String id = mr.getField("id").getString();
            // The raw id is passed through ChatSession.qualify with Fans.class before it becomes
            // the entity's id. CommentMapper and RouteGroupMapper do the same with their own
            // classes.
            id = ChatSession.qualify(id, Fans.class);
            Fans fans = new Fans(SnsServiceImpl.this.tables, id);
            fans.setFollowCount(mr.getField("role").getInt());
            fans.setFansCount(mr.getField("contribute").getInt());
            fans.setNickname(mr.getField("xianquan").getString());
            FieldValue fv = mr.getField("user");
            Object o = fv.getObject();
            User user;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry()
                        .getMapper(User.class);
                user = (User) em.read((EntityRef) o);
            } else if (o instanceof String) {
                user = (User) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                user = null;
            }
            fans.setUser(user);
            return fans;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            Fans fans = (Fans) target;
            into.put("id", FieldValue.ofString(fans.getPersistenceId().getId()));
            into.put("role", FieldValue.ofInt(fans.getFollowCount()));
            into.put("contribute", FieldValue.ofInt(fans.getFansCount()));
            into.put("xianquan", FieldValue.ofString(fans.getNickname()));
            // The user is written without a null check, so writing a Fans that has no user throws
            // NullPointerException.
            into.put("user", FieldValue.ofString(fans.getUser().getPersistenceId().getId()));
        }
    }

    /**
     * Maps consult talks; its readed and type columns are the ones filtered on in refreshAll,
     * listNewRoutes and countTotal.
     */
    final class ConsultTalkMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(ConsultTalk.class,
                    FieldSpec.ID, FieldSpec.of(FieldType.STRING, "sender"),
                    FieldSpec.of(FieldType.STRING, "command"),
                    FieldSpec.of(FieldType.LIST, "cmdobjid"),
                    FieldSpec.of(FieldType.STRING, "command_subj"),
                    FieldSpec.of(FieldType.STRING, "content"),
                    FieldSpec.of(FieldType.DATE, "create_time"),
                    FieldSpec.of(FieldType.STRING, "image"),
                    FieldSpec.of(FieldType.INT, "type"),
                    FieldSpec.of(FieldType.INT, "readed"),
                    FieldSpec.of(FieldType.STRING, "carrier"),
                    FieldSpec.of(FieldType.INT, "send_state"),
                    FieldSpec.of(FieldType.INT, "isguidemsg"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            ConsultTalk ec = new ConsultTalk(SnsServiceImpl.this.tables,
                    mr.getField("id").getString());
            FieldValue fv = mr.getField("sender");
            Object o = fv.getObject();
            User user;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry()
                        .getMapper(User.class);
                user = (User) em.read((EntityRef) o);
            } else if (o instanceof String) {
                user = (User) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                user = null;
            }
            // The carrier reference is resolved the same way as the sender, through the Carrier
            // mapper or getEntityByName.
            fv = mr.getField("carrier");
            o = fv.getObject();
            Carrier carrier;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry()
                        .getMapper(Carrier.class);
                carrier = (Carrier) em.read((EntityRef) o);
            } else if (o instanceof String) {
                carrier = (Carrier) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                carrier = null;
            }
            ec.setCarrier(carrier);
            ec.setUser(user);
            // Columns pair with properties as command–level, cmdobjid–image URLs,
            // command_subj–remark, image–media URL and isguidemsg–handle state.
            ec.setLevel(mr.getField("command").getInt());
            ec.setImageUrls(mr.getField("cmdobjid").getStrings());
            ec.setRemark(mr.getField("command_subj").getString());
            ec.setContent(mr.getField("content").getString());
            ec.setSendTime(mr.getField("create_time").getDate());
            ec.setMediaUrl(mr.getField("image").getString());
            int type = mr.getField("type").getInt();
            ec.setType(type);
            ec.setSendStatus(mr.getField("send_state").getInt());
            ec.setReadState(mr.getField("readed").getInt());
            ec.setHandleState(mr.getField("isguidemsg").getInt());
            return ec;
        }

        /**
         * Sender and carrier are written only when set; the image URL array is written as
         * STRING_ARRAY.
         */
        @Override
        public final void write(Object target, MappingRow into) {
            ConsultTalk ct = (ConsultTalk) target;
            into.put("id", FieldValue.ofString(ct.getPersistenceId().getId()));
            if (ct.getUser() != null) {
                into.put("sender", FieldValue.ofString(ct.getUser().getPersistenceId().getId()));
            }
            if (ct.getCarrier() != null) {
                into.put("carrier", FieldValue.ofString(ct.getCarrier().getPersistenceId().getId()));
            }
            into.put("command", FieldValue.ofInt(ct.getLevel()));
            into.put("cmdobjid", FieldValue.of(ct.getImageUrls(),
                    FieldType.STRING_ARRAY));
            into.put("command_subj", FieldValue.ofString(ct.getRemark()));
            into.put("content", FieldValue.ofString(ct.getContent()));
            into.put("create_time", FieldValue.ofDate(ct.getSendTime()));
            into.put("image", FieldValue.ofString(ct.getMediaUrl()));
            into.put("type", FieldValue.ofInt(ct.getType()));
            into.put("send_state", FieldValue.ofInt(ct.getSendStatus()));
            into.put("readed", FieldValue.ofInt(ct.getReadState()));
            into.put("isguidemsg", FieldValue.ofInt(ct.getHandleState()));
        }
    }

    /**
     * Maps system messages: send_time is the column listTopRoutes orders by, and readed the one
     * countUnread filters on. As in PushMessageMapper, expiry holds the priority, from the peer
     * id, reference the link and timestamp the expire time.
     */
    final class SystemMessageMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(SystemMessage.class,
                    FieldSpec.ID,
                    FieldSpec.of(FieldType.STRING, "title"),
                    FieldSpec.of(FieldType.INT, "expiry"),
                    FieldSpec.of(FieldType.STRING, "from"),
                    FieldSpec.of(FieldType.STRING, "reference"),
                    FieldSpec.of(FieldType.DATE, "send_time"),
                    FieldSpec.of(FieldType.STRING, "subject"),
                    FieldSpec.of(FieldType.LONG, "timestamp"),
                    FieldSpec.of(FieldType.INT, "type"),
                    FieldSpec.of(FieldType.INT, "readed"),
                    FieldSpec.of(FieldType.INT, "opened"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            SystemMessage msg = new SystemMessage(SnsServiceImpl.this.tables,
                    mr.getField("id").getString());
            msg.setTitle(mr.getField("title").getString());
            msg.setPriority(mr.getField("expiry").getInt());
            msg.setPeerId(mr.getField("from").getString());
            msg.setLink(mr.getField("reference").getString());
            msg.setSendTime(mr.getField("send_time").getDate());
            msg.setSubject(mr.getField("subject").getString());
            msg.setExpireTime(mr.getField("timestamp").getLong());
            msg.setType(mr.getField("type").getInt());
            msg.setReadState(mr.getField("readed").getInt());
            msg.setOpenState(mr.getField("opened").getInt());
            return msg;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            SystemMessage msg = (SystemMessage) target;
            into.put("id", FieldValue.ofString(msg.getPersistenceId().getId()));
            into.put("title", FieldValue.ofString(msg.getTitle()));
            into.put("expiry", FieldValue.ofInt(msg.getPriority()));
            into.put("from", FieldValue.ofString(msg.getPeerId()));
            into.put("reference", FieldValue.ofString(msg.getLink()));
            into.put("send_time", FieldValue.ofDate(msg.getSendTime()));
            into.put("subject", FieldValue.ofString(msg.getSubject()));
            into.put("timestamp", FieldValue.ofLong(msg.getExpireTime()));
            into.put("type", FieldValue.ofInt(msg.getType()));
            into.put("readed", FieldValue.ofInt(msg.getReadState()));
            into.put("opened", FieldValue.ofInt(msg.getOpenState()));
        }
    }

    /**
     * Maps comment parameters with the same pairs in both directions: start_point–subject,
     * arrived_point–summary, startgisid–feedback, arrivedgisid–reply, bus_score–rating,
     * station_score–replyCount, server_score–views, tags–pictures, xq–reviewer and
     * mincost–sequence.
     */
    final class CommentParamsMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(CommentParams.class, FieldSpec.ID, FieldSpec.of(FieldType.STRING, "arrived_time"), FieldSpec.of(FieldType.INT, "arrived_state"), FieldSpec.of(FieldType.INT, "bus_score"), FieldSpec.of(FieldType.INT, "station_score"), FieldSpec.of(FieldType.INT, "server_score"), FieldSpec.of(FieldType.STRING_ARRAY, "tags"), FieldSpec.of(FieldType.INT, "send_state"), FieldSpec.of(FieldType.STRING, "route"), FieldSpec.of(FieldType.STRING, "coach"), FieldSpec.of(FieldType.INT, "start_state"), FieldSpec.of(FieldType.DATE, "started_time"), FieldSpec.of(FieldType.STRING, "start_point"), FieldSpec.of(FieldType.STRING, "arrived_point"), FieldSpec.of(FieldType.STRING, "content"), FieldSpec.of(FieldType.STRING, "startgisid"), FieldSpec.of(FieldType.STRING, "arrivedgisid"), FieldSpec.of(FieldType.STRING, "xq"), FieldSpec.of(FieldType.INT, "mincost"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            // Unlike in the Fans, Comment and RouteGroup mappers, the row id is used here without
            // qualification.
            CommentParams params = new CommentParams(SnsServiceImpl.this.tables, mr.getField("id").getString());
            params.setCheckOutTime(mr.getField("arrived_time").getDate());
            params.setRating(mr.getField("bus_score").getInt());
            params.setReplyCount(mr.getField("station_score").getInt());
            params.setViews(mr.getField("server_score").getInt());
            params.setPictures(mr.getField("tags").getStrings());
            params.setPublishState(mr.getField("send_state").getInt());
            params.setRouteId(mr.getField("route").getString());
            params.setCoachId(mr.getField("coach").getString());
            params.setCheckInState(mr.getField("start_state").getInt());
            params.setCheckOutState(mr.getField("arrived_state").getInt());
            params.setCheckInTime(mr.getField("started_time").getDate());
            params.setSubject(mr.getField("start_point").getString());
            params.setSummary(mr.getField("arrived_point").getString());
            params.setContent(mr.getField("content").getString());
            params.setFeedback(mr.getField("startgisid").getString());
            params.setReply(mr.getField("arrivedgisid").getString());
            params.setReviewer(mr.getField("xq").getString());
            params.setSequence(mr.getField("mincost").getInt());
            return params;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            CommentParams params = (CommentParams) target;
            into.put("id", FieldValue.ofString(params.getPersistenceId().getId()));
            into.put("arrived_time", FieldValue.ofDate(params.getCheckOutTime()));
            into.put("arrived_state", FieldValue.ofInt(params.getCheckOutState()));
            into.put("bus_score", FieldValue.ofInt(params.getRating()));
            into.put("station_score", FieldValue.ofInt(params.getReplyCount()));
            into.put("server_score", FieldValue.ofInt(params.getViews()));
            into.put("tags", FieldValue.of(params.getPictures(), FieldType.STRING_ARRAY));
            into.put("send_state", FieldValue.ofInt(params.getPublishState()));
            into.put("route", FieldValue.ofString(params.getRouteId()));
            into.put("coach", FieldValue.ofString(params.getCoachId()));
            into.put("start_state", FieldValue.ofInt(params.getCheckInState()));
            into.put("started_time", FieldValue.ofDate(params.getCheckInTime()));
            into.put("start_point", FieldValue.ofString(params.getSubject()));
            into.put("arrived_point", FieldValue.ofString(params.getSummary()));
            into.put("content", FieldValue.ofString(params.getContent()));
            into.put("startgisid", FieldValue.ofString(params.getFeedback()));
            into.put("arrivedgisid", FieldValue.ofString(params.getReply()));
            into.put("xq", FieldValue.ofString(params.getReviewer()));
            into.put("mincost", FieldValue.ofInt(params.getSequence()));
        }
    }

    /**
     * Maps chat records. route_group holds the summary property and is the column the route-group
     * queries above filter on.
     */
    final class ChatRecordMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(ChatRecord.class,
                    FieldSpec.ID,
                    FieldSpec.of(FieldType.STRING, "content"),
                    FieldSpec.of(FieldType.DATE, "create_time"),
                    FieldSpec.of(FieldType.STRING, "route_group"),
                    FieldSpec.of(FieldType.INT, "readed"),
                    FieldSpec.of(FieldType.INT, "type"),
                    FieldSpec.of(FieldType.INT, "send_state"),
                    FieldSpec.of(FieldType.STRING, "image"),
                    FieldSpec.of(FieldType.STRING, "user"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            ChatRecord rc = new ChatRecord(SnsServiceImpl.this.tables,
                    mr.getField("id").getString());
            FieldValue fv = mr.getField("user");
            Object o = fv.getObject();
            User user;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry()
                        .getMapper(User.class);
                user = (User) em.read((EntityRef) o);
            } else if (o instanceof String) {
                user = (User) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                user = null;
            }
            rc.setUser(user);
            rc.setContent(mr.getField("content").getString());
            rc.setSendTime(mr.getField("create_time").getDate());
            rc.setSummary(mr.getField("route_group").getString());
            rc.setReadState(mr.getField("readed").getInt());
            rc.setMediaUrl(mr.getField("image").getString());
            rc.setType(mr.getField("type").getInt());
            rc.setSendStatus(mr.getField("send_state").getInt());
            return rc;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            ChatRecord rc = (ChatRecord) target;
            into.put("id", FieldValue.ofString(rc.getPersistenceId().getId()));
            into.put("content", FieldValue.ofString(rc.getContent()));
            into.put("create_time", FieldValue.ofDate(rc.getSendTime()));
            into.put("route_group", FieldValue.ofString(rc.getSummary()));
            into.put("readed", FieldValue.ofInt(rc.getReadState()));
            into.put("image", FieldValue.of(rc.getMediaUrl(),
                    FieldType.STRING));
            into.put("type", FieldValue.ofInt(rc.getType()));
            into.put("send_state", FieldValue.ofInt(rc.getSendStatus()));
            // The user field is written only when a user is set; on read, a missing user becomes
            // null.
            if (rc.getUser() != null) {
                into.put("user", FieldValue.ofString(rc.getUser().getPersistenceId().getId()));
            }
        }
    }

    /**
     * Maps ReviewTag image entries: image_id to key, resource_name to value, image_descr to extra,
     * and type to type. It has no descriptor and is registered directly in SnsTables under the
     * ImageInfo alias.
     */
    final class ImageInfoMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            return null;
        }

        @Override
        public final Object read(MappingRow mr) {
            ReviewTag tag = new ReviewTag();
            tag.setKey(mr.getField("image_id").getString());
            tag.setValue(mr.getField("resource_name").getString());
            tag.setExtra(mr.getField("image_descr").getString());
            Object obj = mr.getField("type").getString();
            tag.setType((String)obj);
            return tag;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            ReviewTag tag = (ReviewTag) target;
            into.put("image_id", FieldValue.ofString(tag.getKey()));
            into.put("resource_name", FieldValue.ofString(tag.getValue()));
            into.put("type", FieldValue.ofString(tag.getType()));
            into.put("image_descr", FieldValue.ofString(tag.getExtra()));
        }
    }

    /**
     * Maps comments: routegroup_id fills the title, desc the location, ref_name the parent id and
     * lables the images.
     */
    final class CommentMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(Comment.class, FieldSpec.ID, FieldSpec.of(FieldType.OBJECT, "user"), FieldSpec.of(FieldType.STRING, "routegroup_id"), FieldSpec.of(FieldType.DATE, "create_time"), FieldSpec.of(FieldType.STRING, "content"), FieldSpec.of(FieldType.STRING_ARRAY, "lables"), FieldSpec.of(FieldType.STRING, "desc"), FieldSpec.of(FieldType.STRING, "ref_name"), FieldSpec.of(FieldType.INT, "score"), FieldSpec.of(FieldType.INT, "station_score"), FieldSpec.of(FieldType.INT, "serve_score"), FieldSpec.of(FieldType.INT, "bus_score"), FieldSpec.of(FieldType.INT, "praise_num"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            String gid = mr.getField("id").getString();
            gid = ChatSession.qualify(gid, Comment.class);
            Comment sm = new Comment(SnsServiceImpl.this.tables, gid);
            FieldValue fv = mr.getField("user");
            Object o = fv.getObject();
            User user;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry()
                        .getMapper(User.class);
                user = (User) em.read((EntityRef) o);
            } else if (o instanceof String) {
                user = (User) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                user = null;
            }
            sm.setTitle(mr.getField("routegroup_id").getString());
            sm.setUser(user);
            sm.setDate(mr.getField("create_time").getDate());
            sm.setContent(mr.getField("content").getString());
            // Score columns are shifted against the property names: bus_score fills likeCount,
            // score fills shareCount, station_score fills replyCount, serve_score fills
            // favoriteCount and praise_num fills score. write stores the first four back the same
            // way but leaves out praise_num.
            sm.setLikeCount(mr.getField("bus_score").getInt());
            sm.setShareCount(mr.getField("score").getInt());
            sm.setReplyCount(mr.getField("station_score").getInt());
            sm.setFavoriteCount(mr.getField("serve_score").getInt());
            sm.setLocation(mr.getField("desc").getString());
            sm.setScore(mr.getField("praise_num").getInt());
            sm.setImages(mr.getField("lables").getStrings());
            sm.setParentId(mr.getField("ref_name").getString());
            return sm;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            Comment sm = (Comment) target;
            into.put("id", FieldValue.ofString(sm.getPersistenceId().getId()));
            into.put("content", FieldValue.ofString(sm.getContent()));
            into.put("create_time", FieldValue.ofDate(sm.getDate()));
            into.put("routegroup_id", FieldValue.ofString(sm.getTitle()));
            // The user is written without a null check, so a Comment with no user makes write
            // throw NullPointerException.
            into.put("user", FieldValue.ofString(sm.getUser().getPersistenceId().getId()));
            into.put("bus_score", FieldValue.ofInt(sm.getLikeCount()));
            into.put("station_score", FieldValue.ofInt(sm.getReplyCount()));
            into.put("serve_score", FieldValue.ofInt(sm.getFavoriteCount()));
            into.put("score", FieldValue.ofInt(sm.getShareCount()));
            into.put("desc", FieldValue.ofString(sm.getLocation()));
            into.put("lables", FieldValue.of(sm.getImages(), FieldType.STRING_ARRAY));
            into.put("ref_name", FieldValue.ofString(sm.getParentId()));
        }
    }

    /**
     * Maps route groups: appeal_num and comment_num fill the minimum and maximum price, conductor
     * the owner, contribute the ticket count, contribute_inneed the sort order, create_time the
     * departure date, fans_amount the seat count, number the remark, comm_tags the tags and
     * usual_tags the images.
     */
    final class RouteGroupMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(RouteGroup.class, FieldSpec.ID, FieldSpec.of(FieldType.INT, "appeal_num"), FieldSpec.of(FieldType.INT, "comment_num"), FieldSpec.of(FieldType.STRING, "conductor"), FieldSpec.of(FieldType.STRING, "name"), FieldSpec.of(FieldType.INT, "contribute"), FieldSpec.of(FieldType.INT, "contribute_inneed"), FieldSpec.of(FieldType.DATE, "create_time"), FieldSpec.of(FieldType.STRING, "number"), FieldSpec.of(FieldType.INT, "state"), FieldSpec.of(FieldType.INT, "fans_amount"), FieldSpec.of(FieldType.STRING_ARRAY, "comm_tags"), FieldSpec.of(FieldType.STRING_ARRAY, "usual_tags"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            String id = mr.getField("id").getString();
            // The id is qualified with RouteGroup.class, as FansMapper does with its class.
            id = ChatSession.qualify(id, RouteGroup.class);
            RouteGroup distribution = new RouteGroup(SnsServiceImpl.this.tables, id);
            distribution.setName(mr.getField("name").getString());
            distribution.setMinPrice(mr.getField("appeal_num").getInt());
            distribution.setMaxPrice(mr.getField("comment_num").getInt());
            FieldValue fv = mr.getField("conductor");
            Object o = fv.getObject();
            User user;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry().getMapper(User.class);
                user = (User) em.read((EntityRef) o);
            } else if (o instanceof String) {
                user = (User) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                user = null;
            }
            distribution.setOwner(user);
            distribution.setTicketCount(mr.getField("contribute").getInt());
            distribution.setSortOrder(mr.getField("contribute_inneed").getInt());
            distribution.setDepartureDate(mr.getField("create_time").getDate());
            distribution.setSeatCount(mr.getField("fans_amount").getInt());
            distribution.setRemark(mr.getField("number").getString());
            distribution.setState(mr.getField("state").getInt());
            distribution.setTags(mr.getField("comm_tags").getStrings());
            distribution.setImages(mr.getField("usual_tags").getStrings());
            return distribution;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            RouteGroup gs = (RouteGroup) target;
            into.put("id", FieldValue.ofString(gs.getPersistenceId().getId()));
            into.put("name", FieldValue.ofString(gs.getName()));
            into.put("appeal_num", FieldValue.ofInt(gs.getMinPrice()));
            into.put("comment_num", FieldValue.ofInt(gs.getMaxPrice()));
            if (gs.getOwner() != null) {
                into.put("conductor", FieldValue.ofString(gs.getOwner().getPersistenceId().getId()));
            }
            into.put("contribute", FieldValue.ofInt(gs.getTicketCount()));
            into.put("contribute_inneed", FieldValue.ofInt(gs.getSortOrder()));
            into.put("create_time", FieldValue.ofDate(gs.getDepartureDate()));
            into.put("fans_amount", FieldValue.ofInt(gs.getSeatCount()));
            into.put("number", FieldValue.ofString(gs.getRemark()));
            into.put("state", FieldValue.ofInt(gs.getState()));
            into.put("comm_tags", FieldValue.of(gs.getTags(), FieldType.STRING_ARRAY));
            into.put("usual_tags", FieldValue.of(gs.getImages(), FieldType.STRING_ARRAY));
        }
    }

    /**
     * Maps appeal messages: replay_total fills the appeal type, accept_id the remark and xianquan
     * the reference.
     */
    final class AppealMessageMapper implements EntityMapper {
        @Override
        public final MapperDescriptor describe() {
            MapperDescriptor md = MapperDescriptor.of(AppealMessage.class, FieldSpec.ID, FieldSpec.of(FieldType.INT, "state"), FieldSpec.of(FieldType.STRING, "subject"), FieldSpec.of(FieldType.STRING, "content"), FieldSpec.of(FieldType.DATE, "release_time"), FieldSpec.of(FieldType.STRING, "replay_total"), FieldSpec.of(FieldType.STRING, "accept_id"), FieldSpec.of(FieldType.STRING, "xianquan"), FieldSpec.of(FieldType.STRING, "user"));
            return md;
        }

        @Override
        public final Object read(MappingRow mr) {
            AppealMessage appeal = new AppealMessage(SnsServiceImpl.this.tables, mr.getField("id").getString());
            FieldValue gv = mr.getField("user");
            Object o = gv.getObject();
            User user;
            if (o instanceof EntityRef) {
                EntityMapper em = SnsServiceImpl.this.context.getTypeRegistry().getMapper(User.class);
                user = (User) em.read((EntityRef) o);
            } else if (o instanceof String) {
                user = (User) SnsServiceImpl.this.context.getEntityByName((String) o);
            } else {
                user = null;
            }
            appeal.setUser(user);
            appeal.setContent(mr.getField("content").getString());
            appeal.setDate(mr.getField("release_time").getDate());
            appeal.setAppealType(mr.getField("replay_total").getInt());
            appeal.setSubject(mr.getField("subject").getString());
            appeal.setState(mr.getField("state").getInt());
            appeal.setRemark(mr.getField("accept_id").getString());
            // As in AppealReplyMapper, images is read outside the descriptor into a list of
            // ReviewTags, here as the replies, and is not written back.
            String[] images = mr.getField("images").getStrings();
            if (images != null) {
                List list = new ArrayList(images.length);
                for (int i = 0; i < images.length; i++) {
                    list.add(new ReviewTag(images[i]));
                }
                appeal.setReplies(list);
            }
            appeal.setReference(mr.getField("xianquan").getString());
            return appeal;
        }

        @Override
        public final void write(Object target, MappingRow into) {
            AppealMessage appeal = (AppealMessage) target;
            into.put("id", FieldValue.ofString(appeal.getPersistenceId().getId()));
            into.put("subject", FieldValue.ofString(appeal.getSubject()));
            into.put("content", FieldValue.ofString(appeal.getContent()));
            into.put("release_time", FieldValue.ofDate(appeal.getDate()));
            into.put("replay_total", FieldValue.ofInt(appeal.getAppealType()));
            into.put("state", FieldValue.ofInt(appeal.getState()));
            into.put("accept_id", FieldValue.ofString(appeal.getRemark()));
            into.put("xianquan", FieldValue.ofString(appeal.getReference()));
            // The user is written without a null check, so an appeal with no user makes write
            // throw NullPointerException.
            into.put("user", FieldValue.ofString(appeal.getUser().getPersistenceId().getId()));
        }
    }

    /**
     * Shared by every inner class; it is built in the constructor right after context is set.
     */
    SnsTables tables;
    /**
     * Supplies the remote client, entity store, type registry and settings used throughout, and
     * must be set before tables is built.
     */
    AppCore context;

    /**
     * Decodes an array of FieldValue entries, each holding an EntityRef: a mapper is looked up by
     * the reference descriptor's name and reads the reference. An empty array gives an empty list;
     * null or a non-array value gives null.
     */
    @SuppressWarnings("rawtypes")
    final List readList(Object value) {
        if (value != null && value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            if (arr.length == 0) {
                return Collections.emptyList();
            }
            List list = new ArrayList(arr.length);
            for (int i = 0; i < arr.length; i++) {
                FieldValue fv = (FieldValue) arr[i];
                EntityRef er = (EntityRef) fv.getObject();
                // The lookup is by name, so it depends on aliases such as RouteGroup and
                // PushMessage being set in SnsTables and initialize.
                EntityMapper mapper = this.context.getTypeRegistry().findMapper(er.getDescriptor().getName());
                if (mapper == null) {
                    // A single unresolvable reference aborts the whole list with a
                    // NoSuchElementException naming the descriptor; no partial list is returned.
                    throw new NoSuchElementException("没有合适的映射器：" + er.getDescriptor());
                }
                list.add(mapper.read(er));
            }
            return list;
        }
        return null;
    }

    /**
     * Holds the entity tables and is the MessageService handed to the entity constructors in this
     * class. Its remote methods all go through the core's RemoteClient.
     */
    final class SnsTables implements MessageService {
        /**
         * Java runs these field initializers in textual order before the constructor body, so all
         * seven final tables here are registered before the aliases below are set.
         */
        final EntityTable appealMessages = SnsServiceImpl.this.
                context.registerEntity(AppealMessage.class,
                        new AppealMessageMapper());
        final EntityTable routeGroups = SnsServiceImpl.this.
                context.registerEntity(RouteGroup.class,
                        new RouteGroupMapper());
        final EntityTable comments = SnsServiceImpl.this.
                context.registerEntity(Comment.class,
                        new CommentMapper());
        final EntityTable pushMessages = SnsServiceImpl.this.
                context.registerEntity(PushMessage.class,
                        new PushMessageMapper());
        final EntityTable appealReplies = SnsServiceImpl.this.
                context.registerEntity(AppealReply.class,
                        new AppealReplyMapper());
        final EntityTable fans = SnsServiceImpl.this.
                context.registerEntity(Fans.class, new FansMapper());

        /**
         * These five fields stay null until initialize assigns them.
         */
        EntityTable chatRecords;
        EntityTable systemMessages;
        EntityTable consultTalks;
        EntityTable commentParams;
        EntityTable recommendXianQuans;
        final EntityTable promoXianQuans = SnsServiceImpl.this.
                context.registerEntity(PromoXianQuan.class, new PromoXianQuanMapper());

        /**
         * Registers two mappers that get no table and sets the names under which row references
         * are later looked up, for example by readList.
         */
        SnsTables() {
            MapperRegistry registry = context.getEntityStore().getMapperRegistry();
            registry.registerMapper(new ImageInfoMapper(), ReviewTag.class);
            registry.setAlias(registry.getMapper(ReviewTag.class), "ImageInfo");
            registry.setAlias(registry.getMapper(RouteGroup.class), "RouteGroup");
            registry.setAlias(registry.getMapper(Route.class), "Route");
            registry.setAlias(registry.getMapper(Comment.class), "Comment");

            // The PushMessage mapper answers to two names. The PushMessages alias gets a fresh
            // PushMessagesMapper that is not registered for any class.
            registry.setAlias(registry.getMapper(PushMessage.class), "PushMessage");
            registry.setAlias(registry.getMapper(PushMessage.class), "SimpleMessage");
            registry.setAlias(new PushMessagesMapper(), "PushMessages");
            registry.setAlias(registry.getMapper(AppealMessage.class), "Appeal");
            registry.setAlias(registry.getMapper(SystemMessage.class), "GroupMessage");
            registry.setAlias(registry.getMapper(ConsultTalk.class), "ConsultTalk");
            registry.setAlias(registry.getMapper(ChatRecord.class), "ChatMessage");
            registry.setAlias(registry.getMapper(AppealReply.class), "AppealReply");
            registry.registerMapper(new XianQuanRuleMapper(), SnsContent.class);
            registry.setAlias(registry.getMapper(SnsContent.class), "XianQuanRule");
            registry.setAlias(registry.getMapper(Fans.class), "Fans");
            registry.setAlias(registry.getMapper(PromoXianQuan.class), "PromoXianQuan");
        }

        /**
         * This and the direct context.findEntity calls above go through the same lookup, so both
         * styles see the same tables.
         */
        @Override
        public final EntityTable getTable(Class type) {
            return SnsServiceImpl.this.context.findEntity(type);
        }

        /**
         * Calls groupCommentList for one page. Null on failure; empty list when the server gives
         * none.
         */
        @Override
        public final List listChatRecords(String id, int page) {
            Param p1 = Param.of("id", id);
            Param p2 = Param.of("page", page);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("groupCommentList", p1, p2);
            if (rs.isSuccess()) {
                List list = (List) rs.getResult();
                return list == null ? Collections.emptyList() : list;
            }
            return null;
        }

        /**
         * This and createMessageId both call groupChat with the fans id. This one sends text
         * content and reports only success.
         */
        @Override
        public final boolean saveMessage(String fansId, Attachment msg) {
            Param p1 = Param.of("id", fansId);
            Param p2 = Param.of("content", msg.getContent());
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("groupChat", p1, p2);
            return rs.isSuccess();
        }

        /**
         * Sends the attachment data as image and returns the String result, or null on failure.
         */
        @Override
        public final String createMessageId(String fansId, Attachment msg) {
            Param p1 = Param.of("id", fansId);
            Param p2 = Param.of("image", msg.getData());
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("groupChat", p1, p2);
            return rs.isSuccess() ? (String) rs.getResult() : null;
        }

        /**
         * Sends the route id, content, title and image data to routeAppeal and returns the created
         * AppealMessage, or null on failure.
         */
        @Override
        public final AppealMessage submitAppeal(String routeId, PostContent msg) {
            Param p1 = Param.of("id", routeId);
            Param p2 = Param.of("content", msg.getContent());
            Param p3 = Param.of("title", msg.getSubject());
            Param p4 = Param.of("image", msg.getData());
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("routeAppeal", p1, p2, p3, p4);
            return rs.isSuccess() ? (AppealMessage) rs.getResult() : null;
        }

        /**
         * Calls groupAppealList with the fans id and page, with the same null-or-empty contract.
         */
        @Override
        public final List listConsultTalks(String fansId, int page) {
            Param p1 = Param.of("id", fansId);
            Param p2 = Param.of("page", page);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("groupAppealList", p1, p2);
            if (rs.isSuccess()) {
                List list = (List) rs.getResult();
                return list == null ? Collections.emptyList() : list;
            }
            return null;
        }

        /**
         * Sends id as xqid and cmId as commId; only success is returned.
         */
        @Override
        public final boolean acceptReply(String id, String cmId) {
            Param p1 = Param.of("xqid", id);
            Param p2 = Param.of("commId", cmId);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("supportToPraise", p1, p2);
            return rs.isSuccess();
        }

        /**
         * -1 marks a failed call, as in countByRouteId.
         */
        @Override
        public final int countMessages(String sorting, String fansId) {
            Param p1 = Param.of("id", sorting);
            Param p2 = Param.of("fansId", fansId);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("loadFansContribute", p1, p2);
            return rs.isSuccess() ? (Integer) rs.getResult() : -1;
        }

        /**
         * Unlike the other list calls, a successful call with no result returns null rather than
         * an empty list.
         */
        @Override
        public final List listSystemMessages(String fansId, int page) {
            Param p1 = Param.of("id", fansId);
            Param p2 = Param.of("page", page);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("appealReplyList", p1, p2);
            return rs.isSuccess() ? (List) rs.getResult() : null;
        }

        /**
         * The appeal id travels under the name content; null on failure.
         */
        @Override
        public final AppealReply findAppealReply(String routeGroupId, String appealId) {
            Param p1 = Param.of("id", routeGroupId);
            Param p2 = Param.of("content", appealId);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("replyAppeal", p1, p2);
            return rs.isSuccess() ? (AppealReply) rs.getResult() : null;
        }

        /**
         * uploadImage and saveImage send the same id and image pair and differ only in the
         * endpoint, uploadAppealImage versus uploadReplyImage.
         */
        @Override
        public final boolean uploadImage(byte[] image, String appealId) {
            Param p1 = Param.of("id", appealId);
            Param p2 = Param.of("image", image);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("uploadAppealImage", p1, p2);
            return rs.isSuccess();
        }

        @Override
        public final boolean saveImage(byte[] image, String id) {
            Param p1 = Param.of("id", id);
            Param p2 = Param.of("image", image);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("uploadReplyImage", p1, p2);
            return rs.isSuccess();
        }

        /**
         * Only the success flag of adoptReply is returned.
         */
        @Override
        public final boolean hasAppealed(String id) {
            Param p1 = Param.of("id", id);
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("adoptReply", p1);
            return rs.isSuccess();
        }

        /**
         * Reports whether routeAttended succeeded for the id; hasPendingReply does the same with
         * routeUnAttend.
         */
        @Override
        public final boolean hasNewMessages(String gid) {
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("routeAttended", Param.of("id", gid));
            return rs.isSuccess();
        }

        @Override
        public final boolean hasPendingReply(String gid) {
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("routeUnAttend", Param.of("id", gid));
            return rs.isSuccess();
        }

        /**
         * Calls loadGroupRoutes for the id. Null on failure; empty list when the server gives
         * none.
         */
        @Override
        public final List listAppeals(String id) {
            Response rs = SnsServiceImpl.this.context.getRemoteClient()
                    .call("loadGroupRoutes", Param.of("id", id));
            if (rs.isSuccess()) {
                List list = (List) rs.getResult();
                return list == null ? Collections.emptyList() : list;
            }
            return null;
        }
    }

}
