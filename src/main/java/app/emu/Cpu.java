package app.emu;

import java.util.HashMap;

/**
 * Wires one set of emulated components to each other. Which concrete classes are used depends on
 * the type of bus passed in.
 */
public class Cpu {
	private CpuRegisters registers;
	private Memory bus;
	private InterruptController interrupts;
	private ClockTimer clockTimer;
	private Hc11Cpu processor;
	private SciDevice serial;
	private PortModule portModule;
	private AtdConverter atd;
	private SignalGeneratorFrame signalGenerator = null;
	public SciDevice secondarySerial = null;
	private boolean tracing = false;
	/**
	 * Both maps start with capacity 500 and are emptied together by clearListing.
	 */
	private HashMap sourceLines = new HashMap(500);
	private HashMap symbols = new HashMap(500);
	private boolean running = true;
	/**
	 * Static, so every Cpu shares one log window, created by the first init.
	 */
	public static ConsoleLogFrame logger;


	public Cpu() {
		this.init(new Dp256Memory());
	}

	public Cpu(Memory bus) {
		this.init(bus);
	}


	/**
	 * Same sequence as resetAll, but without bus onStart() or getProcessor().reset(), and
	 * MemoryAccessException is allowed to escape.
	 */
	public void reset() throws MemoryAccessException {
		this.getRegisters().reset();
		this.getInterrupts().clearAll();
		this.getClockTimer().reset();
		this.getSerial().reset();
		if (this.getSecondarySerial() != null) {
			this.getSecondarySerial().reset();
		}
		this.getAtd().reset();
		this.getPortModule().reset();
		this.getBus().reset();
		// A StudentSP setting that is not an integer throws NumberFormatException here.
		if (this.getBus() instanceof Dp256StudentMemory) {
			//-- load the student stack pointer into the CPU
			this.getRegisters().setSp(Integer.parseInt(Settings.getInstance().getProperty("StudentSP", "8192")));
		}
	}

	public AtdConverter getAtd() {
		return this.atd;
	}

	public ClockTimer getClockTimer() {
		return this.clockTimer;
	}

	public Hc11Cpu getProcessor() {
		return this.processor;
	}

	public InterruptController getInterrupts() {
		return this.interrupts;
	}

	public PortModule getPortModule() {
		return this.portModule;
	}

	public Memory getBus() {
		return this.bus;
	}

	public CpuRegisters getRegisters() {
		return this.registers;
	}

	public SciDevice getSerial() {
		return this.serial;
	}

	public SciDevice getSecondarySerial() {
		return this.secondarySerial;
	}

	public SignalGeneratorFrame getSignalGenerator() {
		return this.signalGenerator;
	}

	public HashMap getSourceLines() {
		return this.sourceLines;
	}

	public HashMap getSymbols() {
		return this.symbols;
	}

	/**
	 * Every component is created before any setMachine or attach call, so those back-references
	 * see a fully populated Cpu.
	 */
	private void init(Memory bus) {
		if (bus instanceof Dp256StudentMemory) {
			this.setClockTimer(new StudentClockTimer());
		} else {
			this.setClockTimer(new ClockTimerModule());
		}
		this.setInterrupts(new InterruptController());
		this.setBus(bus);
		this.setRegisters(new CpuRegisters());
		this.setProcessor(new Hc11Cpu());
		this.setSerial(new SciDevice());
		if (bus instanceof Dp256Memory) {
			this.setSecondarySerial(new SciDevice());
		}
		this.setPortModule(bus instanceof Dp256Memory? new Dp256PortModule(): new C32PortModule());
		this.setAtd(new AtdConverter());

		if (logger == null) logger = new ConsoleLogFrame();
		
		this.getSerial().setBaseAddress(0xc8);
		this.getSerial().setMachine(this);

		if (bus instanceof Dp256Memory) {
			this.getSecondarySerial().setBaseAddress(0xd0);
			this.getSecondarySerial().setMachine(this);
		}
		this.getClockTimer().attach(this);
		this.getInterrupts().setMachine(this);
		this.getBus().attach(this);
		this.getProcessor().attach(this);
		this.getPortModule().setBoard(this);
		this.getAtd().setCpu(this);
		// Exceptions from the first resetAll are discarded, so construction always completes.
		try {
			this.resetAll();
		} catch (Exception e) {
		}
	}

	public boolean isTracing() {
		return this.tracing;
	}

	public boolean isRunning() {
		return this.running;
	}

	public void updateBaudRates() {
		if (this.getSerial() != null) {
			this.getSerial().updateBaudRate();
		}
		if (this.getSecondarySerial() != null) {
			this.getSecondarySerial().updateBaudRate();
		}
	}

	/**
	 * Bus onStart() must run before bus reset(). Exceptions from getProcessor().reset() are ignored.
	 */
	public void resetAll() {
		this.getRegisters().reset();
		this.getInterrupts().clearAll();
		this.getClockTimer().reset();
		this.getSerial().reset();
		if (this.getSecondarySerial() != null) {
			this.getSecondarySerial().reset();
		}
		this.getAtd().reset();
		this.getPortModule().reset();
		this.getBus().onStart();
		this.getBus().reset();
		try {
			this.getProcessor().reset();
		} catch (Exception ex) {
		}
		if (this.getBus() instanceof Dp256StudentMemory) {
			//-- load the student stack pointer into the CPU
			this.getRegisters().setSp(Integer.parseInt(Settings.getInstance().getProperty("StudentSP", "8192")));
		}
	}

	/**
	 * Empties both the source line map and the symbol map.
	 */
	public void clearListing() {
		this.sourceLines.clear();
		this.symbols.clear();
	}

	private void setAtd(AtdConverter atd) {
		this.atd = atd;
	}

	private void setClockTimer(ClockTimer clockTimer) {
		this.clockTimer = clockTimer;
	}

	private void setProcessor(Hc11Cpu processor) {
		this.processor = processor;
	}

	private void setInterrupts(InterruptController interrupts) {
		this.interrupts = interrupts;
	}

	private void setPortModule(PortModule portModule) {
		this.portModule = portModule;
	}

	private void setBus(Memory bus) {
		this.bus = bus;
	}

	private void setRegisters(CpuRegisters registers) {
		this.registers = registers;
	}

	private void setSerial(SciDevice serial) {
		this.serial = serial;
	}

	private void setSecondarySerial(SciDevice secondarySerial) {
		this.secondarySerial = secondarySerial;
	}

	public void setSignalGenerator(SignalGeneratorFrame signalGenerator) {
		this.signalGenerator = signalGenerator;
	}

	public void setTracing(boolean tracing) {
		this.tracing = tracing;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	//-- advance one instruction; while tracing is set, log the instruction at the program counter first
	public void step() throws MemoryAccessException,IllegalOpcodeException {
		// Disassembly is logged only while tracing and getSleepState() is STATE_RUNNING. A new
		// Disassembler is built on every call, with the PC taken from getPc.
		if (this.tracing && this.processor.getSleepState() == Hc11Cpu.STATE_RUNNING) {
			Disassembler disassembler = new Disassembler();
			disassembler.setMemory(bus);
			disassembler.setRegisters(registers);
			disassembler.setPc((registers.getPc()));

			logger.println(disassembler.disassembleLine());
		}
		//-- advance the cpu
		this.getProcessor().step();
	}


	//-- run step the given number of times
	public void step(int count) throws MemoryAccessException,IllegalOpcodeException {
		// Zero or a negative count runs nothing. An exception ends the loop and skips the
		// remaining steps.
		while (count-- > 0) {
			step();
		}
	}

}
