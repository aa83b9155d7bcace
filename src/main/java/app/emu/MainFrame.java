package app.emu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Frame that hosts a simulator component and re-fires its events with this frame as their source.
 */
public class MainFrame extends JFrame
{
	private RegisterListener simulator = null;
	private CodeView view = null;
	/**
	 * Created on the first addListener call and null until then, so every reader must check for
	 * null.
	 */
	protected transient Vector listeners = null;

	public MainFrame (String title)
	{
		super (title);
	}

	public MainFrame ()
	{
		initFrame ();
	}

	/**
	 * Add a listener to this simulator.
	 */
	public void addListener (CpuListener listener)
	{
		if (listeners == null)
			listeners = new Vector ();
		listeners.addElement (listener);
	}
	
	/**
	 * Remove a listener from this simulator.
	 */
	public void removeListener (CpuListener listener)
	{
		if (listeners != null)
			listeners.removeElement (listener);
	}

	/**
	 * Fire an event to all simulator listeners.
	 */
	protected void fireEvent (PortEvent evt)
	{
		int count;
		Object dst[];
		int i;

		if (listeners == null)
			return;

		count = listeners.size ();
		dst = listeners.toArray ();
		// The listeners are copied once, so a listener added or removed during dispatch only
		// counts for later events.
		for (i = 0; i < count; i++) {
			CpuListener cl;

			cl = (CpuListener) dst[i];
			if (cl != null)
				cl.memoryChanged (evt);
		}
	}

	/**
	 * Requires setSimulator to have been called first.
	 */
	public void startSimulator ()
	{
		getSimulator ().start ();
	}

	/**
	 * The view component of this frame.
	 */
	public CodeView getView ()
	{
		return (view);
	}

	/**
	 * The simulator instance in the main section of this frame.
	 */
	public RegisterListener getSimulator ()
	{
		return (simulator);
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
	 * Stops the simulator running
	 */
	public void stopSimulator ()
	{
		getSimulator ().stop ();
	}

	/**
	 * Set the <I>View</I> component of this panel.
	 */
	public void setView (CodeView newView)
	{
		view = newView;
		// If no simulator is set yet, setSimulator passes the view on later.
		if (getSimulator () != null)
			getSimulator ().setView (view);
	}

	/**
	 * Set up a simulator instance with this panel.
	 */
	public void setSimulator (RegisterListener simulator)
	{
		this.simulator = simulator;
		// Each call adds another forwarding listener, so calling this twice on the same simulator
		// duplicates events.
		simulator.addListener (new CpuListener () {
			public void memoryChanged (PortEvent evt)
			{
				// Replace event's simulator.
				fireEvent (new PortEvent (MainFrame.this, evt.getKind ()));
			}
		});
		// The simulator must also be a Component.
		getContentPane ().add ((Component) getSimulator (), BorderLayout.CENTER);
		pack ();
		// Passes the current view, which is null if setView has not been called.
		simulator.setView (getView ());
	}
}
