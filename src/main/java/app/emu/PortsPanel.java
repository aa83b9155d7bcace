package app.emu;

/**
 * The panel of the Parallel Ports window, which shows the port module's pins.
 */
public interface PortsPanel {

	public void start();

	public void stop();

	public void setView(PortModule view);

	public void addListener(MemoryListener l);

	/** Shows the port module's current state. */
	public void refresh();
}
