package app.emu;

import java.util.EventObject;

/**
 * Sent to ExecutionListeners before and after the simulator panel runs instructions.
 */
public class StateEvent extends EventObject {

	public StateEvent(Object source) {
		super(source);
	}
}
