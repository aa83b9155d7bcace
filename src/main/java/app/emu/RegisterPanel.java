/*
 * Keeps a Swing panel of editable fields and check boxes in step with a CpuRegisters object,
 * holding the last known value of each register and flag in a cached field. refreshChanged copies
 * only CPU values that differ from that cache into the widgets, while refreshFromCpu copies all of
 * them. writeToCpu goes the other way: it reads every widget, stores each value in the CPU and in
 * the cache, and sends a MemoryEvent to the registered MemoryListeners when the program counter
 * changes. Pressing the action key in the PC field or leaving it triggers that write, and any
 * property change of A or B refreshes the read-only D label built from the two bytes.
 */
package app.emu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * This is the Swing component for the register panel. It provides editable
 * fields for all internal binary state registers of the CPU.
 */
public class RegisterPanel extends javax.swing.JPanel
{
	private GridBagLayout layout = new GridBagLayout();
	private JLabel titleLabel = new JLabel();
	private JLabel labelA = new JLabel();
	private JLabel labelB = new JLabel();
	private JLabel labelD = new JLabel();
	private JLabel labelIX = new JLabel();
	private JLabel labelIY = new JLabel();
	private JLabel labelPC = new JLabel();
	private JLabel labelSP = new JLabel();
	/**
	 * A and B are limited to 0..255 and the four 16-bit fields to 0..65535, so the combined D
	 * value fits in four hex digits.
	 */
	private NumericField aRegister = new NumericField();
	private NumericField bRegister = new NumericField();
	private NumericField ixRegister = new NumericField();
	private NumericField iyRegister = new NumericField();
	private NumericField pcRegister = new NumericField();
	private NumericField spRegister = new NumericField();
	/**
	 * Shows D, the combination of A and B, as four hex digits in parentheses; it is not editable
	 * and is only updated from the A and B fields.
	 */
	private JLabel combinedLabel = new JLabel();
	private JCheckBox stopDisableFlag = new JCheckBox();
	private JCheckBox flagX = new JCheckBox();
	private JCheckBox halfCarryFlag = new JCheckBox();
	private JCheckBox interruptFlag = new JCheckBox();
	private JCheckBox negativeFlag = new JCheckBox();
	private JCheckBox zeroFlag = new JCheckBox();
	private JCheckBox overflowFlag = new JCheckBox();
	private JCheckBox carryFlag = new JCheckBox();

	// EVENT listeners
	protected transient Vector listeners = null;

    /**
     * Must be set through setCpuState before any refresh or write, since those methods use it
     * without a null check.
     */
    private CpuRegisters cpuState;

	/**
	 * The -1 start values differ from any register value in 0..65535, so the first refreshChanged
	 * redraws every numeric field.
	 */
	private int cachedA= -1;
	private int cachedB= -1;
	private int cachedIX= -1;
	private int cachedIY= -1;
	private int cachedPC= -1;
	private int cachedSP= -1;
	/**
	 * The flag caches start false, matching the unselected check boxes, so refreshChanged only
	 * touches flags the CPU reports as set.
	 */
	private boolean cachedStopDisable;
	private boolean cachedFlagX;
	private boolean cachedHalfCarry;
	private boolean cachedInterrupt;
	private boolean cachedNegative;
	private boolean cachedZero;
	private boolean cachedOverflow;
	private boolean cachedCarry;

	/**
	 * The same listener can be added twice and is then notified twice; the Vector is created on
	 * the first add.
	 */
	public void addListener(MemoryListener l)
	{
		if (listeners==null)
			listeners= new Vector();
		listeners.addElement(l);
	}

	//---------------------------------------------------------------------------

	protected void notifyListeners(MemoryEvent e)
	{
		// With no listener ever added there is nothing to notify.
		if (listeners==null)
			return;
		int i,n;
		// The size is read once before the loop, so a listener removed during notification shifts
		// later entries and can cause an index error.
		n= listeners.size();
		MemoryListener l=null;
		for (i=0;i<n;i++)
		{
			l= (MemoryListener)listeners.elementAt(i);
			// Null entries are skipped rather than failing the whole notification.
			if (l!=null)
				l.memoryChanged(e);
		}
	}

	//---------------------------------------------------------------------------

	public void removeListener(MemoryListener l)
	{
		if (listeners!=null)
			listeners.removeElement(l);
	}

