/*
 * Shows and hides one modal spinner dialog over the activity passed to setContext, which must be
 * called before either dialog method. Both methods post their work to the UI thread, and mDialog
 * is only touched there. It acts as a guard: repeated starts show only one dialog, and a stop with
 * no open dialog does nothing.
 */
package com.alvolia.yamaha.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

public class Utils {

	private static String TAG = "UTILS";
	
	private static Activity mActivity;
	private static ProgressDialog mDialog;
	
	public static void setContext(Activity context){
		mActivity = context;
		Log.e(TAG, "context set ");
	}
	
	public static void startProgressDialog(){
		
		mActivity.runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				if(mDialog == null){
					mDialog = new ProgressDialog(mActivity);
					// A transparent window background leaves only the spinner and the message
					// visible.
					mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mDialog.setTitle(null);
					mDialog.setMessage("Please wait...");
					// Because the dialog cannot be cancelled, the back button cannot close it;
					// only stopProgressDialog can.
					mDialog.setCancelable(false);
					mDialog.show();	
					Log.e(TAG, "dialog started");
				}
			}
		});
	}
	
	public static void stopProgressDialog(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mDialog!= null){
					mDialog.dismiss();
					// Clearing the reference lets the next start build a fresh dialog.
					mDialog = null;
					Log.e(TAG, "dialog stoped");
				}
			}
		});
	}
	
}
