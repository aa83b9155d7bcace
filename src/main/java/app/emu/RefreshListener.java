package app.emu;

import java.util.EventListener;

/**
 * Listens for the periodic refresh while a program runs.
 */
public interface RefreshListener extends EventListener {

	public void refreshRequested(RefreshEvent e);
}
