/*
 * Works only through openFile, which maps a URI onto a file in the app's cache directory. insert
 * echoes the URI back without storing anything, and query, getType, delete and update return null
 * or 0. Callers write a vCard by opening the URI with "w" and read it back with "r".
 */
package com.evvirio.cowork.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A cache of vCards as files, one per bare JID: CONTENT_URI/<bareJID>, written with mode "w" and
 * read with mode "r".
 */
public class VCardContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.evvirio.cowork.provider.vcard");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File dir = new File(getContext().getCacheDir(), "vcard");
		// Makes sure the directory exists before the first write; the result is ignored, since it
		// is false when the directory already exists.
		dir.mkdirs();
		// The last path segment is used as the file name, so CONTENT_URI/user@host maps to
		// cache/vcard/user@host. Mode "w" creates or truncates the file; "r" on a file that does
		// not exist throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores nothing; files are written only through openFile.
		return uri;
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
