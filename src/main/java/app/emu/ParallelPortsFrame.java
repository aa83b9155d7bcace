package app.emu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Frame that hosts a ports panel and re-fires its events with this frame as their source.
 */
public class ParallelPortsFrame extends JFrame
{
	private PortsPanel portsPanel = null;
	private PortModule portModule = null;
	/**
	 * Created on the first addListener call and null until then, so every reader must check for
	 * null.
	 */
	protected transient Vector listeners = null;

	public ParallelPortsFrame (String title)
	{
		super (title);
	}

	public ParallelPortsFrame ()
	{
		initFrame ();
	}

	/**
	 * Add a listener to this frame.
	 */
	public void addListener (MemoryListener listener)
	{
		if (listeners == null)
			listeners = new Vector ();
		listeners.addElement (listener);
	}
	
	/**
	 * Remove a listener from this frame.
	 */
	public void removeListener (MemoryListener listener)
	{
		if (listeners != null)
			listeners.removeElement (listener);
	}

	/**
	 * Fire an event to all listeners of this frame.
	 */
	protected void fireEvent (MemoryEvent evt)
	{
		int count;
		Object targets[];
		int i;

		if (listeners == null)
			return;

		count = listeners.size ();
		targets = listeners.toArray ();
		// The listeners are copied once, so a listener added or removed during dispatch only
		// counts for later events.
		for (i = 0; i < count; i++) {
			MemoryListener listener;

			listener = (MemoryListener) targets[i];
			if (listener != null)
				listener.memoryChanged (evt);
		}
	}

	/**
	 * Requires setPortsPanel to have been called first.
	 */
	public void startPortsPanel ()
	{
		getPortsPanel ().start ();
	}

	/**
	 * The port module shown in this frame.
	 */
	public PortModule getPortModule ()
	{
		return (portModule);
	}

	/**
	 * The ports panel in the main section of this frame.
	 */
	public PortsPanel getPortsPanel ()
	{
		return (portsPanel);
	}

	/**
	 * Initialize GUI components.
	 */
	private void initFrame ()
	{
		try {
			setTitle ("68HCS12 Simulator");
			setLayout (new BorderLayout ());
			setSize (426, 240);
			setResizable (true);
		}
		catch (Throwable t) {}
		setResizable (false);
	}

	/**
	 * Stops the ports panel running
	 */
	public void stopPortsPanel ()
	{
		getPortsPanel ().stop ();
	}

	/**
	 * Set the port module shown by the ports panel.
	 */
	public void setPortModule (PortModule newPortModule)
	{
		portModule = newPortModule;
		// If no ports panel is set yet, setPortsPanel passes the port module on later.
		if (getPortsPanel () != null)
			getPortsPanel ().setView (portModule);
	}

	/**
	 * Set up a ports panel in this frame.
	 */
	public void setPortsPanel (PortsPanel portsPanel)
	{
		this.portsPanel = portsPanel;
		// Each call adds another forwarding listener, so calling this twice on the same panel
		// duplicates events.
		portsPanel.addListener (new MemoryListener () {
			public void memoryChanged (MemoryEvent evt)
			{
				// Replace event's source.
				fireEvent (new MemoryEvent (ParallelPortsFrame.this, evt.getStartAddress ()));
			}
		});
		// The ports panel must also be a Component.
		getContentPane ().add ((Component) getPortsPanel (), BorderLayout.CENTER);
		pack ();
		// Passes the current port module, which is null if setPortModule has not been called.
		portsPanel.setView (getPortModule ());
	}
}
