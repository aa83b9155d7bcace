/*
 * Shows an eight-line window of disassembled code, or assembler source where the simulator has it,
 * starting from a chosen address, and lets the user scroll and click lines to toggle breakpoints.
 * Addresses are found by disassembling forward: addressList holds the address of each line reached
 * so far from startAddress, and lineOffset selects which entry is the top row. refreshLines walks
 * the eight rows in order, and each updateLine records the address after its own line, so the list
 * grows only as far as the view has scrolled. setMemory and setSimulatorPanel must both be called
 * before any refresh, because every row uses the disassembler and the panel's breakpoint and
 * source tables. Memory edits reach the view through onMemoryChanged, which either rebuilds the
 * list or just redraws.
 */
package app.emu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CodeViewerFrame extends JFrame
{
	private BorderLayout borderLayout = new BorderLayout ();
	private JPanel northPanel = new JPanel ();
	private FlowLayout northLayout = new FlowLayout ();
	private JPanel eastPanel = new JPanel ();
	private GridBagLayout eastLayout = new GridBagLayout ();
	private JPanel centerPanel = new JPanel ();
	private GridLayout centerLayout = new GridLayout ();
	private JPanel southPanel = new JPanel ();
	private GridLayout southLayout = new GridLayout ();
	private JLabel line0Label = new JLabel ();
	private JLabel line1Label = new JLabel ();
	private JLabel line2Label = new JLabel ();
	private JLabel line3Label = new JLabel ();
	private JLabel line4Label = new JLabel ();
	private JLabel line5Label = new JLabel ();
	private JLabel line6Label = new JLabel ();
	private JLabel line7Label = new JLabel ();
	private JLabel codeViewerLabel = new JLabel ();
	private JLabel addressLabel = new JLabel ();
	private NumericField addressField = new NumericField ();
	private JButton setStartButton = new JButton ();
	private JButton pageUpButton = new JButton ();
	private JButton lineUpButton = new JButton ();
	private JButton lineDownButton = new JButton ();
	private JButton pageDownButton = new JButton ();
	private JLabel breakpointHintLabel = new JLabel ();
	private JCheckBox decimalCheckBox = new JCheckBox ();
	private JLabel spacerLabel = new JLabel ();
	private JCheckBox viewSourceCheckBox = new JCheckBox ();

	private Memory memory;
	/**
	 * Address held in addressList entry 0; onMemoryChanged also uses it as the lower bound of the
	 * region that forces a rebuild.
	 */
	private int startAddress;
	/**
	 * Index into addressList of the line shown in the top row; the up handlers clamp it at zero.
	 */
	private int lineOffset;
	/**
	 * Raw list of Integer, where entry i is the address of the i-th instruction counted from
	 * startAddress; it stays null until the first onSetStart, and refreshLines and onMemoryChanged
	 * check for that.
	 */
	private ArrayList addressList;
	/**
	 * Shared disassembler whose pc each updateLine moves, so rows must be decoded in order.
	 */
	private Disassembler listing;
	private SimulatorPanel simulatorPanel;

	/**
	 * Construct the frame
	 */
	public CodeViewerFrame ()
	{
		// Setup errors are printed rather than thrown, so the frame is still created.
		try {
			initComponents ();
		}
		catch (Exception e) {e.printStackTrace (); }
	}

	/**
	 * Initialize GUI components.
	 */
	private void initComponents () throws Exception
	{
		getContentPane ().setLayout (borderLayout);
		centerPanel.setLayout (centerLayout);
		eastPanel.setLayout (eastLayout);
		centerLayout.setColumns (1);
		// Eight rows match the eight line labels and the step of 8 used by paging and
		// onMemoryChanged.
		centerLayout.setRows (8);
		setResizable (false);
		setTitle ("68HCS12 Simulator");
		codeViewerLabel.setFont (new java.awt.Font ("Dialog", Font.BOLD, codeViewerLabel.getFont ().getSize ()));
		codeViewerLabel.setHorizontalAlignment (SwingConstants.LEFT);
		codeViewerLabel.setText ("Code Viewer");
		addressLabel.setHorizontalAlignment (SwingConstants.RIGHT);
		addressLabel.setText ("Address");
		addressField.setToolTipText ("Starting address or label to display");
		addressField.setText ("2000");
		addressField.setColumns (6);
		// Caps addresses at the 16-bit range, shown with four digits.
		addressField.setMaxValue (65535);
		addressField.setDigits (4);
		// Losing focus, pressing Enter and the field's validity property change all route to the
		// handlers at the end of the class.
		addressField.addFocusListener (new java.awt.event.FocusAdapter () {public void focusLost (FocusEvent e) {onAddressFocusLost (e);}});
		addressField.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onAddressEntered (e);}});
		addressField.addPropertyChangeListener (new java.beans.PropertyChangeListener () {public void propertyChange (PropertyChangeEvent e) { onPropertyChanged (e);}});
		setStartButton.setToolTipText ("");
		setStartButton.setMnemonic('S');
		setStartButton.setText ("Set Start");
		setStartButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onSetStart (e);}});
		pageUpButton.setFont (new java.awt.Font ("Dialog", Font.BOLD, pageUpButton.getFont ().getSize ()));
		pageUpButton.setMaximumSize (new Dimension (23, 25));
		pageUpButton.setToolTipText ("View up one screenful");
		pageUpButton.setMargin (new Insets (2, 5, 2, 5));
		pageUpButton.setText ("^");
		pageUpButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onPageUp (e);}});
		lineUpButton.setFont (new java.awt.Font ("Dialog", Font.PLAIN, lineUpButton.getFont ().getSize ()));
		lineUpButton.setToolTipText ("View up one line");
		lineUpButton.setMargin (new Insets (2, 5, 2, 5));
		lineUpButton.setSelected (false);
		lineUpButton.setText ("^");
		lineUpButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onLineUp (e);}});
		lineDownButton.setMaximumSize (new Dimension (41, 25));
		lineDownButton.setToolTipText ("View down one line");
		lineDownButton.setMargin (new Insets (2, 5, 2, 5));
		lineDownButton.setText ("v");
		lineDownButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e) {onLineDown (e);}});
		pageDownButton.setFont (new java.awt.Font ("Dialog", Font.BOLD, pageDownButton.getFont ().getSize ()));
		pageDownButton.setToolTipText ("View down one screenful");
		pageDownButton.setMargin (new Insets (2, 5, 2, 5));
		pageDownButton.setText ("v");
		pageDownButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e) {onPageDown (e);}});
		southLayout.setColumns (2);
		southLayout.setRows (2);
		southLayout.setVgap (0);
		breakpointHintLabel.setText ("Red=breakpoint set, click to set/reset");
		decimalCheckBox.setMaximumSize (new Dimension (113, 23));
		decimalCheckBox.setToolTipText ("Values are decimal instead of hexadecimal");
		decimalCheckBox.setMnemonic('D');
		decimalCheckBox.setText ("Decimal Operands");
		decimalCheckBox.addItemListener (new java.awt.event.ItemListener () {public void itemStateChanged (ItemEvent e) {onDecimalToggled (e);}});
		spacerLabel.setRequestFocusEnabled (true);
		spacerLabel.setText (" ");
		viewSourceCheckBox.setToolTipText ("View source code rather than disassembled source, if available");
		viewSourceCheckBox.setMnemonic('V');
		viewSourceCheckBox.setText ("View Source");
		viewSourceCheckBox.addItemListener (new java.awt.event.ItemListener () {public void itemStateChanged (ItemEvent e) {onSourceToggled (e);}});
		// Each row label passes its fixed row number, 0 to 7, so toggleBreakpoint can find the
		// row's address.
		line0Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 0);}});
		line1Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 1);}});
		line2Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 2);}});
		line3Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 3);}});
		line4Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 4);}});
		line5Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 5);}});
		line6Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 6);}});
		line7Label.addMouseListener (new java.awt.event.MouseAdapter () {public void mouseClicked (MouseEvent e) { toggleBreakpoint (e, 7);}});

		// A fixed-width font keeps characters in the same columns from row to row.
		Font font = new Font ("Monospaced", Font.PLAIN, line0Label.getFont ().getSize ());
		line0Label.setFont (font);
		line0Label.setToolTipText ("Click on line to set/reset breakpoint");
		line1Label.setFont (font);
		line2Label.setFont (font);
		line3Label.setFont (font);
		line4Label.setFont (font);
		line5Label.setFont (font);
		line6Label.setFont (font);
		line7Label.setFont (font);
		getContentPane ().add (eastPanel, BorderLayout.EAST);
		// "?" marks rows that have not been filled yet because no refresh has run.
		line0Label.setText ("?");
		line1Label.setText ("?");
		line2Label.setText ("?");
		line3Label.setText ("?");
		line4Label.setText ("?");
		line5Label.setText ("?");
		line6Label.setText ("?");
		line7Label.setText ("?");
		centerPanel.setBackground (Color.white);
		southPanel.setLayout (southLayout);
		getContentPane ().add (centerPanel, BorderLayout.CENTER);
		centerPanel.add (line0Label);
		centerPanel.add (line1Label);
		centerPanel.add (line2Label);
		centerPanel.add (line3Label);
		centerPanel.add (line4Label);
		centerPanel.add (line5Label);
		centerPanel.add (line6Label);
		centerPanel.add (line7Label);
		northPanel.setLayout (northLayout);
		getContentPane ().add (northPanel, BorderLayout.NORTH);
		northPanel.add (codeViewerLabel);
		northPanel.add (addressLabel);
		northPanel.add (addressField);
		northPanel.add (setStartButton, null);
		getContentPane ().add (southPanel, BorderLayout.SOUTH);
		eastPanel.add (pageDownButton, new GridBagConstraints (0, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (0, 0, 0, 0), 0, 0));
		southPanel.add (breakpointHintLabel, null);
		southPanel.add (spacerLabel, null);
		southPanel.add (decimalCheckBox, null);
		southPanel.add (viewSourceCheckBox, null);
		eastPanel.add (lineUpButton, new GridBagConstraints (0, 1, 1, 1, 0.0d, 1.0d, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));
		eastPanel.add (lineDownButton, new GridBagConstraints (0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));
		eastPanel.add (pageUpButton, new GridBagConstraints (0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));
	}

	public Memory getMemory ()
	{
		return (memory);
	}

	public void setMemory (Memory memory)
	{
		// A fresh disassembler is built for each new memory, so decoding always reads the memory
		// just set.
		this.memory = memory;
		listing = new Disassembler ();
		listing.setPlain (true);
		listing.setMemory (memory);
	}

	/**
	 * Toggle breakpoint on a line.
	 */
	void toggleBreakpoint (MouseEvent e, int line)
	{
		JLabel label;

		// The clicked row is recoloured to match the new breakpoint state.
		label = (JLabel) e.getComponent ();
		// The row number is reused to hold that row's address, entry lineOffset+line; for example,
		// with lineOffset 3, row 2 reads entry 5.
		line = ((Integer) addressList.get (lineOffset + line)).intValue ();
		// Breakpoints are keyed by address in the simulator panel, so a toggle survives scrolling,
		// and updateLine recolours rows from the same table.
		if (simulatorPanel.hasBreakpoint (line)) {
			simulatorPanel.removeBreakpoint (line);
			label.setForeground (Color.black);
		}
		else {
			simulatorPanel.addBreakpoint (line);
			label.setForeground (Color.red);
		}
	}

	/**
	 * Update a line in the view.
	 */
	private void updateLine (int addressIndex, JLabel label)
	{
		String disassembly;
		String text;
		Object entry;
		int pc;
		boolean breakpoint;

		entry = addressList.get (addressIndex);
		if (entry == null) {
			label.setText ("I am lost!");
			return;
		}
		pc = ((Integer) entry).intValue ();
		breakpoint = simulatorPanel.hasBreakpoint (pc);
		// Decoding starts at this row's address, and disassembleLine then leaves the listing's pc
		// at the next instruction.
		listing.setPc (pc);
		label.setForeground (breakpoint ? Color.red : Color.black);
		text = null;
		// Source lines are looked up by address and prefixed with the formatted address; when an
		// address has no source, the row falls back to disassembly.
		if (viewSourceCheckBox.isSelected ()) {
			text = (String) simulatorPanel.getSimulator ().getSourceLines ().get (new Integer (pc));
			if (text != null)
				text = CharFormat.formatWord (pc) + " " + text;
		}
		// Disassembly runs even when source text is shown, because it is what advances the pc that
		// becomes the next row's address.
		disassembly = listing.disassembleLine ();
		label.setText (text != null ? text : disassembly);
		// When this row is the last known entry, the next address is appended; otherwise the
		// stored entry is overwritten, so a change in instruction lengths corrects the following
		// entries. For example, index 4 with a list of size 5 appends index 5.
		if (addressIndex + 1 == addressList.size ())
			addressList.add (new Integer (listing.getPc ()));
		else
			addressList.set (addressIndex + 1, new Integer (listing.getPc ()));
	}

	/**
	 * Called when Set Start is pressed.
	 */
	void onSetStart (ActionEvent e)
	{
		// Reset everything.
		startAddress = addressField.getValue ();
		// All earlier addresses are dropped: the list restarts with only the start address and
		// grows again as refreshLines decodes.
		lineOffset = 0;
		addressList = new ArrayList ();
		addressList.add (new Integer (startAddress));
		refreshLines ();
	}

	/**
	 * User pressed Page Up.
	 */
	void onPageUp (ActionEvent e)
	{
		if (lineOffset == 0)
			return;
		// For example, at offset 5, 5-8 gives -3, which is clamped to 0, so the top row shows the
		// start address again.
		lineOffset -= 8;
		if (lineOffset < 0)
			lineOffset = 0;
		refreshLines();
	}

	/**
	 * User pressed Line Up.
	 */
	void onLineUp (ActionEvent e)
	{
		// Nothing can be shown above the start address, since the list only reaches forward from
		// it.
		if (lineOffset == 0)
			return;
		--lineOffset;
		refreshLines();
	}

	/**
	 * User presses Line Down
	 */
	void onLineDown (ActionEvent e)
	{
		// No upper bound is needed, because the new bottom row's index is the entry the previous
		// refresh appended.
		++lineOffset;
		refreshLines();
	}

	/**
	 * User presses Page Down
	 */
	void onPageDown (ActionEvent e)
	{
		// This works because the previous refresh left exactly index lineOffset+8 in the list. For
		// example, offset 0 shows entries 0–7 and appends 8; after paging, entry 8 is the top row
		// and 9–15 are appended in turn.
		lineOffset += 8;
		refreshLines();
	}

	/**
	 * User toggles show operands in decimal
	 */
	void onDecimalToggled (ItemEvent e)
	{
		// The decimal flag only changes disassembler output, so the current rows are redrawn.
		listing.setDecimal (decimalCheckBox.isSelected ());
		refresh ();
	}

	/**
	 * User toggles viewing source code
	 */
	void onSourceToggled (ItemEvent e)
	{
		// Decimal operands are disabled while source is viewed, because source rows show the
		// stored text rather than disassembler output.
		decimalCheckBox.setEnabled (!viewSourceCheckBox.isSelected ());
		refresh ();
	}

	/**
	 * Refresh the displayed lines. The region being
	 * displayed will not change.
	 */
	public void refreshLines ()
	{
		// Ignore if not initialized
		if (addressList == null)
			return;
		// Rows must be updated top to bottom, since each call stores the address the next call
		// reads.
		updateLine (lineOffset, line0Label);
		updateLine (lineOffset + 1, line1Label);
		updateLine (lineOffset + 2, line2Label);
		updateLine (lineOffset + 3, line3Label);
		updateLine (lineOffset + 4, line4Label);
		updateLine (lineOffset + 5, line5Label);
		updateLine (lineOffset + 6, line6Label);
		updateLine (lineOffset + 7, line7Label);
	}

	/**
	 * Refresh the display even if it hasn't been
	 * set up.
	 */
	public void refresh ()
	{
		// On first use, the list is built from the address in the field.
		if (addressList == null)
			onSetStart (null);
		refreshLines ();
	}

	/**
	 * Update program space with this event
	 */
	public void onMemoryChanged (MemoryEvent evt)
	{
		if (addressList == null)
			return;
		// If the change starts above the top row and reaches at least startAddress, earlier
		// instruction boundaries may have shifted, so the list is rebuilt. Otherwise, a change
		// overlapping the eight shown lines, from the top entry up to entry lineOffset+8, only
		// triggers a redraw.
		if (evt.getStartAddress () < ((Integer) addressList.get (lineOffset)).intValue ()
		  && evt.getEndAddress () >= startAddress) {
			// The current top-row address becomes the new start at offset 0, so the view stays put
			// but scroll history is lost.
			startAddress = ((Integer) addressList.get (lineOffset)).intValue ();
			lineOffset = 0;
			addressList = new ArrayList ();
			addressList.add (new Integer (startAddress));
			refreshLines ();
		}
		else if (evt.getStartAddress () < ((Integer) addressList.get (lineOffset + 8)).intValue ()
		  && evt.getEndAddress () >= ((Integer) addressList.get (lineOffset)).intValue ())
			refreshLines ();
	}

	public SimulatorPanel getSimulatorPanel ()
	{
		return (simulatorPanel);
	}

	public void setSimulatorPanel (SimulatorPanel simulatorPanel)
	{
		this.simulatorPanel = simulatorPanel;
		// Lets the address field resolve labels. The simulatorPanel argument must be non-null.
		addressField.setSymbols (simulatorPanel.getSimulator ().getSymbols ());
	}

	/**
	 * Property changed in address field.
	 */
	void onPropertyChanged (PropertyChangeEvent e)
	{
		// Set Start is enabled only while the field reports a valid value.
		if (e.getPropertyName ().equals ("validValue"))
			setStartButton.setEnabled (addressField.isValueValid ());
	}

	/**
	 * User pressed ENTER while editing address text.
	 */
	void onAddressEntered (ActionEvent e)
	{
		// Enter jumps to the typed address only when it is valid; invalid text leaves the view
		// unchanged.
		if (addressField.isValueValid ())
			onSetStart (e);
	}

	/**
	 * The address field lost focus.
	 */
	public void onAddressFocusLost (FocusEvent e)
	{
		// Leaving the field also jumps to a valid address; the null event is fine because
		// onSetStart does not use it.
		if (addressField.isValueValid ())
			onSetStart (null);
	}

}
