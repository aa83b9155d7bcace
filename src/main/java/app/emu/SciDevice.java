package app.emu;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * This class emulates the registers of the serial interface of the
 * microcontroller and passes the bytes to and from the attached terminal.
 */
public final class SciDevice {

	/******************************************************************************
	 * The method adds the change listener.
	 * @param listener - the change listener to be added.
	 */
	public synchronized void addChangeListener(PropertyChangeListener listener) {
		getChangeSupport().
		addPropertyChangeListener(
				listener
		);
	}

	/******************************************************************************
	 * The method updates the input on the interrupt controller which
	 * will then indicate if an interrupt is pending.
	 */
	private void updateInterrupt() {
		// The vector depends on the base address of the register block.
		interrupts.setLine(getBaseAddress() == 200 ? 65494 : 65492, (control2 & status & 0xf0) != 0);
	}

	/******************************************************************************
	 * The method fires a bound property change.
	 * @param property - the name of the property changed.
	 * @param oldValue - the old value of the property.
	 * @param newValue - the new value of the property.
	 */
	public void firePropertyChange(String property, Object oldValue, Object newValue) {
		getChangeSupport().
		firePropertyChange(
				property,
				oldValue,
				newValue
		);
	}

	/******************************************************************************
	 * The getter method returns the base address of the registers.
	 * @return int - the base address.
	 */
	public int getBaseAddress() {
		return baseAddress;
	}

	/******************************************************************************
	 * The method returns the property change support, creating it when needed.
	 * @return PropertyChangeSupport - the change support instance.
	 */
	PropertyChangeSupport getChangeSupport() {
		// changeSupport is transient, so it is null after deserialization and is recreated here.
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport;
	}

	/******************************************************************************
	 * The method reads a register. Reading the status register takes a snapshot
	 * of it; reading the data register afterwards clears the flags that were set
	 * in that snapshot.
	 * @param address - the address of the register.
	 * @return int - the register value.
	 */
	public synchronized int readRegister(int address) {
		// Offsets outside 0..7 from the base address match no case and read as 0.
		address -= getBaseAddress();
		switch (address) {
			case 0:
				return baudDivisor >> 8;
			case 1:
				return baudDivisor & 0xff;
			case 2:
				return control1;
			case 3:
				return control2;
			case 4:
				// The snapshot records which flags the program has seen, so a later data read
				// clears only those. Flags raised after this read survive that data read.
				statusSnapshot = status;
				return status;
			case 5:
				return status2;
			case 6:
				return dataHigh;
			case 7:
				// Only the low six bits (receive, idle and overrun flags) are cleared here. The
				// 0xc0 transmit flags are cleared by a data write instead.
				status &= ~(statusSnapshot & 0x3f);
				updateInterrupt();
				return rxBuffer;
		}
		return 0;
	}

	/******************************************************************************
	 * The getter method to get the attached terminal.
	 * @return TerminalFrame - the attached terminal.
	 */
	public TerminalFrame getTerminal() {
		return terminal;
	}

	/******************************************************************************
	 * The getter method returns the machine this device belongs to.
	 * @return Cpu - the current CPU.
	 */
	public Cpu getMachine() {
		return cpu;
	}

	/******************************************************************************
	 * The method returns true if transfers take the shortest delay instead of
	 * the delay given by the baud rate.
	 * @return boolean - true in fast mode, otherwise false.
	 */
	public boolean isFastMode() {
		return fastMode;
	}

