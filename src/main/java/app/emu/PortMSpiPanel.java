/*
 * Acts as the far end of an SPI link on a port and shows its pin levels. onPinsChanged receives
 * the port's pin word, colours the labels for the pins that changed, and drives a shift register.
 * When *SS goes low, the register is loaded from the In field and masked to the bit count. Clock
 * edges then sample MOSI on one edge and shift on the other. When *SS goes high, the shifted-in
 * value appears in hex on the Out label. The bit leaving the register is published as MISO through
 * setOutput, which fires an "inputOut" property change to listeners added with
 * addPropertyChangeListener.
 */
package app.emu;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PortMSpiPanel extends JPanel implements PortMSpiMonitor  {
	private JLabel spiTitleLabel = new JLabel();
	private JLabel bitsLabel = new JLabel();
	private NumericField bitCountField = new NumericField();
	private NumericField valueField = new NumericField();
	private JLabel inLabel = new JLabel();
	private JCheckBox rightShiftBox = new JCheckBox();
	private JCheckBox risingEdgeBox = new JCheckBox();
	private JLabel outLabel = new JLabel();
	private GridLayout gridLayout = new GridLayout();
	private JPanel topPanel = new JPanel();
	private JPanel bottomPanel = new JPanel();
	/**
	 * Listeners passed to addPropertyChangeListener are also registered here, which is how
	 * setOutput's "inputOut" events reach them.
	 */
	transient private PropertyChangeSupport changeSupport = new PropertyChangeSupport(
			this);

	private int output;
	private int spareA;
	private int spareB;
	private int spareC;
	private int mode;
	private int bitCount;

	/**
	 * The previous pin word, starting at 0, so on the first call any set SS, SCK or MOSI bit
	 * counts as a transition.
	 */
	private int lastPins;
	private String portName;

	/**
	 * Bit masks within the pin word; MISO_BIT is also the value setOutput publishes when the
	 * outgoing bit is 1.
	 */
	private static final int MOSI_BIT = 0x10;
	private static final int MISO_BIT = 0x04;
	private static final int SCK_BIT = 0x20;
	private static final int SS_BIT = 0x08;
	
	/**
	 * Holds at most bit-count bits, because loading and left shifts mask it and right shifts
	 * insert at bit count minus 1.
	 */
	private int shiftRegister = 0;
	/**
	 * The MOSI level sampled on the non-shifting clock edge; it is shifted in on the next shifting
	 * edge.
	 */
	private boolean inBit = false;
	private JLabel ssLabel = new JLabel();
	private JLabel sckLabel = new JLabel();
	private JLabel mosiLabel = new JLabel();
	private JLabel misoLabel = new JLabel();
	private GridBagLayout bottomLayout = new GridBagLayout();

	public PortMSpiPanel() {
		super();
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		this.setLayout(gridLayout);
		spiTitleLabel.setText("jLabel1");
		bitCountField.setToolTipText("If bit count isn't 8 then SS needs to be controlled manually");
		bitCountField.setText("");
		bitCountField.setColumns(4);
		// The bit count is limited to 4 through 32 and is read from this field at every edge and
		// at *SS transitions.
		bitCountField.setMinValue(4);
		bitCountField.setMaxValue(32);
		bitCountField.showValue(8);
		valueField.setToolTipText("Value read in through SPI, should not be more bits than specified");
		valueField.setText("");
		valueField.setColumns(10);
		inLabel.setText("In:");
		rightShiftBox.setToolTipText("Perform right shift if checked");
		rightShiftBox.setText("right shift");
		risingEdgeBox.setToolTipText("Shifts on this edge, captures on other");
		risingEdgeBox.setSelected(true);
		risingEdgeBox.setText("shift on rising");
		outLabel.setToolTipText("From the microcontroller");
		outLabel.setText("Out:        ");
		bitsLabel.setText("bits");
		gridLayout.setColumns(1);
		gridLayout.setRows(2);
		setBorder(BorderFactory.createEtchedBorder());
		ssLabel.setToolTipText("Red is \"1\", Black is \"0\"");
		ssLabel.setText("*SS");
		sckLabel.setToolTipText("Red is \"1\", Black is \"0\"");
		sckLabel.setText("SCK");
		mosiLabel.setToolTipText("Red is \"1\", Black is \"0\"");
		mosiLabel.setText("MOSI");
		misoLabel.setToolTipText("Red is \"1\", Black is \"0\"");
		misoLabel.setText("MISO");
		bottomPanel.setLayout(bottomLayout);
		this.add(topPanel);
		topPanel.add(spiTitleLabel);
		topPanel.add(bitCountField);
		topPanel.add(bitsLabel);
		topPanel.add(risingEdgeBox);
		topPanel.add(rightShiftBox);
		this.add(bottomPanel);

		bottomPanel.add(inLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));

		bottomPanel.add(valueField, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));

		bottomPanel.add(ssLabel, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 6, 6, 6), 0, 0));

		bottomPanel.add(sckLabel, new GridBagConstraints(3, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		bottomPanel.add(mosiLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		bottomPanel.add(misoLabel, new GridBagConstraints(5, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));

		bottomPanel.add(outLabel, new GridBagConstraints(6, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));
	}

	public int getOutput() {
		return this.output;
	}
	/**
	 * The outgoing bit is bit 0 when shifting right and the top bit (bit count minus 1) when
	 * shifting left. With 8 bits and 0xA5 loaded, left shift sends 1 first.
	 */
	private void updateMisoLabel() {
		boolean bit;
		if (this.rightShiftBox.isSelected()) {
			bit = (this.shiftRegister & 0x01) != 0;
		} else {
			bit = (this.shiftRegister & (1 << (this.bitCountField.getValue() - 1))) != 0;
		}
		this.setOutput(bit ? MISO_BIT : 0);
		this.misoLabel.setForeground(bit ? Color.red : Color.black);
	}
	/**
	 * PropertyChangeSupport skips the event when the old and new values are equal, so listeners
	 * hear only actual MISO changes.
	 */
	public void setOutput(int value) {
		int oldValue = output;
		output = value;
		changeSupport.firePropertyChange("inputOut", new Integer(oldValue),
				new Integer(value));
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setBitCount(int count) {
		this.bitCount = count;
	}
	/**
	 * XOR with the previous pin word marks which of SS, SCK and MOSI changed; an SS change takes
	 * priority, so a clock edge in the same call is not shifted.
	 */
	public void onPinsChanged(int pins) {
		boolean ssTransitioned = ((this.lastPins ^ pins) & SS_BIT) != 0;
		boolean sckTransitioned = ((this.lastPins ^ pins) & SCK_BIT) != 0;
		boolean mosiTransitioned = ((this.lastPins ^ pins) & MOSI_BIT) != 0;
		this.lastPins = pins;
		if(ssTransitioned)
			this.ssLabel.setForeground((pins & SS_BIT) != 0 ? Color.red : Color.black);
		if(sckTransitioned)
			this.sckLabel.setForeground((pins & SCK_BIT) != 0 ? Color.red : Color.black);
		if(mosiTransitioned)
			this.mosiLabel.setForeground((pins & MOSI_BIT) != 0 ? Color.red : Color.black);

		if(ssTransitioned) {
			// if transitioned high, show the shifted-in value
			if((pins & SS_BIT) != 0) {
				if(sckTransitioned)
					outLabel.setForeground(Color.red);
				String hex = Integer.toHexString(this.shiftRegister);
				// Each hex digit covers four bits, so 8 bits need 2 digits and 12 bits need 3; a
				// shorter hex string is left-padded, for example 0x5 at 8 bits shows as "Out:05".
				int digits = (this.bitCountField.getValue() + 3) / 4;
				if(hex.length() == digits) {
					outLabel.setText("Out: " + hex);
				} else {
					outLabel.setText("Out:" + "0000000".substring(7 - (digits - hex.length())) + hex);
				}
			} else {
				// The shift is done in long so that a 32-bit count gives all ones; in int, 1 << 32
				// would be 1 and the mask would be 0.
				long mask = (1L << this.bitCountField.getValue()) - 1;
				this.shiftRegister = (int)(this.valueField.getValue() & mask);
				updateMisoLabel();
				this.outLabel.setForeground(Color.black);
			}
		} else if(sckTransitioned) {
			// The shifting edge is rising when the box is checked and falling otherwise. The other
			// edge samples MOSI into inBit, which is shifted in on the next shifting edge.
			if(((pins & SCK_BIT) != 0) ^ (!this.risingEdgeBox.isSelected())) { // shifting edge
				if(this.rightShiftBox.isSelected()) {
					this.shiftRegister = (this.shiftRegister >>> 1) + 
					(this.inBit ? (1 << (this.bitCountField.getValue() - 1)) : 0);
				} else {
					// For example, 8 bits, register 0xA5, inBit 0: 0x14A masked to 0x4A, so the
					// next MISO bit is 0.
					this.shiftRegister = ((this.shiftRegister << 1) & 
							(int)((1L << this.bitCountField.getValue()) - 1)) +
							(this.inBit ? 0x01 : 0);
				}
				updateMisoLabel();
			}
			else {
				if(mosiTransitioned)
					this.outLabel.setForeground(Color.red);
				// MOSI is sampled on every capture edge, whether or not it changed.
				this.inBit = (pins & MOSI_BIT) != 0;
			}
		}

	}

	/**
	 * Only the title label uses the name; it is shown after the fixed "SPI0 on port " prefix.
	 */
	public void setPortName(String portName) {
		this.portName = portName;
		this.spiTitleLabel.setText("SPI0 on port " + portName);
	}
	/**
	 * Removes the listener from both places addPropertyChangeListener registered it.
	 */
	public synchronized void removePropertyChangeListener(
			PropertyChangeListener l) {
		super.removePropertyChangeListener(l);
		changeSupport.removePropertyChangeListener(l);
	}

	public synchronized void addPropertyChangeListener(
			PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		changeSupport.addPropertyChangeListener(listener);
	}

}
