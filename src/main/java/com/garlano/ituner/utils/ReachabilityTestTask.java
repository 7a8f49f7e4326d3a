/*
 * AsyncTask that checks internet access by resolving google.com and then baidu.com, reporting
 * through a listener. A 5-second timer is armed when the background work starts; if it fires
 * first, the task is cancelled and the listener hears onFalse, otherwise onPostExecute removes the
 * timer and reports the result.
 */
package com.garlano.ituner.utils;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.garlano.ituner.MyApplication;

import java.net.InetAddress;

public class ReachabilityTestTask extends AsyncTask<Void, Void, Boolean> {
	
	private static final String TAG = ReachabilityTestTask.class.getSimpleName();
	
	private static final String GOOGLE = "google.com", BAIDU = "baidu.com";
	private static final int TIMEOUT = 5000;
	
	private final ReachabilityListener mListener;
	private final TimeoutHandler mTimeoutHandler = new TimeoutHandler(this);
	
	public ReachabilityTestTask (ReachabilityListener listener) {
		super ();
		mListener = listener;
	}
	
	public interface ReachabilityListener {
		void onTrue();
		void onFalse();
	}
	
	@Override
	protected Boolean doInBackground (Void[] params) {
		mTimeoutHandler.sendEmptyMessageDelayed (TimeoutHandler.MESSAGE, TIMEOUT);
		
		// Without a network the lookups are skipped and false is returned at once.
		if(!MyApplication.getInstance ().isNetworkAvailable ()) {
			return false;
		}
		
		try {
			// getByName throws when the name cannot be resolved, so a failure goes to the catch
			// and on to the next host.
			InetAddress ipAddr = InetAddress.getByName(GOOGLE);
			Log.e (TAG, GOOGLE + ": " + ipAddr);
			if(!ipAddr.equals("")) {
				return true; // Google resolved, so we have internet access.
			}

		} catch (Exception e) {
			Log.e (TAG, e.getClass ().getSimpleName () + ": " + e.getMessage ());
		}
		
		try {
			InetAddress ipAddr = InetAddress.getByName(BAIDU);
			Log.e (TAG, BAIDU + ": " + ipAddr);
			if(!ipAddr.equals("")) {
				return true; // Baidu resolved, so we have internet access.
			}
		} catch (Exception e) {
			Log.e (TAG, e.getClass ().getSimpleName () + ": " + e.getMessage ());
		}
		return false;
	}
	
	@Override
	protected void onPostExecute (Boolean isReachable) {
		// Removing the pending message stops the timeout from reporting a second result.
		mTimeoutHandler.removeCallbacksAndMessages(null);
		if( mListener != null ) {
			if ( isReachable ) {
				mListener.onTrue();
			} else {
				mListener.onFalse();
			}
		}
		super.onPostExecute (isReachable);
	}
	
	private static class TimeoutHandler extends WeakHandler<ReachabilityTestTask> {
		public static final int MESSAGE = 1;
		
		public TimeoutHandler(ReachabilityTestTask task) {
			super(task);
		}

		@Override
		public void handleMessage(Message msg) {
			ReachabilityTestTask task = get ();
			if ( task != null ) {
				// cancel(false) does not interrupt the lookup, but a cancelled AsyncTask calls
				// onCancelled instead of onPostExecute, so the listener is told only once.
				task.cancel ( false );
				// The task timed out, report it as unreachable
				if ( task.mListener != null ) {
					task.mListener.onFalse ();
				}
			}
		}
	}
}
