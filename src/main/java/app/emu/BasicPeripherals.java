package app.emu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel of the Parallel Ports window. For each port of the part the check boxes set the input
 * levels of its pins and the text fields show the driven output values ("Z" when the pin is not
 * driven), as PortTPanel does for Port T. Below sits the monitor of the SPI0 slave.
 */
public class BasicPeripherals extends JPanel implements PortsPanel {

    /** The port module shown */
    protected PortModule portModule;

    /** The ports shown, one pair of grid rows each; the letter picks the accessors in readPort */
    private String ports = "";

    private JCheckBox[][] inputBoxes;

    private JTextField[][] outputFields;

    private JPanel portPanel = new JPanel();

    private JLabel titleLabel = new JLabel();

    private JCheckBox logCheck = new JCheckBox();

    /** SPI0 monitor on Port S (DP256 module), else null */
    private Peripheral portSSpiPanel;

    /** SPI0 monitor on Port M (C32/C128 module), else null */
    private PortMSpiMonitor portMSpiPanel;

    /**
	 * The event listener list.
	 * This list is allocated if there are any listeners.
	 */
    protected transient Vector listeners = null;

    /**
	 * Add a specific listener to this component.
	 */
    public void addListener(MemoryListener listener) {
        if (listeners == null)
            listeners = new Vector();
        listeners.addElement(listener);
    }

    /**
	 * A utility method that dispatches the specified event to all of the
	 * component's listeners.
	 */
    protected void fireEvent(MemoryEvent e) {
        if (listeners == null)
            return;
        int s = listeners.size();
        for (int i = 0; i < s; i++) {
            MemoryListener listener = (MemoryListener) listeners.elementAt(i);
            if (listener != null) {
                listener.memoryChanged(e);
            }
        }
    }

    /**
	 * Sets the port module shown; the first call, from ParallelPortsFrame.setPortsPanel, may pass null.
	 * The panel is built for the module's part and refreshed by the module from then on.
	 */
    public void setView(PortModule portModule) {
        this.portModule = portModule;
        if (portModule != null) {
            portModule.setListener(this);
            buildLayout();
            refresh();
        }
    }

