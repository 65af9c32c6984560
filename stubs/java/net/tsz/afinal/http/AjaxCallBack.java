/*
 * Stand-in for net.tsz.afinal.http.AjaxCallBack (afinal): the callback of a FinalHttp request.
 * FinalHttp calls every method on the main thread: onStart before the request, then either
 * onSuccess with the response body or onFailure.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** Called on the main thread before the request is sent. */
	public void onStart() {
	}

	/** Called on the main thread with the response body (FinalHttp delivers it as a String). */
	public void onSuccess(T t) {
	}

	/**
	 * Called on the main thread when the request fails: errorNo is the HTTP status for an answer
	 * outside 2xx (strMsg its body or status text), 0 when no answer came (strMsg the cause).
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
