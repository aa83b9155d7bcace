/*
 * Shows three interrupt inputs as check boxes and a pending-request count, and mirrors an
 * InterruptController in both directions. Toggling a box writes that line to the controller and
 * redraws the count. loadState copies the controller's state into all boxes. refresh copies only
 * the values that differ from the last ones shown, which are cached in resetOn, irqOn, xirqOn and
 * pendingCount.
 */
package app.emu;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel with one check box per interrupt line of the controller and a label showing how many
 * requests are pending. setInterrupts must be called before loadState, refresh or any box is toggled, or
 * those calls throw NullPointerException.
 */
public class InterruptPanel extends JPanel {
	private GridLayout layout = new GridLayout();
	private JLabel titleLabel = new JLabel();
	private JCheckBox resetBox = new JCheckBox();
	private JCheckBox xirqBox = new JCheckBox();
	private JCheckBox irqBox = new JCheckBox();
	private JLabel pendingLabel = new JLabel();
	private InterruptController interrupts;
	private boolean resetOn;
	private boolean irqOn;
	private boolean xirqOn;
	/**
	 * Starting at -1 makes the first refresh rewrite the label unless the controller reports -1.
	 */
	private int pendingCount = -1;

	public InterruptPanel() {
		try {
			// If building the layout fails, the trace is printed and the panel is still
			// constructed, possibly with only some components added.
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void buildLayout() throws Exception {
		titleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, titleLabel.getFont().getSize()));
		titleLabel.setText(" Interrupts");
		layout.setColumns(1);
		// There are five rows in one column, filled in the order the components are added below:
		// title, Reset, XIRQ, IRQ, pending.
		layout.setRows(5);
		this.setLayout(layout);
		resetBox.setToolTipText("Assert Reset with next clock tick");
		resetBox.setText("Reset");
		resetBox.addItemListener(new java.awt.event.ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				onResetChanged(e);
			}
		});
		xirqBox.setToolTipText("Assert XIRQ with next clock tick");
		xirqBox.setActionCommand("xirqCheckBox");
		xirqBox.setText("XIRQ");
		xirqBox.addItemListener(new java.awt.event.ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				onXirqChanged(e);
			}
		});
		irqBox.setToolTipText("Assert IRQ with next clock tick");
		irqBox.setActionCommand("irqCheckBox");
		irqBox.setText("IRQ");
		irqBox.addItemListener(new java.awt.event.ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				onIrqChanged(e);
			}
		});
		pendingLabel.setToolTipText("Intterupt requests pending service");
		pendingLabel.setText(" Pending: 0");
		this.setBorder(BorderFactory.createEtchedBorder());
		this.add(titleLabel, null);
		this.add(resetBox, null);
		this.add(xirqBox, null);
		this.add(irqBox, null);
		this.add(pendingLabel, null);
	}

	public InterruptController getInterrupts() {
		return interrupts;
	}

	public void setInterrupts(InterruptController interrupts) {
		this.interrupts = interrupts;
	}

	public void loadState() {
		// The Reset box tracks line 0xfffe and XIRQ tracks line 0xfff4. The IRQ box reads
		// isIrqLine and writes setIrq rather than a numbered line.
		resetBox.setSelected(resetOn = interrupts.isLineSet(0xfffe));
		irqBox.setSelected(irqOn = interrupts.isIrqLine());
		xirqBox.setSelected(xirqOn = interrupts.isLineSet(0xfff4));
		// The cached flags and boxes now match the controller, so later refresh calls only react
		// to changes.
		updatePending();
	}

	public void refresh() {
		if (interrupts.isLineSet(0xfffe) != resetOn) {
			// setSelected fires the box's item listener when its state changes, which writes this
			// same value back to the controller.
			resetBox.setSelected(resetOn = interrupts.isLineSet(0xfffe));
		}
		if (interrupts.isIrqLine() != irqOn) {
			irqBox.setSelected(irqOn = interrupts.isIrqLine());
		}
		if (interrupts.isLineSet(0xfff4) != xirqOn) {
			xirqBox.setSelected(xirqOn = interrupts.isLineSet(0xfff4));
		}
		if (pendingCount != interrupts.getPendingCount()) {
			updatePending();
		}
	}

	private void updatePending() {
		// The count shown is also stored, so refresh can skip the label when nothing changed.
		pendingLabel.setText(new StringBuffer().append(" Pending: ").append(pendingCount = interrupts.getPendingCount()).toString());
	}

	void onResetChanged(ItemEvent e) {
		interrupts.setLine(0xfffe, resetBox.isSelected());
		updatePending();
	}

	void onXirqChanged(ItemEvent e) {
		interrupts.setLine(0xfff4, xirqBox.isSelected());
		updatePending();
	}

	void onIrqChanged(ItemEvent e) {
		interrupts.setIrq(irqBox.isSelected());
		updatePending();
	}
}
