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
	public static final int ERROR_STOPPED_DOWNLOAD = 0;
	public static final int USER_STOPPED_DOWNLOAD = 1;
	private static final int DOWNLOAD_COMPLETED = 2;
	private static final int STOP_DOWNLOAD = 1;
	
	private UpdateDownload mUpdateDownload;
	
	private Notification.Builder mNBuilder = null;
	private NotificationManager mNotimgr;
	
	private Messenger mMessanger = null;
	private Handler mHandler;
	
	public void onCreate () {
		super.onCreate();
		mHandler = new MyHandler();
		mNotimgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		return;
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null){
			if (intent.getAction().equals(ACTION_UPDATE_DOWNLOAD)){
				Log.d(TAG,"download start");
				String downPath = intent.getStringExtra(DownloadService.DOWNLOAD_PATH);
				mUpdateDownload = new UpdateDownload();
				mUpdateDownload.execute(downPath);
			}
		}
		return Service.START_REDELIVER_INTENT;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void showDownloadCompleted(boolean sucess){
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(sucess ? R.string.download_completed : R.string.update_error));
		builder.setAutoCancel(true);
		mNotimgr.notify(R.string.download_completed, builder.getNotification());
	}
	/**
	 * 下载
	 */
	private class UpdateDownload extends AsyncTask<String, Integer, String>{
		
		private String downloadPath;
		private long downloaded = 0;
		private int progressCount = 0;
		
		private String errorFile = null;
		
		public int getProgress (){
			return progressCount;
		}
		
		@Override
        protected void onPreExecute(){
        	Log.d(TAG,"NetworkTask, onPreExecute");
			mNBuilder = new Notification.Builder(DownloadService.this);
			mNBuilder.setProgress(100, 0, true);
			mNBuilder.setSmallIcon(R.drawable.ic_launcher);
			mNBuilder.setAutoCancel(false);
			mNBuilder.setOngoing(true);
			mNBuilder.setWhen(System.currentTimeMillis());
			Intent intent = new Intent(DownloadService.this, SettingActivity.class);
			PendingIntent pi = PendingIntent.getActivity(DownloadService.this, 0,
					intent, 0);
			mNBuilder.setContentIntent(pi);
			Notification mNotification = mNBuilder.getNotification();
			removenotifications();
			startForeground(R.string.app_name, mNotification);
        }
		
		private void removenotifications(){
			mNotimgr.cancel(R.string.download_completed);
		}
		
		@Override
        protected String doInBackground(String... params){
			 downloadPath = params[0];
			 InputStream input = null;
			 HttpURLConnection httpConn = null;
			 RandomAccessFile oSavedFile = null;
			 Log.i(TAG,"download from:"+downloadPath);
			 String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			 filePath = filePath+"/Weather/";
	        try{
	            URL url = new URL(downloadPath);
	            httpConn = (HttpURLConnection) url.openConnection();
	            Log.d(TAG,"connection estd");
	        	long downPacSize = 0;
	        	File file = new File(filePath,"Weather.apk");
	            filePath = file.getAbsolutePath();
	            httpConn.setRequestMethod("GET");
	            httpConn.connect();
	            
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG,"Response is Ok");
                    
                    input = httpConn.getInputStream();
                   if (file.exists())
                    	file.delete();
                   
                    if (!file.getParentFile().exists()){
                    	file.getParentFile().mkdirs();
                    }
                    downloaded = 0;
                    downPacSize = httpConn.getContentLength();
                }
                
                /* Select SD card for output file */
                oSavedFile = new RandomAccessFile(file, "rw");
                oSavedFile.seek(downloaded);

                Log.d(TAG,"\t\t o/p file: "+filePath);
                
                byte[] buffer = new byte[256*1024];
                int len1 = 0;
                int prog = 0;
                Log.d(TAG,"start writing file");
                
        		if (isCancelled()){
                    return null;
                }
                while ((len1 = input.read(buffer)) > 0) {
                    oSavedFile.write(buffer, 0, len1); 
                    downloaded += len1;

                    prog = (int) (((double)downloaded/(double)downPacSize) * 100.0);
                    if (prog > progressCount){
                        progressCount = prog;
                        publishProgress(progressCount);
                    }

                    if (isCancelled()){
                        // cancelled: drop the partial file
                        oSavedFile.close();
                        if (file.exists()){
                            file.delete();
                        }
                        return null;
                    }
                }
                Log.d(TAG,"Download completed\t\t**");
                oSavedFile.close();
                httpConn.disconnect();
                return filePath;
	        }catch (Exception e) {
	            Log.e(TAG, "Error: " + e.toString());
	            e.printStackTrace();
	            errorFile = filePath;
	            filePath = null;
	        } finally {
	            // Every path closes the file and the stream and lets the connection go.
	            try {
	                if (oSavedFile != null) {
	                    oSavedFile.close();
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

	        return filePath;
	        
	    }
		
		@Override
		protected void onProgressUpdate (Integer... value) {
			int progress = value[0];
			sendMsgToActivity(1,progress,0);
			mNBuilder.setProgress(100, progress, false);
			mNBuilder.setWhen(System.currentTimeMillis());
			Notification mNotification = mNBuilder.getNotification();
			startForeground(R.string.app_name, mNotification);
		}
		
		@Override
		protected void onCancelled (String result){
			Log.d(TAG,"onCancelled\t\t");
			sendMsgToActivity(2,USER_STOPPED_DOWNLOAD,0);
			mHandler.sendEmptyMessage(STOP_DOWNLOAD);
		}
		
		@Override
        protected void onPostExecute (String result) {
			Log.d(TAG,"onPostExecute \t\t**");
			if (result != null){
				progressCount = 100;
				mNotimgr.cancel(R.string.app_name);
				showDownloadCompleted(true);
				sendMsgToActivity(3,0,0);
				mHandler.obtainMessage(DOWNLOAD_COMPLETED, result)
				.sendToTarget();
			} else {
				mNotimgr.cancel(R.string.app_name);
				showDownloadCompleted(false);
				sendMsgToActivity(2,ERROR_STOPPED_DOWNLOAD,0);
				mHandler.sendEmptyMessage(STOP_DOWNLOAD);
			}
		}
	}
	
	private void sendMsgToActivity(int status,int progress,int result){
		if (mMessanger != null){
			try {
				mMessanger.send(Message.obtain(null,status,progress,result));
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
