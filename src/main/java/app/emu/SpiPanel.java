/*
 * Emulates an SPI slave on a port and shows its pins and data in a Swing panel. The port side
 * calls onPinsChanged with each new port value. A falling *SS loads the shift register from the In
 * field. SCK edges then take in MOSI bits and present MISO. A rising *SS shows the collected value
 * in the Out label. Each MISO level change reaches the port as an "inputOut" property change
 * event. shiftRegister, inBit and lastPins carry the transfer state from one call to the next.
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

/**
 * This class implements a panel suited for display of peripherals.
 */
public class SpiPanel extends JPanel implements Peripheral {
    private JLabel portLabel = new JLabel();
    private JLabel bitsLabel = new JLabel();
    private NumericField bitCountField = new NumericField();
    private NumericField inputField = new NumericField();
    private JLabel inLabel = new JLabel();
    private JCheckBox rightShiftBox = new JCheckBox();
    private JCheckBox risingBox = new JCheckBox();
    private JLabel outLabel = new JLabel();
    private GridLayout gridLayout = new GridLayout();
    private JPanel topPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();

    // The property change support.
    private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Holds MISO_BIT or 0, the last MISO level sent to listeners.
     */
    private int inputValue;
    private int bitIndex;
    private int portIndex;
    private int lastOut;
    private int mode;
    private int clockRate;
    /**
     * The previous port value; edges are found by comparing with it. Because it starts at 0, the
     * first call treats every high pin as a rising edge.
     */
    private int lastPins;
    private String portName;
    /**
     * Masks within the port value: MOSI is bit 5, MISO bit 4, SCK bit 6 and *SS bit 7.
     */
    private final static int MOSI_BIT = 32;
    private final static int MISO_BIT = 16;
    private final static int SCK_BIT = 64;
    private final static int SS_BIT = 128;
    /**
     * Only the low bit-count bits are used; it is loaded when *SS falls and shifted on every shift
     * edge.
     */
    private int shiftRegister = 0;
    /**
     * The MOSI level sampled on the capture edge, inserted into the register on the next shift
     * edge.
     */
    private boolean inBit = false;
    private JLabel ssLabel = new JLabel();
    private JLabel sckLabel = new JLabel();
    private JLabel mosiLabel = new JLabel();
    private JLabel misoLabel = new JLabel();
    private GridBagLayout gridBagLayout = new GridBagLayout();

