// Stands in for Google Play in-app billing's IabResult: the outcome of a billing call.
package com.dornetor.sdk.pgbase.google.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The message is kept as given; the in-app billing sample's IabResult puts the response
		// code's description in its place when the message is empty.
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
