package com.renbevel.beershaker.utils;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client used by ServerTransfer for every request to the server. The server is plain http,
 * so the default scheme registry is enough; only the timeouts are set here.
 */
public class MyHttpClient extends DefaultHttpClient {

	//Czas oczekiwania na połączenie i na odpowiedź serwera
	private static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Both values are in milliseconds: 10 s to connect, and 20 s without data while reading.
	 */
	private static final int SOCKET_TIMEOUT = 20000;

	/**
	 * The context is not used.
	 */
	public MyHttpClient(Context context) {
		super();
		// A timeout makes execute throw, and ServerTransfer then returns null as for any other
		// network error.
		HttpParams params = getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
	}
}
