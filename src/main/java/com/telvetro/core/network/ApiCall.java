package com.telvetro.core.network;

// An initiated API call that can be enqueued in order to retrieve
// an API response (either successful or failed)
public interface ApiCall<T> {
	// --------------------------------------------------------------------------------------------
	//
	// Public Methods
	//
	void enqueue(final ApiCallback<T> callback);
}
