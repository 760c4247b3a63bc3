/*
 * Executes one HTTP request with a shared client and yields the response body as a string, either
 * synchronously through SyncHttpResponse or, when used as a Runnable on a worker thread, by
 * posting a Message to the given Handler. Both paths log failures under the same tag, but only run
 * reports them to the caller.
 */
package com.torneno;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;

public class HttpRunnable implements Runnable {

	public static final int MESSAGE_OK = 1, MESSAGE_ERROR = 2;

	public final HttpClient client;
	public final HttpUriRequest request;
	public final Handler handler;

	public HttpRunnable(HttpClient client, HttpUriRequest request,
			Handler handler) {
		this.client = client;
		this.request = request;
		this.handler = handler;
	}

	/**
	 * Blocks the calling thread. On any failure, including a status of 300 or above that
	 * BasicResponseHandler turns into an exception, it logs and returns the empty string, so
	 * callers cannot tell an error from an empty body.
	 */
	public String SyncHttpResponse() {
		String sHtml = "";
		try {
			HttpResponse resp = client.execute(request);
			BasicResponseHandler basicresp = new BasicResponseHandler();
			sHtml = basicresp.handleResponse(resp);
		} catch (ClientProtocolException e) {
			Log.e("HTTP_TEST", "Couldn't connect to " + request.getURI(), e);
		} catch (IOException e) {
			Log.e("HTTP_TEST", "Couldn't connect to " + request.getURI(), e);
		}
		return sHtml;
	}

	@Override
	public void run() {
		try {
			final BasicResponseHandler responseHandler = new BasicResponseHandler();
			// A successful response posts MESSAGE_OK with the body in obj; failures post
			// MESSAGE_ERROR with the localized exception message in obj.
			final Message msg = new Message();
			msg.what = MESSAGE_OK;
			msg.obj = client.execute(request, responseHandler);
			handler.sendMessage(msg);
		} catch (ClientProtocolException e) {
			Log.e("HTTP_TEST", "Couldn't connect to " + request.getURI(), e);
			final Message msg = new Message();
			msg.what = MESSAGE_ERROR;
			msg.obj = e.getLocalizedMessage();
			handler.sendMessage(msg);
		} catch (IOException e) {
			Log.e("HTTP_TEST", "Couldn't connect to " + request.getURI(), e);
			final Message msg = new Message();
			msg.what = MESSAGE_ERROR;
			msg.obj = e.getLocalizedMessage();
			handler.sendMessage(msg);
		}
	}
}
