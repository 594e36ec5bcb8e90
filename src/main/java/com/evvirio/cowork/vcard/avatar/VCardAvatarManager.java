/*
 * Turns a received avatar bitmap into two PNG files in the avatar directory: the bitmap as it is
 * under its hash, and a copy with all colour removed under the hash plus "_offline". The single
 * instance holds no state, so getInstance ignores its context.
 */
package com.evvirio.cowork.vcard.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.qualatec.project.beem.providers.AvatarProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores contacts' avatars where AvatarProvider serves them: <hash> as is and <hash>_offline in
 * grey.
 */
public class VCardAvatarManager {

	private static final String TAG = "VCardAvatarManager";
	private static VCardAvatarManager sInstance;

	public static synchronized VCardAvatarManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VCardAvatarManager();
		}
		return sInstance;
	}

	/**
	 * Saves the avatar under its hash, unless it is already stored.
	 */
	public void downloadAvatar(String avatarHash, Bitmap avatar) {
		File dir = new File(AvatarProvider.AVATAR_DIR);
		File online = new File(dir, avatarHash);
		// An existing online file counts as the whole avatar being stored, so neither file is
		// written again.
		if (online.exists()) {
			return;
		}
		dir.mkdirs();
		Bitmap offline = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix grey = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance, so the copy drawn through this paint is
		// grey and keeps its alpha.
		grey.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(grey));
		new Canvas(offline).drawBitmap(avatar, 0, 0, paint);
		try {
			// If writing the offline copy throws, the online file is never written, so the next
			// call for this hash tries both again.
			write(new File(dir, avatarHash + "_offline"), offline);
			write(online, avatar);
		} catch (IOException e) {
			Log.w(TAG, "Cannot store avatar " + avatarHash, e);
		}
	}

	private static void write(File file, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
