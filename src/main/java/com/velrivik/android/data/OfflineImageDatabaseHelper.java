/*
 * Stores and expires offline image copies as plain files. Each file is named by the MD5 hex of its
 * image URL, so any URL maps to a fixed name that is legal in a file system. Writes go through
 * addWebImage, and lookups through hasOfflineImage or the static getOfflineImagePath. The
 * modification time these calls touch is the only age record that cleanOfflineImageTable reads.
 * The instance methods work on the folder fixed at construction, while getOfflineImagePath
 * recomputes it from the current cache path on each call.
 */
package com.velrivik.android.data;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.data.util.Md5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Offline copies of images, one file per image URL in the Image cache folder. A file is named by
 * the MD5 of its URL, and its modification time is the last time the image was stored or looked
 * up, which decides when cleanOfflineImageTable drops it.
 */
public class OfflineImageDatabaseHelper {

	/**
	 * Package-visible so that OfflineImageDownloader can strip the prefix off again and get a
	 * plain path for decoding.
	 */
	static final String FILE_SCHEME = "file://";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	private static final int JPEG_QUALITY = 90;

	private final File imageDir;

	public OfflineImageDatabaseHelper() {
		imageDir = getImageDir();
	}

	private static File getImageDir() {
		// For example, a cache path of /cache gives /cache/Image.
		return new File(MiniWebApplication.getCachePath() + File.separator + "Image");
	}

	private static File getImageFile(File dir, String url) {
		return new File(dir, Md5.getMD5(url.getBytes()));
	}

	/**
	 * A "file://" URL of the stored copy, usable as an img src in a WebView, or null when the
	 * image is not stored.
	 */
	public static String getOfflineImagePath(String url) {
		File f = getImageFile(getImageDir(), url);
		// Unlike hasOfflineImage, this lookup leaves the file's time alone, so it does not put off
		// expiry.
		if (f.isFile())
			return FILE_SCHEME + f.getAbsolutePath();
		return null;
	}

	/**
	 * True when the image is stored. A found image counts as used now, so it survives the next
	 * clean.
	 */
	public boolean hasOfflineImage(String url) {
		File f = getImageFile(imageDir, url);
		if (!f.isFile())
			return false;
		f.setLastModified(System.currentTimeMillis());
		return true;
	}

	/**
	 * Writes the bitmap before returning; the callers recycle it right afterwards. Images with
	 * transparency are kept as PNG, the rest as JPEG. A failed write leaves no file behind.
	 */
	public void addWebImage(String url, Bitmap bm) {
		// If the folder cannot be made, createTempFile below throws an IOException, which is
		// caught, so the image is simply not stored.
		if (!imageDir.isDirectory())
			imageDir.mkdirs();
		File target = getImageFile(imageDir, url);
		// Written under a temporary name first, so a reader never sees a half-written image and
		// two writers of the same URL do not mix their bytes.
		File temp = null;
		FileOutputStream out = null;
		boolean written = false;
		try {
			temp = File.createTempFile(target.getName(), ".tmp", imageDir);
			out = new FileOutputStream(temp);
			if (bm.hasAlpha())
				written = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			else
				written = bm.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					written = false;
				}
			}
		}
		// Short-circuit evaluation means renameTo is tried only after a complete write. The
		// temporary file is deleted when compress fails, when close fails, or when the rename
		// returns false.
		if (temp != null && (!written || !temp.renameTo(target)))
			temp.delete();
	}

	/**
	 * Deletes the images neither stored nor looked up within the last days days.
	 */
	public void cleanOfflineImageTable(int days) {
		File[] files = imageDir.listFiles();
		if (files == null)
			return;
		// days * DAY_MILLIS is computed as a long. For example, days = 7 puts the limit
		// 604,800,000 ms before now, so a file touched eight days ago is deleted.
		long limit = System.currentTimeMillis() - days * DAY_MILLIS;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].lastModified() < limit)
				files[i].delete();
		}
	}

	/**
	 * Deletes all stored images, reporting each deleted file on progress.
	 */
	public void clearCache(ProgressDialog progress) {
		File[] files = imageDir.listFiles();
		if (files == null)
			return;
		// The maximum is the file count, so the bar is full when the loop ends. A delete that
		// fails still advances it.
		progress.setMax(files.length);
		progress.setProgress(0);
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
			progress.setProgress(i + 1);
		}
	}
}
