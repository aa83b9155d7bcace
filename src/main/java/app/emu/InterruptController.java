package app.emu;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
* This class keeps track of all interrupt lines in the cpu simulation.
* Each line is identified by its vector address, counting down from FFFE
* in steps of two. Pending lines are prioritized when the next vector is
* requested.
*/
public final class InterruptController
{
	//=========================== Dataitems ==========================

	private boolean[] interruptLines= new boolean[64];
	private int pendingCount= 0;
	private CpuRegisters registers;
	private Memory memory;
	private Cpu cpu;

	transient PropertyChangeSupport changeSupport;
	private boolean irqLine= false;

	public synchronized void addChangeListener(PropertyChangeListener l)
	{
		getChangeSupport().addPropertyChangeListener(l);
	}

	private boolean isAcceptable(int vector)
	{
		// vector FFF2 is only accepted while bit 6 of memory byte 1E is set
		if (vector== 0xFFF2)
		{
			int interruptControl= memory.peekRegister(0x1E);
			return (interruptControl& 0x40)!=0;
		}
		if (vector >= 0xFFDA && vector <= 0xFFF0)
			return true;
		if (vector >= 0xFFD4 && vector <= 0xFFD8)
			return true;
		if (vector==0xFFD2 || vector==0xFFD0)
			return true;
		if (vector==0xFFCC || vector==0xFFCE || vector==0xFF8E)
			return true;
		return false;
	}

	public void firePropertyChange(String property,Object oldValue,Object newValue)
	{
		getChangeSupport().firePropertyChange(property,oldValue,newValue);
	}

	/**
	* Return true, if the interrupt signal with the given address is
	* actually set.
	*/
	public boolean isLineSet(int vector)
	{
		// Maps FFFE to 0, FFF4 to 5 and FF80 to 63. vector must be even and within FF80..FFFE.
		return interruptLines[((0xFFFE-vector)/2)];
	}

	public boolean isIrqLine()
	{
		return irqLine;
	}

	PropertyChangeSupport getChangeSupport()
	{
		if (changeSupport== null)
			changeSupport= new PropertyChangeSupport(this);
		return changeSupport;
	}

	public int getPendingCount()
	{
		return pendingCount;
	}

	public Cpu getCpu()
	{
		return cpu;
	}

	public int getNextVector()
	{
		if (pendingCount==0)
			return 0;

		// the five highest lines are checked first and cleared when taken
		for (int n=0;n<5;n++)
		{
			// Lines FFFE down to FFF6 are cleared when returned. Lines checked later are not
			// cleared here.
			if (interruptLines[n])
			{
				int vector= 0xFFFE-2*n;
				setLine(vector,false);
				return vector;
			}
		}

		// line FFF4 is taken unless the X mask is set
		if (interruptLines[5])
		{
			if (!registers.isXMask())
				return 0xFFF4;
		}
		// next check if interrupts are disabled.
		if (registers.isInterruptMask()) return 0;

		// Read the Cpu interrupt register to see, which interrupt vector is actually
		// set. Check if it is valid, active and accepted.
		int vector= memory.peekRegister(0x1F)+0xff00;
		// Byte 1F gives the low byte: 0xE8 means FFE8. Only vectors FF80 to FFF2 are taken this way.
		if (vector >= 0xff80 && vector < 0xfff4 && interruptLines[((0xFFFE-vector)/2)] && isAcceptable(vector))
			return vector;

		// Look for any other vector with set interrupt lines.
		for (int n=6;n<64;n++)
		{
			if (interruptLines[n])
			{
				int candidate = 0xFFFE-2*n;
				// The vector already rejected above is not tested again.
				if (candidate != vector)
					if (isAcceptable(candidate)) return candidate;
			}
		}

		// no valid vector found.
		return 0;
	}

	public synchronized void removeChangeListener(PropertyChangeListener l)
	{
		getChangeSupport().removePropertyChangeListener(l);
	}

	/**
	* Clear all interrupt lines.
	*/
	public void clearAll()
	{
		int n;
		for (n=0;n<64;n++)
			interruptLines[n]= false;
		irqLine= false;
		pendingCount= 0;
	}

	/**
	* Set or clear a specific interrupt line and adjust the pending count.
	*
	* Any state change of the lines FFFE, FFF2 and FFF4 issues an "interrupt"
	* property change event, which can be listened to by registering a
	* property change listener at the InterruptController.
	*/
	public void setLine(int vector,boolean state)
	{
		boolean currState= isLineSet(vector);
		// if state has changed adjust the pending count and notify listeners
		if (state^currState)
		{
			interruptLines[((0xFFFE-vector)/2)]= state;
			// Only real transitions change the count, so setting a set line again counts once.
			pendingCount += state?1:-1;
			if (vector==0xFFFE || vector==0xFFF2 || vector==0xFFF4)
				firePropertyChange("interrupt",new Boolean(currState),
								new Boolean(state));
		}
	}

	public void setIrq(boolean state)
	{
		// IRQ also drives line FFF2, so it counts as pending.
		irqLine= state;
		setLine(0xFFF2,state);
	}

	/**
	 * Must be called before getNextVector, which uses memory and registers.
	 */
	public void setMachine(Cpu machine)
	{
		cpu= machine;
		memory= cpu.getBus();
		registers= cpu.getRegisters();
	}

}
