package app.emu;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/** A ValueField is a JTextField that is tied to a value (setValue(), getValue()).
 * The text is parsed for a valid value whenever the document changes, and
 * property changes are fired for "value" and "validValue".
 * If the entered value is out of the specified range or invalid the field will be
 * drawn with the invalidColor background.
 */

public class ValueField extends JTextField {
	private Color defaultBackground, invalidColor = Color.red;
	private double minimum, maximum, value;
	private transient PropertyChangeSupport changeSupport;
	private boolean validValue;
	private String pendingText = "";
	private Document document;
	private double scale = 1.0, offset = 0.0;

public ValueField() {
	super();
	try {
		listenToDocument();
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}
public Color getDefaultBackground() 
{
   // If never set, the background in use at the first call is captured and kept.
   if (defaultBackground == null) 
      defaultBackground = getBackground();
   return defaultBackground;
}
public void setDefaultBackground(Color d) { defaultBackground = d; }
public Color getInvalidColor() { return invalidColor; }
public void setInvalidColor(Color c) {invalidColor = c;}
public double getMinimum() { return minimum; }
public void setMinimum(double d) {minimum = d;}
public double getMaximum() { return maximum; }
public void setMaximum(double d) {maximum = d;}
/**
 *@return double An optional offset for the value field.
 *  The stored value will be parsed value * scale + offset.
 */
public double getOffset() 
{
  return offset;
}
public double getScale() 
{
  return scale;
}
public double getValue() {
	// Pending text is applied through setText, which re-parses through the document listener
	// before value is returned.
	if (!pendingText.equals("")) {
		setText(pendingText);
		pendingText = "";
	}
	return value;
}
public synchronized void removePropertyChangeListener(PropertyChangeListener l)
{
  super.removePropertyChangeListener(l);
  // changeSupport is transient and has no initializer, so every method creates it on first use.
  // Listeners are registered with both the component and changeSupport; "value" and "validValue"
  // events come only from changeSupport.
  if (changeSupport == null) changeSupport = new PropertyChangeSupport(this);
  changeSupport.removePropertyChangeListener(l);
}
public synchronized void addPropertyChangeListener(PropertyChangeListener l)
{
  super.addPropertyChangeListener(l);
  if (changeSupport == null) changeSupport = new PropertyChangeSupport(this);
  changeSupport.addPropertyChangeListener(l);
}
public boolean isValidValue() 
{
   return validValue;
}
/**
 * @param newValue The new value.
 */
public void setValue(double newValue) 
{
    double oldValue = value;
    value = newValue;
    if (changeSupport == null) changeSupport = new PropertyChangeSupport(this);
    // PropertyChangeSupport sends no event when the old and new values are equal.
    changeSupport.firePropertyChange("value",new Double(oldValue),new Double(value));
}
public void setValidValue(boolean b) 
{
   boolean oldValue = validValue;
   validValue = b;
   if (changeSupport == null) changeSupport = new PropertyChangeSupport(this);
   changeSupport.firePropertyChange("validValue",new Boolean(oldValue),new Boolean(validValue));
}
/** Parse the current text to get the value.  If the text is OK, set the value and
 * notify all the listeners. */
void parseText()
{
   String s = getText().trim();
   try
   {
       // Empty text, or a suffix with no number such as "k", is invalid.
       if (s.length() == 0) throw new NumberFormatException("");
       //extract the scale multiplier
       double scaleMult = 1.0;
       // One trailing suffix scales the number: "4.7k" gives 4700 and "10m" gives 0.01. Lowercase
       // 'm' is milli, uppercase 'M' is mega.
       switch (s.charAt(s.length()-1))
       {
          case 'k' : scaleMult = 1e3; break;
          case 'M' : scaleMult = 1e6; break;
          case 'm' : scaleMult = 1e-3; break;
          case 'u' : scaleMult = 1e-6; break;
          case 'n' : scaleMult = 1e-9; break;
       }
       if (scaleMult != 1.0) s = s.substring(0, s.length()-1);
       if (s.length() == 0) throw new NumberFormatException("");
       // The range check applies after the suffix but before scale and offset, and only when
       // minimum < maximum. The default 0 and 0 therefore accept any number. The stored value is
       // d*scale+offset: "2" with scale 10 and offset 1 stores 21.
       double d = Double.valueOf(s).doubleValue()*scaleMult;
       //check for correct min and max

       if (getMinimum() < getMaximum()) 
          if (d < getMinimum() || d > getMaximum()) throw new NumberFormatException("");
       //parse worked
       setValue(d*getScale()+getOffset());
       // The background is set before validValue fires, so listeners see the final colour.
       setBackground(getDefaultBackground());

       setValidValue(true);
   }
   catch (Exception e)
   {
       // The normal colour is captured before the first invalid one replaces it.
       getDefaultBackground();
       setBackground(getInvalidColor());
       setValidValue(false);
   }

}
private void listenToDocument () throws Exception
{
    //start listening to the new document
    document = getDocument();
    // Every edit re-parses. setText over existing text removes and then inserts, so validValue can
    // be false briefly in between.
    document.addDocumentListener(new DocumentListener()
    {
        public void changedUpdate(DocumentEvent e) {parseText();}
        public void insertUpdate(DocumentEvent e) 
        {
           parseText();
        }
        public void removeUpdate(DocumentEvent e) {parseText();}
    });
}
/**
 * set the scale that a parsed value is multiplied by.
 *@param newValue A scale value multiplier.
 */
public void setScale(double newValue)
{
  scale = newValue;
}

/**
 * set the offset to be added to a parsed value after scaling.
 *@param newValue The offset.
 */
public void setOffset(double newValue)
{
  offset = newValue;
}

}
