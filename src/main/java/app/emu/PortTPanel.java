/*
 * Shows a ClockTimer model's elapsed time, TCNT value and Port T pin state in a Swing panel, and
 * sends the Port T input values the user sets back into the model. The controls are built once in
 * buildLayout. Each check-box toggle calls publishPortT, which packs the eight boxes into one
 * byte, writes it to the model, then fires a MemoryEvent to the registered MemoryListeners.
 * updateDisplay reads the direction, output and input masks from the model and redraws only what
 * differs from its cached copies, while forceUpdateDisplay redraws everything and resets those
 * caches. A non-null model must be set before any refresh or button handler runs, since each one
 * calls methods on getModel() directly.
 */
package app.emu;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel showing the execution time, the TCNT register and the state of
 * Port T. The Port T check boxes set the input values, the text fields
 * show the driven output values ("Z" when the pin is not driven).
 */
public class PortTPanel extends JPanel {
   
    private BorderLayout borderLayout = new BorderLayout();

    private JPanel topPanel = new JPanel();

    private GridBagLayout topLayout = new GridBagLayout();

    private JLabel titleLabel = new JLabel();

    private JButton crystalButton = new JButton();

    private JLabel timeLabel = new JLabel();

    private JTextField timeField = new JTextField();

    private JButton resetButton = new JButton();

    private JLabel tcntLabel = new JLabel();

    private JTextField tcntField = new JTextField();

    private JPanel timePanel = new JPanel();

    private FlowLayout timeLayout = new FlowLayout();

    private JPanel portPanel = new JPanel();

    private GridBagLayout portLayout = new GridBagLayout();

    private JLabel portTLabel = new JLabel();

    private JCheckBox logCheck = new JCheckBox();

    /**
     * The eight PT check boxes hold the input value for each Port T bit, with PT7 as bit 0x80 down
     * to PT0 as bit 0x01; a box is disabled while its pin is an output.
     */
    private JCheckBox pt7Box = new JCheckBox();

    private JCheckBox pt6Box = new JCheckBox();

    private JCheckBox pt5Box = new JCheckBox();

    private JCheckBox pt4Box = new JCheckBox();

    /**
     * The eight PT text fields show each pin's driven level as "1" or "0", or "Z" when its
     * direction bit is clear.
     */
    private JTextField pt7Field = new JTextField();

    private JTextField pt6Field = new JTextField();

    private JTextField pt5Field = new JTextField();

    private JTextField pt4Field = new JTextField();

    private JCheckBox pt3Box = new JCheckBox();

    private JCheckBox pt2Box = new JCheckBox();

    private JCheckBox pt1Box = new JCheckBox();

    private JCheckBox pt0Box = new JCheckBox();

    private JTextField pt3Field = new JTextField();

    private JTextField pt2Field = new JTextField();

    private JTextField pt1Field = new JTextField();

    private JTextField pt0Field = new JTextField();
    // last direction mask seen, to know when to change the enabled states
    private int lastDirection;
    // last drive value shown in the text fields
    private int lastDrive;
    // last input value shown in the check boxes
    private int lastInputs;

    // The emulator model
    private ClockTimer model;

    /**
	 * The event listener list.
	 * This list is allocated if there are any listeners.
	 */
    protected transient Vector listeners = null;

    /**
	 * Add a specific listener to this component.
	 */
    public void addListener(MemoryListener listener) {
        // The Vector is created on the first add, so fireEvent and removeListener must treat null
        // as "no listeners".
        if (listeners == null)
            listeners = new Vector();
        // Duplicates are not checked; a listener added twice is notified twice per event, and
        // Vector.removeElement drops only its first occurrence.
        listeners.addElement(listener);
    }

    /**
	 * A utility method that dispatches the specified event to all of the
	 * component's listeners.
	 */
    protected void fireEvent(MemoryEvent e) {

        if (listeners == null)
            return;

        // The size is read once, and listeners are called in the order they were added.
        int s = listeners.size();

        for (int i = 0; i < s; i++) {
            MemoryListener listener = (MemoryListener) listeners.elementAt(i);
            // Null entries, which Vector accepts from addListener(null), are skipped instead of
            // being called.
            if (listener != null) {
                listener.memoryChanged(e);
            }
        }
    }

    /**
	 * Removes the specified listener from the component's listener list.
	 */
    public void removeListener(MemoryListener listener) {
        if (listeners == null)
            return;
        listeners.removeElement(listener);
    }

