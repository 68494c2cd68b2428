package com.norsato.server;

import com.norsato.tern.Mapped;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 下载（/sns/r.m）：按filename取Store中的文件。启动时把种子图片表（pictures）中每张图片的
 * picture（类路径上的图片文件）存为以图片id为名的文件；上传的图片由上传的处理者存入。
 */
class FileHandlers {

	static void register(Server server) throws IOException {
		Store store = server.getStore();
		for (JSONObject img : store.table("pictures")) {
			if (img.has("picture")) {
				store.putFile(img.optString("id"), SystemHandlers.resource(img.optString("picture")));
			}
		}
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
