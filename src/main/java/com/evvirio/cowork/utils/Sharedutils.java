/*
 * Saves avatars, icons and vCards to device storage and reads them back, picking the location by
 * whether external storage is mounted. When it is mounted, files go under fixed /sdcard/CoWork
 * subdirectories through the private helpers; otherwise the public methods write to the app's
 * private files with MODE_PRIVATE. Every path built from a caller's name on the SD card passes
 * through fileInDir, which keeps it inside its directory. Failures are swallowed: saves report
 * false, and loads return null or an empty string. loadIcon reads the SD card icon cache first and
 * otherwise asks the IXmppFacade service.
 */
package com.evvirio.cowork.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.qualatec.project.beem.service.aidl.IXmppFacade;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

public class Sharedutils {
	private static final String TAG = "Sharedutils";

	public static boolean saveAvatar(Context context, Bitmap bitmap, String fileName) {
		boolean back = false;

		// 注意：获得外部存储设备上的空闲空间大小
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		// The long cast comes before the multiply so large cards do not wrap: 2,000,000 blocks of
		// 4096 bytes is 8,192,000,000 bytes, beyond the int range, giving 8,000,000 KB. The figure
		// is only logged.
		long freeKb = ((long) stat.getAvailableBlocks() * stat.getBlockSize()) / 1024;
		Log.i("SDCard size", freeKb + Environment.getExternalStorageState());

		// The mounted check picks the location at call time, and loadAvatar repeats the same
		// check, so a file written to private storage while unmounted is not found by a later load
		// once the card is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			back = saveSDCardAvatar(bitmap, fileName);
		} else {
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(fileName + ".png", Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				// back turns true only after compress, flush and close all complete; any exception
				// before this leaves it false.
				back = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
		}
		return back;
	}

	// 从缓存中取头像
	public static Bitmap loadAvatar(Context context, String fileName) {
		Bitmap bitmap = null;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			bitmap = loadSDCardAvatar(fileName);
		} else {
			try {
				FileInputStream fis = context.openFileInput(fileName + ".png");
				Bitmap img = BitmapFactory.decodeStream(fis);
				// copy with true yields a mutable bitmap; any failure, including a missing file or
				// an image that decodes to null, is caught and leaves the result null.
				bitmap = img.copy(img.getConfig(), true);
				fis.close();
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 * Looks only on the SD card, so it returns false whenever external storage is unmounted; when
	 * mounted it also creates the head directory as a side effect.
	 */
	public static boolean isExistsAvatar(String fileName) {
		boolean back = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = new File("/sdcard/CoWork/head/");
				path.mkdirs();
				File file = fileInDir(path, fileName + ".png");
				if (file.exists()) {
					back = true;
				}
			} catch (Exception e) {
			}
		}
		return back;
	}

