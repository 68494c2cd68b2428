package com.norsato.server;

import com.norsato.tern.Mapped;

/**
 * 下载（/sns/r.m）：按filename取Store中的文件。
 */
class FileHandlers {

	static void register(Server server) {
		// 比客户端的lastModified新的文件内容；没有时回答空的200，客户端保留原文件
		Handler file = new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				return store.getFile(params.get("filename").getString(), params.get("lastModified").getDate());
			}
		};
		server.register("download", file);
		// 缩略图：同一个文件，不缩放（客户端按显示的大小解码）
		server.register("downloadThumbnail", file);
	}
}
