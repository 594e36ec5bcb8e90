/*
 * Dispatches incoming broadcasts by their action string. A closed-connection broadcast goes to
 * onErrorManage, which looks for a conflict or system-shutdown stream error in the "message"
 * extra, finishes the context when it is an Activity, and shows a toast. A connectivity change
 * shows a toast only when no connectivity is reported, and a queue-status broadcast opens a dialog
 * showing the "position" extra. Any other action, including the other declared constants, has no
 * effect here.
 */
package com.qualatec.project.beem.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.evvirio.cowork.R;

/**
 * 广播接收者 处理连接关闭、网络变化和排队状态的广播
 */
public class BeemBroadcastReceiver extends BroadcastReceiver {

	/** TAG */
	private static final String TAG = "BeemBroadcastReceiver";
	/**
	 * 连接关闭
	 */
	public static final String BEEM_CONNECTION_CLOSED = "BeemConnectionClosed";
	/**
	 * 连接关闭错误
	 */
	public static final String BEEM_CONNECTION_CLOSED_ERROR = "BeemConnectionClosedError";
	/**
	 * XMPP RESULT 为空
	 */
	public static final String XMPP_RESULT_NULL = "XMPPResultNull";
	/**
	 * XMPP RESULT 错误
	 */
	public static final String XMPP_RESULT_ERROR = "XMPPResultError";
	
	/**
	 * 接入队列状态
	 */
	public static final String FP_QUEUE_STATUS="FPQueueStatus";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "收到监听==" + action);

		if (action.equals(BEEM_CONNECTION_CLOSED)) {
			onErrorManage(context, intent);
		}else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			Log.i(TAG, "network state changed.");
			// The default of false means a broadcast without this extra is treated as still
			// connected, so no toast appears.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if(noConnectivity){
				Toast.makeText(context, context.getString(R.string.BeemBroadcastReceiverDisconnect), Toast.LENGTH_SHORT).show();
			}
		}else if(action.equals(FP_QUEUE_STATUS)){
			// The position extra is joined into the dialog text by string concatenation.
			CharSequence description = intent.getCharSequenceExtra("position");
			Dialog dialog = new AlertDialog.Builder(context)  
	                .setTitle("客服服务提示")  
	                .setMessage("你当前排在队列中第"+description+"位,预计等待时间1分钟以内,请稍后,谢谢!")  
	                .setNegativeButton("取消等待",  
	                        new DialogInterface.OnClickListener() {  
	                            public void onClick(DialogInterface dialog, int which) {  
	                                // Cancelling only dismisses the dialog and does nothing else.
	                                dialog.cancel();
	                            }  
	                        }).create();
	        dialog.show();
		}
	}

	/**
	 * Handles a closed connection: on a login conflict or a server shutdown
	 * it finishes the activity and shows a toast 处理连接关闭：账号冲突或服务器关闭时结束界面并提示
	 * 
	 * @param context
	 *            context
	 * @param intent
	 *            intent received
	 */
	private void onErrorManage(Context context, Intent intent) {
		CharSequence message = intent.getCharSequenceExtra("message");

		// The fallback keeps msg non-null, so the indexOf checks below can run when the extra is
		// missing.
		String msg = "未知消息";
		if(message != null ){
			msg = message.toString();
		}
		
		Log.d(TAG, "连接错误消息=" + msg);
		
		CharSequence chsToastText = null;
		// This is a substring match, and conflict is checked first, so a message containing both
		// errors is treated as a conflict.
		if(msg.indexOf("stream:error (conflict)") != -1){
			chsToastText = "您的帐号在另一个地方登录，当前账户被迫下线！";
			// Only an Activity context can be finished; any other context just gets the toast.
			if(context instanceof Activity){
				Activity act = (Activity)context;
				act.finish();
			}
		}else if(msg.indexOf("stream:error (system-shutdown)") != -1){
			chsToastText = "IM服务器关闭！";
			if(context instanceof Activity){
				Activity act = (Activity)context;
				act.finish();
			}
		}else{
			// Unrecognised close messages return here with no toast.
			return;
		}

		// Only the two matching branches reach this line, so chsToastText is always set.
		Toast.makeText(context, chsToastText, Toast.LENGTH_SHORT).show();
	}
}
