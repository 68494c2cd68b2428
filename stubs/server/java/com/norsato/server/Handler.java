package com.norsato.server;

import com.norsato.tern.Mapped;

/**
 * 一个远程方法的处理者，在Server中按方法名（_method）登记。
 */
public interface Handler {
	/**
	 * @param account
	 *            调用者的账户（Z-KEY中的账户）
	 * @param params
	 *            请求记录：_id、_method和各参数
	 * @return 结果：null、String、Integer等、记录（RawMapped，带应用登记过的类型名）或它们的List；
	 *         下载（/sns/r.m）为byte[]，null表示没有新内容
	 * @throws Failure
	 *             回答非0状态和消息
	 */
	Object handle(Store store, String account, Mapped params) throws Failure;
}
