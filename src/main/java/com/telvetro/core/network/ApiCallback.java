/*
 * Receives the outcome of one API call, with one method for each kind: success, failed
 * authentication, client error, server error, network I/O failure or any other throwable.
 */
package com.telvetro.core.network;

import retrofit2.Response;

import java.io.IOException;

public interface ApiCallback<T>
{
	public void success(Response<T> response);
	public void unauthenticated(Response<?> response);
	public void clientError(Response<?> response);
	public void serverError(Response<?> response);
	public void networkError(IOException e);
	public void unexpectedError(Throwable t);
}
