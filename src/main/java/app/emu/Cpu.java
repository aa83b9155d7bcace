package app.emu;

import java.util.HashMap;

/**
 * Wires one set of emulated components to each other. Which concrete classes are used depends on
 * the type of bus passed in.
 */
public class Cpu {
	/**
	 * Field names do not match their getters. timer holds the StatusRegister returned by
	 * getNextVector, and rawFlags holds the AtdConverter returned by getTimer.
	 */
	private StatusRegister timer;
	private Memory bus;
	private InterruptController interrupts;
	private ClockTimer ports;
	private Hc11Cpu memory;
	private SciDevice serial;
	private PortModule clock;
	private AtdConverter rawFlags;
	private SignalGeneratorFrame debugger = null;
	public SciDevice secondarySerial = null;
	private boolean halted = false;
	/**
	 * Both maps start with capacity 500 and are emptied together by getPendingCount.
	 */
	private HashMap breakpoints = new HashMap(500);
	private HashMap watches = new HashMap(500);
	private boolean running = true;
	/**
	 * Static, so every Cpu shares one log window, created by the first init.
	 */
	public static ConsoleLogFrame logger;


	public Cpu() {
		this.init(new MemoryBus());
	}

	public Cpu(Memory bus) {
		this.init(bus);
	}


	/**
	 * Same sequence as step, but without bus onStart() or getMemory2().reset(), and
	 * EndOfStreamException is allowed to escape.
	 */
	public void reset() throws EndOfStreamException {
		this.getNextVector().reset();
		this.getInterrupts().clearAll();
		this.getPorts().reset();
		this.getSerial().reset();
		if (this.getSecondarySerial() != null) {
			this.getSecondarySerial().reset();
		}
		this.getTimer().reset();
		this.getClock().reset();
		this.getBus().reset();
		// A StudentSP setting that is not an integer throws NumberFormatException here.
		if (this.getBus() instanceof Dp256StudentCpu) {
			//-- load the student stack pointer into the CPU
			int studentSP = Integer.parseInt(Settings.getInstance().getProperty("StudentSP", "8192")) ;

			this.getNextVector().setSp(studentSP);
		}
	}

	public AtdConverter getTimer() {
		return this.rawFlags;
	}

	public ClockTimer getPorts() {
		return this.ports;
	}

	public Hc11Cpu getMemory2() {
		return this.memory;
	}

	public InterruptController getInterrupts() {
		return this.interrupts;
	}

	public PortModule getClock() {
		return this.clock;
	}

	public Memory getBus() {
		return this.bus;
	}

	public StatusRegister getNextVector() {
		return this.timer;
	}

	public SciDevice getSerial() {
		return this.serial;
	}

	public SciDevice getSecondarySerial() {
		return this.secondarySerial;
	}

	public SignalGeneratorFrame getDebugger() {
		return this.debugger;
	}

	public HashMap getBreakpoints() {
		return this.breakpoints;
	}

	public HashMap getMemory() {
		return this.watches;
	}

	/**
	 * Every component is created before any setMachine or attach call, so those back-references
	 * see a fully populated Cpu.
	 */
	private void init(Memory bus) {
		if (bus instanceof Dp256StudentCpu) {
			this.setPorts(new StudentClockTimer());
		} else {
			this.setPorts(new ClockTimerModule());
		}
		this.setInterrupts(new InterruptController());
		this.setBus(bus);
		this.setTimer(new StatusRegister());
		this.setMemory(new Hc11Cpu());
		this.setSerial(new SciDevice());
		if (bus instanceof MemoryBus) {
			this.setSecondarySerial(new SciDevice());
		}
		this.setClock(bus instanceof MemoryBus? (PortModule)new Dp256PortModule(): new C32PortModule());
		this.setRawFlags(new AtdConverter());

		if (logger == null) logger = new ConsoleLogFrame();
		
		this.getSerial().setBaseAddress(0xc8);
		this.getSerial().setMachine(this);

		if (bus instanceof MemoryBus) {
			this.getSecondarySerial().setBaseAddress(0xd0);
			this.getSecondarySerial().setMachine(this);
		}
		this.getPorts().attach(this);
		this.getInterrupts().setMachine(this);
		this.getBus().attach(this);
		this.getMemory2().attach(this);
		this.getClock().setBoard(this);
		this.getTimer().setCpu(this);
		// Exceptions from the first step are discarded, so construction always completes.
		try {
			this.step();
		} catch (Exception e) {
		}
	}

