package app.emu;

import java.util.EventObject;

/**
 * Sent to ErrorListeners by the simulator panel while a program runs, so that the other views
 * refresh.
 */
public class ErrorEvent extends EventObject {

	public ErrorEvent(Object source) {
		super(source);
	}
}
