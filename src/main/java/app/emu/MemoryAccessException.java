package app.emu;

/**
 * Thrown when the simulated program touches memory that is not there, or when a run has to end
 * because of such an access.
 */
public class MemoryAccessException extends Exception {

	public MemoryAccessException() {
		super();
	}

	public MemoryAccessException(String message) {
		super(message);
	}
}
