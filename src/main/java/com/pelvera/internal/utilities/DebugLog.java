package com.pelvera.internal.utilities;

import android.util.Log;

import com.pelvera.internal.CapabilitiesManager;

/**
 * The utility class enables logging to the Android Logger if CapabilitiesManager.getDebugMode()
 * currently returns true.
 * <p>
 * The class supports the logging levels Error, Warn, Info, Debug and Verbose. When debug mode is
 * off, all logging calls are turned into no-ops.
 */
public abstract class DebugLog {

	/**
	 * {@code InstanceHolder} contains the singleton instance of one of implementations of the
	 * {@link Logger} interface depending on whether we're logging log events or not.
	 */
	private static class InstanceHolder {

		/**
		 * The holder is initialized on the first DebugLog call, and the JVM does this once and
		 * thread-safely. Debug mode is read only at that moment, so later changes have no effect
		 * for the rest of the process.
		 */
		public static final Logger INSTANCE;

		// Static initialization of the holder to our appropriate logging type
		// dependent upon if we're logging or not
		static {
			// With debug mode off, Log is never called. Callers still build their message strings
			// before the call.
			INSTANCE = CapabilitiesManager.getDebugMode() ? new DebugLogger() : new NoopLogger();
		}
	}

	/**
	 * The {@code Logger} interface is an implementation class of one of the two type of logging
	 * mechanisms that take place in {@link DebugLog} dependent upon whether we should be
	 * logging or not.
	 */
	private interface Logger {
		/**
		 * Each method mirrors the android.util.Log method with the same name and arguments, so
		 * either implementation can be swapped in.
		 */
		public void d(String tag, String msg);

		public void d(String tag, String msg, Throwable tr);

		public void e(String tag, String msg);

		public void e(String tag, String msg, Throwable tr);

		public void i(String tag, String msg);

		public void i(String tag, String msg, Throwable tr);

		public void v(String tag, String msg);

		public void v(String tag, String msg, Throwable tr);

		public void w(String tag, String msg);

		public void w(String tag, String msg, Throwable tr);

		public void w(String tag, Throwable tr);
	}

	/**
	 * {@code DebugLogger} sends the provided log messages to the log utility based upon the calls
	 * from its logging interface {@link Logger}.
	 */
	private static class DebugLogger implements Logger {

		@Override
		public void d(String tag, String msg) {
			Log.d(tag, msg);
		}

		@Override
		public void d(String tag, String msg, Throwable tr) {
			Log.d(tag, msg, tr);
		}

		@Override
		public void e(String tag, String msg) {
			Log.e(tag, msg);
		}

		@Override
		public void e(String tag, String msg, Throwable tr) {
			Log.e(tag, msg, tr);
		}

		@Override
		public void i(String tag, String msg) {
			Log.i(tag, msg);
		}

		@Override
		public void i(String tag, String msg, Throwable tr) {
			Log.i(tag, msg, tr);
		}

		@Override
		public void v(String tag, String msg) {
			Log.v(tag, msg);
		}

		@Override
		public void v(String tag, String msg, Throwable tr) {
			Log.v(tag, msg, tr);
		}

		@Override
		public void w(String tag, String msg) {
			Log.w(tag, msg);
		}

		@Override
		public void w(String tag, String msg, Throwable tr) {
			Log.w(tag, msg, tr);
		}

		@Override
		public void w(String tag, Throwable tr) {
			Log.w(tag, tr);
		}
	}

	/**
	 * {@code NoopLogger} turns all the logging events into a noop. This protects against
	 * invoking the methods from {@code Log} which do additional work.
	 */
	private static class NoopLogger implements Logger {

		@Override
		public void d(String tag, String msg) {
		}

		@Override
		public void d(String tag, String msg, Throwable tr) {
		}

		@Override
		public void e(String tag, String msg) {
		}

		@Override
		public void e(String tag, String msg, Throwable tr) {
		}

		@Override
		public void i(String tag, String msg) {
		}

		@Override
		public void i(String tag, String msg, Throwable tr) {
		}

		@Override
		public void v(String tag, String msg) {
		}

		@Override
		public void v(String tag, String msg, Throwable tr) {
		}

		@Override
		public void w(String tag, String msg) {
		}

		@Override
		public void w(String tag, String msg, Throwable tr) {
		}

		@Override
		public void w(String tag, Throwable tr) {
		}
	}

	/**
	 * Sends a {@link Log#DEBUG} log message.
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void d(String tag, String msg) {
		// Every public method forwards to the single instance chosen when the holder was
		// initialized.
		InstanceHolder.INSTANCE.d(tag, msg);
	}

	/**
	 * Sends a {@link Log#DEBUG} log message and log the exception
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void d(String tag, String msg, Throwable tr) {
		InstanceHolder.INSTANCE.d(tag, msg, tr);
	}

	/**
	 * Sends a {@link Log#ERROR} log message.
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void e(String tag, String msg) {
		InstanceHolder.INSTANCE.e(tag, msg);
	}

	/**
	 * Sends a {@link Log#ERROR} log message and log the exception
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void e(String tag, String msg, Throwable tr) {
		InstanceHolder.INSTANCE.e(tag, msg, tr);
	}

	/**
	 * Send an {@link Log#INFO} log message.
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void i(String tag, String msg) {
		InstanceHolder.INSTANCE.i(tag, msg);
	}

	/**
	 * Send an {@link Log#INFO} log message and log the exception.
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void i(String tag, String msg, Throwable tr) {
		InstanceHolder.INSTANCE.i(tag, msg, tr);
	}

	/**
	 * Sends a {@link Log#VERBOSE} log message.
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void v(String tag, String msg) {
		InstanceHolder.INSTANCE.v(tag, msg);
	}

	/**
	 * Sends a {@link Log#VERBOSE} log message and log the exception
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void v(String tag, String msg, Throwable tr) {
		InstanceHolder.INSTANCE.v(tag, msg, tr);
	}

	/**
	 * Sends a {@link Log#WARN} log message.
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void w(String tag, String msg) {
		InstanceHolder.INSTANCE.w(tag, msg);
	}

	/**
	 * Sends a {@link Log#WARN} log message and log the exception
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void w(String tag, String msg, Throwable tr) {
		InstanceHolder.INSTANCE.w(tag, msg, tr);
	}

	/**
	 * Sends a {@link Log#WARN} log message for the exception
	 * 
	 * @param tag
	 *            The tag identifying the source of the message.
	 * @param tr
	 *            An exception to log
	 */
	public static void w(String tag, Throwable tr) {
		InstanceHolder.INSTANCE.w(tag, tr);
	}
}
