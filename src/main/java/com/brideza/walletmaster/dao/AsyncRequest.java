/*
 * Runs one HTTP request to the service as an AsyncTask and hands the result to a ResponseCallback.
 * sendRequest starts the task, so it can be called only once per instance; it prefixes the base
 * URL and serializes any parameters to a JSON body first. doInBackground checks connectivity, sets
 * headers, sends the body for POST and PUT, reads the reply and stores a Response in the response
 * field, on success or failure. onPostExecute then delivers that field on the UI thread. The
 * consumer logged in when the object is built supplies the Authorization header.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.service.HaloMobileLib;
import com.brideza.walletmaster.service.HaloServices;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AsyncRequest extends AsyncTask<AsyncRequest, Integer, Response> {

	private static final int TIMEOUT = 90000; // 90 secs

	/* AsyncRequest.METHOD */
	public static enum METHOD {GET, POST, PUT, DELETE};

    private final String TAG = this.getClass().getName();
    private ResponseCallback callback;
    private String path;
    private Response response;
    private DataCache.DataCachePolicy cachePolicy;
    private String body;
    private METHOD method;
    private Context context;
	/**
	 * Read once, when the request is constructed, so a login or logout after that does not change
	 * the header this request sends.
	 */
	private ConsumerUser user = HaloServices.getInstance()
			.getAuthenticationService().loggedInConsumer();

    public AsyncRequest(final Context context, final String path) {
        this.path = path;
        this.context = context;
    }

	public void setCachePolicy(DataCache.DataCachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

	public DataCache.DataCachePolicy getCachePolicy() {
		return cachePolicy;
	}

    /**
     * Sends the request with the given method, with the parameters serialized as JSON body if given
     */
    public void sendRequest(final METHOD method, final Object parameters, final ResponseCallback callback) {
		Log.i(TAG, "sendRequest(...)");
        this.callback = callback;

		// append the baseUrl if only the context path is given
		if(path.indexOf(HaloMobileLib.getLib().getBaseUrl()) == -1) {
			path = HaloMobileLib.getLib().getBaseUrl() + path;
		}

		this.method = method;

		if(parameters != null) {

			GsonBuilder gsonBuilder = new GsonBuilder();
			// Dates become JSON numbers of epoch milliseconds rather than Gson's default text
			// form.
			gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
				@Override
				public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
					return new JsonPrimitive(date.getTime());
				}
			});

			Gson gson = gsonBuilder.create();

			this.body = gson.toJson(parameters);
			Log.d(TAG, "Request body: " + this.body);
		}

        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // several requests run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            execute(this);
        }
    }

	public void sendRequest(final METHOD method, final ResponseCallback callback) {
		sendRequest(method, null, callback);
	}

    /**
     * Used for sending GET requests with parameters
     */
    public void sendRequest(final Map<String, Object> parameters, final ResponseCallback callback){
       sendRequest(METHOD.GET, parameters, callback);
    }

    /**
     * Used for sending GET requests
     */
    public void sendRequest(final ResponseCallback callback){
        sendRequest(METHOD.GET, null, callback);
    }

	@Override
	protected void onPostExecute(Response result) {
		// Reads the field rather than result, because failed runs return null after storing an
		// error Response; the default error covers a run that stored nothing.
		if (this.response == null){
			callback.performCallback(Response.defaultErrorResponse(context));
		} else {
			callback.performCallback(this.response);
		}
	}

	/**
	 * Throws ConnectException (an IOException) if no network is available.
	 */
	public void checkNetworkConnection(Context context) throws ConnectException {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			Log.e(TAG, "No internet connection");
			throw new ConnectException("No internet connection");
		}
	}

	@Override
	protected Response doInBackground(AsyncRequest... params) {
		Log.v(TAG, "doInBackground(...)");

		Log.d(TAG, "Calling: " + method + " " + path);

		BufferedReader reader = null;
		StringBuilder sb;
		String output;
		HttpURLConnection conn = null;
		int responseCode = 0;

		try {
			// Without a network the request stops here with status 0, the initial value of
			// responseCode.
			checkNetworkConnection(context);
		} catch (ConnectException ce) {
			response = new Response(context, responseCode, ce);
			return null;
		}

		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();

			// The same limit applies to connecting and reading. A timeout surfaces as an
			// IOException, which the generic catch turns into an error Response.
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);

			conn.setRequestProperty("User-Agent", HaloMobileLib.getLib().getUserAgent());
			conn.setRequestProperty("Accept", "application/json");
			if (user != null) {
				conn.setRequestProperty("Authorization", user.authString());
			}

			// getOffset is in milliseconds, so dividing by 1000 gives seconds. Hours truncate
			// toward zero and minutes take the absolute value: +5:30 is 19800 s, giving "05:30",
			// and -3:30 is -12600 s, giving "-03:30".
			int offset = TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000;
			int hours = offset / 3600;
			int minutes = Math.abs((offset % 3600) / 60);

			// Locale.US keeps the digits ASCII, and the two-digit minimum pads 5 to "05".
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			format.setMinimumIntegerDigits(2);
			String hoursStr = format.format(hours);
			String minStr = format.format(minutes);
			String zone = hoursStr + ":" + minStr;

			// Send the device's GMT offset as "hh:mm"
			conn.setRequestProperty("X-GMT-Offset", zone);

			if (method == METHOD.GET) {
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
			} else if (method == METHOD.POST) {
				conn.setRequestMethod("POST");
				// Headers and doOutput must be set before writeBody, because opening the output
				// stream connects and later header changes are rejected; the connect() that
				// follows then has no effect.
				conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
				conn.setDoOutput(true);
				if (body != null) {
					writeBody(conn, body);
				}
				conn.connect();
			} else if (method == METHOD.PUT) {
				conn.setRequestMethod("PUT");
				conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
				conn.setDoOutput(true);
				if (body != null) {
					writeBody(conn, body);
				}
				conn.connect();
			} else if (method == METHOD.DELETE) {
				conn.setRequestMethod("DELETE");
				conn.connect();
			}

			responseCode = conn.getResponseCode();
			Log.v(TAG, "responseCode = " + responseCode);

			InputStream responseInputStream = null;
			// Success (2xx) codes read the normal stream, since they have no error stream; 404
			// becomes an exception carrying status 404, and every other code reads the error stream.
			switch(responseCode) {
				case 200:
					responseInputStream = conn.getInputStream();
					break;
				case 404:
					throw new Exception("NOT_FOUND");
				default:
					responseInputStream = responseCode / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
					break;
			}

			// getErrorStream can return null when the server sent no body; the reader then throws
			// and the generic catch records an error Response. readLine drops line breaks, so a
			// multi-line body is joined into one line.
			reader = new BufferedReader(new InputStreamReader(responseInputStream));
			sb = new StringBuilder();
			while ((output = reader.readLine()) != null) {
				sb.append(output);
			}
			reader.close();
			response = new Response(context, responseCode, sb.toString());
			Log.d(TAG, "Response for '" 
					+ method 
					+ " " 
					+ path 
					+ "' is " 
					+ responseCode 
					+ ": " 
					+ response.getOriginalResponse());
			return response;

		} catch(UnknownHostException ce) {
			Log.e(TAG, "UnknownHostException = " + ce.getMessage(), ce);
			response = new Response(context, responseCode, ce);
		} catch(ConnectException ce) {
			Log.e(TAG, "ConnectException = " + ce.getMessage(), ce);
			response = new Response(context, responseCode, ce);
		} catch (Exception e) {
			Log.e(TAG, "Exception = " + e.getMessage(), e);
			response = new Response(context, responseCode, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return null;
	}
	
	/**
	 * Write failures are printed and thrown, so the request ends in an error response.
	 */
	private void writeBody(HttpURLConnection conn, String body) throws IOException {
		OutputStream os;
		DataOutputStream wr;
		try {
			os = conn.getOutputStream();
			wr = new DataOutputStream(os);
			byte[] buf = body.getBytes("UTF-8");
			// The body is written as UTF-8 bytes, matching the charset declared in the
			// Content-Type header.
			wr.write(buf, 0, buf.length);
			wr.flush();
			wr.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
