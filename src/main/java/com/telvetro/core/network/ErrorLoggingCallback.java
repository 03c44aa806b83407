/*
 * Logs each non-success outcome with an ErrorType prefix and leaves only success for subclasses to
 * implement; a subclass can override genericError to send all these logs elsewhere.
 */
package com.telvetro.core.network;

import android.util.Log;

import retrofit2.Response;

import java.io.IOException;

public abstract class ErrorLoggingCallback<T> implements ApiCallback<T> {

	public enum ErrorType {
		AUTH,
		CLIENT,
		SUBSCRIPTION,
		COURSES,
		SERVER,
		NETWORK,
		EXCEPTION
	}

	public final static int CUSTOM_HTTP_ERROR_NETWORK = 198;
	public final static int CUSTOM_HTTP_ERROR_UNKNOWN = 199;


	@Override
	public void clientError(Response<?> response) {
		// log error
		try {
			// An error body can be read only once, so after this read an override that calls super
			// cannot read it again; a failed read is swallowed and nothing is logged.
			String body = response.errorBody() != null ? response.errorBody().string() : "unknown";
			genericError(ErrorType.CLIENT, body);
		}
		catch(IOException e) {
		}
	}

	public void genericError(ErrorType errorType, String message) {
		Log.e("MB-Network", errorType.name() + " ERROR: " + message);
	}

	@Override
	public void networkError(IOException e) {
		// The message may be null, in which case string concatenation logs the word null.
		genericError(ErrorType.NETWORK, e.getMessage());
	}

	@Override
	public void serverError(Response<?> response) {
		// log error
		try {
			String body = response.errorBody() != null ? response.errorBody().string() : "unknown";
			genericError(ErrorType.SERVER, body);
		}
		catch(IOException e) {
		}
	}

	@Override
	public void unauthenticated(Response<?> response) {
		// log error
		try {
			String responseBody = response.errorBody() != null ? response.errorBody().string() : "unknown";
			genericError(ErrorType.AUTH, responseBody);
		}
		catch(IOException e) {
			// don't worry, logging blew up...
		}
	}

	@Override
	public void unexpectedError(Throwable throwable) {
		// log error
		genericError(ErrorType.EXCEPTION, throwable.getMessage());
	}
}
