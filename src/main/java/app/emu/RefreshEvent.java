package app.emu;

import java.util.EventObject;

/**
 * Sent to RefreshListeners by the simulator panel while a program runs, so that the other views
 * refresh.
 */
public class RefreshEvent extends EventObject {

	public RefreshEvent(Object source) {
		super(source);
	}
}
