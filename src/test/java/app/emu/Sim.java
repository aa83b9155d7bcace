package app.emu;

/**
 * Test support: one part built as SimHCS12.initSimulator builds it, with programs loaded as
 * S-records the way SimHCS12 loads them.
 */
class Sim {
	final Cpu cpu;
	final ParallelPortsFrame ports = new ParallelPortsFrame();
	final TerminalFrame sci0 = new TerminalFrame();

	Sim(Memory bus) {
		this(bus, new BasicPeripherals());
	}

	/** The part with that panel in its Parallel Ports window. */
	Sim(Memory bus, PortsPanel panel) {
		cpu = new Cpu(bus);
		ports.setPortsPanel(panel);
		ports.setPortModule(cpu.getPortModule());
		cpu.getSerial().setTerminal(sci0);
		// A typed character reaches SCI0 as SimHCS12.sci0Frame_propertyChange passes it.
		sci0.addPropertyChangeListener(e -> {
			if (e.getPropertyName().equals("characterIn"))
				cpu.getSerial().startReceive();
		});
		if (cpu.getSecondarySerial() != null)
			cpu.getSecondarySerial().setTerminal(new TerminalFrame());
		cpu.resetAll();
	}

	/** Loads S1/S2 records with Memory.poke, then refetches at the PC, as File > Load does. */
	Sim load(String... records) throws MemoryAccessException {
		for (String line : records) {
			SRecord record = new SRecord(line);
			if (record.getRecordType() == 1 || record.getRecordType() == 2)
				for (int i = 0; i < record.getData().length; i++)
					cpu.getBus().poke(record.getAddress() + i, record.getData()[i]);
		}
		cpu.getProcessor().restartAtProgramCounter();
		return this;
	}

	/** An S1 record holding the given bytes at addr. */
	static String s1(int addr, int... bytes) {
		return record("S1", 2, addr, bytes);
	}

	/** An S2 record holding the given bytes at a 24-bit addr (0x388000 is page 0x38 at 0x8000). */
	static String s2(int addr, int... bytes) {
		return record("S2", 3, addr, bytes);
	}

	private static String record(String type, int addrSize, int addr, int... bytes) {
		StringBuffer s = new StringBuffer(type);
		int sum = bytes.length + addrSize + 1;
		s.append(CharFormat.formatByte(sum));
		for (int i = addrSize - 1; i >= 0; i--) {
			s.append(CharFormat.formatByte(addr >> 8 * i));
			sum += (addr >> 8 * i) & 0xff;
		}
		for (int b : bytes) {
			s.append(CharFormat.formatByte(b));
			sum += b;
		}
		return s.append(CharFormat.formatByte(~sum)).toString();
	}

	/** Runs n instructions. */
	Sim run(int n) throws Exception {
		cpu.step(n);
		return this;
	}

	int pc() {
		return cpu.getRegisters().getPc();
	}

	int read(int addr) {
		return cpu.getBus().peek(addr);
	}
}
