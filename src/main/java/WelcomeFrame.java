import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import app.emu.*;

/**
 * Window shown at start while the "initialized" setting is "F". Closing it, by OK or by the
 * window's close button, stores "T" so later starts do not show it.
 */
public class WelcomeFrame extends JFrame
{
	private JPanel contentPanel = new JPanel ();
	private BorderLayout layout = new BorderLayout ();
	private JTextArea welcomeText = new JTextArea ();
	private JPanel buttonPanel = new JPanel ();
	private JButton okButton = new JButton ();

	/**
	 * Construct the window
	 */
	public WelcomeFrame ()
	{
		try {
			setDefaultCloseOperation (DISPOSE_ON_CLOSE);
			buildUI ();
			pack ();
			setLocationRelativeTo (null);
		}
		catch (Exception e) {e.printStackTrace(); }
	}

	/**
	 * Build GUI components
	 */
	private void buildUI () throws Exception
	{
		contentPanel.setLayout (layout);
		setTitle ("68HCS12 Simulator");
		welcomeText.setEditable (false);
		welcomeText.setOpaque (false);
		welcomeText.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
		welcomeText.setText ("Welcome to the 68HCS12 Simulator.\n\n"
			+ "By default it starts as a DP256 with an 8 MHz crystal. To choose another part,\n"
			+ "the Student or Mini-DBug12 configuration, the Dragon-12 board or the\n"
			+ "crystal, use Tools > Configure > Defaults...\n\n"
			+ "Help > Simulator Help... describes each window.");
		okButton.setText ("OK");
		okButton.addActionListener (new java.awt.event.ActionListener () {public void actionPerformed (ActionEvent e){onOk (e);}});
		addWindowListener (new WindowAdapter () {public void windowClosing (WindowEvent e){onClose ();}});
		buttonPanel.add (okButton);
		contentPanel.add (welcomeText, BorderLayout.CENTER);
		contentPanel.add (buttonPanel, BorderLayout.SOUTH);
		getContentPane ().add (contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Called when the window is closed: it is not shown at later starts
	 */
	void onClose ()
	{
		Settings.getInstance ().setProperty ("initialized", "T");
	}

	/**
	 * Called when the user presses OK
	 */
	void onOk (ActionEvent e)
	{
		onClose ();
		dispose ();
	}
}
