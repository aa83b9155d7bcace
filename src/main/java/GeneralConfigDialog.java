import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.MathContext;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.emu.*;

/**
 * Dialog for the configuration the simulator is built from: the part (CPU), the DP256 options
 * (Options, Dragon) and the crystal (Crystal). OK stores them in the settings and requests a
 * restart; Cancel or closing the window stores nothing.
 */
public class GeneralConfigDialog extends JDialog
{
	private JPanel contentPanel = new JPanel ();
	private GridLayout layout = new GridLayout (0, 2);
	private JLabel partLabel = new JLabel ();
	private JComboBox<String> partBox = new JComboBox<String> (new String[] {"DP256", "C32", "C128"});
	private JLabel optionsLabel = new JLabel ();
	private JComboBox<String> optionsBox = new JComboBox<String> (new String[] {"None", "Student", "Mini-DBug12"});
	private JLabel dragonLabel = new JLabel ();
	private JCheckBox dragonBox = new JCheckBox ();
	private JLabel crystalLabel = new JLabel ();
	private ValueField crystalField = new ValueField ();
	private JButton okButton = new JButton ();
	private JButton cancelButton = new JButton ();
	private boolean restartRequested = false;

	/**
	 * Construct the dialog
	 */
	public GeneralConfigDialog (Frame frame, String title, boolean modal)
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
		Settings settings = Settings.getInstance ();
		contentPanel.setLayout (layout);
		setResizable (false);
		partLabel.setText ("Part");
		// As the reader: 0 is DP256, 1 is C32 and any other value C128.
		int part = Integer.parseInt (settings.getProperty ("CPU", "0"));
		partBox.setSelectedIndex (part == 0 || part == 1 ? part : 2);
		partBox.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onPartChanged ();}});
		optionsLabel.setText ("Options (DP256)");
		// 1 is student, 2 is mini-dbug12, anything else none.
		int options = Integer.parseInt (settings.getProperty ("Options", "0"));
		optionsBox.setSelectedIndex (options == 1 || options == 2 ? options : 0);
		dragonLabel.setText ("Dragon-12 board (DP256)");
		dragonBox.setSelected (Integer.parseInt (settings.getProperty ("Dragon", "0")) == 1);
		crystalLabel.setText ("Crystal Frequency");
		crystalField.setBackground (Color.white);
		crystalField.setToolTipText ("Crystal frequency in Hertz, such as 8e6 or 8M");
		crystalField.setColumns (12);
		crystalField.setDefaultBackground (Color.white);
		crystalField.setText (CharFormat.formatDecimal (Double.parseDouble (settings.getProperty ("Crystal", "8e6")), 6, true));
		okButton.setText ("OK");
		okButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onOk (e);}});
		cancelButton.setText ("Cancel");
		cancelButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onCancel (e);}});
		contentPanel.add (partLabel);
		contentPanel.add (partBox);
		contentPanel.add (optionsLabel);
		contentPanel.add (optionsBox);
		contentPanel.add (dragonLabel);
		contentPanel.add (dragonBox);
		contentPanel.add (crystalLabel);
		contentPanel.add (crystalField);
		contentPanel.add (okButton);
		contentPanel.add (cancelButton);
		getContentPane ().add (contentPanel, BorderLayout.CENTER);
		onPartChanged ();
	}

	/**
	 * The options and the Dragon-12 board apply to the DP256 only, so they are offered only for it
	 */
	void onPartChanged ()
	{
		boolean dp256 = partBox.getSelectedIndex () == 0;
		optionsBox.setEnabled (dp256);
		dragonBox.setEnabled (dp256);
	}

	/**
	 * True once OK has stored the settings; the caller then rebuilds the simulator from them.
	 */
	public boolean isRestartRequested ()
	{
		return (restartRequested);
	}

	/**
	 * Called when the user cancels the dialog
	 */
	void onCancel (ActionEvent e)
	{
		dispose ();
	}

	/**
	 * Called when the user presses OK. A crystal that does not parse (the field is then red)
	 * keeps the dialog open with nothing stored.
	 */
	void onOk (ActionEvent e)
	{
		if (!crystalField.isValidValue ())
			return;
		Settings settings = Settings.getInstance ();
		settings.setProperty ("CPU", Integer.toString (partBox.getSelectedIndex ()));
		settings.setProperty ("Options", Integer.toString (optionsBox.getSelectedIndex ()));
		settings.setProperty ("Dragon", dragonBox.isSelected () ? "1" : "0");
		// Plain decimal, "8M" is stored as 8000000; rounding to 12 digits drops the binary noise
		// of entries such as "3.6864M".
		settings.setProperty ("Crystal", new BigDecimal (crystalField.getValue ()).round (new MathContext (12)).stripTrailingZeros ().toPlainString ());
		restartRequested = true;
		dispose ();
	}
}
