/*
 * Response handler that AppCore installs on its remote client. onError maps the exception to a
 * failure Response and a notice code, and the finally block shows that notice through the UI app
 * unless the code is 0, the call runs on the scheduler's task thread, or the request is not
 * notifiable. onResponse counts every response as activity via touchActivity and shows the result
 * message for a non-zero status unless the request's last parameter is Param.UNNOTIFY.
 */
package com.norsato.chezhang;

import com.norsato.mobile.remote.HttpIllegalStateException;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Request;
import com.norsato.mobile.remote.RemoteClient;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.codec.EntityGenerator;
import com.norsato.tern.codec.EntityOutput;
import com.norsato.tern.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

final class RequestErrorHandler implements RemoteClient.ResponseHandler {
    final AppCore app;
    RequestErrorHandler(AppCore app) {
        this.app = app;
    }

    @Override
    public final Response onError(Exception ex, Request req) {
        // 0 means no UI notice. The value is read in finally, so a notice set before any later
        // failure is still shown.
        int notice = 0;
        try {
            BuyApplication.logger.error(ex.toString()+" ==>"+
                    req.method+"("+app.app.getNetworkType()+")");

            Response response;
            // Timeouts get notice 2 but leave lastActiveTime untouched.
            if (ex instanceof ConnectTimeoutException ||
                ex instanceof SocketTimeoutException) {
                notice = 2;
                response = new Response(req.id, -61440, ex.toString());

            } else if (ex instanceof SocketException ||
                       ex instanceof UnknownHostException ||
                       ex instanceof NoHttpResponseException) {
                // Connection-level failures set lastActiveTime to -1. Tasks needing F_NEED_ACTIVE
                // then stop until a response arrives, and that response's touchActivity raises
                // F_ACTIVE again.
                app.lastActiveTime = -1;
                notice = 1;
                response = new Response(req.id, -61440, ex.toString());
            } else if (ex instanceof FileNotFoundException) {
                // Without isNotifyAllowed the notice stays 0, so no UI message is shown.
                if (req.isNotifyAllowed()) {
                    notice = 5;
                }
                response = new Response(req.id, -53248, ex.toString());

            } else if (ex instanceof HttpIllegalStateException) {
                notice = 3;
                response = new Response(req.id, -61440, ex.toString());
            } else {
                // For any other exception, the request is re-encoded and up to its first 1024
                // bytes are logged, decoded with the default charset, together with the stack
                // trace. If encoding fails, only the exception is logged.
                notice = 4;
                try {// 打印出原始数据包数据
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    EntityOutput encoding = new EntityOutput(bao);
                    EntityGenerator generator = EntityGenerator.create(app.getTypeRegistry());
                    generator.setOutput(encoding);
                    generator.write(req,RemoteClient.REQUEST_MAPPER);
                    generator.commit();
                    byte[] data = bao.toByteArray();
                    bao.close();
                    StringBuilder sb = new StringBuilder();
                    sb.append("hex stream:");
                    // 最多输出前1k字节
                    if(data.length>1024){
                        sb.append(new String(data,0,1024));
                    }else{
                        sb.append(new String(data));
                    }
                    sb.append("\n");
                    BuyApplication.logger.error(StringUtil.appendStackTrace(ex,sb).toString());
                } catch (Exception e) {
                    BuyApplication.logger.logError(ex.toString(),ex);
                }
                response = new Response(req.id, -57344, ex.toString());

            }
            return response;
        } finally {
            // A notice is shown only for a non-zero code, off the scheduler's task thread, and
            // when the request allows notification.
            if (notice!=0 && !app.scheduler.inTaskThread() && req.isNotifiable()) {
                app.app.getUiApp().notifyError(notice);
            }
        }
    }

    @Override
    public final Response onResponse(Response response, Request req) {
        // This runs even when status is non-zero, so any answer from the server counts as
        // activity.
        app.touchActivity();

        int n = req.params.length;
        // 结果异常
        if (response.status != 0) {
            // The n==0 check keeps req.params[n-1] from indexing -1 on requests without
            // parameters.
            if (n==0 || req.params[n-1]!=Param.UNNOTIFY) {
                //非静默请求
                app.app.getUiApp().showMessage(StringUtil.toMessage(response.result));
            }
        }
        return response;
    }

}
