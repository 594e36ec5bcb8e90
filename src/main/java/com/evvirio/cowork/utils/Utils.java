/*
 * Static helpers with no shared state, each standing alone. They cover recursive folder deletion,
 * a running-service check by class name, file and folder creation, a bounded stream read, and
 * bitmap decoding and scaling.
 */
package com.evvirio.cowork.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File, stream, bitmap and service helpers of the screens.
 */
public class Utils {

	/**
	 * Deletes a folder with all it holds; a missing folder is left alone.
	 */
	public static void deleteAppDirectory(String path) {
		File file = new File(path);
		// listFiles gives null for a plain file or a missing path, so a file is deleted directly
		// and the recursion stops there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first, because File.delete removes only an empty folder.
				deleteAppDirectory(child.getPath());
			}
		}
		// A failed delete is not reported.
		file.delete();
	}

	/**
	 * Whether a service of this app runs. Callers name it by its action,
	 * "com.evvirio.cowork.<ClassName>", so the class is matched by its simple name.
	 */
	public static boolean isServiceRunning(Context ctx, String name) {
		// The dot is kept: "com.evvirio.cowork.Foo" gives ".Foo", which matches "com.other.Foo"
		// but not "com.x.BarFoo".
		String simpleName = name.substring(name.lastIndexOf('.'));
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all running services.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().endsWith(simpleName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the file and its folders; true when it exists afterwards.
	 */
	public static boolean createFile(String path) throws IOException {
		File file = new File(path);
		// The result of mkdirs is not checked; createNewFile reports whether the file could be
		// made.
		file.getParentFile().mkdirs();
		return file.exists() || file.createNewFile();
	}

	public static File createDirectory(String dir) {
		File file = new File(dir);
		// The result of mkdirs is ignored, and callers get the File whether or not the folders now
		// exist.
		file.mkdirs();
		return file;
	}

	/**
	 * Reads the stream to its end, at most maxSize bytes.
	 */
	public static byte[] getBytesFromInputStream(InputStream is, int maxSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		// Each read asks for at most what is left: with maxSize 10000, the reads take up to 8192
		// and then up to 1808. The loop stops at end of stream or at maxSize, and the stream is
		// not closed.
		while (out.size() < maxSize && (len = is.read(buffer, 0, Math.min(buffer.length, maxSize - out.size()))) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes == null) {
			return null;
		}
		// Without options the plain decode is used; either call returns null for data it cannot
		// decode.
		return opts == null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
				: BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}

	/**
	 * A copy of the bitmap scaled to width x height.
	 */
	public static Bitmap smallBmp(Bitmap src, int width, int height, int options) {
		// Filtering is on, for smoother scaling.
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
