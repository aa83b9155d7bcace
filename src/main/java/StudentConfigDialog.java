import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.emu.*;

/**
 * Dialog for the values a student part starts with: the stack pointer (StudentSP), the clock
 * (StudentSYNR, StudentREFDV) and the SCI0 baud divisor (StudentSC0BD). The fields show hex; the
 * settings hold decimal, and the student part reads them at its next reset.
 */
public class StudentConfigDialog extends JDialog
{
	private JPanel contentPanel = new JPanel ();
	private GridLayout layout = new GridLayout (0, 2);
	private JLabel spLabel = new JLabel ();
	private NumericField spField = new NumericField ();
	private JLabel synrLabel = new JLabel ();
	private NumericField synrField = new NumericField ();
	private JLabel refdvLabel = new JLabel ();
	private NumericField refdvField = new NumericField ();
	private JLabel baudLabel = new JLabel ();
	private NumericField baudField = new NumericField ();
	private JButton okButton = new JButton ();
	private JButton cancelButton = new JButton ();

	/**
	 * Construct the dialog
	 */
	public StudentConfigDialog (Frame frame, String title, boolean modal)
	{
		super (frame, title, modal);
		try {
			setDefaultCloseOperation (DISPOSE_ON_CLOSE);
			buildUI ();
			pack ();
		}
		catch (Exception e) {e.printStackTrace(); }
	}

	/**
	 * Build GUI components, showing the saved settings with the defaults their readers use
	 */
	private void buildUI () throws Exception
	{
		contentPanel.setLayout (layout);
		setResizable (false);
		spLabel.setText ("Stack Pointer (hex)");
		synrLabel.setText ("SYNR (hex)");
		refdvLabel.setText ("REFDV (hex)");
		baudLabel.setText ("SCI0 Baud Divisor (hex)");
		// The limits are the register widths: 16 bits, 6 bits, 4 bits and 13 bits.
		initField (spField, 4, 0xffff, "StudentSP", "8192");
		initField (synrField, 2, 0x3f, "StudentSYNR", "2");
		initField (refdvField, 2, 0xf, "StudentREFDV", "0");
		initField (baudField, 4, 0x1fff, "StudentSC0BD", "256");
		okButton.setText ("OK");
		okButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onOk (e);}});
		cancelButton.setText ("Cancel");
		cancelButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onCancel (e);}});
		contentPanel.add (spLabel);
		contentPanel.add (spField);
		contentPanel.add (synrLabel);
		contentPanel.add (synrField);
		contentPanel.add (refdvLabel);
		contentPanel.add (refdvField);
		contentPanel.add (baudLabel);
		contentPanel.add (baudField);
		contentPanel.add (okButton);
		contentPanel.add (cancelButton);
		getContentPane ().add (contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Set up one field and show the saved value of key in it
	 */
	private void initField (NumericField field, int digits, int maximum, String key, String defaultValue)
	{
		field.setColumns (digits + 2);
		field.setDigits (digits);
		field.setMaxValue (maximum);
		field.setDefaultBackground (Color.white);
		field.setToolTipText ("Hexadecimal; a leading + enters decimal");
		field.showValue (Integer.parseInt (Settings.getInstance ().getProperty (key, defaultValue)));
	}

	/**
	 * Called when the user cancels the dialog
	 */
	void onCancel (ActionEvent e)
	{
		dispose ();
	}

	/**
	 * Called when the user presses OK. A field that does not parse (it is then red) keeps the
	 * dialog open with nothing stored.
	 */
	void onOk (ActionEvent e)
	{
		if (!spField.isValueValid () || !synrField.isValueValid () || !refdvField.isValueValid () || !baudField.isValueValid ())
			return;
		Settings settings = Settings.getInstance ();
		settings.setProperty ("StudentSP", Integer.toString (spField.getValue ()));
		settings.setProperty ("StudentSYNR", Integer.toString (synrField.getValue ()));
		settings.setProperty ("StudentREFDV", Integer.toString (refdvField.getValue ()));
		settings.setProperty ("StudentSC0BD", Integer.toString (baudField.getValue ()));
		dispose ();
	}
}
