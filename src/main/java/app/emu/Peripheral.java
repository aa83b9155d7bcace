package app.emu;

import java.beans.PropertyChangeListener;

/**
 * An SPI slave on Port S; its "inputOut" property is the level it drives on MISO.
 */
public interface Peripheral {

	public void onPinsChanged(int pins);

	public int getInputValue();

	public void setPortName(String name);

	public void onStart();

	public void onStop();

	public void addPropertyChangeListener(PropertyChangeListener l);
}
