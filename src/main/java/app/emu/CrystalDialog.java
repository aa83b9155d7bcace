package app.emu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog for the crystal clock. Callers pass and read back periods, while the field shows the
 * frequency in hertz.
 */
public class CrystalDialog extends JDialog
{
	private JPanel contentPanel = new JPanel ();
	private JLabel crystalLabel = new JLabel ();
	private ValueField frequencyField = new ValueField ();
	private GridBagLayout layout = new GridBagLayout ();
	private JLabel busLabel = new JLabel ();
	private JButton okButton = new JButton ();
	private JButton cancelButton = new JButton ();
	/**
	 * Cancel leaves it at the value from setPeriods.
	 */
	private double crystalPeriod;

	/**
	 * Construct the dialog
	 */
	public CrystalDialog (Frame frame, String title, boolean modal)
	{
		super (frame, title, modal);
		try {
			buildUI ();
			pack();
		}
		catch (Exception e) {e.printStackTrace(); }
	}

	public CrystalDialog ()
	{
		this (null, "", false);
	}

	/**
	 * Build GUI components
	 */
	private void buildUI () throws Exception
	{
		contentPanel.setLayout (layout);
		// This overrides the modal argument, so even the no-argument constructor gives a modal
		// dialog.
		setModal (true);
		setResizable (false);
		setTitle ("68HCS12 Simulator");
		crystalLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.BOLD, crystalLabel.getFont ().getSize ()));
		crystalLabel.setText ("Crystal Frequency");
		frequencyField.setBackground (Color.white);
		frequencyField.setToolTipText ("Crystal frequency in Hertz");
		frequencyField.setText ("4e6");
		frequencyField.setColumns (12);
		frequencyField.setDefaultBackground (Color.white);
		// Placeholder text, replaced by setPeriods.
		busLabel.setText ("jLabel2");
		okButton.setText ("OK");
		okButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onOk (e);}});
		cancelButton.setText ("Cancel");
		cancelButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onCancel (e);}});
		contentPanel.add (crystalLabel, new GridBagConstraints (0, 0, 2, 1, 0.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));
		contentPanel.add (frequencyField, new GridBagConstraints (0, 1, 2, 1, 0.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));
		contentPanel.add (busLabel, new GridBagConstraints (0, 2, 2, 1, 0.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));
		contentPanel.add (okButton, new GridBagConstraints (0, 3, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (0, 0, 0, 0), 0, 0));
		contentPanel.add (cancelButton, new GridBagConstraints (1, 3, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (0, 0, 0, 0), 0, 0));
		getContentPane ().add (contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Called to set the crystal and bus clock periods; the form
	 * displays them as frequencies.
	 */
	public void setPeriods (double period, double busPeriod)
	{
		// A period of 2.5e-7 is shown as 4e6. A zero period gives an
		// infinite double rather than an exception.
		frequencyField.setText (CharFormat.formatDecimal (1.0d / period, 6, true));
		busLabel.setText ("(Bus frequency is currently " + CharFormat.formatDecimal (1.0d / busPeriod, 6, false) + "Hz)");
		// The period is stored unchanged, not the displayed frequency.
		crystalPeriod = period;
	}

	/**
	 * Return the crystal clock period (reciprocal of the frequency)
	 */
	public double getCrystalPeriod ()
	{
		return (crystalPeriod);
	}

	/**
	 * Called when the user cancels the dialog
	 */
	void onCancel (ActionEvent e)
	{
		dispose ();
	}

	/**
	 * Called when the user presses OK
	 */
	void onOk (ActionEvent e)
	{
		// Converts the entered hertz back to a period, e.g. 8e6 gives 1.25e-7. A zero entry gives
		// an infinite period.
		crystalPeriod = 1.0d / frequencyField.getValue ();
		dispose ();
	}
}
