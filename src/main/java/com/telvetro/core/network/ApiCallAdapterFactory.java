package com.telvetro.core.network;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

public class ApiCallAdapterFactory extends CallAdapter.Factory {
	@Override
	public CallAdapter<?, ?> get(
		Type returnType,
		Annotation[] annotations,
		final Retrofit retrofit
	) {
		// We only care about returnTypes of: ApiCall<T>, otherwise decline
		if (CallAdapter.Factory.getRawType(returnType) != ApiCall.class) {
			return null;
		}

		// Make sure that the ApiCall<T> has a parameterized type that we can extract the T from
		if (!(returnType instanceof ParameterizedType)) {
			throw new IllegalStateException("ApiCall must have generic type (e.g., ApiCall<ResponseBody>)");
		}

		// Get the generic from ApiCall<generic>
		final Type responseType = CallAdapter.Factory.getParameterUpperBound(0, (ParameterizedType) returnType);

		// Grab the callbackExecutor, to be passed along to wrapper (ExecutorApiCall)
		final Executor callbackExecutor = retrofit.callbackExecutor();

		// Return a CallAdapter which will create an ApiCall<generic>
		// when the Retrofit method returns an ApiCall<generic>
		return new CallAdapter<Object, ApiCall<?>>() {
			// -------------------------------------------------------------------------------------
			//
			// Overrides
			//
			@Override
			public Type responseType() {
				// The Retrofit method return type T from ApiCall<T>
				return responseType;
			}

			@Override
			public ApiCall<?> adapt(Call<Object> call) {
				// Wrap our call, while also providing callbackExecutor
				return new ExecutorApiCall<>(call, callbackExecutor);
			}
		};

	}
}
