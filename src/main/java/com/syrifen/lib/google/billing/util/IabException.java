/*
 * Wraps an IabResult as an exception and takes its message, so callers can still read the response
 * code.
 */
package com.syrifen.lib.google.billing.util;

public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	private final IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
