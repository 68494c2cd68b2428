/*
 * Holds payment data, a type and an optional test address. A non-empty testUrl makes isTest true
 * and switches the pay mode code.
 */
package com.norsato.chezhang.ticket;

import com.norsato.tern.util.Misc;

/**
 * 支付对象
 */
public class PayForm {
    /**
     * 测试地址，非空时为测试环境
     */
    public final String testUrl;
    public final String data;
    public final int type;

    public PayForm(String data, String testUrl, int type) {
        this.data = data;
        this.testUrl = testUrl;
        this.type = type;
    }

    public boolean isTest() {
        return !Misc.isEmpty(testUrl);
    }

    public String getPayMode() {
        // 00 Live,01 Test
        return isTest() ? "01" : "00";
    }
}
