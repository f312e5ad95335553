/*
 * Stand-in for the result of the Play in-app billing helper, which can't be had here (see
 * BillingHelper).
 */
package com.app.billing.inapp.util;

public class BillingResult {
	static final int OK = 0;
	static final int ERROR = 6;

	private final int response;
	private final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return message + " (response " + response + ")";
	}
}