	/**
	 * Stores the text of vcard.toString(), encoded with the platform default charset, which
	 * loadVCard later parses back through createVCardFromXML.
	 */
	public static boolean saveVCard(Context context, VCard vcard, String fileName) {
		boolean back = false;

		// 注意：获得外部存储设备上的空闲空间大小
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		int freeKb = (stat.getAvailableBlocks() * stat.getBlockSize()) / 1024;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			back = saveSDCardVCard(vcard, fileName);
		} else {
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(fileName + ".vcard", Context.MODE_PRIVATE);
				fos.write(vcard.toString().getBytes());
				fos.flush();
				fos.close();
				back = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
		}
		return back;
	}

	public static boolean saveSelfVCard(Context context, VCard vcard, String fileName) {
		boolean back = false;

		// 注意：获得外部存储设备上的空闲空间大小
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		int freeKb = (stat.getAvailableBlocks() * stat.getBlockSize()) / 1024;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			back = saveSDCardSelfVCard(vcard, fileName);
		} else {
			FileOutputStream fos = null;
			try {
				// Unmounted, this uses the same private file name as saveVCard, so a self card and
				// a contact card saved under one fileName replace each other; on the SD card they
				// live in separate directories.
				fos = context.openFileOutput(fileName + ".vcard", Context.MODE_PRIVATE);
				fos.write(vcard.toString().getBytes());
				fos.flush();
				fos.close();
				back = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
		}
		return back;
	}

	public static VCard loadVCard(Context context, String fileName) {
		VCard back = null;
		String vcardXML = "";
		VCard v = new VCard();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// A missing or unreadable file comes back as an empty string, which the check below
			// turns into a null result.
			vcardXML = loadSDCardVCard(fileName);
		} else {
			try {
				FileInputStream fis = context.openFileInput(fileName + ".vcard");
				vcardXML = inputStream2String(fis);
				fis.close();
			} catch (Exception e) {
				// A failed private-storage read returns null at once, skipping the parse.
				return back;
			}
		}
		// Only non-empty text is parsed; a parse error also leaves the result null.
		if (!vcardXML.equals("")) {
			try {
				v = VCardProvider.createVCardFromXML(vcardXML);
				back = v;
			} catch (Exception e) {
			}
		}
		return back;
	}

	public static VCard loadSelfVCard(Context context, String fileName) {
		VCard back = null;
		String vcardXML = "";
		VCard v = new VCard();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Reads from the Acconut directory, where saveSDCardSelfVCard writes, rather than the
			// vcard directory.
			vcardXML = loadSelfSDCardVCard(fileName);
		} else {
			try {
				FileInputStream fis = context.openFileInput(fileName + ".vcard");
				vcardXML = inputStream2String(fis);
				fis.close();
			} catch (Exception e) {
				return back;
			}
		}
		if (!vcardXML.equals("")) {
			try {
				v = VCardProvider.createVCardFromXML(vcardXML);
				back = v;
			} catch (Exception e) {
			}
		}
		return back;
	}

	private static boolean saveSDCardAvatar(Bitmap bitmap, String fileName) {
		boolean back = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = new File("/sdcard/CoWork/head/");
				path.mkdirs();
				File file = fileInDir(path, fileName + ".png");
				// Opening the stream truncates an existing file, so the latest save replaces the
				// earlier image.
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			} catch (Exception e) {
				// Any failure, including fileInDir rejecting the name, reports false.
				return back;
			}
		}
		return true;
	}

	private static Bitmap loadSDCardAvatar(String fileName) {
		Bitmap bitmap = null;
		// Existence is checked first so a missing file returns null without a decode attempt; the
		// check also rejects names that leave the head directory.
		if (isExistsAvatar(fileName)) {
			try {
				bitmap = BitmapFactory.decodeFile("/sdcard/CoWork/head/" + fileName + ".png");
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	private static boolean saveSDCardVCard(VCard v, String fileName) {
		boolean back = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = new File("/sdcard/CoWork/vcard/");
				path.mkdirs();
				File file = fileInDir(path, fileName + ".vcard");
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				// Same write path as avatars, but into the vcard directory with a .vcard suffix
				// and the card's text as bytes.
				os.write(v.toString().getBytes());
				os.close();
			} catch (Exception e) {
				return back;
			}
		}
		return true;
	}

	private static boolean saveSDCardSelfVCard(VCard v, String fileName) {
		boolean back = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = new File("/sdcard/CoWork/Acconut/");
				path.mkdirs();
				File file = fileInDir(path, fileName + ".vcard");
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				os.write(v.toString().getBytes());
				os.close();
			} catch (Exception e) {
				return back;
			}
		}
		return true;
	}

	private static String loadSDCardVCard(String fileName) {
		String v = "";
		File file;
		try {
			// A name that escapes the directory yields an empty string, the same as a missing
			// file.
			file = fileInDir(new File("/sdcard/CoWork/vcard/"), fileName + ".vcard");
		} catch (IOException e) {
			return v;
		}
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				v = inputStream2String(fis);
				fis.close();
			} catch (Exception e) {
				v = "";
			}
		}
		return v;
	}

	private static String loadSelfSDCardVCard(String fileName) {
		String v = "";
		File file;
		try {
			file = fileInDir(new File("/sdcard/CoWork/Acconut/"), fileName + ".vcard");
		} catch (IOException e) {
			return v;
		}
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				v = inputStream2String(fis);
				Log.i(TAG, v);
				fis.close();
			} catch (Exception e) {
				v = "";
			}
		}
		return v;
	}

	/**
	 * Joins dir and name, resolves both to canonical form and requires the result to sit strictly
	 * below dir. With dir /sdcard/CoWork/head and name ../x.png the canonical path is
	 * /sdcard/CoWork/x.png, which lacks the /sdcard/CoWork/head/ prefix, so IOException is thrown;
	 * an empty name resolves to dir itself and is rejected the same way. The file need not exist.
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		File file = new File(dir.getAbsolutePath() + File.separator + name);
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException("File name outside of " + dir.getPath());
		}
		return file;
	}

	/**
	 * Reads with the platform default charset through a 64-character buffer and appends lines with
	 * their terminators removed, so multi-line input comes back as one line. An IOException
	 * partway stops reading and returns what was gathered; the stream stays open for the caller to
	 * close.
	 */
	static String inputStream2String(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is),
				64);
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	/**
	 * Copies the stream one byte at a time until read returns -1; the stream is not closed here
	 * and read errors propagate to the caller.
	 */
	static byte[] InputStreamToByte(InputStream iStrm) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = iStrm.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	/**
	 * 判断名片的头像是否存在
	 * 
	 * @param hash 头像的hash值，利用hash值存储头像图片
	 * @return 是否存在
	 */
	public static boolean isExistsAvatarHash(String hash) {
		boolean back = false;

		// A null or empty hash is rejected before storage is touched, so the cache directory is
		// not created for it.
		if (hash == null || hash.equals(""))
			return back;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = new File("/sdcard/Android/data/com.evvirio.cowork/cache/avatar/");
				path.mkdirs();
				// The hash is the bare file name, with no extension added.
				File file = fileInDir(path, hash);
				if (file.exists()) {
					back = true;
				}
			} catch (Exception e) {
				return back;
			}
		}
		return back;
	}

	public static boolean saveLiveBOSIcon(Context context, Bitmap bitmap, String fileName) {
		boolean back = false;
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long freeKb = ((long) stat.getAvailableBlocks() * stat.getBlockSize()) / 1024;
		Log.i("SDCard size", freeKb + Environment.getExternalStorageState());

		// Unlike saveAvatar, fileName is used exactly as given, with no .png suffix, in both
		// private storage and /sdcard/CoWork/icon.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			back = saveSDCardLiveBOSIcon(bitmap, fileName);
		} else {
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				back = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
		}
		return back;
	}

	private static boolean saveSDCardLiveBOSIcon(Bitmap bitmap, String fileName) {
		boolean back = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = new File("/sdcard/CoWork/icon/");
				path.mkdirs();
				File file = fileInDir(path, fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			} catch (Exception e) {
				return back;
			}
		}
		return true;
	}

	public static boolean isExistsIcon(String fileName) {
		boolean back = false;
		// Returns false whenever external storage is unmounted, even if an icon was saved to
		// private storage.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = new File("/sdcard/CoWork/icon/");
				path.mkdirs();
				File file = fileInDir(path, fileName);
				if (file.exists()) {
					back = true;
				}
			} catch (Exception e) {
			}
		}
		return back;
	}

	public static Bitmap loadIcon(Context context, IXmppFacade mXmppFacade,
			String url) {
		Bitmap bitmap = null;

		// cached icon on the SD card first, otherwise fetched through the service
		if (isExistsIcon(url)) {
			try {
				// url doubles as the file name, and this is the same path isExistsIcon just
				// checked through fileInDir.
				bitmap = BitmapFactory.decodeFile("/sdcard/CoWork/icon/" + url);
			} catch (Exception e) {
			}
		} else {
			try {
				// When the card is unmounted isExistsIcon is false, so every call goes to the
				// service; the fetched bitmap is not written to the icon cache by this method, and
				// a RemoteException leaves the result null.
				bitmap = mXmppFacade.getLiveBosIcon(url);
			} catch (RemoteException e) {
			}
		}
		return bitmap;
	}
}
