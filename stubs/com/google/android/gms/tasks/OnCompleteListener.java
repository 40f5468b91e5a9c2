// Stand-in for Play services' OnCompleteListener (stubs/: the real Play services library is not here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
