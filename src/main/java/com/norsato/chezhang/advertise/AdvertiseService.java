package com.norsato.chezhang.advertise;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Loads broadcast entries, recommended apps and their images. Each load takes a Context.
 */
public interface AdvertiseService {
	
	
	/**
	 * 加载广告图片
	 * @param context
	 * @param type
	 * @return 相应Type的图片
	 */
	public List<Advertise> loadAdvertise(Context context, int type) ;
	
	
	/**
	 * Counterpart of loadAdvertise that returns recommended-app entries for the given type.
	 */
	public  List<RecmdApp> loadRecomApps(Context context, int type);
	
	/**
	 * 加载图片
	 * @param context
	 * @param CardId
	 * @return 图片
	 */
	public Bitmap loadAdImage(Context context, String CardId);
	
	/**
	 * 加载当前城市的广播信息
	 * @param context
	 * @param type
	 * @return
	 */
	List<Advertise> loadCityAdvertise(Context context,int type) ;
	
	/**
	 * 获取广告图片的链接地址
	 * @return
	 */
	String loadAdvLink() ;
}