	public boolean isHalted() {
		return this.halted;
	}

	public boolean getChangeSupport() {
		return this.running;
	}

	public void flushSerial() {
		if (this.getSerial() != null) {
			this.getSerial().updateBaudRate();
		}
		if (this.getSecondarySerial() != null) {
			this.getSecondarySerial().updateBaudRate();
		}
	}

	/**
	 * Bus onStart() must run before bus reset(). Exceptions from getMemory2().reset() are ignored.
	 */
	public void step() {
		this.getNextVector().reset();
		this.getInterrupts().clearAll();
		this.getPorts().reset();
		this.getSerial().reset();
		if (this.getSecondarySerial() != null) {
			this.getSecondarySerial().reset();
		}
		this.getTimer().reset();
		this.getClock().reset();
		this.getBus().onStart();
		this.getBus().reset();
		try {
			this.getMemory2().reset();
		} catch (Exception ex) {
		}
		if (this.getBus() instanceof Dp256StudentCpu) {
			//-- load the student stack pointer into the CPU
			int studentSP = Integer.parseInt(Settings.getInstance().getProperty("StudentSP", "8192")) ;

			this.getNextVector().setSp(studentSP);
		}
	}

	/**
	 * Empties both the breakpoint map and the watch map.
	 */
	public void getPendingCount() {
		this.breakpoints.clear();
		this.watches.clear();
	}

	private void setRawFlags(AtdConverter rawFlags) {
		this.rawFlags = rawFlags;
	}

	private void setPorts(ClockTimer ports) {
		this.ports = ports;
	}

	private void setMemory(Hc11Cpu memory) {
		this.memory = memory;
	}

	private void setInterrupts(InterruptController interrupts) {
		this.interrupts = interrupts;
	}

	private void setClock(PortModule clock) {
		this.clock = clock;
	}

	private void setBus(Memory bus) {
		this.bus = bus;
	}

	private void setTimer(StatusRegister timer) {
		this.timer = timer;
	}

	private void setSerial(SciDevice serial) {
		this.serial = serial;
	}

	private void setSecondarySerial(SciDevice secondarySerial) {
		this.secondarySerial = secondarySerial;
	}

	public void setDebugger(SignalGeneratorFrame debugger) {
		this.debugger = debugger;
	}

	public void setHalted(boolean halted) {
		this.halted = halted;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	//-- advance one cycle; while halted is set, log the instruction at the program counter first
	public void clearAll() throws EndOfStreamException,IllegalOpcodeException {
		// Disassembly is logged only while halted and getSleepState() is 0. A new Disassembler is
		// built on every call, with the PC taken from getPc.
		if (this.halted && this.memory.getSleepState() == 0) {
			Disassembler disassembler = new Disassembler();
			disassembler.setMemory(bus);
			disassembler.setRegisters(timer);
			disassembler.setPc((timer.getPc()));

			String s = disassembler.disassembleLine();
			
			logger.println(s);
		}
		//-- advance the cpu
		this.getMemory2().step();
	}


	//-- run clearAll the given number of times
	public void isLineSet(int enabled) throws EndOfStreamException,IllegalOpcodeException {
		// Zero or a negative count runs nothing. An exception ends the loop and skips the
		// remaining steps.
		int alternate = enabled;
		while (alternate-- > 0) {
			clearAll();
		}
	}

}