    /**
	 * Set the core model that this panel represents
	 */
    public void setModel(ClockTimer model) {
        // The panel refreshes as soon as the model is stored. The change caches start at 0, so for
        // a new panel a model whose direction, inputs and drive are all 0 leaves the controls at
        // their built defaults: boxes enabled and unchecked, fields showing "Z".
        this.model = model;
        updateDisplay();
    }

    /**
	 * Returns the model being represented
	 */
    public ClockTimer getModel() {
        return model;
    }

    /**
	 * Construct the panel
	 */
    public PortTPanel() {
        // A failure inside buildLayout is only printed, so the constructor still returns a panel
        // that may be only partly built.
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * Component initialization
	 */
    void buildLayout() throws Exception {
        // Configures every control and listener first, then adds the components: topPanel to the
        // north and portPanel to the center of this BorderLayout.
        this.setLayout(borderLayout);
        topPanel.setLayout(topLayout);
        // The size is kept from the label's current font.
        titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setText("Clock and Timer");
        crystalButton.setToolTipText("Set the crystal frequency");
        crystalButton.setText("Set Crystal...");
        crystalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openCrystalDialog(e);
            }
        });
        timeLabel.setText("Time");
        timeField.setDebugGraphicsOptions(0);
        // The time and TCNT fields are read-only displays that do not take focus; their contents
        // change only through updateDisplay or forceUpdateDisplay.
        timeField.setRequestFocusEnabled(false);
        timeField.setToolTipText("Execution time");
        timeField.setEditable(false);
        timeField.setText("0");
        timeField.setColumns(11);
        resetButton.setToolTipText("Reset time to zero");
        resetButton.setMargin(new Insets(2, 4, 2, 4));
        // Narrow margins keep the one-character reset button small next to the time field.
        resetButton.setText("0");
        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resetTime(e);
            }
        });
        tcntLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        tcntLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The leading spaces give visual separation from the reset button within the FlowLayout
        // time row.
        tcntLabel.setText("   TCNT");
        tcntField.setRequestFocusEnabled(false);
        tcntField.setToolTipText("TCNT register value");
        tcntField.setEditable(false);
        tcntField.setText("0");
        tcntField.setColumns(4);
        timePanel.setLayout(timeLayout);
        portPanel.setLayout(portLayout);
        portTLabel.setText("Port T");
        logCheck.setToolTipText("Log Port T changes");
        logCheck.setText("Log Output");
        logCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleLog(e);
            }
        });
        pt7Box.setText("PT7");
        pt7Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt7Toggled(e);
            }
        });
        pt6Box.setToolTipText("");
        pt6Box.setText("PT6");
        pt6Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt6Toggled(e);
            }
        });
        pt5Box.setText("PT5");
        pt5Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt5Toggled(e);
            }
        });
        pt4Box.setText("PT4");
        pt4Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt4Toggled(e);
            }
        });
        pt7Field.setRequestFocusEnabled(false);
        pt7Field.setEditable(false);
        // Every PT field starts at "Z", matching the initial lastDirection of 0, in which no pin
        // is an output.
        pt7Field.setText("Z");
        pt7Field.setColumns(2);
        pt7Field.setHorizontalAlignment(SwingConstants.CENTER);
        pt6Field.setColumns(2);
        pt6Field.setHorizontalAlignment(SwingConstants.CENTER);
        pt6Field.setRequestFocusEnabled(false);
        pt6Field.setEditable(false);
        pt6Field.setText("Z");
        pt5Field.setColumns(2);
        pt5Field.setHorizontalAlignment(SwingConstants.CENTER);
        pt5Field.setRequestFocusEnabled(false);
        pt5Field.setEditable(false);
        pt5Field.setText("Z");
        pt4Field.setColumns(2);
        pt4Field.setHorizontalAlignment(SwingConstants.CENTER);
        pt4Field.setRequestFocusEnabled(false);
        pt4Field.setEditable(false);
        pt4Field.setText("Z");
        pt3Box.setText("PT3");
        pt3Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt3Toggled(e);
            }
        });
        pt2Box.setText("PT2");
        pt2Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt2Toggled(e);
            }
        });
        pt1Box.setText("PT1");
        pt1Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt1Toggled(e);
            }
        });
        pt0Box.setText("PT0");
        pt0Box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPt0Toggled(e);
            }
        });
        pt3Field.setColumns(2);
        pt3Field.setHorizontalAlignment(SwingConstants.CENTER);
        pt3Field.setRequestFocusEnabled(false);
        pt3Field.setEditable(false);
        pt3Field.setText("Z");
        pt2Field.setColumns(2);
        pt2Field.setHorizontalAlignment(SwingConstants.CENTER);
        pt2Field.setRequestFocusEnabled(false);
        pt2Field.setEditable(false);
        pt2Field.setText("Z");
        pt1Field.setRequestFocusEnabled(false);
        pt1Field.setEditable(false);
        pt1Field.setText("Z");
        pt1Field.setColumns(2);
        pt1Field.setHorizontalAlignment(SwingConstants.CENTER);
        pt0Field.setRequestFocusEnabled(false);
        pt0Field.setEditable(false);
        pt0Field.setText("Z");
        pt0Field.setColumns(2);
        pt0Field.setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(BorderFactory.createEtchedBorder());
        portPanel.setToolTipText("Set Port T input values and view drive values");
        this.add(topPanel, BorderLayout.NORTH);
        // Top grid: the title sits in cell (0,0) with weightx 1 so it takes the spare width, the
        // crystal button sits in (1,0), and the time row spans both columns in row 1.
        topPanel.add(
            crystalButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        topPanel.add(
            titleLabel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(
            timePanel,
            new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        timePanel.add(timeLabel, null);
        timePanel.add(timeField, null);
        timePanel.add(resetButton, null);
        timePanel.add(tcntLabel, null);
        timePanel.add(tcntField, null);
        this.add(portPanel, BorderLayout.CENTER);
        // Port grid: row 0 holds the label and the log box. PT7 to PT4 use columns 0, 2, 4 and 6
        // from row 1, and their fields sit in row 5. PT3 to PT0 sit in row 6 in the same columns,
        // with their fields in row 7.
        portPanel.add(
            portTLabel,
            new GridBagConstraints(0, 0, 4, 1, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            logCheck,
            new GridBagConstraints(4, 0, 3, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt7Box,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The PT7 to PT4 boxes all start at row 1 but have grid heights 1, 2, 3 and 4, so together
        // they fill rows 1 to 4 above the field row.
        portPanel.add(
            pt6Box,
            new GridBagConstraints(2, 1, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt5Box,
            new GridBagConstraints(4, 1, 1, 3, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt4Box,
            new GridBagConstraints(6, 1, 1, 4, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt7Field,
            new GridBagConstraints(0, 5, 2, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt6Field,
            new GridBagConstraints(2, 5, 2, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt5Field,
            new GridBagConstraints(4, 5, 2, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt4Field,
            new GridBagConstraints(6, 5, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt3Box,
            new GridBagConstraints(0, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt2Box,
            new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt1Box,
            new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt0Box,
            new GridBagConstraints(6, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt3Field,
            new GridBagConstraints(0, 7, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt2Field,
            new GridBagConstraints(2, 7, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt1Field,
            new GridBagConstraints(4, 7, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        portPanel.add(
            pt0Field,
            new GridBagConstraints(6, 7, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * setPeriods seeds the dialog with the model's current crystal and bus periods. After show()
     * returns, only the crystal period is read back and written to the model; the bus period is
     * not read back here.
     */
    void openCrystalDialog(ActionEvent e) {
        CrystalDialog dialog = new CrystalDialog();
        dialog.setPeriods(getModel().getCrystalPeriod(), getModel().getBusPeriod());
        dialog.pack();
        dialog.show();
        getModel().setCrystalPeriod(dialog.getCrystalPeriod());
    }

    void resetTime(ActionEvent e) {
        // The display is refreshed right after the reset, so the time field shows zero without
        // waiting for the next external refresh.
        getModel().setElapsedTime(0D);
        updateDisplay();
    }

    void toggleLog(ActionEvent e) {
        // The model's Port T logging flag follows the check box's new selected state.
        getModel().setLogPortT(logCheck.isSelected());
    }

    /**
     * Every PT toggle handler republishes the whole input byte instead of flipping one bit, so the
     * model always receives the full state of all eight boxes.
     */
    void onPt7Toggled(ActionEvent e) {
        publishPortT();
    }

    void onPt6Toggled(ActionEvent e) {
        publishPortT();
    }

    void onPt5Toggled(ActionEvent e) {
        publishPortT();
    }

    void onPt4Toggled(ActionEvent e) {
        publishPortT();
    }

    void onPt3Toggled(ActionEvent e) {
        publishPortT();
    }

    void onPt2Toggled(ActionEvent e) {
        publishPortT();
    }

    void onPt1Toggled(ActionEvent e) {
        publishPortT();
    }

    void onPt0Toggled(ActionEvent e) {
        publishPortT();
    }

    public void publishPortT() {
        // The bits are distinct, so the sums act as an OR. For example, with PT7, PT2 and PT0
        // checked the value is 0x80 + 0x04 + 0x01 = 0x85. Disabled boxes for output pins still
        // count with whatever selected state they hold.
        getModel().setPortTInputs((pt7Box.isSelected() ? 0x80 : 0) + 
        (pt6Box.isSelected() ? 0x40 : 0) + 
        (pt5Box.isSelected() ? 0x20 : 0) + 
        ( pt4Box.isSelected() ? 0x10 : 0) + 
        (pt3Box.isSelected() ? 0x08 : 0) + 
        (pt2Box.isSelected() ? 0x04 : 0) + 
        (pt1Box.isSelected() ? 0x02 : 0) + 
        (pt0Box.isSelected() ? 0x01 : 0));
        // Fired after the model is updated, so listeners read the new input. Start 1 with end 0
        // is the only event this panel sends.
        fireEvent(new MemoryEvent(this, 1, 0));
    }

    /**
	 * Refresh the labels
	 */
    public void updateDisplay() {
        // Refreshes only what changed since the last call, using the lastDirection, lastInputs and
        // lastDrive caches.
        int direction = 0;
        // drive and inputs are each assigned from the model before any branch reads them.
        int drive;
        int inputs;
        // The elapsed time from the model is formatted by CharFormat and given an "s" suffix; this
        // text is rewritten on every call, with no change check.
        timeField.setText(new StringBuffer().append(CharFormat.formatDecimal(getModel().getElapsedTime(), 6, false)).append("s").toString());
        // TCNT high and low bytes
        try {
            // TCNT is built from two register reads, register 68 as the high byte and 69 as the
            // low byte. For example, 0x12 and 0x34 give (0x12 << 8) + 0x34 = 0x1234. If either
            // read throws MemoryAccessException, the field keeps its previous text.
            tcntField.setText(CharFormat.formatWord((getModel().peekRegister(68) << 8) + getModel().peekRegister(69)));
        } catch (MemoryAccessException e) {
        }
        // Check modes and drive permissions
        direction = getModel().getPortTDirection();
        drive = getModel().getPortTOutput();
        inputs = getModel().getPortTInputs();
        // A set direction bit marks an output pin, whose box is disabled. For example, direction
        // 0xF0 disables PT7 to PT4 and enables PT3 to PT0. lastDirection is not updated here
        // because the drive check below still needs the old value.
        if (direction != lastDirection) {
            // the input/output status changed - set the enabled states
            pt7Box.setEnabled((direction & 0x80) == 0);
            pt6Box.setEnabled((direction & 0x40) == 0);
            pt5Box.setEnabled((direction & 0x20) == 0);
            pt4Box.setEnabled((direction & 0x10) == 0);
            pt3Box.setEnabled((direction & 0x08) == 0);
            pt2Box.setEnabled((direction & 0x04) == 0);
            pt1Box.setEnabled((direction & 0x02) == 0);
            pt0Box.setEnabled((direction & 0x01) == 0);
        }
        // setSelected does not fire ActionEvents, so redrawing the boxes from the model does not
        // call publishPortT or notify listeners.
        if (inputs != lastInputs) {
            lastInputs = inputs;
            pt7Box.setSelected((inputs & 0x80) != 0);
            pt6Box.setSelected((inputs & 0x40) != 0);
            pt5Box.setSelected((inputs & 0x20) != 0);
            pt4Box.setSelected((inputs & 0x10) != 0);
            pt3Box.setSelected((inputs & 0x08) != 0);
            pt2Box.setSelected((inputs & 0x04) != 0);
            pt1Box.setSelected((inputs & 0x02) != 0);
            pt0Box.setSelected((inputs & 0x01) != 0);
        }
        // The direction is compared too, because a field's text depends on it even when drive is
        // unchanged. For example, direction 0x01 with drive 0x01 shows PT0 as "1" and the other
        // seven as "Z". With drive 0x00 instead, PT0 shows "0".
        if (drive != lastDrive || direction != lastDirection) {
            lastDrive = drive;
            pt7Field.setText((direction & 0x80) != 0 ? ((drive & 0x80) != 0 ? "1" : "0") : "Z");
            pt6Field.setText((direction & 0x40) != 0 ? ((drive & 0x40) != 0 ? "1" : "0") : "Z");
            pt5Field.setText((direction & 0x20) != 0 ? ((drive & 0x20) != 0 ? "1" : "0") : "Z");
            pt4Field.setText((direction & 0x10) != 0 ? ((drive & 0x10) != 0 ? "1" : "0") : "Z");
            pt3Field.setText((direction & 0x08) != 0 ? ((drive & 0x08) != 0 ? "1" : "0") : "Z");
            pt2Field.setText((direction & 0x04) != 0 ? ((drive & 0x04) != 0 ? "1" : "0") : "Z");
            pt1Field.setText((direction & 0x02) != 0 ? ((drive & 0x02) != 0 ? "1" : "0") : "Z");
            pt0Field.setText((direction & 0x01) != 0 ? ((drive & 0x01) != 0 ? "1" : "0") : "Z");
        }
        // This is updated only after both comparisons above have used the previous value; moving
        // it earlier would skip the field redraw when only the direction changed.
        lastDirection = direction;
    }

    /**
	 * Refresh all labels, regardless of the last seen state
	 */
    public void forceUpdateDisplay() {
        // Performs the same reads and redraws as updateDisplay but without the change checks. It
        // also resets all three caches, so later updateDisplay calls compare against what is now
        // on screen.
        int drive;
        int inputs;
        int direction;
        // The time and TCNT text are produced exactly as in updateDisplay, including leaving the
        // TCNT field unchanged if a register read fails.
        timeField.setText(new StringBuffer().append(CharFormat.formatDecimal(getModel().getElapsedTime(), 6, false)).append("s").toString());
        // TCNT high and low bytes
        try {
            tcntField.setText(CharFormat.formatWord((getModel().peekRegister(68) << 8) + getModel().peekRegister(69)));
        } catch (MemoryAccessException e) {
        }
        // Check modes and drive permissions
        direction = getModel().getPortTDirection();
        drive = getModel().getPortTOutput();
        inputs = getModel().getPortTInputs();
        // Enabled states are set for all eight boxes from the current direction mask, whatever the
        // last mask seen.
        pt7Box.setEnabled((direction & 0x80) == 0);
        pt6Box.setEnabled((direction & 0x40) == 0);
        pt5Box.setEnabled((direction & 0x20) == 0);
        pt4Box.setEnabled((direction & 0x10) == 0);
        pt3Box.setEnabled((direction & 0x08) == 0);
        pt2Box.setEnabled((direction & 0x04) == 0);
        pt1Box.setEnabled((direction & 0x02) == 0);
        pt0Box.setEnabled((direction & 0x01) == 0);
        // The input cache is reset before the boxes are redrawn. As in updateDisplay, setSelected
        // here fires no ActionEvent and so does not publish back to the model.
        lastInputs = inputs;
        pt7Box.setSelected((inputs & 0x80) != 0);
        pt6Box.setSelected((inputs & 0x40) != 0);
        pt5Box.setSelected((inputs & 0x20) != 0);
        pt4Box.setSelected((inputs & 0x10) != 0);
        pt3Box.setSelected((inputs & 0x08) != 0);
        pt2Box.setSelected((inputs & 0x04) != 0);
        pt1Box.setSelected((inputs & 0x02) != 0);
        pt0Box.setSelected((inputs & 0x01) != 0);
        // The drive cache is reset, and all eight fields are rewritten with the same
        // direction-then-drive rule used in updateDisplay.
        lastDrive = drive;
        pt7Field.setText((direction & 0x80) != 0 ? ((drive & 0x80) != 0 ? "1" : "0") : "Z");
        pt6Field.setText((direction & 0x40) != 0 ? ((drive & 0x40) != 0 ? "1" : "0") : "Z");
        pt5Field.setText((direction & 0x20) != 0 ? ((drive & 0x20) != 0 ? "1" : "0") : "Z");
        pt4Field.setText((direction & 0x10) != 0 ? ((drive & 0x10) != 0 ? "1" : "0") : "Z");
        pt3Field.setText((direction & 0x08) != 0 ? ((drive & 0x08) != 0 ? "1" : "0") : "Z");
        pt2Field.setText((direction & 0x04) != 0 ? ((drive & 0x04) != 0 ? "1" : "0") : "Z");
        pt1Field.setText((direction & 0x02) != 0 ? ((drive & 0x02) != 0 ? "1" : "0") : "Z");
        pt0Field.setText((direction & 0x01) != 0 ? ((drive & 0x01) != 0 ? "1" : "0") : "Z");
        // Saving the direction last keeps the cache in step with the enabled states and field
        // texts just drawn.
        lastDirection = direction;
    }
}
