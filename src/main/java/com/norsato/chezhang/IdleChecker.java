/*
 * Periodic task that calls AppCore.onNetworkIdle whenever isIdleTimeout reports more than 60
 * seconds without counted network activity.
 */
package com.norsato.chezhang;

final class IdleChecker implements Runnable {
    final AppCore app;
    IdleChecker(AppCore app) {
        this.app = app;
    }

    @Override
    public final void run() {
        if (app.isIdleTimeout()) {
            // 网络无响应或者无数据交互超过60秒视为空闲
            app.onNetworkIdle();
        }
    }

}