    /**
     * This constructor creates the panel.
     */
    public SpiPanel() {
        super();
        // Any exception from buildLayout is printed, and the panel stays as far as it was built.
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method builds the components and the layout of the panel.
     */
    private void buildLayout() throws Exception {
        setLayout(gridLayout);
        portLabel.setText("jLabel1");
        bitCountField.setToolTipText("If bit count isn't 8 then SS needs to be controlled manually");
        bitCountField.setText("");
        bitCountField.setColumns(4);
        // The 4..32 range keeps the shifts by this count valid; at 32 the mask (1L << 32) - 1
        // becomes -1 as an int, which keeps all bits.
        bitCountField.setMinValue(4);
        bitCountField.setMaxValue(32);
        bitCountField.showValue(8);
        inputField.setToolTipText("Value read in through SPI, should not be more bits than specified");
        inputField.setText("");
        inputField.setColumns(10);
        inLabel.setText("In:");
        rightShiftBox.setToolTipText("Perform right shift if checked");
        rightShiftBox.setText("right shift");
        risingBox.setToolTipText("Shifts on this edge, captures on other");
        risingBox.setSelected(true);
        risingBox.setText("shift on rising");
        outLabel.setToolTipText("From the microcontroller");
        outLabel.setText("Out:        ");
        bitsLabel.setText("bits");
        // Two rows in one column: the top panel holds the settings and the bottom panel holds the
        // pins and values.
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
        bottomPanel.setLayout(gridBagLayout);
        add(topPanel);
        topPanel.add(portLabel);
        topPanel.add(bitCountField);
        topPanel.add(bitsLabel);
        topPanel.add(risingBox);
        topPanel.add(rightShiftBox);
        add(bottomPanel);
        // Columns come from gridx, not from add order: In, input field, *SS, SCK, MOSI, MISO, Out.
        // Only Out has weightx 1.0, so it takes any extra width.
        bottomPanel.add(inLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(ssLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(sckLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(mosiLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(misoLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(outLabel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        bottomPanel.add(inputField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * This method returns the current MISO input value.
     */
    public int getInputValue() {
        return inputValue;
    }

    /**
     * Presents the bit that leaves next: bit 0 when shifting right, or bit count-1 when shifting
     * left. For example, with 8 bits shifting left and 0x80 in the register, MISO goes high.
     */
    private void updateMiso() {
        boolean bit = false;


        if (rightShiftBox.isSelected()) {
            bit = ((shiftRegister & 1) != 0);
        } else {
            bit = ((shiftRegister & (1 << (bitCountField.getValue() - 1))) != 0);
        }
        setInputValue(bit ? MISO_BIT : 0);
        misoLabel.setForeground(bit ? Color.red : Color.black);
    }

    /**
     * This method sets the input to the SPI.
     * @param newValue the new input value.
     */
    public void setInputValue(int newValue) {
        int oldValue = inputValue;
        inputValue = newValue;
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null,
        // so listeners see only real MISO changes.
        changeSupport.firePropertyChange("inputOut", new java.lang.Integer(oldValue), new java.lang.Integer(newValue));
    }

    /**
     * This method sets the mode for the SPI.
     * @param mode the mode value.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * This method sets the clock rate for the SPI.
     * @param clockRate the clock rate.
     */
    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    /**
     * This method updates the panel from the port pins: bit 7 is *SS, bit 6 is SCK
     * and bit 5 is MOSI.
     * @param pins the port value.
     */
    public void onPinsChanged(int pins) {
        boolean ssChanged, sckChanged, mosiChanged;
        // XOR with the previous value marks each pin that changed since the last call.
        ssChanged = ((lastPins ^ pins) & SS_BIT) != 0;
        sckChanged = ((lastPins ^ pins) & SCK_BIT) != 0;
        mosiChanged = ((lastPins ^ pins) & MOSI_BIT) != 0;
        lastPins = pins;
        if (ssChanged) {
            ssLabel.setForeground(((pins & SS_BIT) != 0) ? Color.red : Color.black);
        }
        if (sckChanged) {
            sckLabel.setForeground(((pins & SCK_BIT) != 0) ? Color.red : Color.black);
        }
        if (mosiChanged) {
            mosiLabel.setForeground(((pins & MOSI_BIT) != 0) ? Color.red : Color.black);
        }
        // A *SS change takes priority: an SCK edge that arrives in the same value is not shifted.
        if (ssChanged) {
            /*
            When rising edge
            */
            if ((pins & SS_BIT) != 0) {
                // Rising *SS ends the transfer. The register is shown in hex, padded to (bits+3)/4
                // digits. With 8 bits, 0x5 gives 2 digits and one added zero, so the text is
                // "Out:05"; 0xa5 gives "Out: a5".
                if (sckChanged) {
                    outLabel.setForeground(Color.red);
                }
                String out = Integer.toHexString(shiftRegister);
                int digits = (bitCountField.getValue() + 3) / 4;
                if (out.length() == digits) {
                    out = new String("Out: ") + (out);
                } else {
                    out = new String("Out:") + ("0000000".substring(7 - (digits - out.length()))) + (out);
                }
                outLabel.setText(out);
            } else {
                // Falling *SS starts a transfer by loading the In value cut to the bit count. For
                // example, with 8 bits an In value of 0x1FF loads 0xFF.
                shiftRegister = inputField.getValue() & (int) ((1L << bitCountField.getValue()) - 1L);
                updateMiso();
                outLabel.setForeground(Color.black);
            }
        } else if (sckChanged) {
            // The XOR with the unchecked state picks the shift edge. When checked, SCK going high
            // shifts; when unchecked, SCK going low shifts. The opposite edge captures MOSI.
            if (((pins & SCK_BIT) != 0) ^ !risingBox.isSelected()) {
                if (rightShiftBox.isSelected()) {
                    // Right shift sends the low bit first; the captured bit enters at bit count-1.
                    shiftRegister = (shiftRegister >>> 1) + (inBit ? 1 << (bitCountField.getValue() - 1) : 0);
                } else {
                    // The mask drops the bit pushed past the bit count, and the captured bit then
                    // enters at bit 0.
                    shiftRegister = (shiftRegister << 1) & (int) ((1L << bitCountField.getValue()) - 1L);
                    shiftRegister += inBit ? 1 : 0;
                }
                updateMiso();
            } else {
                if (mosiChanged) {
                    outLabel.setForeground(Color.red);
                }
                // Sampled here and used on the next shift edge.
                inBit = (pins & MOSI_BIT) != 0;
            }
        }
    }

    /**
     * This method will set the name for the port that will be attached to the corresponding SPI.
     * @param name a String representing the port name.
     */
    public void setPortName(String name) {
        portName = name;
        portLabel.setText(new String("SPI0 on port ") + (name));
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        changeSupport.removePropertyChangeListener(l);
    }

    /**
     * This method adds a bound property change listener.
     * @param l the listener to register for changes.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        // Each listener is added to both the JComponent support and this class's own support. It
        // gets the component's bound properties as well as "inputOut".
        super.addPropertyChangeListener(l);
        changeSupport.addPropertyChangeListener(l);
    }

    /**
     * This method is called when the peripheral should stop itself.
     * Nothing needs to be done here.
     */
    public void onStop() {
    }

    /**
     * This method is called when the peripheral should start itself.
     * Nothing needs to be done here.
     */
    public void onStart() {
    }
}
