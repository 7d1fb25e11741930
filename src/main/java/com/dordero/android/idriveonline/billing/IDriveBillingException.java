package com.dordero.android.idriveonline.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IDriveBillingException has an associated IDriveBillingResult object that can be
 * used to figure out the error code and message.
 */
public class IDriveBillingException extends Exception {
	IDriveBillingResult mResult;
	
	public IDriveBillingException(IDriveBillingResult r) {
	    this(r, null);
	}
	
	public IDriveBillingException(int response, String message) {
	    this(new IDriveBillingResult(response, message));
	}
	
	/**
	 * The exception message comes from the result, so r must not be null. The other three
	 * constructors all end up here.
	 */
	public IDriveBillingException(IDriveBillingResult r, Exception cause) {
	    super(r.getMessage(), cause);
	    mResult = r;
	}
	
	public IDriveBillingException(int response, String message, Exception cause) {
	    this(new IDriveBillingResult(response, message), cause);
	}
	
	/** Returns the IDriveBillingResult associated with this exception. */
	public IDriveBillingResult getResult() { return mResult; }
}
