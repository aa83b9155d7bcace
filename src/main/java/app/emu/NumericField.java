package app.emu;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/** Input fields that allow only numeric input. */
public class NumericField extends JTextField {
	private Color defaultBackground;
	private Color errorColor = Color.red;
	private int minValue;
	private int maxValue;
	private int digits;
	private HashMap symbols;
	private int value;
	transient private PropertyChangeSupport changeSupport;
	private boolean valid;
	private String pendingText = "";
	private Document document;
	
	/** Creates a new NumericField. */	
	public NumericField() {
		try {
			installListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Returns the background color of the field when the value is valid. */
	public Color getDefaultBackground() {
		if (defaultBackground == null)
			defaultBackground = getBackground();
		return defaultBackground;
	}
	
	/** Sets the background color of the field when the text is valid. */
	public void setDefaultBackground(Color color) {
		defaultBackground = color;
	}
	
	/** Returns the background color of the field when the value is invalid. */
	public Color getErrorColor() {
		return errorColor;
	}
	
	/** Sets the background color of the field when the value is not acceptable. */
	public void setErrorColor(Color value) {
		errorColor = value;
	}
	
	/** Gets the minimum valid value for the field. */
	public int getMinValue() {
		return minValue;
	}
	
	/** Sets the minimum valid value for the field. */
	public void setMinValue(int value) {
		minValue = value;
	}
	
	/** Gets the maximum valid value for the field.  */
	public int getMaxValue() {
		return maxValue;
	}
	
	/** Sets the maximum valid value for the field.  */
	public void setMaxValue(int value) {
		maxValue = value;
	}
	
	/** Gets the number of hexadecimal digits the field should display. */
	public int getDigits() {
		return digits;
	}
	
	/** Sets the number of hexadecimal digits the field should display. */
	public void setDigits(int value) {
		digits = value;
	}
	
	/** Gets the mapping from symbolic names to values for the field. */
	public HashMap getSymbols() {
		return symbols;
	}
	
	/** Sets the mapping from symbolic names to values for the field. */
	public void setSymbols(HashMap value) {
		symbols = value;
	}
	
	/** Gets the current value of the field. */
	public int getValue() {
		// Swing does not allow a document to change during its own listener notification, so the
		// hex text for a matched symbol is applied here. setText then parses it again.
		if (!pendingText.equals("")) {
			setText(pendingText);
			pendingText = "";
		}
		return value;
	}
		
	/** Updates the value of the field.  Called by the text input parser. */
	private void setValue(int value) {
		int oldValue = this.value;
		this.value = value;
		// The support object is created by whichever method needs it first.
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.firePropertyChange("value", new Integer(oldValue), new Integer(value));
	}
	
	/** Updates the value of the field from non-interactive sources. */
	public void showValue(int value) {
		// With no digit count, the value is shown as unpadded hex.
		if (getDigits() > 0)
			setText(CharFormat.format(value, getDigits()));
		else
			setText(Integer.toString(value, 16));
	}

	/** Removes a listener being notified when the field value changes.  */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		super.removePropertyChangeListener(listener);
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.removePropertyChangeListener(listener);
	}

	/** Adds a listener to be notified when the field value changes. */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		// Listeners are registered with both the component's own support and this one. Only this
		// one fires "value" and "validValue".
		super.addPropertyChangeListener(listener);
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(listener);
	}
	
	/** True if the field text input is valid. */
	public boolean isValueValid() {
		return valid;
	}
	
	/** Updates whether the field value is valid. */
	public void setValid(boolean value) {
		boolean oldValue = valid;
		valid = value;
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.firePropertyChange("validValue", new Boolean(oldValue), 
				new Boolean(valid));
	}
	
	/** Validates the field text input and triggers change events. */
	void parseInput() {
		try {
			String text = getText();
			pendingText = "";
			text = text.trim();
			if (text.length() == 0)
				throw new NumberFormatException("");
			int inputValue;
			// Symbol keys must be lowercase and map to Integer values. Unknown words fall through
			// to hex parsing, so "ff" is read as a number unless it is a symbol.
			if (Character.isLetter(text.charAt(0)) & symbols != null) {
				Object symbolValue = symbols.get(text.toLowerCase());
				if (symbolValue != null) {
					setValue(((Integer)symbolValue).intValue());
					setValid(true);
					setBackground(getDefaultBackground());
					// Set after the events, so a listener's getValue does not change the text
					// while the document is still notifying.
					pendingText = Integer.toString(((Integer)symbolValue).intValue(), 16);
					return;
				}
			}
			// A leading '+' or '-' selects decimal; anything else is read as hex.
			if (text.charAt(0) == '+')
				inputValue = Integer.parseInt(text.substring(1), 10);
			else if (text.charAt(0) == '-') {
				inputValue = Integer.parseInt(text, 10);
				// Negative input is truncated to two's complement, so "-1" becomes 0xff at width 2
				// or 0xffff at width 4. Other widths keep the negative int.
				switch (digits) {
				case 2:
					inputValue &= 0xff;
					break;
				case 4:
					inputValue &= 0xffff;
					break;
				}
			} else
				inputValue = Integer.parseInt(text, 16);
			// The range check runs after truncation and only when minValue < maxValue. With both at
			// 0, any value passes.
			if (getMinValue() < getMaxValue() 
					&& (inputValue < getMinValue() || inputValue > getMaxValue()))
				throw new NumberFormatException("");
			setValue(inputValue);
			setValid(true);
			setBackground(getDefaultBackground());
		} catch (NumberFormatException e) {
			// On failure the previous value is kept. The normal colour is captured before the first
			// error colour replaces it.
			getDefaultBackground();
			setValid(false);
			setBackground(getErrorColor());
		}
	}

	// Installs a document listener for parsing when the field changes.
	private void installListener() throws Exception {
		document = this.getDocument();
		// Every insert, remove or attribute change parses the whole text again.
		document.addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				parseInput();
			}
			public void insertUpdate(DocumentEvent e) {
				parseInput();
			}
			public void removeUpdate(DocumentEvent e) {
				parseInput();
			}
		});
	}
}
