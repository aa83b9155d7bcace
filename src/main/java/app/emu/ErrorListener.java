package app.emu;

import java.util.EventListener;

/**
 * Listens for the periodic refresh while a program runs.
 */
public interface ErrorListener extends EventListener {

	public void errorRaised(ErrorEvent e);
}
