/*
 * Stand-in for the de.quist error-reporter library, which no package registry serves. It does the
 * part the app uses: register(Context) installs a handler that records an uncaught exception (the
 * log and the file exceptions.txt in the app's files dir) and hands it on to the previous handler.
 */
package de.quist.app.errorreporter;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	final Context context;
	final Thread.UncaughtExceptionHandler previous;

	ExceptionReporter(Context context, Thread.UncaughtExceptionHandler previous) {
		this.context = context;
		this.previous = previous;
	}

	/** Installs the reporter once; later calls return the one installed. */
	public static synchronized ExceptionReporter register(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ExceptionReporter)
			return (ExceptionReporter) current;
		ExceptionReporter reporter = new ExceptionReporter(context.getApplicationContext(), current);
		Thread.setDefaultUncaughtExceptionHandler(reporter);
		return reporter;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e("ExceptionReporter", "Uncaught exception in thread " + thread.getName(), e);
		// The library goes on to send such reports, while this stub only keeps them in the log and
		// in exceptions.txt.
		try (PrintWriter w = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "exceptions.txt"), true))) {
			w.println(new Date() + " thread " + thread.getName());
			e.printStackTrace(w);
		} catch (Exception ignored) {
		}
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