	/**
	* Assings the register panel to new Cpu model state register set.
	*/
	public void setCpuState(CpuRegisters state)
	{
		// refreshChanged compares against the caches of the previous state, so a widget whose
		// value equals its cache is left as it is, including an edit that was never written back.
		cpuState= state;
		refreshChanged();
	}

	public CpuRegisters getCpuState()
	{
		return cpuState;
	}

	/**
	 * Rebuilds the D text from the current field values, not from the CPU; for example A 0x12 and
	 * B 0x03 give 0x1203, shown as "(1203)".
	 */
	private void updateCombinedLabel()
	{
		String s;
		// Shifting A by 256 puts it in the high byte; with both at most 255 the result is at most
		// 0xFFFF.
		int value= aRegister.getValue()*256+bRegister.getValue();
		s= Integer.toString(value,16);
		String fill="";
		int n;
		// Pads with leading zeros to four digits, for example B 0x3F with A 0 gives "3f", padded
		// to "(003f)"; Integer.toString gives lower-case hex digits.
		for (n=4-s.length();n>0;n--)
			fill= fill+"0";
		combinedLabel.setText("("+fill+s+")");
	}

	/**Construct the component and initialize all internal data*/
	public RegisterPanel()
	{
		// An exception in buildLayout is printed and swallowed, leaving a panel that may be only
		// partly laid out.
		try
		{
			buildLayout();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Construct and initialize the fields and layout this component*/
	void buildLayout() throws Exception
	{
		// Keeps the default label size and only makes the title bold.
		titleLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD,titleLabel.getFont().getSize()));
		titleLabel.setText("CPU Registers");
		setLocale(java.util.Locale.getDefault());
		setBorder(BorderFactory.createEtchedBorder());
		setToolTipText("Set/view CPU register values. PC can be set to a label.");
		setLayout(layout);
		labelA.setText("A");
		labelB.setText("B");
		labelD.setText("D");
		labelIX.setText("IX");
		labelIY.setText("IY");
		labelPC.setText("PC");
		labelSP.setText("SP");
		aRegister.setText("00");
		aRegister.setColumns(2);
		aRegister.setDigits(2);
		aRegister.setScrollOffset(1);
		aRegister.setMaxValue(255);
		// Any property change on the A field, not only a value change, refreshes the D label.
		aRegister.addPropertyChangeListener(new PropertyChangeListener()
		{
			// The owner field only holds the enclosing panel; calling through it is the same as
			// calling RegisterPanel.this directly.
			private final RegisterPanel owner;
			{
				this.owner = RegisterPanel.this;
			}

			public void propertyChange(PropertyChangeEvent e)
			{
				owner.onAChanged(e);
			}
		});

		bRegister.setText("00");
		bRegister.setColumns(2);
		bRegister.setDigits(2);
		bRegister.setScrollOffset(1);
		bRegister.setMaxValue(255);
		bRegister.addPropertyChangeListener(new PropertyChangeListener()
		{
			private final RegisterPanel owner;
			{
				this.owner = RegisterPanel.this;
			}

			public void propertyChange(PropertyChangeEvent e)
			{
				owner.onBChanged(e);
			}
		});

		ixRegister.setText("0000");
		ixRegister.setColumns(4);
		ixRegister.setDigits(4);
		ixRegister.setMaxValue(65535);
		iyRegister.setText("0000");
		iyRegister.setColumns(4);
		iyRegister.setDigits(4);
		iyRegister.setMaxValue(65535);
		pcRegister.setText("0000");
		pcRegister.setColumns(4);
		pcRegister.setDigits(4);
		// Leaving the PC field writes every register and flag back to the CPU, not only PC.
		pcRegister.addFocusListener(new FocusAdapter()
		{
			private final RegisterPanel owner;
			{
				this.owner = RegisterPanel.this;
			}

			public void focusLost(FocusEvent e)
			{
				owner.onPcFocusLost(e);
			}
		});

		pcRegister.setMaxValue(65535);
		// Confirming the PC field does the same full write as losing focus.
		pcRegister.addActionListener(new ActionListener()
		{
			private final RegisterPanel owner;
			{
				this.owner = RegisterPanel.this;
			}

			public void actionPerformed(ActionEvent e)
			{
				owner.onPcAction(e);
			}

		});

		spRegister.setText("0000");
		spRegister.setColumns(4);
		spRegister.setDigits(4);
		spRegister.setMaxValue(65535);
		combinedLabel.setText("(0000)");
		stopDisableFlag.setText("S");
		flagX.setText("X");
		halfCarryFlag.setText("H");
		interruptFlag.setText("I ");
		negativeFlag.setText("N");
		zeroFlag.setText("Z");
		overflowFlag.setText("V");
		carryFlag.setSelected(false);
		carryFlag.setText("C");
		// Three columns: names in column 0, values in column 1 and flag boxes in column 2; the
		// title spans all three in row 0.
		add(titleLabel, new GridBagConstraints(0, 0, 3, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(labelA, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(labelB, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(labelD, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(labelIX, new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(labelIY, new GridBagConstraints(0, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(labelSP, new GridBagConstraints(0, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(labelPC, new GridBagConstraints(0, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(aRegister, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(bRegister, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(ixRegister, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(iyRegister, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(spRegister, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(pcRegister, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// D sits in row 3 of the value column, between B and IX, in place of an editable field.
		add(combinedLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(stopDisableFlag, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		add(flagX, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		add(halfCarryFlag, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		add(interruptFlag, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		add(negativeFlag, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		add(zeroFlag, new GridBagConstraints(2, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		add(overflowFlag, new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		// Carry takes row 8, one row below the last register, because there are eight flags and
		// only seven register rows.
		add(carryFlag, new GridBagConstraints(2, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
	}

	/**
	 * A and B both only refresh the D label; they reach the CPU only when writeToCpu runs.
	 */
	void onAChanged(PropertyChangeEvent e)
	{
		updateCombinedLabel();
	}

	void onBChanged(PropertyChangeEvent e)
	{
		updateCombinedLabel();
	}

	void onPcAction(ActionEvent e)
	{
		writeToCpu();
	}

	/**
	 * Use this after the CPU state has changed in ways the caches may not reflect; it needs
	 * cpuState to be set.
	 */
	public void refreshFromCpu()
	{
		// Refreshes every field and cache without comparing.
		cachedA= cpuState.getA();
		aRegister.showValue(cachedA);
		cachedB= cpuState.getB();
		bRegister.showValue(cachedB);
		cachedIX= cpuState.getX();
		ixRegister.showValue(cachedIX);
		cachedIY= cpuState.getY();
		iyRegister.showValue(cachedIY);
		cachedPC= cpuState.getPc();
		pcRegister.showValue(cachedPC);
		cachedSP= cpuState.getSp();
		spRegister.showValue(cachedSP);
		cachedStopDisable= cpuState.isStopDisable();
		stopDisableFlag.setSelected(cachedStopDisable);
		cachedFlagX= cpuState.isXMask();
		flagX.setSelected(cachedFlagX);
		cachedHalfCarry= cpuState.isHalfCarry();
		halfCarryFlag.setSelected(cachedHalfCarry);
		cachedInterrupt= cpuState.isInterruptMask();
		interruptFlag.setSelected(cachedInterrupt);
		cachedNegative= cpuState.isNegative();
		negativeFlag.setSelected(cachedNegative);
		cachedZero= cpuState.isZero();
		zeroFlag.setSelected(cachedZero);
		cachedOverflow= cpuState.isOverflow();
		overflowFlag.setSelected(cachedOverflow);
		cachedCarry= cpuState.isCarry();
		carryFlag.setSelected(cachedCarry);
	}

	/**
	 * Every widget value is written even when unchanged, and each cache is updated to match, so a
	 * following refreshChanged sees no difference for values the CPU kept.
	 */
	public void writeToCpu()
	{
		cachedA= aRegister.getValue();
		cpuState.setA(cachedA);
		cachedB= bRegister.getValue();
		cpuState.setB(cachedB);
		cachedIX= ixRegister.getValue();
		cpuState.setX(cachedIX);
		cachedIY= iyRegister.getValue();
		cpuState.setY(cachedIY);
		// The comparison runs before setPc, so it sees the PC value from before this
		// write. The MemoryEvent is sent and cachedPC updated only when the field differs.
		// setPc is called in both branches.
		if (cpuState.getPc()!=pcRegister.getValue())
		{
			cachedPC= pcRegister.getValue();
			cpuState.setPc(pcRegister.getValue());
			notifyListeners(new MemoryEvent(this,
						1,0));
		}
		else
			cpuState.setPc(pcRegister.getValue());
		// The flag setters run in a different order from the panel layout; each flag is
		// independent, so the order does not change the result.
		cachedSP= spRegister.getValue();
		cpuState.setSp(cachedSP);
		cachedCarry= carryFlag.isSelected();
		cpuState.setCarry(cachedCarry);
		cachedHalfCarry= halfCarryFlag.isSelected();
		cpuState.setHalfCarry(cachedHalfCarry);
		cachedInterrupt= interruptFlag.isSelected();
		cpuState.setInterruptMask(cachedInterrupt);
		cachedNegative= negativeFlag.isSelected();
		cpuState.setNegative(cachedNegative);
		cachedStopDisable= stopDisableFlag.isSelected();
		cpuState.setStopDisable(cachedStopDisable);
		cachedOverflow= overflowFlag.isSelected();
		cpuState.setOverflow(cachedOverflow);
		cachedFlagX= flagX.isSelected();
		cpuState.setXMask(cachedFlagX);
		cachedZero= zeroFlag.isSelected();
		cpuState.setZero(cachedZero);
	}

	/**
	 * Call after each CPU step; each register is compared with its cache and its widget is redrawn
	 * only on a difference, which avoids redrawing unchanged fields.
	 */
	public void refreshChanged()
	{
		// Both the cache and the widget are updated together so that the next comparison uses the
		// newly shown value.
		if (cpuState.getA()!= cachedA)
		{
			cachedA= cpuState.getA();
			aRegister.showValue(cachedA);
		}
		if (cpuState.getB()!= cachedB)
		{
			cachedB= cpuState.getB();
			bRegister.showValue(cachedB);
		}
		if (cpuState.getX()!= cachedIX)
		{
			cachedIX= cpuState.getX();
			ixRegister.showValue(cachedIX);
		}
		if (cpuState.getY()!= cachedIY)
		{
			cachedIY= cpuState.getY();
			iyRegister.showValue(cachedIY);
		}
		if (cpuState.getPc()!= cachedPC)
		{
			cachedPC= cpuState.getPc();
			pcRegister.showValue(cachedPC);
		}
		if (cpuState.getSp()!= cachedSP)
		{
			cachedSP= cpuState.getSp();
			spRegister.showValue(cachedSP);
		}
		if (cpuState.isStopDisable()!= cachedStopDisable)
		{
			cachedStopDisable= cpuState.isStopDisable();
			stopDisableFlag.setSelected(cachedStopDisable);
		}
		if (cpuState.isXMask()!= cachedFlagX)
		{
			cachedFlagX= cpuState.isXMask();
			flagX.setSelected(cachedFlagX);
		}
		if (cpuState.isHalfCarry()!= cachedHalfCarry)
		{
			cachedHalfCarry= cpuState.isHalfCarry();
			halfCarryFlag.setSelected(cachedHalfCarry);
		}
		if (cpuState.isInterruptMask()!= cachedInterrupt)
		{
			cachedInterrupt= cpuState.isInterruptMask();
			interruptFlag.setSelected(cachedInterrupt);
		}
		if (cpuState.isNegative()!= cachedNegative)
		{
			cachedNegative= cpuState.isNegative();
			negativeFlag.setSelected(cachedNegative);
		}
		if (cpuState.isZero()!= cachedZero)
		{
			cachedZero= cpuState.isZero();
			zeroFlag.setSelected(cachedZero);
		}
		if (cpuState.isOverflow()!= cachedOverflow)
		{
			cachedOverflow= cpuState.isOverflow();
			overflowFlag.setSelected(cachedOverflow);
		}
		if (cpuState.isCarry() != cachedCarry)
		{
			cachedCarry= cpuState.isCarry();
			carryFlag.setSelected(cachedCarry);
		}
	}

	/**
	 * Only the four 16-bit fields get the symbol table; A and B receive none.
	 */
	public void setSymbols(HashMap symbolTable)
	{
		pcRegister.setSymbols(symbolTable);
		spRegister.setSymbols(symbolTable);
		ixRegister.setSymbols(symbolTable);
		iyRegister.setSymbols(symbolTable);
	}

	/**
	 * Public, unlike onPcAction, yet it does the same full write.
	 */
	public void onPcFocusLost(FocusEvent e)
	{
		writeToCpu();
	}


} // end public class RegisterPanel extends JPanel
