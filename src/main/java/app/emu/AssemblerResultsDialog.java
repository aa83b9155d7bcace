/*
 * Shows assembler output read-only in a scrolling text area and records whether the user chose to
 * load it. Callers build the dialog, show it, and read isLoaded() after it closes; only the Load
 * button sets that flag, and both buttons close the dialog by disposing it.
 */
package app.emu;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog that shows the assembler results with "Load" and "Cancel"
 * buttons. isLoaded() tells whether "Load" was pressed; the button is
 * disabled when the given error count is positive.
 */

public class AssemblerResultsDialog extends JDialog 
{
 private JPanel panel = new JPanel();
 private BorderLayout layout = new BorderLayout();
 private JScrollPane resultScroll = new JScrollPane();
 private JTextArea resultText = new JTextArea();
 private JLabel titleLabel = new JLabel();
 private JPanel buttonPanel = new JPanel();
 private JButton loadButton = new JButton();
 private JButton cancelButton = new JButton();
 /**
  * Set only by onLoad; Cancel and closing the window both leave it false.
  */
 private boolean loaded = false;
 public AssemblerResultsDialog (Frame owner, String title,
                                boolean modal)
 {
  super (owner,title,modal);
  try
  {
   setDefaultCloseOperation (DISPOSE_ON_CLOSE);
   initComponents();
   setSize (400,300);
  }
  catch (Exception ex)
  { ex.printStackTrace(); }
 }
 /**
  * initComponents overrides the false modal flag and the title passed here, always setting the
  * dialog modal with the simulator title.
  */
 public AssemblerResultsDialog()
 { this (new Frame(), "AssemblerResults", false); }
 /**
  * Always modal with a fixed title. When errors is positive the Load button is disabled, so
  * isLoaded() can then only return false.
  */
 public AssemblerResultsDialog (Frame owner, String text, 
                                int errors)
 {
  this (owner, "68HCS12 Simulator", true);
  resultText.setText(text);
  if (errors > 0)
   loadButton.setEnabled(false);
 }
 private void initComponents() throws Exception
 {
  panel.setLayout(layout);
  resultText.setEditable (false);
  // Overrides the constructor's modal and title arguments, so every instance ends up modal with
  // this title.
  setModal (true);
  setTitle ("68HCS12 Simulator");
  titleLabel.setText ("Assembler Results");
  loadButton.setText ("Load");
  loadButton.addActionListener
   (new ActionListener()
    {
     public void actionPerformed (ActionEvent ae)
     { onLoad (ae); }
    });
  cancelButton.setText ("Cancel");
  cancelButton.addActionListener
   (new ActionListener()
    {
     public void actionPerformed (ActionEvent ae)
     { onCancel (ae); }
    });
  getContentPane().add (panel);
  panel.add (resultScroll, BorderLayout.CENTER);
  panel.add (buttonPanel, BorderLayout.SOUTH);
  buttonPanel.add (loadButton);
  buttonPanel.add (cancelButton);
  panel.add (titleLabel,BorderLayout.NORTH);
  resultScroll.getViewport().add (resultText);
  
  // Keeps the label's current font size and only switches it to bold.
  titleLabel.setFont (new Font ("Dialog",Font.BOLD, 
                          titleLabel.getFont().getSize()));
 }
 private void onLoad(ActionEvent ae)
 {
  loaded = true;
  // The flag is set before dispose so that a caller resumed from a modal setVisible already sees
  // it.
  dispose();
 }
 public boolean isLoaded()
 { return loaded; }
 public void onCancel (ActionEvent ae)
 { dispose(); }
}
