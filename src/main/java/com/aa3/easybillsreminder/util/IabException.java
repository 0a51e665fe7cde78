package com.aa3.easybillsreminder.util;

/**
 * Exception thrown when something goes wrong with in-app billing.
 */
public class IabException extends Exception {
  IabResult mResult;

  public IabException(IabResult r) {
    this(r, null);
  }

  public IabException(int response, String message) {
    this(new IabResult(response, message));
  }

  /**
   * The message always comes from the result, so r must not be null. Every constructor passes
   * through here, so mResult is always set.
   */
  public IabException(IabResult r, Exception cause) {
    super(r.getMessage(), cause);
    mResult = r;
  }

  public IabException(int response, String message, Exception cause) {
    this(new IabResult(response, message), cause);
  }

  /**
   * Returns the result of the failed operation.
   */
  public IabResult getResult() { return mResult; }
}