	/******************************************************************************
	 * The method is called for each bus cycle. It sends the next byte and
	 * completes the reception when their time has come.
	 */
	public void clockTick() {
		// If it's time to send and the transmitter is enabled, send the byte.
		if ((cycleCount += 1) == sendDoneCycle && (control2 & 0x8) != 0) {
			// cycleCount is incremented in the first operand of the condition above, so it
			// advances on every call, even with the transmitter disabled.
			getTerminal().sendByte(shifter);

			// A byte still waits in the transmit buffer, so schedule it.
			if ((status & 0x80) == 0) {
				// The delay is 160 bus cycles per divisor unit, e.g. divisor 4 gives 640 cycles.
				// Fast mode uses 1 cycle.
				if (fastMode) {
					sendDoneCycle = cycleCount + 1;
				} else {
					sendDoneCycle = cycleCount + 160 * baudDivisor;
				}

				status |= 0x80;  // Transmit buffer empty
				shifter = txBuffer;
				updateBaudRate();
			} else {
				// No byte was waiting, so the transmitter goes idle and only now reports
				// transmission complete.
				busy = false;
				status |= 0x40;  // Transmission complete
			}

			updateInterrupt();
		}

		// If it's the end of reception, then load up the receive buffer.
		if (cycleCount == receiveDoneCycle) {
			// The byte is taken from the terminal even with the receiver off, but it is only
			// flagged when the receiver is on.
			rxBuffer = getTerminal().readInputChar();

			// Only flag the byte when the receiver is enabled.
			if ((control2 & 0x4) != 0) {
				if ((status & 0x20) != 0) {
					status |= 0x8;  // Previous byte not read yet: overrun
				}
				// Sets 0x20 and 0x10 together, so an unread 0x20 on the next reception is what
				// flags overrun above.
				status |= 0x30;
				// Clears the receiver-active value set by startReceive.
				status2 = 0;
				updateBaudRate();
			}
			updateInterrupt();
		}
	}

	/******************************************************************************
	 * The method reads a register without any side effects.
	 * @param address - the address of the register.
	 * @return int - the register value.
	 */
	public synchronized int peekRegister(int address) {
		address -= getBaseAddress();
		switch (address) {
			case 0:
				return baudDivisor >> 8;
			case 1:
				return baudDivisor & 0xFF;
			case 2:
				return control1;
			case 3:
				return control2;
			case 4:
				return status;
			case 5:
				return status2;
			case 6:
				return dataHigh;
			case 7:
				return rxBuffer;
		}
		return 0;
	}

	/******************************************************************************
	 * The method starts the reception of a byte from the terminal.
	 */
	public void startReceive() {
		// With the receiver disabled the byte is read and dropped.
		if ((control2 & 0x4) == 0) {
			// The reception is still scheduled below, so clockTick reads the terminal again when
			// it completes.
			getTerminal().readInputChar();
		}

		if (fastMode) {
			// Fast reception takes 10 cycles, while fast transmission takes 1.
			receiveDoneCycle = cycleCount + 10;
		} else {
			receiveDoneCycle = cycleCount + 160 * baudDivisor;
		}

		// Indicates the receiver is active.
		status2 = 1;
	}

	/******************************************************************************
	 * The method removes the change listener.
	 * @param listener - the change listener to be removed.
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		getChangeSupport().
		removePropertyChangeListener(
				listener
		);
	}

	/******************************************************************************
	 * This method resets the device to its power up state. On the student CPU
	 * the baud divisor is taken from the settings.
	 */
	public void reset() {
		if (cpu.getBus() instanceof Dp256StudentMemory) {
			// parseInt throws NumberFormatException if the stored setting is not a decimal number.
			baudDivisor = Integer.parseInt(Settings.getInstance().getProperty("StudentSC0BD", "256"));
		} else {
			baudDivisor = 4;
		}
		control1 = 0;
		control2 = 0;
		// Both transmit flags start set, so a status read followed by a data write is accepted
		// right after reset.
		status = 0xc0;
		statusSnapshot = 0;
		status2 = 0;
		dataHigh = 0;
		rxBuffer = 0;
		txBuffer = 0;
		busy = false;
		sendDoneCycle = 0;
		receiveDoneCycle = 0;
		// clockTick increments before comparing, so with sendDoneCycle and receiveDoneCycle at 0 nothing
		// fires until a transfer is scheduled.
		cycleCount = 0;
		getTerminal().readInputChar();
		// lastBaudRate is not reset, so the terminal is only told if the rate differs from the
		// last one sent.
		updateBaudRate();
	}

	/******************************************************************************
	 * The method passes the baud rate on to the terminal when it has changed.
	 */
	public void updateBaudRate() {
		int rate = computeBaudRate();
		// With no terminal, lastBaudRate stays unchanged, so the rate is passed on by a later call
		// once a terminal is set.
		if (rate != lastBaudRate && getTerminal() != null) {
			getTerminal().setBitRate(rate);
			lastBaudRate = rate;
		}
	}

