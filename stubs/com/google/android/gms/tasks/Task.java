// Stand-in for Play services' Task (stubs/: the real Play services library is not here).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** A task that is already complete: it holds either a result or a failure. */
public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	/** A successful task when exception is null, else a failed one. */
	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (exception != null) {
			if (exceptionType.isInstance(exception)) {
				throw exceptionType.cast(exception);
			}
			throw new RuntimeException(exception);
		}
		return result;
	}

	/** The task is complete, so the listener is called at once, posted to the main thread. */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}
}
