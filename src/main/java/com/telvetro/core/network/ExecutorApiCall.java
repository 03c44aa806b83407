package com.telvetro.core.network;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.util.NetworkFailure;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.concurrent.Executor;

// This is the default implementation of ApiCall. It wraps
// a Retrofit Call and delivers the results on the target Executor
public class ExecutorApiCall<T> implements ApiCall<T> {
	// --------------------------------------------------------------------------------------------
	//
	// Private
	//
	private final Call<T> call;
	private final long startTime = System.currentTimeMillis();
	private Executor callbackExecutor;

	// --------------------------------------------------------------------------------------------
	//
	// Constructors
	//
	ExecutorApiCall(
		Call<T> call,
		Executor callbackExecutor
	) {
		this.call = call;
		this.callbackExecutor = callbackExecutor;
	}

	@Override
	public void enqueue(final ApiCallback<T> callback) {
		// Fulfill this call enqueueing it asynchronously with Retrofit
		call.enqueue(new Callback<T>() {
			// -------------------------------------------------------------------------------------
			//
			// Overrides
			//
			@Override
			public void onResponse(Call<T> retrofitCall, final Response<T> response) {
				Runnable runnable = () -> {
					try {
						// send the network tracing information
						NewRelic.noticeHttpTransaction(
							retrofitCall.request().url().toString(),
							retrofitCall.request().method(),
							response.code(),
							startTime,
							System.currentTimeMillis(),
							(retrofitCall.request().body() != null) ? retrofitCall.request().body().contentLength() : 0l,
							response.raw().body().contentLength()
						);
					}
					catch(IOException e) {
						NewRelic.noticeHttpTransaction(
							retrofitCall.request().url().toString(),
							retrofitCall.request().method(),
							response.code(),
							startTime,
							System.currentTimeMillis(),
							0l,
							response.raw().body().contentLength()
						);

						NewRelic.noticeNetworkFailure(
							retrofitCall.request().url().toString(),
							retrofitCall.request().method(),
							startTime,
							System.currentTimeMillis(),
							e
						);
					}

					// check to see if the NR Noticer should be alerted
					final int statusCode = response.code();
					if (statusCode >= 400) {
						NewRelic.noticeNetworkFailure(
							retrofitCall.request().url().toString(),
							retrofitCall.request().method(),
							startTime,
							System.currentTimeMillis(),
							NetworkFailure.fromErrorCode(statusCode)
						);
					}

					// handle the response state
					if (statusCode >= 200 && statusCode < 300) {
						// Yay! all is well!
						callback.success(response);
					}

					// Catch unauthenticated requests (401)
					else if (statusCode == 401) {
						callback.unauthenticated(response);
					}

					// Catch client errors (400, 404, etc)
					else if (statusCode >= 400 && statusCode < 500) {
						callback.clientError(response);
					}

					// Catch server errors (500, 503, etc)
					else if (statusCode >= 500 && statusCode < 600) {
						callback.serverError(response);
					}

					// Anything else?  Should not happen, but just in case!
					else {
						callback.unexpectedError(
							new RuntimeException("Unexpected response " + response)
						);
					}
				};

				if (callbackExecutor != null) {
					callbackExecutor.execute(runnable);
				}
				else {
					runnable.run();
				}
			}

			@Override
			public void onFailure(Call<T> retrofitCall, final Throwable throwable) {
				Runnable runnable = () -> {
					if (throwable instanceof IOException) {
						NewRelic.noticeNetworkFailure(
							retrofitCall.request().url().toString(),
							retrofitCall.request().method(),
							startTime,
							System.currentTimeMillis(),
							(IOException) throwable
						);
						callback.networkError((IOException) throwable);
					}
					else {
						NewRelic.noticeNetworkFailure(
							retrofitCall.request().url().toString(),
							retrofitCall.request().method(),
							startTime,
							System.currentTimeMillis(),
							NetworkFailure.Unknown
						);
						callback.unexpectedError(throwable);
					}
				};

				if (callbackExecutor != null) {
					callbackExecutor.execute(runnable);
				}
				else {
					runnable.run();
				}
			}
		});
	}

	// --------------------------------------------------------------------------------------------
	//
	// Overrides
	//

	@Override
	public ApiCall<T> clone() {
		// Simply delegate Retrofit to clone this call and wrap
		// it around a new ExecutorApiCall instance
		return new ExecutorApiCall<>(call.clone(), callbackExecutor);
	}
}
