package app.emu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Terminal window for the SCI link. Typed keys become the pending input character, bytes given to
 * sendByte are drawn on the TerminalScreen, and the Turbo and Binary Display boxes set flags read
 * by callers.
 */
public class TerminalFrame extends JFrame {

	/*********************************************************** */
	/* MEMBER DATA */
	/*********************************************************** */

	// GUI
	private BorderLayout borderLayout = new BorderLayout();
	private JPanel topPanel = new JPanel();
	private GridBagLayout topLayout = new GridBagLayout();
	private JLabel titleLabel = new JLabel();
	private JLabel inputLabel = new JLabel();
	private JButton clearButton = new JButton();
	private JCheckBox binaryCheckBox = new JCheckBox();
	private JCheckBox turboCheckBox = new JCheckBox();
	private TerminalScreen terminalScreen = new TerminalScreen();

	// Input
	private int inputChar = -1;

	// PropertyChangeListeners
	private transient PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

	// Output
	private int outputByte = -1;

	// Control
	private boolean turboMode = false;
	private boolean binaryMode = false;
	private JLabel bitRateLabel = new JLabel();

	// Use this when *clearing* the input character
	private final Runnable clearInputRunnable = new Runnable() {
		// Run by readInputChar once the pending character has been read; the cursor comes back so the
		// next key can be typed.
		public void run() {
			inputLabel.setText("Input character (none)");
			terminalScreen.setCursorEnabled(true);
		}
	};

	// Writes the last output byte to the terminal screen
	// (as hex digits when in binary mode):
	private final Runnable sendByteRunnable = new Runnable() {
		public void run() {
			// Write the byte as two hex characters:
			if (binaryMode) {
				// e.g. outputByte 0x3C gives high 3 and low 12, written as "3C" followed by two
				// spaces. Only the low eight bits show, so -1 appears as "FF".
				int high = (outputByte & 0xF0) >> 4;
				terminalScreen.writeChar((high > 9) ? (high - 10 + 'A') : (high + '0'));
				int low = (outputByte & 0x0F);
				terminalScreen.writeChar((low > 9) ? (low - 10 + 'A') : (low + '0'));
				terminalScreen.writeChar(' ');
				terminalScreen.writeChar(' ');
			} // Write the character value:
			else {
				terminalScreen.writeChar(outputByte);
			}
		}
	};

	/*********************************************************** */
	/* CONSTRUCTION */
	/*********************************************************** */

