package com.norsato.chezhang.ui;

/**
 * 补录车票：CoachResultActivity 的"不了"按钮打开，附 "not_create_ticket"=true。
 * 页面与 RecordOrderActivity 相同；没有代码读取 "not_create_ticket"。
 */
public class TicketRepastNewActivity extends RecordOrderActivity {
}
