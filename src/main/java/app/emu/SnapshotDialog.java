package app.emu;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  This dialog is used to create a snapshot for the 
 *   clipboard, or a log file. It asks for a message, then various
 *   checkboxes for what to include: time, registers, disassembly,
 *   memory. The memory allows up to two start/stop address pairs
 *   so that the most interesting areas can all be snapshotted.
 */
public class SnapshotDialog
    extends JFrame
{
    //controls
    private JTextField messageField = new JTextField ();
    private GridLayout gridLayout = new GridLayout ();
    private JLabel titleLabel = new JLabel ();
    private JPanel checkPanel = new JPanel ();
    private JPanel rangePanel = new JPanel ();
    private JPanel rangeWrapper = new JPanel ();
    private JPanel buttonPanel = new JPanel ();
    private FlowLayout checkLayout = new FlowLayout ();
    private JCheckBox showTimeBox = new JCheckBox ();
    private JCheckBox showRegistersBox = new JCheckBox ();
    private JCheckBox showInstructionBox = new JCheckBox ();
    private JCheckBox showMemory1Box = new JCheckBox ();
    private FlowLayout rangeLayout = new FlowLayout ();
    private NumericField range1Start = new NumericField ();
    private JLabel toLabel1 = new JLabel ();
    private NumericField range1End = new NumericField ();
    private JLabel toLabel2 = new JLabel ();
    private NumericField range2Start = new NumericField ();
    private NumericField range2End = new NumericField ();
    private JPanel range2Panel = new JPanel ();
    private FlowLayout range2Layout = new FlowLayout ();
    private JCheckBox showMemory2Box = new JCheckBox ();
    private FlowLayout buttonLayout = new FlowLayout ();
    private JButton copyButton = new JButton ();
    private JButton logButton = new JButton ();
    private Cpu simulator;
    private CpuRegisters registers;
    private Memory memory;

    /**
     * Builds the dialog's controls.
     */
    public SnapshotDialog ()
    {
        try
        {
            buildUi ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Construct all the UI components at one time.
     */
    void buildUi () throws Exception
    {
        messageField.setToolTipText ("This message is written as part of the snapshot");
        messageField.setText ("Snapshot Message");
        // There are six rows for the six components added to the content pane: title, message,
        // check boxes, range 1, the range 2 wrapper and the buttons. Adding a component needs
        // setRows changed.
        getContentPane ().setLayout (gridLayout);
        gridLayout.setColumns (1);
        gridLayout.setRows (6);
        titleLabel.setFont (new Font ("SansSerif", Font.BOLD, titleLabel.getFont ().getSize ()));
        titleLabel.setText ("Snapshot");
        setResizable (false);
        setTitle ("68HCS12 Simulator");
        checkPanel.setLayout (checkLayout);
        showTimeBox.setToolTipText ("Write the simulation time to snapshot");
        showTimeBox.setText ("Show Time");
        showRegistersBox.setToolTipText ("Write register contents to snapshot");
        showRegistersBox.setText ("Show Registers");
        showInstructionBox.setToolTipText ("Write the next instruction to snapshot");
        showInstructionBox.setText ("Show Next Instruction");
        showMemory1Box.setToolTipText ("Write first range of memory locations to snapshot");
        showMemory1Box.setText ("Show Memory, from");
        rangePanel.setLayout (rangeLayout);
        range1Start.setOpaque (true);
        range1Start.setRequestFocusEnabled (true);
        range1Start.setToolTipText ("");
        range1Start.setText ("0");
        range1Start.setColumns (5);
        // The range limits cover a 16-bit address space, 0 to FFFF.
        range1Start.setMaxValue (65535);
        range1Start.setDefaultBackground (Color.white);
        toLabel1.setText ("to");
        range1End.setDefaultBackground (Color.white);
        range1End.setMaxValue (65535);
        range1End.setColumns (5);
        range1End.setText ("3ff");
        range1End.setRequestFocusEnabled (true);
        range1End.setSelectionStart (3);
        range1End.setOpaque (true);
        toLabel2.setText ("to");
        range2Start.setDefaultBackground (Color.white);
        range2Start.setMaxValue (65535);
        range2Start.setColumns (5);
        range2Start.setText ("1000");
        range2Start.setRequestFocusEnabled (true);
        range2Start.setOpaque (true);
        range2End.setOpaque (true);
        range2End.setRequestFocusEnabled (true);
        range2End.setToolTipText ("");
        range2End.setText ("1100");
        range2End.setColumns (5);
        range2End.setMaxValue (65535);
        range2End.setDefaultBackground (Color.white);
        range2Panel.setLayout (range2Layout);
        showMemory2Box.setToolTipText ("Write second range of memory locations to snapshot");
        showMemory2Box.setText ("Show Memory, from");
        buttonPanel.setLayout (buttonLayout);
        copyButton.setToolTipText ("Click here to be able to paste snapshot into other applications");
        copyButton.setText ("Copy to Clipboard");
        copyButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                copyToClipboard ();
            }
        });
        logButton.setToolTipText ("Click here to write snapshot to log file");
        logButton.setText ("Write to Log");
        logButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                writeToLog ();
            }
        });
        getContentPane ().add (titleLabel, null);
        getContentPane ().add (messageField, null);
        getContentPane ().add (checkPanel, null);
        checkPanel.add (showTimeBox, null);
        checkPanel.add (showRegistersBox, null);
        checkPanel.add (showInstructionBox, null);
        getContentPane ().add (rangePanel, null);
        getContentPane ().add (rangeWrapper, null);
        getContentPane ().add (buttonPanel, null);
        rangePanel.add (showMemory1Box, null);
        rangePanel.add (range1Start, null);
        rangePanel.add (toLabel1, null);
        rangePanel.add (range1End, null);
        range2Panel.add (showMemory2Box, null);
        range2Panel.add (range2Start, null);
        range2Panel.add (toLabel2, null);
        range2Panel.add (range2End, null);
        rangeWrapper.add (range2Panel, null);
        buttonPanel.add (copyButton, null);
        buttonPanel.add (logButton, null);
    }

    /**
     * Return the current simulator
     */
     public Cpu getSimulator ()
     {
         return simulator;
     }

    /**
     * Set the simulator, and pick up its registers and
     * memory for the snapshot.
     *
     * @param newSim    the simulator to take snapshots of
     */
    public void setSimulator (Cpu newSim)
    {
        simulator = newSim;
        // Registers and memory are captured only here, so setSimulator must be called before a
        // snapshot is built. Until then registers and memory are null.
        registers = simulator.getRegisters ();
        memory = simulator.getBus ();
    }

    /**
     * Build one snapshot entry, as a multi-line string.
     */
    private String buildSnapshotText ()
    {
        // The platform line separator gives the log and clipboard text native line endings.
        String lineSeparator = System.getProperties ().getProperty ("line.separator");
        String blankLine = lineSeparator + lineSeparator;
        StringBuffer s = new StringBuffer ();

        //title message
        s.append (messageField.getText ());
        s.append (lineSeparator);

        //simulation time in seconds
        if (showTimeBox.isSelected ())
        {
            double t = getSimulator ().getClockTimer ().getElapsedTime ();
            s.append ("Time=");
            s.append (CharFormat.formatDecimal (t, 0, false) + "s");
            s.append (blankLine);
        }
        else
        {
            // Without the time line, this extra separator still leaves a blank line after the
            // message.
            s.append (lineSeparator);
        }

        //registers followed by a blank line
        if (showRegistersBox.isSelected ())
        {
            s.append ("A=");
            s.append (CharFormat.formatByte (registers.getA ()));
            s.append (" B=");
            s.append (CharFormat.formatByte (registers.getB ()));
            s.append (" (D=");
            s.append (CharFormat.formatWord (registers.getD ()));
            s.append (") X=");
            s.append (CharFormat.formatWord (registers.getX ()));
            s.append (" Y=");
            s.append (CharFormat.formatWord (registers.getY ()));
            s.append (" PC=");
            s.append (CharFormat.formatWord (registers.getPc ()));
            s.append (" SP=");
            s.append (CharFormat.formatWord (registers.getSp ()));
            s.append (" FLAGS=");
            s.append (registers.isStopDisable ()          ? "S" : "-");
            s.append (registers.isXMask ()       ? "X" : "-");
            s.append (registers.isHalfCarry ()       ? "H" : "-");
            s.append (registers.isInterruptMask ()           ? "I" : "-");
            s.append (registers.isNegative ()  ? "N" : "-");
            s.append (registers.isZero ()      ? "Z" : "-");
            s.append (registers.isOverflow ()      ? "V" : "-");
            s.append (registers.isCarry ()        ? "C" : "-");
            s.append (blankLine);
        }

        //disassembly, followed by a blank line
        if (showInstructionBox.isSelected ())
        {
            // A fresh Disassembler is pointed at the current PC, so it shows the instruction that
            // will run next.
            Disassembler dis = new Disassembler ();
            dis.setMemory (memory);
            dis.setRegisters (registers);
            dis.setPc (registers.getPc ());
            s.append (dis.disassembleLine ());
            s.append (blankLine);
        }

        //memory dump (range 1)
        if (showMemory1Box.isSelected () &&
            range1Start.isValueValid () &&
            range1End.isValueValid    ())
        {
            // The range is widened to whole 16-byte lines. Start rounds down to a multiple of 16,
            // and stop is the last byte of the end address's line. For 0 to 3ff that is lines 0000
            // to 03F0, 64 lines; for 1000 to 1100 it is 1000 to 1100, 17 lines. A range ending
            // below its start prints only the header. The whole range is left out unless the box
            // is ticked and both fields hold valid values.
            int start = range1Start.getValue () & 0xFFF0;
            int stop = (range1End.getValue () & 0xFFF0) + 15;

            // The header columns follow formatMemoryLine, including the extra space after byte 7.
            s.append ("Addr  0  1  2  3  4  5  6  7   8  9  A  B  C  D  E  F   '0123456789ABCDEF'");
            s.append (lineSeparator);
            for (int i = start; i < stop; i+=16)
            {
                s.append (formatMemoryLine (i));
                s.append (lineSeparator);
            }

            //a blank line after the range
            s.append (lineSeparator);
        }

        //memory dump (range 2)
        if (showMemory2Box.isSelected () &&
            range2Start.isValueValid () &&
            range2End.isValueValid    ())
        {
            // Same rounding and skipping rules as range 1.
            int start = range2Start.getValue () & 0xFFF0;
            int stop = (range2End.getValue () & 0xFFF0) + 15;

            s.append ("Addr  0  1  2  3  4  5  6  7   8  9  A  B  C  D  E  F   '0123456789ABCDEF'");
            s.append (lineSeparator);
            for (int i = start; i < stop; i+=16)
            {
                s.append (formatMemoryLine (i));
                s.append (lineSeparator);
            }

            //a blank line after the range
            s.append (lineSeparator);
        }

        //return the collected string, to be copied to the
        // clipboard or written to the log file
        return s.toString ();
    }

    /**
     * Copy the snapshot content to the clipboard, ready
     * for other applications to paste as a text object.
     */
    private void copyToClipboard ()
    {
        Clipboard systemClipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
        StringSelection selection = new StringSelection (buildSnapshotText ());
        // The StringSelection is also its own ClipboardOwner, so no other object is told when the
        // contents are replaced.
        systemClipboard.setContents (selection, selection);
    }

    /**
     * Write another snapshot to the log file. Bracket it in a
     * set of stars to show the difference from other log file contents.
     */
    private void writeToLog ()
    {
        Cpu.logger.println ("*****Snapshot*****");
        // The snapshot is written with print, not println, because every path through
        // buildSnapshotText ends with a line separator.
        Cpu.logger.print (buildSnapshotText ());
        Cpu.logger.println ("*****End of Snapshot*****");
        // Flushed so the snapshot is written out straight away.
        Cpu.logger.flush ();
    }

    /**
     * Formats an address and the 16 bytes that start there, as
     * a single line of the memory dump.
     *
     * @param  base    base address to format
     * @return         string with the address, 16 hex bytes and their ascii chars
     */
    private String formatMemoryLine (int base)
    {
        StringBuffer s = new StringBuffer (
            CharFormat.formatWord (base));
        StringBuffer ascii = new StringBuffer ();
        Integer value;

        s.append ("  ");
        for (int j=0; j < 8; j++)
        {
            // peek may return null. That byte is formatted by formatByte and shown as
            // a space in the text column.
            value = memory.peek (base + j);
            s.append (CharFormat.formatByte (value));
            s.append (' ');
            if (value != null)
            {
                // byteValue is signed, so bytes 80-FF become chars above '~' and show as spaces.
                // Only 20-7E print as themselves.
                char ch = (char) value.byteValue ();
                if (ch >= ' ' && ch <= '~') ascii.append (ch);
                else ascii.append (' ');
            }
            else
            {
                ascii.append (' ');
            }
        }
        // An extra space separates the two groups of eight bytes.
        s.append (" ");
        for (int j=8; j < 16; j++)
        {
            value = memory.peek (base + j);
            s.append (CharFormat.formatByte (value));
            s.append (' ');
            if (value != null)
            {
                char ch = (char) value.byteValue ();
                if (ch >= ' ' && ch <= '~') ascii.append (ch);
                else ascii.append (' ');
            }
            else
            {
                ascii.append (' ');
            }
        }
        // The printable characters collected in ascii form the text column.
        s.append (" |");
        s.append (ascii);
        s.append ('|');

        return s.toString ();
    }
}
