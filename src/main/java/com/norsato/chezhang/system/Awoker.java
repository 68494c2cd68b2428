/*
 * Persistent reminder tied to a referenced record id, holding a due time, a message, a type and
 * two int flags for toggle and trigger state. The boolean accessors read 1 as true and any other
 * value as false, while the int overloads store raw values. markTimestamp stamps the current time
 * before flagging the record through the base class. The static helper builds the prompt text for
 * an unfinished comment from its route or coach.
 */
package com.norsato.chezhang.system;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.system.di.SystemDi;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.traffic.Route;
import com.norsato.tern.NameItem;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;

import java.util.Date;
import java.util.Random;

public class Awoker extends AbstractPersistent<SystemDi> {

    public final static NameItem TYPE_ZUOCHE=new NameItem("坐车",0);
    public final static NameItem TYPE_COMMENT=new NameItem("点评",1);
    /**
     * Type ids 0 and 1; setType stores any int without checking it against these.
     */
    public final static NameItem[] ALLTYPE={TYPE_ZUOCHE,TYPE_COMMENT};
    private String m_AwokeMsg, m_RefId;
    private Date m_Time;
    private Date m_Timestamp;
    private int m_Toggle;
    private int m_Triggered;
    private int m_Type;

    protected Awoker(SystemDi context) {
        super(context);
    }

    public Awoker(SystemDi context, String id, String refId, Date time, String awokeMsg) {
        super(context, id);
        m_Time = time;
        m_AwokeMsg = awokeMsg;
        m_RefId = refId;
    }

    public String getRefId() {
        return m_RefId;
    }

    public Date getTime() {
        return m_Time;
    }

    public String getAwokeInfo() {
        return m_AwokeMsg;
    }

    public boolean getToggleState() {
        return m_Toggle == 1;
    }
    public int getToggle(){
        return m_Toggle;
    }
    public void setType(int t){
        m_Type=t;
    }
    public int getType(){
        return m_Type;
    }
    public void setToggle(boolean toggle) {
        m_Toggle = toggle ? 1 : 0;
    }

    public void setToggle(int t) {
        m_Toggle = t;
    }

    public boolean hasTriggered() {
        return m_Triggered == 1;
    }

    public int getTriggerState() {
        return m_Triggered;
    }

    public void setTriggered(boolean triggered) {
        m_Triggered = triggered ? 1 : 0;
    }

    public void setTriggered(int triggered) {
        m_Triggered = triggered;
    }

    /**
     * Takes the segment between the first and second '-' of the persistence id's ordinal and
     * parses it as hexadecimal, so an ordinal "x-1f" gives 31. A null ordinal, a missing segment,
     * non-hex text or a value above Integer.MAX_VALUE throws, and then a random code from 10000000
     * to 19999999 is returned instead, drawn anew on each such call.
     */
    public int getReqCode() {
        int code = 0;
        try {
            // 16进制字符串
            code = Integer.valueOf(getPersistenceId().getOrdinal().split("-")[1], 16);
        } catch (Exception e) {
            Random rd = new Random();
            code = rd.nextInt(10000000) + 10000000;
        }
        return code;
    }

    public void markTimestamp() {
        m_Timestamp = new Date();
        markPersistent();
        markUpdate();
    }

    public Date getTimestamp() {
        return m_Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        m_Timestamp = timestamp;
    }

    /**
     * Uses the comment's route name with '-' replaced by '→', falling back to the coach's start
     * and end names joined by '→'. Exceptions are swallowed, keeping any name already set, and an
     * empty name drops the route part from the sentence. A route name "A-B" yields "A→B".
     */
    public static String getAwokeRouteName(DataSource ds, CommentParams cp) {
        String name = "";
        try {
            Route r = ds.getPersister(Route.class).get(UniteId.changeTypeKeepRemote(cp.getRoute(), Route.class));
            if (r != null) {
                name = Misc.toString(r.getRouteName()).replace("-", "→");
            }
            if (Misc.isEmpty(name)) {
                Coach c = ds.getPersister(Coach.class).get(UniteId.changeTypeKeepRemote(cp.getCoach(), Coach.class));
                if (c != null) {
                    name = c.getStartName() + "→" + c.getEndName();
                }
            }
        } catch (Exception e) {

        }
        return "你有一条" + (Misc.isEmpty(name) ? "" : name + "的") + "线路点评尚未完成，是否立即点评？";
    }

}
