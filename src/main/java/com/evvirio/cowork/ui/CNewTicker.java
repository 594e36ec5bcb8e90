/*
 * Shows a new-work prompt as soon as the activity is created and, if the user accepts, leads to
 * the tab screen. An existing connection goes there directly. Otherwise a login through CLoginAnim
 * starts when an account is configured and the network is up, and onActivityResult handles its
 * outcome. Declining closes the activity.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evvirio.cowork.R;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.utils.BeemConnectivity;

public class CNewTicker extends Activity {

	private final static String TAG = "CNewTicker";

	private static final int LOGIN_REQUEST_CODE = 1;
	
	private static final Intent SERVICE_INTENT = new Intent();

	static {
		SERVICE_INTENT.setComponent(new ComponentName(
				"com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_ticker);
		Dialog dialog = new AlertDialog.Builder(CNewTicker.this).setTitle("新办公提醒")
									.setMessage("你是否要立即登录办理？")
						  			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						      			public void onClick(DialogInterface dialog, int which) {
						      				
						      				//判断是否已登录成功，如果已登录成功，则直接转入
						      				//新办公列表。
							      				Application app = CNewTicker.this.getApplication();
							      				if (app instanceof BeemApplication)
							    				{
							    					mBeemApplication = (BeemApplication)app;
							    					// The return keeps the login path below from running
							    					// once the activity is finishing.
							    					if (mBeemApplication.isConnected()) {
							    						CNewTicker.this.startActivity(new Intent(CNewTicker.this,CCoworkTabs.class));
							    						CNewTicker.this.finish();
							    						return;
							    					  }
							    					}
						      				
						      				// If the account is not configured or the network is
						      				// down, nothing starts and the activity stays open
						      				// after the dialog closes.
						      				if (mBeemApplication.isAccountConfigured() && BeemConnectivity.isConnected(getApplicationContext())) {
								            	Intent i = new Intent(CNewTicker.this, CLoginAnim.class);
								            	startActivityForResult(i, LOGIN_REQUEST_CODE);
								            }
								        }
						  			})
						  			.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						  				public void onClick(DialogInterface dialog, int which) {
						  					dialog.cancel();
											finish();
						  				}
						  			}).create();
		dialog.show();

	}
	
	/**
	 * Assigned only inside the accept handler, from the application object.
	 */
	private BeemApplication mBeemApplication;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		if (requestCode == LOGIN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this,CCoworkTabs.class));
				finish();
			}
			else if (resultCode == RESULT_CANCELED){
				// A failed login only shows a toast, and the activity stays open.
				if (data != null) {
					String message = data.getExtras().getString("message");
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	
}
