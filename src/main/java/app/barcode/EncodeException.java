/*
 * Checked exception for encoding failures, built with no detail, a message, or a cause.
 */
package app.barcode;

/**
 * 생성 예외
 *
 */
public final class EncodeException extends Exception {

	public EncodeException() {
		super();
	}

	public EncodeException(String message) {
		super(message);
	}

	public EncodeException(Throwable cause) {
		super(cause);
	}
}
