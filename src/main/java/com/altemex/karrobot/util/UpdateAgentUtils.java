/*
 * Checks for a newer app build through the OTA manager, asks the user whether to update, downloads
 * the package behind a progress dialog and opens the installer once the file is complete. update()
 * must run first: it stores the context and builds the main-looper handler and the manager whose
 * listener drives every later step. A version result with returncode 1 fills mTaskInfo and posts
 * the update dialog, and choosing update registers a network listener and starts the download.
 * Losing the network swaps the progress dialog for a full-screen prompt that restarts the
 * download, and stopping, cancelling or finishing removes the listener.
 */
package com.altemex.karrobot.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.application.KarApplication;
import com.altemex.uniotaserver.client.DownLoadTaskInfo;
import com.altemex.uniotaserver.client.UniOTAError;
import com.altemex.uniotaserver.client.UniOTAEvent;
import com.altemex.uniotaserver.client.UniOTAManager;
import com.altemex.uniotaserver.client.UniOTAManagerListener;
import com.altemex.uniotaserver.client.UniOTAResult;
import com.altemex.uniotaserver.client.VersionInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAgentUtils {
	/**
	 * Single shared instance, created lazily by getInstance; the public constructor still lets
	 * callers make others.
	 */
	private static UpdateAgentUtils updateAgent;

	private Context mContext;
	private UniOTAManager mManager;
	private VersionInfo mVersionInfo;
	private DownLoadTaskInfo mTaskInfo;
	Dialog dialog;
	ProgressDialog mypDialog;
	PopupWindow wifi_dialog;
	String TAG = "UpdateAgentUtils";
	private Handler handler;
	/**
	 * Message codes for the handler; only DOWNLOAD_PROGRESS is handled.
	 */
	private final int NOT_UPDATE = 1, HAS_UPDATE = 2, DOWNLOAD_PROGRESS = 3;

	/**
	 * Synchronized so two threads calling at once for the first time end up with one instance.
	 */
	public static synchronized UpdateAgentUtils getInstance() {
		if (updateAgent == null) {
			updateAgent = new UpdateAgentUtils();
		}
		return updateAgent;
	}

	public UpdateAgentUtils() {

	}


	
	/**
	 * 版本更新检测
	 * @param context
	 */
	public void update(final Context context) {
		// Each call rebuilds the handler and the manager, so callbacks after this point use the
		// objects from the latest call.
		mContext = context;
		 // Bound to the context's main looper so work posted through it runs on the UI thread.
		 handler=new Handler(mContext.getMainLooper()){
			 @Override
			public void handleMessage(Message msg) {
			 		super.handleMessage(msg);
			 	 
	            switch(msg.what){
	            	case DOWNLOAD_PROGRESS:
	                    int progress =msg.arg1;
	                    // Kept so the network prompt can reopen the progress dialog at the last
	                    // reported size.
	                    down_progress=progress;
	                    int max=msg.arg2;
	                    if(mypDialog!=null){
	                        Log.i(TAG+"setDownloadProgress", "progress:"+progress+"----max:"+max);
	                        // When the downloaded size reaches the total, e.g. arg1 5000 of arg2
	                        // 5000, the dialog is closed instead of being drawn full.
	                        if(progress>=max){
	                            mypDialog.dismiss();
	                        }else{
	                            mypDialog.setMax(max);
	                            mypDialog.setProgress(progress);
	                        }
	                    }
	                    break;
	               }

			} 
		 };
		 
		mVersionInfo = new VersionInfo();
		mVersionInfo.setAppkey("YOUR_APP_KEY");
		// The version is sent as the string form of Utils.getVersion.
		mVersionInfo.setVersionInfo(Utils.getVersion(context) + "");
		mVersionInfo.setVersionCheckUrl("https://ota.example/rest/v1/data/check_update");
		initUpdateListener();
		if (mManager != null) {
			mManager.checkVersion(mVersionInfo);
		}
	}


	
	/**
	 * Any dialog still showing is dismissed first; an exception from that dismiss is swallowed so
	 * a new dialog is still built.
	 */
	private void updateDialog(boolean isAppNeedUpdate, String content) {
		if (dialog != null) {
			try{
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}catch(Exception e){
				
			}
		}
		
		dialog = new Dialog(mContext, R.style.dialog);
		/** 获取 dialog 的布局 */
		View view = View.inflate(mContext, R.layout.dialog_update_app, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		/** 获取界面上的组件 */
		final Button ok = (Button) view.findViewById(R.id.ok);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		TextView mTextView = (TextView) view.findViewById(R.id.dialog_promote1);
		TextView tv2 = (TextView) view.findViewById(R.id.dialog_promote2);
		ok.setText("确定");
		cancel.setText("取消");

		if (isAppNeedUpdate) {

			mTextView.setText("有新的更新版本，确定更新吗？");
			ok.setText("更新");
			tv2.setVisibility(View.VISIBLE);
			tv2.setText(content);
		} else {
			mTextView.setText("没有新的更新版本?");
		}

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The branch is chosen by the button label: only the "更新" label set for an
				// available update starts a download, any other label just closes.
				if (ok.getText().toString().equals("更新")) {
					if ((mManager != null) && (mTaskInfo != null)) {
						
						// Registered before the download starts so a network loss during it is
						// seen; removed again by stop, cancel or installed().
						KarApplication.getInstance().addOnNetWorkChangeListener(onNetWorkChangeListener);
						down_progress=0;
						// The file size is cast to int to serve as the progress maximum.
						downloadProgressDialog(down_progress, (int) mTaskInfo.getFileSize());
						mManager.startDownloadTask(mTaskInfo);
					}
				}
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});

		dialog.show();

	}
	

	 /**
	  * A status of -1 is treated as lost network: the progress dialog is closed and the
	  * full-screen prompt shown; other values are ignored.
	  */
	 KarApplication.OnNetWorkChangeListener onNetWorkChangeListener =
	            new KarApplication.OnNetWorkChangeListener() {

	                @Override
	                public void onNetWorkStatusChange(int serviceEnabled) {
	                    Log.i(TAG, "OnNetWorkChangeListener:status:"+serviceEnabled);
	                    if(serviceEnabled==-1){
	                    	if ((mypDialog != null) && (mypDialog.isShowing())) {
			                        mypDialog.dismiss();
			                        mypDialog=null;
			                    }
			                     showWIFIUnableDialog();
	                    }
	                    
	                }
	            };

	 /**
	  * Full-screen transparent popup; its button rechecks the network and, if up, restarts the
	  * task and reopens progress at down_progress, otherwise shows a toast.
	  */
	 private void showWIFIUnableDialog(){
		 	if ((wifi_dialog != null) && (wifi_dialog.isShowing())) {
        wifi_dialog.dismiss();
        wifi_dialog = null;
			}
        	LayoutInflater inflater = LayoutInflater.from(mContext);
            View mView = inflater.inflate(R.layout.dialog_wifi_unable, null);
            wifi_dialog= new PopupWindow(mView);
            Button btn = (Button) mView.findViewById(R.id.btn_set);
            btn.setText(mContext.getResources().getText(R.string.sure));
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean networkAvailable = Utils.isNetworkAvailable(mContext);
                    if (networkAvailable) {
                        wifi_dialog.dismiss();
                        if ((mManager != null) && (mTaskInfo != null)) {
            						mManager.startDownloadTask(mTaskInfo);
													downloadProgressDialog(down_progress,(int)mTaskInfo.getFileSize());
                					}
                    } else {
                        Toaster.showShortToast(mContext, R.string.network_unable);
                    }
                }
            });
            TextView tv_back = (TextView) mView.findViewById(R.id.text_back);
            tv_back.setVisibility(View.GONE);
            // Returning true consumes every touch on the popup's area, so taps away from the
            // button do nothing.
            mView.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								
								return true;
							}
						});
            wifi_dialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            wifi_dialog.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            wifi_dialog.setTouchable(true);
            wifi_dialog.setFocusable(true);
            wifi_dialog.setOutsideTouchable(true);
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            wifi_dialog.setBackgroundDrawable(dw);
            // mContext must be an Activity here; any other context makes this cast throw
            // ClassCastException.
            wifi_dialog.showAtLocation(((Activity) mContext).getWindow().getDecorView(),Gravity.CENTER, 0, 0);
	 }
	 /**
	  * Last downloaded size reported by the handler, reset to 0 when a download starts from the
	  * update dialog.
	  */
	 int down_progress=0;
	 /**
	  * Closes the network popup and any showing progress dialog, then builds a new horizontal one
	  * starting at state out of max.
	  */
	 private void downloadProgressDialog(int state,int max){
		 if ((wifi_dialog != null) && (wifi_dialog.isShowing())) {
     wifi_dialog.dismiss();
     wifi_dialog = null;
		}
        
	     if ((mypDialog != null) && (mypDialog.isShowing())) {
	         mypDialog.dismiss();
	         mypDialog=null;
	     }
         mypDialog = new ProgressDialog(mContext);
         mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //设置进度条的形式为水平进度条
         mypDialog.setTitle("下载"); //设置标题
         mypDialog.setMessage("正在下载"); //设置提示内容
         mypDialog.setIcon(R.drawable.icon_add); //设置图标
         mypDialog.setProgress(state);
         mypDialog.setMax(max);
         // Stops the task and drops the network listener.
         mypDialog.setButton(DialogInterface.BUTTON_POSITIVE,"停止", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	 mManager.stopDownloadTask(mTaskInfo);
            	 KarApplication.getInstance().removeOnNetWorkChangeListener(onNetWorkChangeListener);
            	 if(mypDialog!=null)
                 mypDialog.dismiss();

             }

         });
         
         mypDialog.setIndeterminate(false);//设置进度条是否为不明确 true 为不明确
         // A back-key cancel runs the cancel listener below, which only removes the network
         // listener.
         mypDialog.setCancelable(true);//设置进度条是否可以按退回键取消
         mypDialog.setCanceledOnTouchOutside(false);
         mypDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
       	  @Override
       	  public void onCancel(DialogInterface dialog) {
        	  KarApplication.getInstance().removeOnNetWorkChangeListener(onNetWorkChangeListener);
        	   }
        	 });
         mypDialog.show();

	 }
	
	/**
	 * Creates the manager and routes its callbacks: progress events go to the handler,
	 * ALREADY_DOWNLOAD and END_DOWNLOAD go to installed(), and version results are parsed in
	 * onResult.
	 */
	private void initUpdateListener() {
		mManager = new UniOTAManager();
		mManager.setListener(new UniOTAManagerListener() {
			@Override
			public void onEvent(UniOTAEvent.Event eventType, UniOTAEvent event) {
				Log.e(TAG +"1", "Event type = " + event.toJsonString());
				if (eventType == UniOTAEvent.Event.DOWNLOAD_PROGRESS) {
					
					Message msg = handler.obtainMessage();
	                msg.what = DOWNLOAD_PROGRESS;
	               // Both sizes are narrowed from the event to int to fit the message arguments.
	               msg.arg1=(int)event.getDownloadFileSize();
	               msg.arg2=(int)event.getFileSize();
	                // Calling handleMessage directly runs the progress code at once on the thread
	                // that delivered the event rather than queuing it on the main looper.
	                handler.handleMessage(msg);
             
				} else if (eventType == UniOTAEvent.Event.ALREADY_DOWNLOAD) {
					installed();
				} else if (eventType == UniOTAEvent.Event.END_DOWNLOAD) {
					installed();
				}

			}

			@Override
			public void onError(UniOTAError error) {
				Log.e(TAG + "2", error.toJsonString());
			}

			@Override
			public void onResult(UniOTAResult result) {
				if (result.getVersionInfoResult() != null) {
					try {
						JSONObject json = new JSONObject(result
								.getVersionInfoResult().toJsonString());

						// A returncode of 1 means an update exists; any missing field makes
						// getString or getInt throw JSONException, which is caught below so no
						// dialog is shown.
						if (json.getInt("returncode") == 1) {
							String url = json.getString("downloadurl");
							int filesize = json.getInt("filesize");
							String md5 = json.getString("md5");
							final String releasenote = json
									.getString("releasenote");
							String version = json.getString("version");
							mTaskInfo = new DownLoadTaskInfo();
							mTaskInfo.setFileDownloadUrl(url);

							// The file name is the version plus "-KAR.apk", e.g. version 1.2.0
							// gives 1.2.0-KAR.apk; installed() rebuilds the same path from these
							// parts.
							mTaskInfo.setSaveFilePath(mContext.getExternalFilesDir(null).getAbsolutePath());
							mTaskInfo.setSavefileName(version + "-KAR.apk");
							mTaskInfo.setFileSize(filesize);
							mTaskInfo.setMd5(md5);
							Log.i(TAG,"size:"+filesize);
							// Posted so the dialog is built on the main thread rather than the
							// callback thread.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (mTaskInfo != null) {
										updateDialog(true, releasenote);

									}
								
								}
							});
							

						} else {
							mTaskInfo = null;
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (mTaskInfo != null) {
										updateDialog(false, "");

									}
								
								}
							});
							

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Logged after the try, so it runs whether or not parsing succeeded.
					Log.e(TAG + "3", result.getVersionInfoResult().toJsonString());
				}
				if (result.getTaskInfoResult() != null) {
					Log.e(TAG + "4", result.getTaskInfoResult().toJsonString());
				}
			}
		});

	}
	
	/**
	 * Drops the network listener, then opens the installer only if the saved file exists and its
	 * length equals the expected size, e.g. 4999 of 5000 bytes skips it.
	 */
	private void installed() {
		//移除网络 监听
		KarApplication.getInstance().removeOnNetWorkChangeListener(onNetWorkChangeListener);
		if (mTaskInfo != null) {
			
			String path= mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator
					+ mTaskInfo.getSavefileName() ;
			File file =new File(path);
			if(file.exists()&&(file.length()==mTaskInfo.getFileSize())){
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.parse("file://" + path),
						"application/vnd.android.package-archive");
				// NEW_TASK allows starting the installer from a context that is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			
		}
	}

}
