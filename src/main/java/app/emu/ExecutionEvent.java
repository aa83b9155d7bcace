package app.emu;

import java.util.EventObject;

/**
 * Sent to ExecutionListeners before and after the simulator panel runs instructions.
 */
public class ExecutionEvent extends EventObject {

	public ExecutionEvent(Object source) {
		super(source);
	}
}
