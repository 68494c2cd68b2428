/*
 * Stores named image files in the app-private "images" directory, decides whether each needs
 * downloading again, and writes and decodes them. Both isOverdue checks work from the file's
 * modification time, compared either with a one-day age or with a server time. save updates that
 * time in one of two ways: it writes new content, or, given a null stream, it only touches an
 * existing file, which restarts its one-day age.
 */
package com.norsato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * 图片工厂：应用私有目录（images）中按名字存放的图片文件。
 */
public class ImageFactory {
	/**
	 * 文件超过这个时间（毫秒，一天）没有更新就算过期
	 */
	static final long OVERDUE_TIME = 24L * 60 * 60 * 1000;

	final File m_Dir;

	public ImageFactory(Context ctx) {
		// Context.getDir creates the directory when it does not exist yet, so later writes into it
		// need no mkdirs.
		m_Dir = ctx.getDir("images", Context.MODE_PRIVATE);
	}

	/**
	 * @return 文件；lastModified()为0表示还没有
	 */
	public File getFile(String name) {
		return new File(m_Dir, name);
	}

	public boolean isExist(String name) {
		return getFile(name).exists();
	}

	/**
	 * @return true表示需要下载：文件不存在，或超过一天没有更新
	 */
	public boolean isOverdue(String name) {
		File f = getFile(name);
		// Example: a file last modified 25 hours ago gives lastModified plus 24 hours earlier than
		// now, so it is overdue; at 23 hours it is not.
		return !f.exists() || f.lastModified() + OVERDUE_TIME < System.currentTimeMillis();
	}

	/**
	 * @param lastModified
	 *            服务端的修改时间，可为null
	 * @return true表示需要下载：文件不存在，或比服务端的修改时间旧
	 */
	public boolean isOverdue(String name, Date lastModified) {
		File f = getFile(name);
		// With a null date an existing file is never overdue; otherwise only a strictly newer
		// server time asks for a download.
		return !f.exists() || (lastModified != null && f.lastModified() < lastModified.getTime());
	}

	/**
	 * 保存文件。
	 * 
	 * @param in
	 *            为null时表示服务端没有新内容：已有的文件记为刚更新过，没有的不建
	 */
	public void save(String name, InputStream in) throws IOException {
		File f = getFile(name);
		if (in == null) {
			if (f.exists()) {
				f.setLastModified(System.currentTimeMillis());
			}
			return;
		}
		// 先写临时文件，读完再换上，中断的下载不会留下半个文件
		File tmp = new File(m_Dir, name + ".tmp");
		// The ".tmp" file sits in the same directory as the target, so the final step is a rename
		// within one directory.
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buf = new byte[4096];
			// Copying stops when read returns 0 or -1; the input stream is left open for the
			// caller to close.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
		// When the rename fails, the temporary file is deleted and the error names the target
		// file.
		if (!tmp.renameTo(f)) {
			tmp.delete();
			throw new IOException("不能保存" + f);
		}
	}

	public void saveWithByte(String name, byte[] data) throws IOException {
		// Unlike save, this writes straight into the target file with no temporary step.
		OutputStream out = new FileOutputStream(getFile(name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * @return 图片；没有文件或不能解码时为null
	 */
	public Bitmap load(String name) {
		File f = getFile(name);
		// BitmapFactory.decodeFile also returns null when the file exists but cannot be decoded.
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
	}
}
