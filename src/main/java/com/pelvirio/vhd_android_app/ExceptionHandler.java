/*
 * Replaces a thread's crash behaviour: the stack trace is rendered to a string and printed to
 * standard error, an error toast is shown, VisionActivity is started from the stored context, and
 * the current process is then killed.
 */
package com.pelvirio.vhd_android_app;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context myContext;

	public ExceptionHandler(Context context) {
		myContext = context;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		exception.printStackTrace(printWriter);

		Operation.showToast(myContext, R.string.error);
		System.err.println(result);
		Intent i = new Intent(myContext, VisionActivity.class);
		myContext.startActivity(i);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
