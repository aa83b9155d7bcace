package app.emu;

import java.util.EventListener;

/**
 * Listens for changes of memory or port pins made outside the running program.
 */
public interface MemoryListener extends EventListener {

	public void memoryChanged(MemoryEvent e);
}
