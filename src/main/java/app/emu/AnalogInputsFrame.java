/*
 * Shows eight channels, PAD7 down to PAD0, and keeps them in step with an AtdConverter. Each
 * channel has a slider holding a raw sample from 0 to 1023 and a text field showing the same value
 * in volts from 0 to 5. Moving a slider writes its raw value to the converter and rewrites the
 * field. Pressing Enter in a field rounds the volts to a raw value, writes it and moves the
 * slider, whose change event then rewrites the field again. refreshFields goes the other way,
 * reading each channel back into its field only, and all of these paths need setAnalogPorts to
 * have been called first.
 */
package app.emu;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
* Creates 8 sliders/textboxes for controlling
* the analog inputs to the AD
*/
public class AnalogInputsFrame extends JFrame {

	/**
	 * The title and the "volts" heading sit in row 0 above the slider and field columns, and the
	 * eight PAD labels sit in column 0.
	 */
	private JLabel analogTitle = new JLabel();
	private JLabel voltsLabel = new JLabel();
	private JLabel pad7Label = new JLabel();
	private JLabel pad6Label = new JLabel();
	private JLabel pad5Label = new JLabel();
	private JLabel pad4Label = new JLabel();
	private JLabel pad3Label = new JLabel();
	private JLabel pad2Label = new JLabel();
	private JLabel pad1Label = new JLabel();
	private JLabel pad0Label = new JLabel();
	/**
	 * Sliders hold the raw sample for each channel; buildLayout gives them the range 0 to 1023, so
	 * one step is 5/1023 volts, about 0.00489 V.
	 */
	private JSlider pad0Slider = new JSlider();
	private JSlider pad1Slider = new JSlider();
	private JSlider pad2Slider = new JSlider();
	private JSlider pad3Slider = new JSlider();
	private JSlider pad4Slider = new JSlider();
	private JSlider pad5Slider = new JSlider();
	private JSlider pad6Slider = new JSlider();
	private JSlider pad7Slider = new JSlider();
	/**
	 * Fields show each channel in volts, and their listeners react only to the action event a text
	 * field fires when Enter is pressed, not to each keystroke.
	 */
	private ValueField pad0Field = new ValueField();
	private ValueField pad1Field = new ValueField();
	private ValueField pad2Field = new ValueField();
	private ValueField pad3Field = new ValueField();
	private ValueField pad4Field = new ValueField();
	private ValueField pad5Field = new ValueField();
	private ValueField pad6Field = new ValueField();
	private ValueField pad7Field = new ValueField();
	private GridBagLayout layout = new GridBagLayout();
	/**
	 * Stays null until setAnalogPorts is called, and every change, edit and refresh handler calls
	 * it without a null check.
	 */
	private AtdConverter analogPorts;

