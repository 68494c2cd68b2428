package com.norsato.chezhang.ui;

/**
 * 记录刚订到的车票：选发车日期和时间，记为电话订票订单并启动出发提醒，成功后返回 RESULT_OK。
 * 做法与 RecordOrderActivity 相同（CoachResultActivity 的"记录"按钮打开）。
 */
public class TicketNewActivity extends RecordOrderActivity {
}
