/*
 * A Persister that also downloads an icon by remote name under a local logo id and returns it as a
 * bitmap.
 */
package com.norsato.chezhang.company.icon;

import android.graphics.Bitmap;

import com.norsato.tern.ext.Persister;

import java.util.Date;

public interface IconSource extends Persister {

	/**
	 * 下载并读取图标,参数1：远程文件名，参数2：本地文件名，参数3：文件修改时间
	 */
	Bitmap loadIcon(String name, String logoId, Date modified);
	
}
