/*
 * Swing control panel that drives an instruction-level CPU simulator. Step runs a counted batch of
 * instructions on the event thread. Go, Step Over on a call or wait, and To Return instead start a
 * low-priority worker thread that executes run(). run() steps the simulator until a stop request,
 * a stopped processor, a stop address, a breakpoint, the end of a wait or an outer return. It then
 * restores the buttons and redraws the next-instruction and state fields on the event thread. The
 * run-mode fields are written on the event thread before the worker starts and are reset by run()
 * when it ends, while a separate frame edits the breakpoint addresses.
 */
package app.emu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class SimulatorPanel extends JPanel implements Runnable {

    /**
     * When true, run() blocks on each display refresh until the event thread has notified the
     * refresh listeners; when false (the default) the refresh is only queued.
     */
    public boolean synchronousUpdates;
    /**
     * PC value at which run() stops before executing the instruction there; -1 means no stop
     * address. Step Over sets it for a call and run() resets it when it ends.
     */
    private int stopAddress = -1;
    /**
     * Set by Step Over while the processor is waiting; run() then stops after the first step that
     * leaves the sleep state other than STATE_WAITING.
     */
    private boolean stopAfterWait = false;
    private boolean runToReturn = false;
    /**
     * Calls minus returns seen during To Return; run() stops at a return only while this is 0.
     */
    private int callDepth = 0;
    private boolean inInterruptHandler = false;
    /**
     * volatile because onStop writes it on the event thread while the worker reads it before every
     * step.
     */
    private volatile boolean stopRequested = false;
    /**
     * True from the moment a refresh is queued until updateRunnable has run, so at most one
     * refresh waits on the event queue at a time.
     */
    private volatile boolean updatePending = false;
    /**
     * Integer addresses kept in the same order as the entries of breakpointList's model;
     * onDeleteBreakpoint and removeBreakpoint remove the same index from both, so the two must
     * stay aligned.
     */
    private List breakpoints = new ArrayList();
    private Hc11Cpu processor;
    private Cpu simulator;
    private Memory memory;
    private GridLayout controlLayout = new GridLayout();
    private JPanel stepPanel = new JPanel();
    private JPanel actionPanel = new JPanel();
    private JPanel infoPanel = new JPanel();
    private FlowLayout stepPanelLayout = new FlowLayout();
    private FlowLayout actionPanelLayout = new FlowLayout();
    private GridBagLayout infoPanelLayout = new GridBagLayout();
    private JButton stepButton = new JButton();
    private JLabel countLabel = new JLabel();
    private NumericField countField = new NumericField();
    private JLabel memoryErrorsLabel = new JLabel();
    /**
     * Order matters: onMemoryErrorChanged passes the selected index (0 Ignore, 1 Log, 2 Abort)
     * straight to Memory.setErrorMode.
     */
    private String[] memoryErrorOptions = {"Ignore", "Log", "Abort"};
    private JComboBox memoryErrorBox = new JComboBox(memoryErrorOptions);
    private JLabel stateLabel = new JLabel();
    private JTextField stateField = new JTextField();
    private JButton stepOverButton = new JButton();
    private JButton goButton = new JButton();
    private JButton stopButton = new JButton();
    private JCheckBox displayUpdatesBox = new JCheckBox();
    private JCheckBox tracingBox = new JCheckBox();
    private JButton breakpointsButton = new JButton();
    private JLabel nextLabel = new JLabel();
    private JTextField nextInstructionField = new JTextField();
    private JCheckBox decimalBox = new JCheckBox();
    private JCheckBox sourceBox = new JCheckBox();
    public JFrame breakpointFrame = new JFrame();
    private BorderLayout breakpointFrameLayout = new BorderLayout();
    private JList breakpointList = new JList(new DefaultListModel());
    private JPanel breakpointPanel = new JPanel();
    private GridBagLayout breakpointPanelLayout = new GridBagLayout();
    private NumericField addressField = new NumericField();
    private JButton addButton = new JButton();
    private JButton deleteButton = new JButton();
    private JButton deleteAllButton = new JButton();
    private JButton closeButton = new JButton();
    private JScrollPane breakpointScroll = new JScrollPane();
    private JButton toReturnButton = new JButton();
    protected transient RefreshListener refreshListener = null;
    protected transient ExecutionListener executionListener = null;
    private JLabel breakpointsLabel = new JLabel();

    /**
     * Listeners are combined through ListenerUtil into one field, which is null while none are
     * registered.
     */
    public void addRefreshListener(RefreshListener l) {
        refreshListener = ListenerUtil.add(refreshListener, l);
    }

    public void addExecutionListener(ExecutionListener l) {
        executionListener = ListenerUtil.add(executionListener, l);
    }

    /**
     * Called on the event thread from updateRunnable in run(); does nothing when no refresh
     * listener is registered.
     */
    protected void fireRefreshEvent(RefreshEvent e) {
        if (refreshListener == null) {
            return;
        }
        refreshListener.refreshRequested(e);
    }

    /**
     * Invokes postAction. It is called after a step or run has finished.
     */
    protected void firePostAction(ExecutionEvent e) {
        if (executionListener == null) {
            return;
        }
        executionListener.postAction(e);
    }

    /**
     * Invokes preAction. It is called before a step or run starts.
     */
    protected void firePreAction(ExecutionEvent e) {
        if (executionListener == null) {
            return;
        }
        executionListener.preAction(e);
    }

    public void removeRefreshListener(RefreshListener l) {
        refreshListener = ListenerUtil.remove(refreshListener, l);
    }

    public void removeExecutionListener(ExecutionListener l) {
        executionListener = ListenerUtil.remove(executionListener, l);
    }

    /**
     * A failure while building the components is only printed, so the panel is still constructed,
     * possibly partly laid out.
     */
    public SimulatorPanel() {
        try {
            initComponents();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Builds a three-row grid (step controls, run controls, next-instruction row) plus the
     * separate breakpoint frame, and routes each control's event to its on... handler.
     */
    void initComponents() throws Exception {
        controlLayout.setColumns(1);
        controlLayout.setRows(3);
        this.setLayout(controlLayout);
        stepPanel.setLayout(stepPanelLayout);
        actionPanel.setLayout(actionPanelLayout);
        infoPanel.setLayout(infoPanelLayout);
        stepButton.setToolTipText("Execute 'Count' CPU instructions");
        stepButton.setText("Step");
        stepButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onStep(e);
            }
        });
        countLabel.setText("Count");
        countField.setToolTipText("Number of instructions to execute with Step");
        countField.setText("1");
        countField.setColumns(5);
        // Step therefore accepts 1 to 100000 instructions per click.
        countField.setMaxValue(100000);
        countField.setMinValue(1);
        memoryErrorsLabel.setText("Memory Errors");
        stateLabel.setText("State");
        stateField.setToolTipText("Processor is either Running, Stopped, or Waiting for interrupt");
        stateField.setEditable(false);
        stateField.setText("Run");
        stateField.setColumns(6);
        stepOverButton.setToolTipText("Step over subroutines or through WAI");
        stepOverButton.setText("Step Over");
        stepOverButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onStepOver(e);
            }
        });
        goButton.setToolTipText("Execute until error, manual Stop, or BGND instruction");
        goButton.setText("Go");
        goButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onGo(e);
            }
        });
        stopButton.setEnabled(false);
        stopButton.setToolTipText("Stop execution");
        stopButton.setText("Stop");
        stopButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onStop(e);
            }
        });
        displayUpdatesBox.setToolTipText("This window updates while executing (may be slow)");
        displayUpdatesBox.setText("Display Updates");
        tracingBox.setToolTipText("Trace instruction execution to log file");
        tracingBox.setText("Tracing");
        tracingBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                onTracingToggled(e);
            }
        });
        breakpointsButton.setToolTipText("Set/remove program breakpoints");
        breakpointsButton.setText("Breakpoints...");
        breakpointsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onBreakpointsOpen(e);
            }
        });
        nextLabel.setText("Next");
        nextInstructionField.setToolTipText("The next CPU instruction to be executed");
        nextInstructionField.setEditable(false);
        nextInstructionField.setColumns(42);
        decimalBox.setToolTipText("Display in decimal instead of hexadecimal");
        decimalBox.setText("Decimal");
        decimalBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                onDecimalToggled(e);
            }
        });
        sourceBox.setToolTipText("Display source code rather than disassembled code");
        sourceBox.setText("Source");
        sourceBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                onSourceToggled(e);
            }
        });
        breakpointFrame.setTitle("68HCS12 Simulator");
        breakpointFrame.getContentPane().setLayout(breakpointFrameLayout);
        breakpointPanel.setLayout(breakpointPanelLayout);
        addressField.setText("0");
        addressField.setColumns(4);
        // Breakpoint addresses entered here are capped at 65535.
        addressField.setMaxValue(65535);
        addressField.setDefaultBackground(Color.white);
        addressField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onAddressEntered(e);
            }
        });
        addressField.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent e) {
                onPropertyChanged(e);
            }
        });
        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onAddBreakpoint(e);
            }
        });
        deleteButton.setText("Delete");
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onDeleteBreakpoint(e);
            }
        });
        deleteAllButton.setText("Delete All");
        deleteAllButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onDeleteAllBreakpoints(e);
            }
        });
        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onClose(e);
            }
        });
        breakpointList.setFixedCellWidth(60);
        breakpointList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        memoryErrorBox.setToolTipText("Action to take on memory access errors");
        memoryErrorBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onMemoryErrorChanged(e);
            }
        });
        toReturnButton.setToolTipText("Run until return from this subroutine");
        toReturnButton.setSelectedIcon(null);
        toReturnButton.setText("To Return");
        toReturnButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onToReturn(e);
            }
        });
        breakpointsLabel.setText("Breakpoints");
        breakpointsLabel.setFont(new Font("Dialog", Font.BOLD, breakpointsLabel.getFont().getSize()));
        this.add(stepPanel, null);
        stepPanel.add(stepOverButton, null);
        stepPanel.add(stepButton, null);
        this.add(actionPanel, null);
        this.add(infoPanel, null);
        stepPanel.add(countLabel, null);
        stepPanel.add(countField, null);
        stepPanel.add(memoryErrorsLabel, null);
        stepPanel.add(memoryErrorBox, null);
        stepPanel.add(stateLabel, null);
        stepPanel.add(stateField, null);
        actionPanel.add(goButton, null);
        actionPanel.add(this.toReturnButton, null);
        actionPanel.add(stopButton, null);
        actionPanel.add(displayUpdatesBox, null);
        actionPanel.add(tracingBox, null);
        actionPanel.add(breakpointsButton, null);
        // The infoPanel columns are fixed by gridx, not by the order of adding: 0 the Next label,
        // 1 the instruction field, 2 Decimal, 3 Source.
        infoPanel.add(nextLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        infoPanel.add(decimalBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        infoPanel.add(sourceBox, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        infoPanel.add(nextInstructionField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The frame puts the add/delete/close buttons east, the scrolling list in the center and
        // the title label north.
        breakpointFrame.getContentPane().add(breakpointPanel, BorderLayout.EAST);
        breakpointPanel.add(addressField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        breakpointPanel.add(addButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        breakpointPanel.add(deleteButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        breakpointPanel.add(deleteAllButton, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        breakpointPanel.add(closeButton, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        breakpointFrame.getContentPane().add(breakpointScroll, BorderLayout.CENTER);
        breakpointFrame.getContentPane().add(breakpointsLabel, BorderLayout.NORTH);
        breakpointScroll.getViewport().add(breakpointList, null);
    }

    public Hc11Cpu getProcessor() {
        return processor;
    }

    public void setProcessor(Hc11Cpu processor) {
        this.processor = processor;
    }

    public Cpu getSimulator() {
        return simulator;
    }

    /**
     * A null simulator is stored, but the memory, processor and symbols keep their
     * previous values. The address field takes its labels from simulator.getSymbols().
     */
    public void setSimulator(Cpu simulator) {
        this.simulator = simulator;
        if (simulator != null) {
            this.setMemory(simulator.getBus());
            this.setProcessor(simulator.getProcessor());
            addressField.setSymbols(simulator.getSymbols());
        }
    }

    public Memory getMemory() {
        return memory;
    }

    public void setMemory(Memory memory) {
        this.memory = memory;
    }

    /**
     * @param aAddress - address to look up
     * @return true if a breakpoint is set at this address
     */
    public boolean hasBreakpoint(int aAddress) {
        // List.contains compares Integer values, so the search is linear in the number of
        // breakpoints.
        return breakpoints.contains(new Integer(aAddress));
    }

    private boolean isStopRequested() {
        return stopRequested;
    }

    private void setStopRequested(boolean aStopRequested) {
        stopRequested = aStopRequested;
    }

    /**
     * @param aAddress - set breakpoint at this address
     */
    public void addBreakpoint(int aAddress) {
        // Duplicates are ignored so each address appears once in both breakpoints and the model;
        // the model shows the address formatted by CharFormat.formatWord.
        Integer addr = new Integer(aAddress);
        if (breakpoints.contains(addr)) {
            return;
        }
        breakpoints.add(addr);
        ((DefaultListModel) breakpointList.getModel()).addElement(CharFormat.formatWord(aAddress));
    }

    /**
     * @param aAddress - the address of the breakpoint to remove
     */
    public void removeBreakpoint(int aAddress) {
        if (!hasBreakpoint(aAddress)) {
            return;
        }
        // The index found in breakpoints also addresses the model entry, because addBreakpoint
        // appends to both in the same order.
        int index = breakpoints.indexOf(new Integer(aAddress));
        ((DefaultListModel) breakpointList.getModel()).removeElementAt(index);
        breakpoints.remove(index);
    }

    public void run() {
        // Countdown for display refreshes. With Display Updates on and the processor running, each
        // step decrements it, and a refresh is queued once it drops below 0, after 102 such steps
        // from 101. If a refresh is still pending, the count keeps falling and a refresh is queued
        // at the first step after the pending one clears.
        int displayCycleCount = 101;
        // Runs on the EDT. It notifies the refresh listeners and then allows the next display update
        // to be queued.
        Runnable updateRunnable = new Runnable() {

            public void run() {
                fireRefreshEvent(new RefreshEvent(this));
                updatePending = false;
            }
        };
        // Runs on the EDT. It notifies postAction listeners and then redraws the next
        // instruction and state fields.
        Runnable stateRunnable = new Runnable() {

            public void run() {
                firePostAction(new ExecutionEvent(this));
                refreshDisplay();
            }
        };
        // Tested before every step, so a Stop click, the processor entering STATE_STOPPED, or the
        // PC reaching stopAddress ends the loop with the next instruction unexecuted.
        while (!isStopRequested() && //not stopped
                getProcessor().getSleepState() != Hc11Cpu.STATE_STOPPED && //cpu hasn't stopped
                stopAddress != simulator.getRegisters().getPc()) {

            try {
                simulator.step();
            } catch (Exception executionError) {
                // An exception from step ends the run. The state is refreshed first, and this
                // thread waits for the error dialog before it resets the run flags.
                SwingUtilities.invokeLater(stateRunnable);
                final String haltMessage = "Simulation Halted\n" + executionError.getMessage();
                Runnable r = new Runnable() {

                    public void run() {
                        JOptionPane.showMessageDialog(SimulatorPanel.this, haltMessage, "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
                    }
                };
                try {
                    // Queued after stateRunnable, so the event thread redraws the fields before
                    // showing the dialog; invokeAndWait holds the worker until the dialog is
                    // closed.
                    SwingUtilities.invokeAndWait(r);
                } catch (Exception e) {
                }
                break;
            }
            // The breakpoint test runs only after a step pass. Go started on a breakpoint
            // address therefore runs past it and halts only when a breakpoint is reached again.
            if (!breakpoints.isEmpty() && //we have some breakpoints
                    breakpoints.contains(new Integer(simulator.getRegisters().getPc())) //current PC matches one
                    ) {
                SwingUtilities.invokeLater(stateRunnable);
                Runnable run = new Runnable() {

                    public void run() {
                        JOptionPane.showMessageDialog(SimulatorPanel.this, "Simulation Halted\nBreakpoint Reached", "68HCS12 Simulator",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                };
                try {
                    SwingUtilities.invokeAndWait(run);
                } catch (Exception e) {
                }
                break;
            }
            // Set only by Step Over while in Wait (2). The run goes on until the sleep state is no
            // longer 2. At least one pass always runs, because this test comes after step.
            if (stopAfterWait && //we are in "Wait" mode
                    getProcessor().getSleepState() != Hc11Cpu.STATE_WAITING //not waiting now
                    ) {
                break;
            }
            if (runToReturn) {
                // The opcode is read at the new PC, the next instruction to run, so the loop stops
                // with the outermost return still unexecuted. The instruction at the starting PC
                // is executed before any opcode is examined.
                int currentPc = simulator.getRegisters().getPc();
                int currentOpcode = memory.peek(currentPc);

                //return opcodes; 0x0B only counts when started inside an interrupt handler
                boolean isReturn = currentOpcode == 0x3D ||
                        currentOpcode == 0x0A ||
                        (inInterruptHandler && currentOpcode == 0x0B);
                // Example: starting at depth 0, a call opcode at PC raises callDepth to 1 and the
                // callee's return lowers it to 0. The next return opcode seen then ends the loop.
                if (callDepth == 0 && isReturn) {
                    break;
                } else {
                    if (isReturn) {
                        --callDepth;
                    } else if (currentOpcode == 0x07 || //call opcodes
                            (currentOpcode >= 0x15 && currentOpcode <= 0x17) ||
                            currentOpcode == 0x4A ||
                            currentOpcode == 0x4B
                            ) {
                        ++callDepth;
                    }
                }
            }
            // Short-circuit order matters here: displayCycleCount is decremented only while
            // updates are on and the processor is running.
            if (displayUpdatesBox.isSelected() && //do display updates
                    getProcessor().getSleepState() == Hc11Cpu.STATE_RUNNING && //only while running
                    --displayCycleCount < 0 && //not too frequently
                    !updatePending)//not too far behind
            {
                updatePending = true;
                // Synchronous mode blocks the simulation until the EDT has notified the refresh
                // listeners. Interruption and listener exceptions are dropped.
                if (synchronousUpdates) {
                    try {
                        SwingUtilities.invokeAndWait(updateRunnable);
                    } catch (InvocationTargetException e) {
                    } catch (InterruptedException e) {
                    }
                } else {
                    SwingUtilities.invokeLater(updateRunnable);
                }
                displayCycleCount = 101;
            }

        }
        // Reached after every loop exit, including errors and breakpoints, so each mode flag is
        // cleared before the next start. The final stateRunnable then fires postAction and redraws
        // the fields on the event thread.
        stopAfterWait = false;
        stopAddress = -1;
        runToReturn = false;
        callDepth = 0;
        inInterruptHandler = false;
        stepButton.setEnabled(true);
        stopButton.setEnabled(false);
        stepOverButton.setEnabled(true);
        goButton.setEnabled(true);
        toReturnButton.setEnabled(true);
        // Clearing the flag here keeps a Stop click from this run out of the next one.
        setStopRequested(false);
        SwingUtilities.invokeLater(stateRunnable);
    }

    /**
     * Shows either the source line for the current PC or a one-line disassembly, then maps the
     * processor's sleep state to Run, Stop, Wait, or ?? for any other value.
     */
    public void refreshDisplay() {
        boolean handled=false;
        if (sourceBox.isSelected()) {
            // Source text is looked up by the current PC in the map from getSourceLines(). A PC
            // with no entry falls back to disassembly.
            String sourceLine=(String) getSimulator().getSourceLines().
                get(new Integer (getSimulator().getRegisters().getPc()));
            if (sourceLine!=null)
            {
                nextInstructionField.setText(sourceLine);
                handled=true;
            }
        }
        if (!handled)
        {
            // A fresh Disassembler is built on each call from the simulator's bus and registers.
            // Only this path uses the Decimal box, which is why onSourceToggled disables it while
            // Source is checked.
            Disassembler disasm = new Disassembler();
            disasm.setMemory(getSimulator().getBus());
            disasm.setRegisters(getSimulator().getRegisters());
            disasm.setPc(getSimulator().getRegisters().getPc());
            disasm.setDecimal(decimalBox.isSelected());
            nextInstructionField.setText(disasm.disassembleLine());
        }
        String state;
        switch (getProcessor().getSleepState()) {

            case Hc11Cpu.STATE_RUNNING:
                state = "Run";
                break;
            case Hc11Cpu.STATE_STOPPED:
                state = "Stop";
                break;
            case Hc11Cpu.STATE_WAITING:
                state = "Wait";
                break;
            default:
                state = "??";
                break;
        }
        stateField.setText(state);
        // Cpu.logger is flushed on every refresh, so it runs after each step action and at the end
        // of each run.
        Cpu.logger.flush();
    }

    void onAddBreakpoint(ActionEvent e) {
        if (addressField.isValueValid()) {
            addBreakpoint(addressField.getValue());
        }
    }

    void onDeleteBreakpoint(ActionEvent e) {
        // The selected row index is used for both the model and breakpoints, relying on their
        // shared order; with no row selected (-1) nothing is removed.
        int index = breakpointList.getSelectedIndex();
        if (index == -1) {
            return;
        }
        ((DefaultListModel) breakpointList.getModel()).remove(index);
        breakpoints.remove(index);
    }

    void onDeleteAllBreakpoints(ActionEvent e) {
        clearBreakpoints();
    }

    /**
     * Empties the model and the list together so their indexes stay aligned.
     */
    public void clearBreakpoints() {
        ((DefaultListModel) breakpointList.getModel()).removeAllElements();
        breakpoints.clear();
    }

    void onClose(ActionEvent e) {
        // Only hides the frame; the breakpoints stay active for later runs.
        breakpointFrame.hide();
    }

    void onPropertyChanged(PropertyChangeEvent e) {
    }

    void onBreakpointsOpen(ActionEvent e) {
        // pack resizes the frame to its contents each time it is opened.
        breakpointFrame.pack();
        breakpointFrame.show();
    }

    void onTracingToggled(ItemEvent e) {
        // Passes the check box state to the simulator, so setSimulator must have been called
        // first.
        simulator.setTracing(tracingBox.isSelected());
    }

    void onSourceToggled(ItemEvent e) {
        // Decimal formatting applies only to disassembly, so the box is disabled while source
        // lines are shown.
        decimalBox.setEnabled(!sourceBox.isSelected());
        refreshDisplay();
    }

    /**
     * The worker runs at minimum priority. preAction listeners are notified before the thread
     * starts, and every control except Stop is disabled until run() re-enables them.
     */
    void onGo(ActionEvent e) {
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        firePreAction(new ExecutionEvent(this));
        stepButton.setEnabled(false);
        stopButton.setEnabled(true);
        stepOverButton.setEnabled(false);
        goButton.setEnabled(false);
        toReturnButton.setEnabled(false);
        t.start();
    }

    void onStepOver(ActionEvent e) {
        int pc = simulator.getRegisters().getPc();
        // The opcode at PC selects one of three paths: a plain single step, a run to the point
        // after a call, or a run until the wait ends. The call opcodes match the ones run() counts
        // for To Return.
        int opcode = simulator.getBus().peek(pc);
        //call opcodes
        boolean isCall = opcode == 0x07 ||
                (opcode >= 0x15 && opcode <= 0x17) ||
                opcode == 0x4A ||
                opcode == 0x4B;
        boolean waiting = getProcessor().getSleepState() == Hc11Cpu.STATE_WAITING;
        firePreAction(new ExecutionEvent(this));
        stopButton.setEnabled(true);
        goButton.setEnabled(false);
        stepButton.setEnabled(false);
        stepOverButton.setEnabled(false);
        toReturnButton.setEnabled(false);
        // A plain instruction outside Wait gets a single synchronous step pass on the event
        // thread, with no worker thread. The buttons are restored right away.
        if (!isCall && //not a call 
                !waiting               //and not in wait mode
                ) {
            try {
                simulator.step();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Simulation Halted\n" + ex.getMessage(), "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
            }
            stepButton.setEnabled(true);
            stepOverButton.setEnabled(true);
            stopButton.setEnabled(false);
            goButton.setEnabled(true);
            toReturnButton.setEnabled(true);
            setStopRequested(false);
            firePostAction(new ExecutionEvent(this));
            refreshDisplay();
            return;
        } else if (isCall) {//calculate the return address
            Disassembler disasm = new Disassembler();
            disasm.setMemory(memory);
            disasm.setRegisters(simulator.getRegisters());
            disasm.setPc(pc);
            disasm.disassemble();
            // stopAddress takes the disassembler's PC after it decodes the call. run() halts
            // before executing the instruction there, or earlier at a breakpoint.
            stopAddress = disasm.getPc();
        } else {
            // The processor is waiting, so run() steps until the sleep state is no longer
            // STATE_WAITING.
            stopAfterWait = true;
        }
        // stopAddress and stopAfterWait are written before start(), which makes them visible to
        // the worker thread.
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    void onStop(ActionEvent e) {
        // Only raises the flag; the worker finishes its current step and exits at its next loop
        // test.
        setStopRequested(true);
    }

    void onAddressEntered(ActionEvent e) {
        // Pressing Enter adds the breakpoint and clears the field for the next address, whereas
        // Add keeps the text; invalid input is ignored.
        if (addressField.isValueValid()) {
            addBreakpoint(addressField.getValue());
            addressField.setText("");
        }
    }

    void onStep(ActionEvent e) {
        if (!countField.isValueValid()) {
            return;
        }
        firePreAction(new ExecutionEvent(this));
        try {
            // All instructions run on the event thread, so the window does not repaint until the
            // call returns and Stop stays disabled. Any Throwable is shown as a halt dialog, and
            // listeners and display are updated either way.
            simulator.step(countField.getValue());
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(this, "Simulation Halted\n" + ex.getMessage(), "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
        }
        firePostAction(new ExecutionEvent(this));
        refreshDisplay();
    }

    void onDecimalToggled(ItemEvent e) {
        refreshDisplay();
    }

    void onToReturn(ActionEvent e) {
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        firePreAction(new ExecutionEvent(this));
        stepButton.setEnabled(false);
        stopButton.setEnabled(true);
        stepOverButton.setEnabled(false);
        toReturnButton.setEnabled(false);
        goButton.setEnabled(false);
        // All run fields are set before t.start(), so the worker thread sees them. inInterruptHandler is
        // fixed at start and lets opcode 0x0B count as a return.
        runToReturn = true;
        callDepth = 0;
        inInterruptHandler = simulator.getRegisters().isInterruptMask();
        t.start();
    }

    public void onMemoryErrorChanged(ActionEvent e) {
        // The combo box index goes straight to setErrorMode, so the order of memoryErrorOptions
        // defines the mode values; memory must already be set.
        memory.setErrorMode(memoryErrorBox.getSelectedIndex());
    }
}
