/*
 * Receives a payment callback as the activity's data URI. The URL-decoded string is split into
 * key=value pairs, and the "result" value chooses the message. On "complete", the "response" value
 * is parsed for a ret code and a JSON data part; only ret 0 broadcasts "pay_result", and any other
 * code shows the JSON's retmsg. Every path finishes the activity.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.chezhang.BuyApplication;
import com.norsato.tern.util.Misc;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** 用于接收手Q的支付回调信息 */
public class QQpayResultActivity extends FragmentBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String data = URLDecoder.decode(getIntent().getDataString());
        String result = getValue(data, "result");
        if ("complete".equals(result)) {
            int retCode = -1;
            String response = getValue(data, "response");
            if (Misc.isEmpty(response)) {
                showmsg("支付失败");
                finish();
                return;
            }
            // 解析返回值的信息
            Pattern r = Pattern.compile("ret:.*?,");
            Matcher m = r.matcher(response);
            if (m.find()) {
                String tempStr = m.group();
                if (tempStr.length() > 4) {
                    retCode = Misc.toInt(tempStr.substring(4, tempStr.length() - 1).trim(), -1);
                }
            }
            // Everything after the first "data:" is parsed as JSON. A parse failure is logged and
            // shown as a dialog, and in that case the ret code is never acted on.
            String dataStr = response.substring(response.indexOf("data:") + 5);
            try {
                JSONObject jsonObject = new JSONObject(dataStr);
                if (retCode == 0) {// 完成支付
                    sendBroadcast(new Intent("pay_result"));
                } else {
                    showmsg(Misc.toString(jsonObject.getString("retmsg")));
                }
            } catch (Exception e) {
                BuyApplication._Logger.error("手Q支付，解析返回值出错", e);
                showdialog("解析支付返回信息出错，请在坐车助手页面 @小圈 ！");
            }
        } else if ("cancel".equals(result)) {
            showmsg("支付流程系统取消本次支付");
        } else if ("error".equals(result)) {
            showmsg("支付过程中遇到错误");
        } else {
            showmsg("支付失败");
        }
        finish();
    }

    /**
     * Returns the text after the first '=' of the first '&'-separated pair that starts with key=.
     * For example, "a=1&result=complete" with key "result" gives "complete". Empty data or no
     * matching pair gives null.
     */
    private String getValue(String data, String key) {
        if (!Misc.isEmpty(data)) {
            String values[] = data.split("&");
            for (int i = 0; i < values.length; i++) {
                String v = values[i];
                if (v.startsWith(key + "=")) {
                    return v.substring(v.indexOf("=") + 1);
                }
            }
        }
        return null;
    }
}
