package cern.fesa.model.exception;

/**
 * Checked exception for every failure of the FESA model and control code.
 */
public class FesaException extends Exception {

	private static final long serialVersionUID = 1L;

	public FesaException(String message) {
		super(message);
	}

	public FesaException(String message, Throwable cause) {
		super(message, cause);
	}
}
