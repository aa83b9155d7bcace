package app.emu;

import java.util.EventListener;

/**
 * Listens for changes of memory or port pins made outside the running program.
 */
public interface CpuListener extends EventListener {

	public void memoryChanged(PortEvent e);
}
