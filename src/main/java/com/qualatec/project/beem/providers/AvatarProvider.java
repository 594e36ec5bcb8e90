/*
 * Read-only content provider: it maps a URI's last path segment to a file name in AVATAR_DIR and
 * opens that file. Query, getType, insert, delete and update do nothing and return null or 0.
 * VCardAvatarManager writes the files it serves.
 */
package com.qualatec.project.beem.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the avatar files VCardAvatarManager stores: CONTENT_URI/<hash> and
 * CONTENT_URI/<hash>_offline.
 */
public class AvatarProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.qualatec.project.beem.providers.avatarprovider");
	/** Where the avatar files are. */
	public static final String AVATAR_DIR = "/sdcard/Android/data/com.evvirio.cowork/cache/avatar/";

	@Override
	public boolean onCreate() {
		// There is nothing to set up, and returning true tells Android the provider loaded.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is ignored and the file always opens read-only. For example,
		// CONTENT_URI/abc_offline opens the file abc_offline, and a hash with no file makes open
		// throw FileNotFoundException.
		return ParcelFileDescriptor.open(new File(AVATAR_DIR, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
