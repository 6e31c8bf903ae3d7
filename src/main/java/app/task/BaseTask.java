/*
 * Base for tasks that run one API call on an AsyncTask and report the outcome to a Logger
 * listener. Subclasses set activity, params, listener and taskName, implement start to launch a
 * worker, and call deliverResult from onPostExecute. They set message beforehand when no parsed
 * result is available.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import app.iptv.log.Logger;
import app.iptv.log.Logs;
import app.iptv.model.BaseEntry;
import app.iptv.model.StatusInfo;

import java.util.Map;

public abstract class BaseTask implements Logger {

	protected Activity activity;
	protected Map<String, String> params;

	protected Logger listener;
	protected String taskName = "BaseTask";
	protected String message = "";

	protected boolean cancelled = false;

    /**
     * On Honeycomb and later, tasks run on the thread pool, so several can run at once instead of
     * one after another.
     */
    public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

	public abstract void start();

	public void cancel() {
		cancelled = true;
	}

	public Boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void logWithValue(Object source, String message, Object value) {
		Logs.log(this, source, message, value);
	}

	@Override
	public void log(Object source, String message) {
		// Calling log on a task starts it again, so a listener can re-run the task this way.
		start();
	}
	
	/**
	 * result must be null or a BaseEntry; a non-null status message is reported instead of the
	 * message field, and the task itself is passed as the value.
	 */
	public void deliverResult(Object result) {
		if (result != null && ((BaseEntry) result).getStatus() != null) {
			StatusInfo statusInfo = ((BaseEntry) result).getStatus();
			listener.logWithValue(result, statusInfo.getMessage(), this);
		}
		else {
			listener.logWithValue(result, message, this);
		}
	}
}
