/*
 * Reacts to the update broadcast by reading the download url and showing a confirmation dialog.
 * The positive button hands the url to Android as an ACTION_VIEW intent, and the negative button
 * only closes the dialog.
 */
package com.evvirio.cowork.receivers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evvirio.cowork.R;

/**
 * Offers a newer version of the app. CCoworkTabs registers it for the action
 * com.evvirio.cowork.CUpdateAppReceiver, which CCompareUpdateApp broadcasts with the extra
 * "downloadurl", so the context is that activity and can show a dialog.
 */
public class CUpdateAppReceiver extends BroadcastReceiver {

	private static final String TAG = "CUpdateAppReceiver";

	public CUpdateAppReceiver() {
		super();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String url = intent.getStringExtra("downloadurl");
		Log.i(TAG, "downloadurl=" + url);
		// Without a url there is nothing to offer, so no dialog is shown.
		if (url == null) {
			return;
		}
		// Building an AlertDialog needs an activity context; the message embeds the url between
		// two fixed lines.
		new AlertDialog.Builder(context).setTitle(R.string.UpdateButton)
				.setMessage("发现新版本，下载地址：\n" + url + "\n是否现在更新？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Android opens the download address, e.g. in the browser.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog is all the negative button does; no cancel listener
						// is set.
						dialog.cancel();
					}
				}).create().show();
	}
}
