package com.norsato.chezhang.company.di;

import android.graphics.Bitmap;

import com.norsato.tern.ext.BusinessDi;

import java.util.Date;

/**
 * 公司
 * @see com.norsato.chezhang.company
 *
 */
public abstract interface CompanyDi extends BusinessDi {
	
	/**
	 * 从远程下载并加载公司图标
	 */
	Bitmap loadIconImage(String carrierId, String logoId, Date lastModifyTime);
}
