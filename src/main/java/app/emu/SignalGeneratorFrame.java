/*
 * Generates a square wave or a pulse train on one port T input bit of a ClockTimerModule. buildUi
 * lays out the mode radio buttons, the port selector, the Enable box, and a CardLayout holding one
 * card per mode; the mode buttons flip between the cards. The simulator calls onTick with the
 * clock timer on each tick. That method compares elapsed time with nextTransition, sets or clears
 * the selected bit, and schedules the next edge from the current field values. lastTime,
 * nextTransition and highPhase keep the waveform's position between ticks.
 */
package app.emu;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SignalGeneratorFrame
  extends JFrame
{
  private BorderLayout borderLayout = new BorderLayout();
  private JPanel controlPanel = new JPanel();
  private FlowLayout controlLayout = new FlowLayout();
  private JRadioButton squareWaveButton = new JRadioButton();
  private JRadioButton pulseButton = new JRadioButton();
  private ButtonGroup modeGroup = new ButtonGroup();
  private JLabel portLabel = new JLabel();
  /**
   * The selected index of this list is used in onTick as the bit number within the port T inputs.
   */
  private String[] portItems =
    { "0", "1", "2", "3", "4", "5", "6", "7" };
  private JComboBox portCombo = new JComboBox(portItems);
  private JCheckBox enableBox = new JCheckBox();
  private JPanel cardPanel = new JPanel();
  private CardLayout cardLayout = new CardLayout();
  private JPanel squarePanel = new JPanel();
  private JPanel pulsePanel = new JPanel();
  private GridBagLayout squareLayout = new GridBagLayout();
  private GridBagLayout pulseLayout = new GridBagLayout();
  private JLabel frequencyLabel = new JLabel();
  private JLabel frequencyRangeLabel = new JLabel();
  private JLabel dutyCycleLabel = new JLabel();
  private JLabel dutyRangeLabel = new JLabel();
  private ValueField frequencyField = new ValueField();
  private ValueField dutyCycleField = new ValueField();
  private JLabel pulseWidthLabel = new JLabel();
  private JLabel pulseWidthRangeLabel = new JLabel();
  private JLabel pulseRateLabel = new JLabel();
  private JLabel pulseRateNoteLabel = new JLabel();
  private JRadioButton positivePulseButton = new JRadioButton();
  private ValueField pulseWidthField = new ValueField();
  private ValueField pulseRateField = new ValueField();
  private JRadioButton negativePulseButton = new JRadioButton();
  private ButtonGroup pulseGroup = new ButtonGroup();
  private JLabel titleLabel = new JLabel();

  
  /**
   * Elapsed time of the last enabled tick; a tick at the same or an earlier time is treated as a
   * reset.
   */
  private double lastTime = 0.0D;
  /**
   * Absolute elapsed time at which the next level change is due.
   */
  private double nextTransition = 0.0D;
  /**
   * True when the edge at nextTransition starts the first phase: the high part of a square wave,
   * or the pulse itself.
   */
  private boolean highPhase = true;
  
  public SignalGeneratorFrame()
  {
    try {
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  void buildUi() throws Exception {
    getContentPane().setLayout(this.borderLayout);
    this.controlPanel.setLayout(this.controlLayout);
    this.squareWaveButton.setToolTipText("Generate square wave");
    // Square wave is the mode selected at start, which matches the square card being added to
    // cardPanel first and therefore shown first.
    this.squareWaveButton.setSelected(true);
    this.squareWaveButton.setText("Square Wave");
    this.squareWaveButton.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        SignalGeneratorFrame.this.onSquareSelected(e);
      }
    });
    this.pulseButton.setToolTipText("Generate pulse train");
    this.pulseButton.setText("Pulse");
    this.pulseButton.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        SignalGeneratorFrame.this.onPulseSelected(e);
      }
    });
    this.portLabel.setLabelFor(this.portCombo);
    this.portLabel.setText("Port");
    this.enableBox.setToolTipText("Check here to enable the generator");
    this.enableBox.setText("Enable");
    this.cardPanel.setLayout(this.cardLayout);
    this.squarePanel.setLayout(this.squareLayout);
    this.pulsePanel.setLayout(this.pulseLayout);
    this.frequencyLabel.setText("Frequency (Hz)");
    this.frequencyRangeLabel.setText("Frequency range is 1Hz to 5MHz");
    this.dutyCycleLabel.setText("Duty Cycle %");
    this.dutyRangeLabel.setText("Duty cycle range is 1% to 99%");
    // Defaults are a 1 Hz wave with 50% duty cycle; each field is bounded to the range its label
    // states.
    this.frequencyField.setText("1");
    this.frequencyField.setColumns(15);
    this.frequencyField.setMaximum(5000000.0D);
    this.frequencyField.setMinimum(1.0D);
    this.dutyCycleField.setText("50");
    

    this.dutyCycleField.setColumns(15);
    this.dutyCycleField.setMaximum(99.0D);
    this.dutyCycleField.setMinimum(1.0D);
    this.pulseWidthLabel.setText("Pulse Width (sec)");
    this.pulseWidthRangeLabel.setText("Pulse width range is 100ns to 1sec");
    this.pulseRateLabel.setText("Pulse Rate (Hz)");
    this.pulseRateNoteLabel.setText("Rate is limited by pulse width");
    this.positivePulseButton.setSelected(true);
    this.positivePulseButton.setText("Postive Pulse");
    this.pulseWidthField.setText("1e-4");
    this.pulseWidthField.setColumns(15);
    this.pulseWidthField.setMaximum(1.0D);
    this.pulseWidthField.setMinimum(1.0E-7D);
    // The value is set along with the text so that onTick and the rate limit have a width before
    // anything is typed.
    this.pulseWidthField.setValue(1.0E-4D);
    // Keeps the rate field's maximum tied to the current width through onPulseWidthChanged.
    this.pulseWidthField.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        SignalGeneratorFrame.this.onPulseWidthChanged(e);
      }
    });
    this.pulseRateField.setText("1000");
    this.pulseRateField.setColumns(15);
    this.pulseRateField.setMaximum(1000.0D);
    this.pulseRateField.setMinimum(1.0D);
    // 1000 Hz is within the limit for the default width, since 0.99 / 1e-4 = 9900 Hz and the cap
    // is 1000 Hz.
    this.pulseRateField.setValue(1000.0D);
    this.negativePulseButton.setText("Negative Pulse");
    this.titleLabel.setFont(new Font("Dialog", Font.BOLD, this.titleLabel.getFont().getSize()));
    
    this.titleLabel.setText("Signal Generator");
    setResizable(false);
    setTitle("68HCS12 Simulator");
    this.portCombo.setToolTipText("Generator connects to a single port T pin");
    getContentPane().add(this.controlPanel, "South");
    this.controlPanel.add(this.squareWaveButton, null);
    this.controlPanel.add(this.pulseButton, null);
    // The group makes the two mode buttons exclusive, so selecting one deselects the other and
    // fires change events on both.
    this.modeGroup.add(this.pulseButton);
    this.modeGroup.add(this.squareWaveButton);
    this.controlPanel.add(this.portLabel, null);
    this.controlPanel.add(this.portCombo, null);
    this.controlPanel.add(this.enableBox, null);
    getContentPane().add(this.cardPanel, "Center");
    // The square card is added first and the pulse card last; the first() and last() calls in the
    // mode handlers depend on this order.
    this.cardPanel.add(this.squarePanel, "jPanelSquare");
    this.squarePanel.add(this.frequencyLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    


    this.squarePanel.add(this.frequencyRangeLabel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    


    this.squarePanel.add(this.dutyCycleLabel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    



    this.squarePanel.add(this.dutyRangeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    




    this.squarePanel.add(this.frequencyField, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    




    this.squarePanel.add(this.dutyCycleField, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    




    this.cardPanel.add(this.pulsePanel, "jPanelPulse");
    this.pulsePanel.add(this.pulseWidthLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    


    this.pulsePanel.add(this.pulseWidthRangeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    





    this.pulsePanel.add(this.pulseRateLabel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    


    this.pulsePanel.add(this.pulseRateNoteLabel, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    





    this.pulsePanel.add(this.positivePulseButton, new GridBagConstraints(0, 4, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    




    this.pulsePanel.add(this.pulseWidthField, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    






    this.pulsePanel.add(this.pulseRateField, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    




    this.pulsePanel.add(this.negativePulseButton, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    


    getContentPane().add(this.titleLabel, "North");
    // Groups the polarity buttons so that exactly one of them stays selected, starting with
    // positive.
    this.pulseGroup.add(this.positivePulseButton);
    this.pulseGroup.add(this.negativePulseButton);
  }
  
  /**
   * A ChangeListener also fires for rollover and press changes, so the isSelected check lets only
   * the selected button switch the card.
   */
  void onSquareSelected(ChangeEvent e) {
    if (this.squareWaveButton.isSelected()) {
      this.cardLayout.first(this.cardPanel);
    }
  }
  
  void onPulseSelected(ChangeEvent e) {
    if (this.pulseButton.isSelected()) {
      this.cardLayout.last(this.cardPanel);
    }
  }
  
  void onPulseWidthChanged(PropertyChangeEvent e)
  {
    // The rate is limited to 0.99 / width, at most the 1000 Hz of buildUi: the period is then at
    // least width / 0.99, so the pulse fills at most 99% of it and the gap stays positive. Example:
    // width 2e-3 s allows 495 Hz. Setting the text again checks the rate typed against the new
    // maximum. This runs on every property change of the width field, not only on value changes.
    this.pulseRateField.setMaximum(Math.min(1000.0D, 0.99D / this.pulseWidthField.getValue()));
    this.pulseRateField.setText(this.pulseRateField.getText());
  }
  
  /**
   * Called per simulator tick. At most one transition happens per call, so if a phase is shorter
   * than the tick, nextTransition falls behind and later ticks catch up one phase at a time.
   */
  public void onTick(ClockTimerModule clockTimer)
  {
    // While disabled, nothing changes, not even lastTime; after it is enabled again, an old
    // nextTransition is caught up one phase per tick.
    if (!this.enableBox.isSelected()) {
      return;
    }
    // Compared directly with the phase lengths below, which come from Hz and seconds fields, so
    // this is used as seconds.
    double t = clockTimer.getElapsedTime();
    boolean on;
    // Time went backwards (simulator reset): restart the waveform
    if (t <= this.lastTime) {
      // On the first enabled tick lastTime is 0 and nextTransition is 0, so any t of 0 or more
      // fires an edge at once.
      this.nextTransition = t;
      this.highPhase = true;
    }
    if (t >= this.nextTransition) {
      if (this.highPhase) {
        if (this.squareWaveButton.isSelected()) {
          // The high part lasts duty / frequency / 100; for example 25% at 1000 Hz gives 25 / 1000
          // / 100 = 0.00025 s.
          this.nextTransition += this.dutyCycleField.getValue() / this.frequencyField.getValue() / 100.0D;
          on = true;
        } else {
          this.nextTransition += this.pulseWidthField.getValue();
          // A positive pulse drives the bit high during the pulse, and a negative pulse drives it
          // low.
          on = this.positivePulseButton.isSelected();
        }
      } else if (this.squareWaveButton.isSelected()) {
        // The low part takes the rest of the period: 75 / 1000 / 100 = 0.00075 s, so both parts
        // add up to the 1 ms period.
        this.nextTransition += (100.0D - this.dutyCycleField.getValue()) / this.frequencyField.getValue() / 100.0D;
        on = false;
      } else {
        // The gap is the period minus the pulse; for example rate 1000 Hz and width 1e-4 s give
        // 0.001 - 0.0001 = 0.0009 s.
        this.nextTransition += 1.0D / this.pulseRateField.getValue() - this.pulseWidthField.getValue();
        on = !this.positivePulseButton.isSelected();
      }
      // Phases alternate on every edge, whatever the mode, so switching modes carries on from the
      // current phase.
      this.highPhase = (!this.highPhase);
      if (on) {
        // OR sets only the chosen bit; index 3 gives the mask 0x08, and the other inputs are left
        // alone.
        clockTimer.setPortTInputs(clockTimer.getPortTInputs() | (1 << this.portCombo.getSelectedIndex()));
      } else {
        // The shift binds tighter than ^, so the mask is the complement of the bit (index 3 gives
        // 0xFFFFFFF7), and the AND clears only that bit.
        clockTimer.setPortTInputs(clockTimer.getPortTInputs() & (1 << this.portCombo.getSelectedIndex() ^ 0xFFFFFFFF));
      }
    }
    // Updated on each enabled tick, whether or not an edge fired, so the next call can detect time
    // moving backwards.
    this.lastTime = t;
  }
}