	/**
	 * Initialize the components.
	 */
	public AnalogInputsFrame() {
		// An exception from buildLayout is printed and swallowed, so the frame is still
		// constructed but may hold only part of its layout.
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the layout.
	 */
	void buildLayout() throws Exception {
		this.setResizable(false);
		this.setTitle("68HCS12 Simulator");
		getContentPane().setLayout(layout);
		// Keeps the label's current font size and only switches it to bold Dialog.
		analogTitle.setFont(new Font("Dialog", Font.BOLD, analogTitle.getFont().getSize()));
		analogTitle.setText("Analog Inputs");
		voltsLabel.setText("volts");
		pad7Label.setToolTipText("");
		pad7Label.setText("PAD7");
		pad6Label.setText("PAD6");
		pad5Label.setText("PAD5");
		pad4Label.setText("PAD4");
		pad3Label.setText("PAD3");
		pad2Label.setText("PAD2");
		pad1Label.setText("PAD1");
		pad0Label.setText("PAD0");

		// The starting text matches the sliders' starting value of 0, which maps to 0.0 volts.
		pad0Field.setText("0.0");
		pad0Field.setColumns(10);
		// The 5.0 volt limit matches the top slider value of 1023, so the field and the slider
		// describe the same span.
		pad0Field.setMaximum(5.0);
		pad1Field.setText("0.0");
		pad1Field.setColumns(10);
		pad1Field.setMaximum(5.0);
		pad2Field.setText("0.0");
		pad2Field.setColumns(10);
		pad2Field.setMaximum(5.0);
		pad3Field.setText("0.0");
		pad3Field.setColumns(10);
		pad3Field.setMaximum(5.0);
		pad4Field.setText("0.0");
		pad4Field.setColumns(10);
		pad4Field.setMaximum(5.0);
		pad5Field.setText("0.0");
		pad5Field.setColumns(10);
		pad5Field.setMaximum(5.0);
		pad6Field.setText("0.0");
		pad6Field.setColumns(10);
		pad6Field.setMaximum(5.0);
		pad7Field.setText("0.0");
		pad7Field.setColumns(10);
		pad7Field.setMaximum(5.0);
		// Each field gets its own handler because the channel number passed to writeSample is
		// fixed inside each handler and is not taken from the event.
		pad7Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad7Edited(e);
			}
		});
		pad6Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad6Edited(e);
			}
		});
		pad5Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad5Edited(e);
			}
		});
		pad4Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad4Edited(e);
			}
		});
		pad3Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad3Edited(e);
			}
		});
		pad2Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad2Edited(e);
			}
		});
		pad1Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad1Edited(e);
			}
		});
		pad0Field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPad0Edited(e);
			}
		});

		// 1023 is the largest raw value, and the conversions below scale by 1023.0 so that 1023
		// maps exactly to 5.0 volts.
		pad0Slider.setMaximum(1023);
		pad1Slider.setMaximum(1023);
		pad2Slider.setMaximum(1023);
		pad3Slider.setMaximum(1023);
		pad4Slider.setMaximum(1023);
		pad5Slider.setMaximum(1023);
		pad6Slider.setMaximum(1023);
		pad7Slider.setMaximum(1023);
		pad0Slider.setMinimum(0);
		pad1Slider.setMinimum(0);
		pad2Slider.setMinimum(0);
		pad3Slider.setMinimum(0);
		pad4Slider.setMinimum(0);
		pad5Slider.setMinimum(0);
		pad6Slider.setMinimum(0);
		pad7Slider.setValue(0);
		pad0Slider.setValue(0);
		pad1Slider.setValue(0);
		pad2Slider.setValue(0);
		pad3Slider.setValue(0);
		pad4Slider.setValue(0);
		pad5Slider.setValue(0);
		pad6Slider.setValue(0);
		pad7Slider.setValue(0);
		// Change listeners are added only after the initial setValue calls. Moving a slider from
		// its default 50 to 0 would otherwise call writeSample on the AtdConverter, which is still null
		// while the frame is built.
		pad7Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad7Changed(e);
			}
		});
		pad6Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad6Changed(e);
			}
		});
		pad5Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad5Changed(e);
			}
		});
		pad4Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad4Changed(e);
			}
		});
		pad3Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad3Changed(e);
			}
		});
		pad2Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad2Changed(e);
			}
		});
		pad1Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad1Changed(e);
			}
		});
		pad0Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onPad0Changed(e);
			}
		});
		// Column 0 holds the PAD labels, column 1 the sliders and column 2 the fields, with
		// channel 7 in row 1 down to channel 0 in row 8.
		getContentPane()
				.add(analogTitle, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane()
				.add(voltsLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
		getContentPane().add(pad7Label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		// Only this slider has a horizontal weight of 1.0. GridBagLayout gives a column the
		// largest weight among its cells, so the whole slider column takes any extra width.
		getContentPane(). add (pad7Slider, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad7Field, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		getContentPane().add(pad6Label, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad6Slider, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad6Field, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		getContentPane().add(pad5Label, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad5Slider, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad5Field, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		getContentPane().add(pad4Label, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad4Slider, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad4Field, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		getContentPane().add(pad3Label, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad3Slider, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad3Field, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		getContentPane().add(pad2Label, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad2Slider, new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad2Field, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		getContentPane().add(pad1Label, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad1Slider, new GridBagConstraints(1, 7, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane(). add (pad1Field, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
		// Only the last row gets a 3-pixel bottom inset, which leaves a gap below PAD0.
		getContentPane().add(pad0Label, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
		getContentPane(). add (pad0Slider, new GridBagConstraints(1, 8, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
		getContentPane(). add (pad0Field, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 1), 0, 0));
	}

	/**
	 * Runs on every slider change, including each step while dragging, so the converter also
	 * receives the values in between.
	 */
	void onPad7Changed(ChangeEvent e) {
		analogPorts.writeSample(7, pad7Slider.getValue());
		// Converts raw to volts: 512 gives 512 * 5.0 / 1023.0 = 2.50244..., and 1023 gives exactly
		// 5.0.
		String v = Double.toString(pad7Slider.getValue() * 5.0 / 1023.0);
		// Keeps at most five characters of the decimal string, cutting rather than rounding. For
		// example, 2.50244... shows as "2.502", 5.0 stays "5.0", and raw 1 (0.0048875...) shows as
		// "0.004".
		pad7Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Works like onPad7Changed, but for channel 6.
	 */
	void onPad6Changed(ChangeEvent e) {
		analogPorts.writeSample(6, pad6Slider.getValue());
		String v = Double.toString(pad6Slider.getValue() * 5.0 / 1023.0);
		pad6Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Works like onPad7Changed, but for channel 5.
	 */
	void onPad5Changed(ChangeEvent e) {
		analogPorts.writeSample(5, pad5Slider.getValue());
		String v = Double.toString(pad5Slider.getValue() * 5.0 / 1023.0);
		pad5Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Works like onPad7Changed, but for channel 4.
	 */
	void onPad4Changed(ChangeEvent e) {
		analogPorts.writeSample(4, pad4Slider.getValue());
		String v = Double.toString(pad4Slider.getValue() * 5.0 / 1023.0);
		pad4Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Works like onPad7Changed, but for channel 3.
	 */
	void onPad3Changed(ChangeEvent e) {
		analogPorts.writeSample(3, pad3Slider.getValue());
		String v = Double.toString(pad3Slider.getValue() * 5.0 / 1023.0);
		pad3Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Works like onPad7Changed, but for channel 2.
	 */
	void onPad2Changed(ChangeEvent e) {
		analogPorts.writeSample(2, pad2Slider.getValue());
		String v = Double.toString(pad2Slider.getValue() * 5.0 / 1023.0);
		pad2Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Works like onPad7Changed, but for channel 1.
	 */
	void onPad1Changed(ChangeEvent e) {
		analogPorts.writeSample(1, pad1Slider.getValue());
		String v = Double.toString(pad1Slider.getValue() * 5.0 / 1023.0);
		pad1Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Handles channel 0. Like the other change handlers, it writes to the converter before it
	 * updates the text, so a null converter stops it before the field changes.
	 */
	void onPad0Changed(ChangeEvent e) {
		analogPorts.writeSample(0, pad0Slider.getValue());
		String v = Double.toString(pad0Slider.getValue() * 5.0 / 1023.0);
		pad0Field.setText(v.substring(0, Math.min(v.length(), 5)));
	}

	/**
	 * Returns whatever was last passed to setAnalogPorts, or null before that.
	 */
	public AtdConverter getAnalogPorts() {
		return analogPorts;
	}

	/**
	 * Replaces the converter used by every handler. The sliders and fields are not re-read here,
	 * so they show its samples only after refreshFields runs.
	 */
	public void setAnalogPorts(AtdConverter analogPorts) {
		this.analogPorts = analogPorts;
	}

	/**
	 * Refresh the value of all of the fields from the latest AD data.
	 */
	public void refreshFields() {
		// Only the text fields are updated. The sliders keep their positions and nothing is
		// written back to the AtdConverter.
		pad0Field.setValue(analogPorts.readSample(0) * 5.0 / 1023.0);
		// Each read is scaled by the same 5.0 / 1023.0 factor as the slider handlers, so a sample
		// of 1023 shows as 5.0 volts.
		pad1Field.setValue(analogPorts.readSample(1) * 5.0 / 1023.0);
		pad2Field.setValue(analogPorts.readSample(2) * 5.0 / 1023.0);
		pad3Field.setValue(analogPorts.readSample(3) * 5.0 / 1023.0);
		pad4Field.setValue(analogPorts.readSample(4) * 5.0 / 1023.0);
		pad5Field.setValue(analogPorts.readSample(5) * 5.0 / 1023.0);
		pad6Field.setValue(analogPorts.readSample(6) * 5.0 / 1023.0);
		pad7Field.setValue(analogPorts.readSample(7) * 5.0 / 1023.0);
	}

	/**
	 * Runs when Enter is pressed in the PAD7 field. If isValidValue rejects the text, the
	 * converter, the slider and the text stay as they are.
	 */
	void onPad7Edited(ActionEvent e) {
		if (pad7Field.isValidValue()) {
			// Rounds volts to the nearest raw value, because the 0.5 is added before the int cast
			// truncates. For example, 2.5 gives 511.5 + 0.5 = 512, 5.0 gives 1023.5 and so 1023,
			// and 0.002 gives 0.909 and so 0.
			int val = (int)(pad7Field.getValue() * 1023.0 / 5.0 + 0.5);
			// The sample is written before the slider moves, so the converter already holds it
			// when the slider's change event writes the same value again.
			analogPorts.writeSample(7, val);
			// If the value differs from the slider's current one, the slider fires a change event
			// and onPad7Changed rewrites the text in its truncated form, so typing 2.5 leaves
			// "2.502". If the value is the same, no event fires and the typed text stays.
			pad7Slider.setValue(val);
		}
	}

	/**
	 * Works like onPad7Edited, but for channel 6.
	 */
	void onPad6Edited(ActionEvent e) {
		if (pad6Field.isValidValue()) {
			int val = (int)(pad6Field.getValue() * 1023.0 / 5.0 + 0.5);
			analogPorts.writeSample(6, val);
			pad6Slider.setValue(val);
		}
	}

	/**
	 * Works like onPad7Edited, but for channel 5.
	 */
	void onPad5Edited(ActionEvent e) {
		if (pad5Field.isValidValue()) {
			int val = (int)(pad5Field.getValue() * 1023.0 / 5.0 + 0.5);
			analogPorts.writeSample(5, val);
			pad5Slider.setValue(val);
		}
	}

	/**
	 * Works like onPad7Edited, but for channel 4.
	 */
	void onPad4Edited(ActionEvent e) {
		if (pad4Field.isValidValue()) {
			int val = (int)(pad4Field.getValue() * 1023.0 / 5.0 + 0.5);
			analogPorts.writeSample(4, val);
			pad4Slider.setValue(val);
		}
	}

	/**
	 * Works like onPad7Edited, but for channel 3.
	 */
	void onPad3Edited(ActionEvent e) {
		if (pad3Field.isValidValue()) {
			int val = (int)(pad3Field.getValue() * 1023.0 / 5.0 + 0.5);
			analogPorts.writeSample(3, val);
			pad3Slider.setValue(val);
		}
	}

	/**
	 * Works like onPad7Edited, but for channel 2.
	 */
	void onPad2Edited(ActionEvent e) {
		if (pad2Field.isValidValue()) {
			int val = (int)(pad2Field.getValue() * 1023.0 / 5.0 + 0.5);
			analogPorts.writeSample(2, val);
			pad2Slider.setValue(val);
		}
	}

	/**
	 * Works like onPad7Edited, but for channel 1.
	 */
	void onPad1Edited(ActionEvent e) {
		if (pad1Field.isValidValue()) {
			int val = (int)(pad1Field.getValue() * 1023.0 / 5.0 + 0.5);
			analogPorts.writeSample(1, val);
			pad1Slider.setValue(val);
		}
	}

	/**
	 * Handles channel 0 with the same rounding and order: the converter is written first, then the
	 * slider moves and its change event reformats the field.
	 */
	void onPad0Edited(ActionEvent e) {
		if (pad0Field.isValidValue()) {
			int val = (int)(pad0Field.getValue() * 1023.0 / 5.0 + 0.5);
			analogPorts.writeSample(0, val);
			pad0Slider.setValue(val);
		}
	}
}