	/******************************************************************************
	 * The method returns the baud rate calculated from the divisor and the
	 * bus clock period.
	 * @return int - the calculated baud rate value.
	 */
	private int computeBaudRate() {
		// If the period is in seconds, divisor 26 and period 125e-9 give 1 / 52e-6, which rounds
		// to 19231. A divisor of 0 gives infinity, which Math.round turns into Long.MAX_VALUE and
		// the int cast into -1.
		return (int) Math.
				round(
						1.0 / (16 * baudDivisor * getMachine().getClockTimer().getBusPeriod())
				);
	}

	/******************************************************************************
	 * The method sets the base address of the registers.
	 * @param address - the base address.
	 */
	public void setBaseAddress(int address) {
		baseAddress = address;
	}

	/******************************************************************************
	 * The method writes a register. A write to the data register is only taken
	 * when the last status read showed the transmit buffer empty and the
	 * transmitter is enabled.
	 * @param address - the address of the register.
	 * @param value - the value to be written.
	 */
	public synchronized void writeRegister(int address, int value) {
		address -= getBaseAddress();
		switch (address) {
			case 0:
				// Replaces the high byte and keeps the low one, e.g. 0x0034 with 0x01 written
				// gives 0x0134.
				baudDivisor = (baudDivisor & 0xff) + (value << 8);
				updateBaudRate();
				return;
			case 1:
				baudDivisor = (baudDivisor & 0xff00) + value;
				updateBaudRate();
				return;
			case 2:
				control1 = value;
				return;
			case 3:
				// Bit 3 enables the transmitter and bit 2 the receiver. The upper four bits gate
				// the status flags onto the interrupt.
				control2 = value;
				updateInterrupt();
				return;
			case 4:
				// Both status registers ignore writes.
				return;
			case 5:
				return;
			case 6:
				// Only bit 6 is kept.
				dataHigh = value & 0x40;
				return;
			case 7:
				// The transmit flags are cleared before the checks below, so a write that is then
				// refused still clears them.
				status &= ~(statusSnapshot & 0xc0);
				updateInterrupt();
				if ((statusSnapshot & 0x80) == 0) {
					return;
				}
				if ((control2 & 8) == 0) {
					return;
				}
				txBuffer = value;

				// Nothing is being sent, so start sending right away.
				if (!busy) {
					shifter = txBuffer;
					if (fastMode) {
						sendDoneCycle = cycleCount + 1;
					} else {
						sendDoneCycle = cycleCount + 160 * baudDivisor;
					}
					busy = true;
					status |= 0x80;
					updateInterrupt();
				}
				return;
		}
	}

	private int baudDivisor = 4;
	private int control1 = 0;
	private int control2 = 0;
	private int status = 0xc0;

	// The "snapshot" of the status register taken when it is read.
	private int statusSnapshot = 0;

	// The second status register.
	private int status2 = 0;

	// The high data register.
	private int dataHigh = 0;

	// The last received byte.
	private int rxBuffer = 0;

	// The byte waiting to be sent.
	private int txBuffer = 0;

	// The byte being sent.
	private int shifter = 0;

	/******************************************************************************
	 * The method sets the terminal the bytes are sent to and read from.
	 * @param terminal - the terminal instance.
	 */
	public void setTerminal(TerminalFrame terminal) {
		this.terminal = terminal;
	}

	/******************************************************************************
	 * The method sets the machine and takes its interrupt controller.
	 * @param cpu - the current CPU.
	 */
	public void setMachine(Cpu cpu) {
		this.cpu = cpu;
		interrupts = cpu.getInterrupts();
	}

	/*****************************************************************************/
	transient PropertyChangeSupport changeSupport;

	/*****************************************************************************/
	private InterruptController interrupts;

	// True when transfers take the shortest delay.
	private boolean fastMode = false;

	// True while a byte is being sent.
	private boolean busy = false;

	/*****************************************************************************/
	private TerminalFrame terminal;

	/*****************************************************************************/
	private Cpu cpu;

	/*****************************************************************************/
	private long cycleCount = 0;

	// The cycle when the next byte is sent.
	private long sendDoneCycle;

	// The cycle when the reception completes.
	private long receiveDoneCycle;

	/*****************************************************************************/
	private int baseAddress;

	/**
	 * The last baud rate passed to the terminal.
	 */
	int lastBaudRate = 0;

	/******************************************************************************
	 * The method sets the fast mode.
	 * @param state - true for fast mode.
	 */
	public void setFastMode(boolean state) {
		fastMode = state;
	}

}
