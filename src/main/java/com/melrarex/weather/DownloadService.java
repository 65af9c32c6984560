/*
 * Downloads a file from the URL in a start intent to Weather/Weather.apk on external storage and
 * shows progress in a foreground notification. When the file is complete it opens the package
 * installer. onStartCommand starts an UpdateDownload task. Its background step streams the
 * response body to disk and publishes whole-percent progress, and its UI-thread callbacks pass
 * that progress to the notification and, when a messenger is set, to an activity. When the task
 * finishes or is cancelled it posts a message to MyHandler, which launches the installer for a
 * finished file and then stops the service in both cases.
 */
package com.melrarex.weather;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {

	private static final String TAG = "DownloadService";
	public static final String DOWNLOAD_PATH = "path";
	public static final String ACTION_UPDATE_DOWNLOAD = "com.melrarex.weather.updatedownload";
	/**
	 * Reasons sent as arg1 with SettingActivity.DOWNLOAD_STOPPED, so a receiver can tell a failed
	 * download from a cancelled one.
	 */
	public static final int ERROR_STOPPED_DOWNLOAD = 0;
	public static final int USER_STOPPED_DOWNLOAD = 1;
	/**
	 * Codes for MyHandler only. STOP_DOWNLOAD shares the value 1 with USER_STOPPED_DOWNLOAD, but
	 * the two travel on different channels and never meet.
	 */
	private static final int DOWNLOAD_COMPLETED = 2;
	private static final int STOP_DOWNLOAD = 1;
	
	/**
	 * Each matching start command replaces this with a fresh task, so it always refers to the
	 * latest download.
	 */
	private UpdateDownload mUpdateDownload;
	
	/**
	 * Created in onPreExecute and reused by onProgressUpdate. AsyncTask runs onPreExecute first,
	 * so the builder exists before any progress arrives.
	 */
	private Notification.Builder mNBuilder = null;
	private NotificationManager mNotificationManager;
	
	/**
	 * While this is null, sendMsgToActivity sends nothing and status goes only to the
	 * notification.
	 */
	private Messenger mMessenger = null;
	/**
	 * Created in onCreate on the main thread, so completion messages are handled there.
	 */
	private Handler mHandler;
	
	public void onCreate () {
		super.onCreate();
		mHandler = new MyHandler();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A download starts only for an intent carrying ACTION_UPDATE_DOWNLOAD. A null intent or
		// any other action falls through to the return.
		if (intent != null && intent.getAction() != null){
			if (intent.getAction().equals(ACTION_UPDATE_DOWNLOAD)){
				Log.d(TAG,"download start");
				String downPath = intent.getStringExtra(DownloadService.DOWNLOAD_PATH);
				mUpdateDownload = new UpdateDownload();
				mUpdateDownload.execute(downPath);
			}
		}
		// If the process is killed, the last intent is redelivered and the download starts again
		// from byte 0.
		return Service.START_REDELIVER_INTENT;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Posts the completion notification under the ID R.string.download_completed, separate from
	 * the progress ID R.string.app_name, so it is not removed when the progress notification is
	 * cancelled.
	 */
	private void showDownloadCompleted(boolean success){
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(success ? R.string.download_completed : R.string.update_error));
		builder.setAutoCancel(true);
		mNotificationManager.notify(R.string.download_completed, builder.getNotification());
	}
	/**
	 * 下载
	 */
	private class UpdateDownload extends AsyncTask<String, Integer, String>{
		
		private String downloadPath;
		private long downloaded = 0;
		/**
		 * Highest whole percent published so far. This limits publishProgress to at most one call
		 * per percentage step.
		 */
		private int progressCount = 0;
		
		private String errorFile = null;
		
		public int getProgress (){
			return progressCount;
		}
		
		@Override
        protected void onPreExecute(){
        	Log.d(TAG,"NetworkTask, onPreExecute");
			mNBuilder = new Notification.Builder(DownloadService.this);
			// The progress bar is indeterminate until the first percentage arrives. Ongoing keeps
			// the user from swiping it away mid-download.
			mNBuilder.setProgress(100, 0, true);
			mNBuilder.setSmallIcon(R.drawable.ic_launcher);
			mNBuilder.setAutoCancel(false);
			mNBuilder.setOngoing(true);
			mNBuilder.setWhen(System.currentTimeMillis());
			Intent intent = new Intent(DownloadService.this, SettingActivity.class);
			PendingIntent pi = PendingIntent.getActivity(DownloadService.this, 0,
					intent, 0);
			mNBuilder.setContentIntent(pi);
			Notification notification = mNBuilder.getNotification();
			// Clears the previous run's completion notification before the new progress
			// notification appears.
			removenotifications();
			startForeground(R.string.app_name, notification);
        }
		
		private void removenotifications(){
			mNotificationManager.cancel(R.string.download_completed);
		}
		
		@Override
        protected String doInBackground(String... params){
			 downloadPath = params[0];
			 InputStream input = null;
			 HttpURLConnection httpConn = null;
			 RandomAccessFile savedFile = null;
			 Log.i(TAG,"download from:"+downloadPath);
			 String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 filePath = filePath+"/Weather/";
	        try{
	            URL url = new URL(downloadPath);
	            httpConn = (HttpURLConnection) url.openConnection();
	            Log.d(TAG,"connection estd");
	        	long totalSize = 0;
	        	File file = new File(filePath,"Weather.apk");
	            // filePath now holds the full file path, which is returned on success and handed
	            // to the installer.
	            filePath = file.getAbsolutePath();
	            httpConn.setRequestMethod("GET");
	            httpConn.connect();
	            
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG,"Response is Ok");
                    
                    input = httpConn.getInputStream();
                   // The old file is deleted because "rw" mode keeps existing bytes, so a shorter
                   // new file would otherwise end with leftovers from the previous one.
                   if (file.exists())
                    	file.delete();
                   
                    if (!file.getParentFile().exists()){
                    	file.getParentFile().mkdirs();
                    }
                    // Resetting downloaded to 0 makes the seek below start at byte 0 and makes
                    // percentages count only this transfer.
                    downloaded = 0;
                    totalSize = httpConn.getContentLength();
                }
                
                /* Select SD card for output file */
                savedFile = new RandomAccessFile(file, "rw");
                savedFile.seek(downloaded);

                Log.d(TAG,"\t\t o/p file: "+filePath);
                
                byte[] buffer = new byte[256*1024];
                int bytesRead = 0;
                int prog = 0;
                Log.d(TAG,"start writing file");
                
        		// Checks whether the task was cancelled while it was connecting, before any body
        		// bytes are read.
        		if (isCancelled()){
                    return null;
                }
                while ((bytesRead = input.read(buffer)) > 0) {
                    savedFile.write(buffer, 0, bytesRead); 
                    downloaded += bytesRead;

                    // The percentage is truncated by the cast. For example, 1,048,576 of 4,194,304
                    // bytes gives 25, and 1,048,575 gives 24.
                    prog = (int) (((double)downloaded/(double)totalSize) * 100.0);
                    if (prog > progressCount){
                        progressCount = prog;
                        publishProgress(progressCount);
                    }

                    if (isCancelled()){
                        // cancelled: drop the partial file
                        savedFile.close();
                        if (file.exists()){
                            file.delete();
                        }
                        return null;
                    }
                }
                Log.d(TAG,"Download completed\t\t**");
                savedFile.close();
                httpConn.disconnect();
                // The finally block still runs after this return and closes the file and stream
                // again.
                return filePath;
	        }catch (Exception e) {
	            Log.e(TAG, "Error: " + e.toString());
	            e.printStackTrace();
	            // Returning null makes onPostExecute report an error instead of opening the
	            // installer.
	            errorFile = filePath;
	            filePath = null;
	        } finally {
	            // Every path closes the file and the stream and lets the connection go.
	            try {
	                if (savedFile != null) {
	                    savedFile.close();
	                }
	                if (input != null) {
	                    input.close();
	                }
	            } catch (IOException e) {
	            }
	            if (httpConn != null) {
	                httpConn.disconnect();
	            }
	        }

	        // This line is reached only after the catch block, so it returns null.
	        return filePath;
	        
	    }
		
		@Override
		protected void onProgressUpdate (Integer... value) {
			int progress = value[0];
			sendMsgToActivity(SettingActivity.UPDATE_PROGRESS,progress,0);
			mNBuilder.setProgress(100, progress, false);
			mNBuilder.setWhen(System.currentTimeMillis());
			// Calling startForeground again with the same ID replaces the shown notification with
			// the updated progress.
			startForeground(R.string.app_name, mNBuilder.getNotification());
		}
		
		@Override
		protected void onCancelled (String result){
			Log.d(TAG,"onCancelled\t\t");
			sendMsgToActivity(SettingActivity.DOWNLOAD_STOPPED,USER_STOPPED_DOWNLOAD,0);
			mHandler.sendEmptyMessage(STOP_DOWNLOAD);
		}
		
		@Override
        protected void onPostExecute (String result) {
			Log.d(TAG,"onPostExecute \t\t**");
			// A non-null result is the saved file's path, which means the download succeeded.
			if (result != null){
				progressCount = 100;
				mNotificationManager.cancel(R.string.app_name);
				showDownloadCompleted(true);
				sendMsgToActivity(SettingActivity.DOWNLOAD_COMPLETED,0,0);
				// The file path travels in msg.obj to MyHandler's DOWNLOAD_COMPLETED case.
				mHandler.obtainMessage(DOWNLOAD_COMPLETED, result)
				.sendToTarget();
			} else {
				mNotificationManager.cancel(R.string.app_name);
				showDownloadCompleted(false);
				sendMsgToActivity(SettingActivity.DOWNLOAD_STOPPED,ERROR_STOPPED_DOWNLOAD,0);
				mHandler.sendEmptyMessage(STOP_DOWNLOAD);
			}
		}
	}
	
	/**
	 * status becomes Message.what, progress becomes arg1 and result becomes arg2. A
	 * RemoteException is only printed.
	 */
	private void sendMsgToActivity(int status,int progress,int result){
		if (mMessenger != null){
			try {
				mMessenger.send(Message.obtain(null,status,progress,result));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETED:
				String fileName = (String) msg.obj;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + fileName),
						"application/vnd.android.package-archive");
				startActivity(intent);
				// falls through: stop the service after launching the installer
			case STOP_DOWNLOAD:
				Log.d(TAG,"stop service self");
				stopSelf();
				break;
			}
		}
	}
}
