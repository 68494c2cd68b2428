package com.norsato.chezhang.traffic.data;

import com.norsato.tern.ext.Service;

import java.util.List;

/**
 * 文件存储和加载
 * 
 */
public interface TrafficData extends Service {

	/**
	 * 保存文件，覆盖模式
	 */
	public boolean saveBytes(byte[] buffer, int length, String target);

	/**
	 * 保存文件，追加模式
	 */
	public boolean appendBytes(byte[] buffer, int length, String target);
	
	/**
	 * 按城市返回文章。
	 */
	public List listByCity(String city);

	/**
	 * 按文章类型返回文章链接。
	 */
	public List listByType(int page, String type);

	/**
	 * 按文章页索引加载文章。
	 */
	public List listPage(int page, String city);
	
	/**
	 * 按关键字加载文章及文章链接
	 */
	public List listPageByKey(String key, int page);

	/**
	 * 文件校验
	 */
    public boolean verifyFile(String filePath, String md5Code);
}
