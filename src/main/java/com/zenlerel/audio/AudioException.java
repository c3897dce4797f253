package com.zenlerel.audio;

/**
 * Class that extends the <code>Exception</code> class
 * to include a numeric error code in addition to the 
 * exception's error message.
 *
 */
public class AudioException extends Exception {
	/**
	 * Stored by the constructor; this class gives no accessor for it.
	 */
	private int errorCode;
	
	/**
	 * Class constructor
	 * 
	 * @param messageString Error message for the exception
	 * @param errorCodeValue Error code value to return with
	 * the exception message
	 */
	public AudioException(String messageString, int errorCodeValue) {
	     super(messageString);     
	     errorCode = errorCodeValue;
	}
	
	@Override
	public String getMessage() {
	     return super.getMessage();
	}
}
