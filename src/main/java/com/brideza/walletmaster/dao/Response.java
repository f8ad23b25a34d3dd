/*
 * Turns the outcome of one HTTP call into a failed flag, a status code, the raw body and a
 * DataError. One constructor handles calls that threw, mapping timeouts and a few status codes to
 * error codes and localized messages. The other handles calls that got a reply and marks anything
 * outside 2xx as failed. The DAOs read getError and getOriginalResponse from it inside their
 * ResponseCallbacks.
 */
package com.brideza.walletmaster.dao;

import android.content.Context;
import android.util.Log;

import com.brideza.walletmaster.R;

import java.net.SocketTimeoutException;

public class Response {

    private boolean failed = false;
    private String originalResponse;
    private Integer statusCode;
    private DataError error;

    private final String TAG = this.getClass().getName();
    
    public Response(Context context, Integer statusCode, Exception exception) {
        Log.i(TAG, "Response(...Exception e)");

        Log.e(TAG, "Oh! This response is with exception!: "+(exception != null ? exception.getMessage() : null)+", status: "+statusCode);

        this.statusCode = statusCode;
        this.failed = true;

        String msg = "";
        String eCode = null;

        // A timeout wins over any status code, so a SocketTimeoutException with status 500 still
        // yields ERROR_TIMEOUT.
        if (exception != null && exception instanceof SocketTimeoutException) {
            eCode = DataError.ERROR_TIMEOUT;
            msg = exception.getMessage();

        } else if (statusCode == 0) {
            // Status 0 without a timeout gives ERROR_UNKNOWN, with the exception's message if
            // there is an exception and an empty message otherwise.
            eCode = DataError.ERROR_UNKNOWN;
            if (exception != null) {
                msg = exception.getMessage();
            }

        } else if (statusCode == 401) {
            eCode = DataError.ERROR_UNAUTHORIZED;
            msg = context.getString(R.string.error_not_authorized);
            
        } else if (statusCode == 403) {
            eCode = DataError.ERROR_FORBIDDEN;
            msg = context.getString(R.string.error_access_denied);

        } else if (statusCode == 404) {
            eCode = DataError.ERROR_NOT_FOUND;
            msg = context.getString(R.string.error_resource_not_found_message);

        } else if (statusCode == 500) {
            // Both 500 and 503 map to ERROR_CONNECTION with the same message.
            eCode = DataError.ERROR_CONNECTION;
            msg = context.getString(R.string.error_connection_message);
            
        } else if (statusCode == 503) {
            eCode = DataError.ERROR_CONNECTION;
            msg = context.getString(R.string.error_connection_message);

        }
        
        // Any other status, such as 400, leaves the code null and the message empty, yet a
        // DataError is still built. So getError is never null after this constructor.
        this.error = new DataError(statusCode, eCode, msg);
        Log.e(TAG, msg);

    }

    public Response(Context context, Integer statusCode, String body) {
        Log.v(TAG, "Response(...)");

        // The body is kept even on failure, so callers get the server's text for non-2xx replies.
        // originalResponse stays null in the exception constructor.
        this.originalResponse = body;
        this.statusCode = statusCode;

        Log.d(TAG, "Status code is "+statusCode);
        
        // Every 2xx code, such as 200, 201 or 204, counts as success. Any other code fails with
        // ERROR_UNKNOWN and the raw body as message.
        switch (statusCode / 100) {
        // All good!
        case 2: // ok
        	failed = false;
        	break;
        // Integer division groups the codes: 204/100 is 2 and succeeds, while 304/100 is 3 and
        // fails.
        default:
        	this.failed = true;
            this.error = new DataError(statusCode,
            		DataError.ERROR_UNKNOWN,
                    body);
            break;
        }
    }

	public DataError getError() {
		return this.error;
	}

	public boolean isFailed() {
		return this.failed;
	}


    public Integer getStatusCode() {
        return this.statusCode;
    }

    public String getOriginalResponse() {
        return this.originalResponse;
    }

    public static Response defaultErrorResponse(Context context) {
        // Built with status 0 and no exception, so it carries ERROR_UNKNOWN with an empty message.
        // The cast selects the exception constructor, since a bare null would match both
        // constructors.
        return new Response(context, 0, (Exception)null);
    }
}