    /**
	 * Builds the rows of the module's ports (DP256: A B H J K M P S; C32/C128: A B J M P S) and
	 * its SPI0 monitor.
	 */
    protected void buildLayout() {
        boolean small = portModule instanceof C32PortModule;
        ports = small ? "ABJMPS" : "ABHJKMPS";
        inputBoxes = new JCheckBox[ports.length()][8];
        outputFields = new JTextField[ports.length()][8];
        this.setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        portPanel.setLayout(new GridBagLayout());
        portPanel.setToolTipText("Set the port input values and view the drive values");
        titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setText("Parallel Ports");
        logCheck.setToolTipText("Log port changes");
        logCheck.setText("Log Output");
        logCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                portModule.setTrace(logCheck.isSelected());
            }
        });
        portPanel.add(
            titleLabel,
            new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        portPanel.add(
            logCheck,
            new GridBagConstraints(5, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        // A port takes two rows: its label, then the boxes of bits 7 to 0 above their fields.
        for (int r = 0; r < ports.length(); r++) {
            final int row = r;
            String name = "P" + ports.charAt(r);
            // Port J has PJ7, PJ6, PJ1 and PJ0 on the DP256 and only PJ7, PJ6 on the C parts.
            int pins = ports.charAt(r) != 'J' ? 0xFF : small ? 0xC0 : 0xC3;
            portPanel.add(
                new JLabel("Port " + ports.charAt(r)),
                new GridBagConstraints(0, 2 * r + 1, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            for (int i = 0; i < 8; i++) {
                JCheckBox box = new JCheckBox(name + (7 - i));
                box.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        publishPort(row);
                    }
                });
                JTextField field = new JTextField("Z", 2);
                field.setName(name + (7 - i));
                field.setRequestFocusEnabled(false);
                field.setEditable(false);
                field.setHorizontalAlignment(SwingConstants.CENTER);
                box.setVisible((pins & (0x80 >> i)) != 0);
                field.setVisible((pins & (0x80 >> i)) != 0);
                inputBoxes[r][i] = box;
                outputFields[r][i] = field;
                portPanel.add(
                    box,
                    new GridBagConstraints(i + 1, 2 * r + 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                portPanel.add(
                    field,
                    new GridBagConstraints(i + 1, 2 * r + 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
            }
        }
        this.add(portPanel, BorderLayout.CENTER);
        // The monitor's "inputOut" is its MISO level; it is also told of its component properties.
        if (small) {
            portMSpiPanel = new PortMSpiPanel();
            portMSpiPanel.setPortName("M");
            portMSpiPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("inputOut".equals(e.getPropertyName()))
                        portModule.setPortMInput((portModule.getPortMInput() & ~0x04) | ((Integer) e.getNewValue()).intValue());
                }
            });
            this.add((Component) portMSpiPanel, BorderLayout.SOUTH);
        } else {
            portSSpiPanel = new SpiPanel();
            portSSpiPanel.setPortName("S");
            portSSpiPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("inputOut".equals(e.getPropertyName()))
                        portModule.setPortSInput((portModule.getPortSInput() & ~0x10) | ((Integer) e.getNewValue()).intValue());
                }
            });
            this.add((Component) portSSpiPanel, BorderLayout.SOUTH);
        }
    }

    /**
	 * Direction, external input and driven output of a port, each read with the module's
	 * accessor for that port.
	 */
    private int[] readPort(char port) {
        switch (port) {
            case 'A': return new int[] { portModule.getDdrA(), portModule.getPortAInput(), portModule.getPortAOutput() };
            case 'B': return new int[] { portModule.getDdrB(), portModule.getPortBInput(), portModule.getPortBOutput() };
            case 'H': return new int[] { portModule.getPortHDdr(), portModule.getPortHInput(), portModule.getPortHOutput() };
            case 'J': return new int[] { portModule.getPortJDdr(), portModule.getPortJInput(), portModule.getPortJOutput() };
            case 'K': return new int[] { portModule.getPortKDdr(), portModule.getPortKInput(), portModule.getPortKOutput() };
            case 'M': return new int[] { portModule.getPortMDdr(), portModule.getPortMInput(), portModule.getPortMOutput() };
            case 'P': return new int[] { portModule.getPortPDdr(), portModule.getPortPInput(), portModule.getPortPOutput() };
            default: return new int[] { portModule.getPortSDdr(), portModule.getPortSInput(), portModule.getPortSOutput() };
        }
    }

    /**
	 * Sets the input levels of a port's pins.
	 */
    private void writePort(char port, int value) {
        switch (port) {
            case 'A': portModule.setPortAInput(value); break;
            case 'B': portModule.setPortBInput(value); break;
            case 'H': portModule.setPortHInput(value); break;
            case 'J': portModule.setPortJInput(value); break;
            case 'K': portModule.setPortKInput(value); break;
            case 'M': portModule.setPortMInput(value); break;
            case 'P': portModule.setPortPInput(value); break;
            default: portModule.setPortSInput(value); break;
        }
    }

    /**
	 * Packs a row's check boxes into the port's input value and tells the listeners.
	 */
    void publishPort(int row) {
        int value = 0;
        for (int i = 0; i < 8; i++) {
            if (inputBoxes[row][i].isSelected())
                value |= 0x80 >> i;
        }
        writePort(ports.charAt(row), value);
        fireEvent(new MemoryEvent(this, 1));
    }

    /**
	 * Shows the pins: a box is enabled where the pin is an input, a field shows "Z" there and the
	 * driven level elsewhere. The SPI0 monitor is handed the port pins; it finds the edges itself.
	 */
    public void refresh() {
        for (int r = 0; r < ports.length(); r++) {
            int[] port = readPort(ports.charAt(r));
            for (int i = 0; i < 8; i++) {
                int bit = 0x80 >> i;
                // setSelected fires no ActionEvent, so this does not publish the value back.
                inputBoxes[r][i].setEnabled((port[0] & bit) == 0);
                inputBoxes[r][i].setSelected((port[1] & bit) != 0);
                outputFields[r][i].setText((port[0] & bit) != 0 ? ((port[2] & bit) != 0 ? "1" : "0") : "Z");
            }
        }
        if (portSSpiPanel != null)
            portSSpiPanel.onPinsChanged(portModule.getPortSOutput());
        if (portMSpiPanel != null)
            portMSpiPanel.onPinsChanged(portModule.getPortMOutput());
    }

    /**
	 * Starts the SPI0 monitor and shows the pins (File > Reset).
	 */
    public void start() {
        if (portSSpiPanel != null)
            portSSpiPanel.onStart();
        if (portMSpiPanel != null)
            portMSpiPanel.onStart();
        refresh();
    }

    /**
	 * Stops the SPI0 monitor (a memory edit).
	 */
    public void stop() {
        if (portSSpiPanel != null)
            portSSpiPanel.onStop();
        if (portMSpiPanel != null)
            portMSpiPanel.onStop();
    }
}
