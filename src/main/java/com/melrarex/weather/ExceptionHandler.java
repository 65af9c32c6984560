/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it writes the stack
 * trace to Weather/error.log on external storage and then kills the process. init must be called
 * on the singleton to put it in place.
 */
package com.melrarex.weather;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static ExceptionHandler mInstance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	
	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {

		// The log is written on a new thread. The finally block kills the process whether or not
		// the file could be opened.
		new Thread() {
			@Override
			public void run() {
				try {
					String errorFile = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					errorFile += "/Weather/error.log";
					File file = new File(errorFile);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					// Opening the PrintStream truncates the file, so only the latest crash is
					// kept.
					PrintStream ps = new PrintStream(file);
					ex.printStackTrace(ps);
				} catch (FileNotFoundException e) {
					Log.e("ExceptionHandler", e.getMessage());
					e.printStackTrace();
				} finally {
					Process.killProcess(Process.myPid());
				}
			}
		}.start();
		
	}

	private ExceptionHandler() {
	}

	public static ExceptionHandler getInstance() {

		if (mInstance == null) {
			mInstance = new ExceptionHandler();
		}
		return mInstance;
	}

	public void init() {

		// Stores the previous default handler before replacing it with this one.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	
	}

}
