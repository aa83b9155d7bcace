package app.emu;

/**
 * Thrown by the CPU for an instruction it cannot execute.
 */
public class IllegalOpcodeException extends Exception {

	public IllegalOpcodeException(String message) {
		super(message);
	}
}
