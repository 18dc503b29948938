/*
 * Holds the URL and Context that SimpleHttpGetAsyncTask needs; both must be non-null for the
 * request to be sent, and the setters return this so calls can be chained.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;

public class SimpleHttpGetAsyncTaskRequest {
	private String url;
	private Context context;
	
	public SimpleHttpGetAsyncTaskRequest(String url, Context context) {
		this.url = url;
		this.context = context;
	}
	
	public SimpleHttpGetAsyncTaskRequest() {
	}
	
	public String getUrl() {
		return url;
	}
	public SimpleHttpGetAsyncTaskRequest setUrl(String url) {
		this.url = url;
		return this;
	}
	public Context getContext() {
		return context;
	}
	public SimpleHttpGetAsyncTaskRequest setContext(Context context) {
		this.context = context;
		return this;
	}
}
