package app.emu;

/**
 * Thrown when the simulated program touches memory that is not there, or when a run has to end
 * because of such an access.
 */
public class EndOfStreamException extends Exception {

	public EndOfStreamException() {
		super();
	}

	public EndOfStreamException(String message) {
		super(message);
	}
}