	// Initialize the components
	public TerminalFrame() {
		// A failure while building the GUI is only printed; the frame is still created, possibly
		// half laid out.
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*********************************************************** */
	/* SCI INTERFACE */
	/*********************************************************** */

	// Show the bit rate:
	public void setBitRate(int bitRate) {
		// e.g. 9600 shows "9600 bits/second".
		bitRateLabel.setText((new StringBuffer()).append(Integer.toString(bitRate)).append(" bits/second").toString());
	}

	/*********************************************************** */
	/* GUI INITIALIZATION */
	/*********************************************************** */

	void buildLayout() throws Exception {
		getContentPane().setLayout(borderLayout);
		setSize(426, 240);
		topPanel.setLayout(topLayout);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
		titleLabel.setText("SCI Terminal Emulator");
		inputLabel.setToolTipText("The character appearing here is being transmitted to the SCI interface");
		inputLabel.setText("Input Character (none)");
		clearButton.setText("Clear");
		clearButton.setToolTipText("Clear the display");
		clearButton.setMnemonic('C');
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onClear(e);
			}
		});
		binaryCheckBox.setText("Binary Display");
		binaryCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onBinaryToggled(e);
			}
		});
		binaryCheckBox.setToolTipText("Display values in hexadecimal rather than ASCII characters");
		binaryCheckBox.setMnemonic('B');
		turboCheckBox.setText("Turbo");
		turboCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onTurboToggled(e);
			}
		});
		turboCheckBox.setToolTipText("Interface runs instantly rather than at baud rate");
		turboCheckBox.setMnemonic('T');
		terminalScreen.setBackground(Color.white);
		setResizable(false);
		bitRateLabel.setToolTipText("");
		getContentPane().add(topPanel, BorderLayout.NORTH);
		// Row 0 holds title, input label and Clear; row 1 holds bit rate, Binary and Turbo, in
		// columns 1 to 3.
		topPanel.add(titleLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(5, 0, 5, 5), 0, 0));
		topPanel.add(inputLabel,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(5, 5, 5, 5), 0, 0));
		topPanel.add(clearButton,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(5, 5, 0, 5), 0, 0));
		topPanel.add(binaryCheckBox,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 15, 0, 15), 0, 0));
		topPanel.add(turboCheckBox,
				new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		topPanel.add(bitRateLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(terminalScreen, BorderLayout.CENTER);

		// Keys are taken only while the terminal screen has focus.
		terminalScreen.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				onKeyTyped(e);
			}
		});
	}

	/*********************************************************** */
	/* ENTIRE GETTERS AND SETTERS */
	/*********************************************************** */

	// Read the byte indicated by the input character
	// and clear the display of that character
	public int readInputChar() {
		try {
			// Label and cursor are reset on the event thread. invokeAndWait makes the caller wait
			// until that is done. Any exception is dropped and the character is still returned.
			if (EventQueue.isDispatchThread()) {
				clearInputRunnable.run();
			} else {
				SwingUtilities.invokeAndWait(clearInputRunnable);
			}
		} catch (Exception e) {
		}
		// inputChar is not reset here, so every call returns the last typed character until a new
		// key arrives. Before the first key it returns -1.
		return inputChar;
	}

	// Set the value of the input character:
	private void setInputChar(int c) {
		int oldInputChar = inputChar;
		inputChar = c;
		inputLabel.setText(
				(new StringBuffer()).append("Input Character ").append(CharFormat.formatByte(inputChar)).toString());

		// The cursor stays off while a character waits to be read.
		terminalScreen.setCursorEnabled(false);

		// The old value is always given as -1, so an event fires even when the same character is
		// typed twice in a row. A char is never -1, so listeners see every key.
		propertySupport.firePropertyChange("characterIn", -1, inputChar);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		super.removePropertyChangeListener(l);
		propertySupport.removePropertyChangeListener(l);
	}

	/**
	 * Listeners are kept in both the frame's own support and propertySupport. Only propertySupport
	 * carries "characterIn" and "turbo", so add and remove must stay paired.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		super.addPropertyChangeListener(l);
		propertySupport.addPropertyChangeListener(l);
	}

	/*********************************************************** */
	/* READ ONLY GETTERS AND SETTERS */
	/*********************************************************** */

	// Returns the byte that is intended to be displayed on the terminal
	public int getOutputByte() {
		// -1 until the first sendByte.
		return outputByte;
	}

	// Character to be read by the terminal
	public void sendByte(int b) {
		// Stored before drawing because sendByteRunnable reads the field instead of taking a
		// parameter. Off the event thread the call blocks until the byte is drawn, and errors are
		// dropped.
		outputByte = b;
		try {
			if (EventQueue.isDispatchThread()) {
				sendByteRunnable.run();
			} else {
				SwingUtilities.invokeAndWait(sendByteRunnable);
			}
		} catch (Exception e) {
		}
	}

	/*********************************************************** */
	/* CONTROL LINE FIELDS AND METHODS */
	/*********************************************************** */

	// Turbo determines whether characters are sent instantaneously
	// or at the baud rate:
	public boolean isTurbo() {
		return turboMode;
	}

	private void setTurbo(boolean b) {
		boolean oldTurbo = turboMode;
		turboMode = b;
		// An event fires only when the flag actually changes, since firePropertyChange ignores
		// equal old and new values.
		propertySupport.firePropertyChange("turbo", new Boolean(oldTurbo), new Boolean(turboMode));
	}

	public boolean isBinaryMode() {
		return binaryMode;
	}

	private void setBinaryMode(boolean b) {
		// Only bytes written later use the new mode; text already on screen stays as drawn.
		binaryMode = b;
	}

	/*********************************************************** */
	/* EVENTS */
	/*********************************************************** */

	void onKeyTyped(KeyEvent e) {
		// Read the typed character:
		char c = e.getKeyChar();

		// Convert the ENTER key to a "carriage return"
		//	if not ctrl-enter
		if (c == '\n' && (e.getModifiers() & InputEvent.CTRL_MASK) == 0)
			c = '\r';

		// Consumed so the screen does not handle the key itself. With Ctrl held, '\n' is passed on
		// unchanged.
		e.consume();
		setInputChar(c);
	}

	/**
	 * 26 is written straight to the screen, not through sendByte. outputByte is left unchanged,
	 * and the code is not shown as hex in binary mode.
	 */
	void onClear(ActionEvent e) {
		// Clear the display by sending the ASCII value 26:
		// (converting that value to the "clear" command)
		terminalScreen.writeChar(26);
	}

	void onBinaryToggled(ItemEvent e) {
		setBinaryMode(binaryCheckBox.isSelected());
	}

	void onTurboToggled(ItemEvent e) {
		setTurbo(turboCheckBox.isSelected());
	}
}
