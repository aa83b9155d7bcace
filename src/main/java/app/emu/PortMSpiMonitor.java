package app.emu;

import java.beans.PropertyChangeListener;

/**
 * An SPI slave on Port M; its "inputOut" property is the level it drives on MISO.
 */
public interface PortMSpiMonitor {

	public void onPinsChanged(int pins);

	public int getOutput();

	public void setPortName(String name);

	public void onStart();

	public void onStop();

	public void addPropertyChangeListener(PropertyChangeListener l);
}
