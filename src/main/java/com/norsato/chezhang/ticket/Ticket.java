/*
 * Represents one ride ticket. It can be parsed from a pipe-separated string, written back to one,
 * or built directly from order values. The parsing constructor and toString share the same first
 * six fields, but toString writes only those six. So a card number or transaction numbers parsed
 * from fields seven to nine are lost when the string is parsed again. Status ids become display
 * text through the TICKET_STATE name items.
 */
package com.norsato.chezhang.ticket;

import android.graphics.Bitmap;

import com.norsato.tern.NameItem;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.Erweima;

/**
 * 乘车二维码对象
 */
public class Ticket {

    // 票二维码生成格式：订单号|取票验证码（密码）|座位号|取票号|取票地点信息|票状态
    private String m_Number;
    private String m_Password;
    private int m_SeatNum;
    private String m_Entrance;
    private int m_Status;
    private String m_TicketNum;
    private String m_CardNum;
    private String m_TransactionNumber;
    private String m_ThirdTransactionNumber;

    public static final NameItem TICKET_STATE_SALE = new NameItem("已确认", 1);
    public static final NameItem TICKET_STATE_CANNEL = new NameItem("已取消", 2);
    public static final NameItem TICKET_STATE_CHECK = new NameItem("已检票", 3);
    public static final NameItem TICKET_STATE_RESERVE = new NameItem("已预订", 4);
    public static final NameItem TICKET_STATE_LOCK = new NameItem("锁票中", 5);
    public static final NameItem TICKET_STATE_DRAW = new NameItem("已出票", 6);

    /**
     * Listing order does not affect the lookup by id; each id from 1 to 6 is used once.
     */
    public static final NameItem[] TICKET_STATE_ALL = new NameItem[]{TICKET_STATE_RESERVE, TICKET_STATE_SALE, TICKET_STATE_CANNEL, TICKET_STATE_CHECK, TICKET_STATE_LOCK, TICKET_STATE_DRAW};

    /**
     * Splits on a literal '|', escaped because split takes a regex. With fewer than six parts
     * nothing is assigned, so strings stay null and numbers stay 0. Java's split drops trailing
     * empty fields, so 'a|b|1|t|e|' gives five parts and is ignored completely, while
     * 'a|b|1|t|e|3' fills all six required fields.
     */
    public Ticket(String str) {
        String[] msg = str.split("\\|");
        if (msg != null && msg.length >= 6) {
            m_Number = msg[0];
            m_Password = msg[1];
            m_SeatNum = Misc.toInt(msg[2]);
            m_TicketNum = msg[3];
            m_Entrance = msg[4];
            m_Status = Misc.toInt(msg[5]);
            // 可选字段：卡号、交易号、第三方交易号
            if (msg.length >= 7) {
                m_CardNum = msg[6];
            }
            if (msg.length >= 8) {
                m_TransactionNumber = msg[7];
            }
            if (msg.length >= 9) {
                m_ThirdTransactionNumber = msg[8];
            }
        }
    }

    /**
     * Ticket number, card number and third-party transaction number stay null until their setters
     * are called.
     */
    public Ticket(String orderNum, String codePwd, int seatNum, int statu, String entrance, String transactionNumber) {
        m_Number = orderNum;
        m_Password = codePwd;
        m_SeatNum = seatNum;
        m_Status = statu;
        m_Entrance = entrance;
        m_TransactionNumber = transactionNumber;
    }

    public String getNumber() {
        return m_Number;
    }

    public String getPassword() {
        return m_Password;
    }

    public int getSeatNum() {
        return m_SeatNum;
    }

    public String getTicketNum() {
        return m_TicketNum;
    }


    public int getStatus() {
        return m_Status;
    }

    public void setStatus(int status) {
        m_Status = status;
    }

    public void setEntrance(String entrance) {
        m_Entrance = entrance;
    }

    public String getEntrance() {
        return m_Entrance;
    }

    public void setTicketNum(String ticketNum) {
        m_TicketNum = ticketNum;
    }

    public void setCardNum(String cardNum) {
        m_CardNum = cardNum;
    }

    public String getCardNum() {
        return m_CardNum;
    }

    /**
     * A status id outside 1 to 6 shows the fixed unknown text instead of null.
     */
    public String getShowStatus() {
        NameItem ni = NameItem.findById(m_Status, TICKET_STATE_ALL);
        return ni == null ? "未知" : ni.name;
    }

    public String getTransactionNumber() {
        return m_TransactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        m_TransactionNumber = transactionNumber;
    }

    public String getThirdTransactionNumber() {
        return m_ThirdTransactionNumber;
    }

    public void setThirdTransactionNumber(String thirdTransactionNumber) {
        m_ThirdTransactionNumber = thirdTransactionNumber;
    }

    /**
     * Only the given content and size are used; no field of this ticket is read.
     */
    public Bitmap getQrCodeImage(String content, int size) {
        return Erweima.makrQrCodeImage(content, size);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Misc.toString(m_Number)).append("|").append(Misc.toString(m_Password)).append("|").append(m_SeatNum).append("|").append(Misc.toString(m_TicketNum)).append("|").append(Misc.toString(m_Entrance)).append("|").append(Misc.toString(m_Status));
        return sb.toString();
    }

}
