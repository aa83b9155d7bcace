package app.emu;

/**
 * Test support: one part built as SimHCS12.initSimulator builds it, with programs loaded as
 * S-records the way SimHCS12 loads them.
 */
class Sim {
	final Cpu cpu;
	final MainFrame ports = new MainFrame();

	Sim(Memory bus) {
		cpu = new Cpu(bus);
		ports.setSimulator(new BasicPeripherals());
		ports.setView(cpu.getClock());
		cpu.step();
	}

	/** Loads S1/S2 records with Memory.poke, then refetches at the PC, as File > Load does. */
	Sim load(String... records) throws EndOfStreamException {
		for (String line : records) {
			SRecord record = new SRecord(line);
			if (record.getRecordType() == 1 || record.getRecordType() == 2)
				for (int i = 0; i < record.getData().length; i++)
					cpu.getBus().poke(record.getAddress() + i, record.getData()[i]);
		}
		cpu.getMemory2().restartAtProgramCounter();
		return this;
	}

	/** An S1 record holding the given bytes at addr. */
	static String s1(int addr, int... bytes) {
		StringBuffer s = new StringBuffer("S1");
		int sum = bytes.length + 3 + (addr >> 8) + (addr & 0xff);
		s.append(CharFormat.formatByte(bytes.length + 3)).append(CharFormat.formatWord(addr));
		for (int b : bytes) {
			s.append(CharFormat.formatByte(b));
			sum += b;
		}
		return s.append(CharFormat.formatByte(~sum)).toString();
	}

	/** Runs n instructions. */
	Sim run(int n) throws Exception {
		cpu.isLineSet(n);
		return this;
	}

	int pc() {
		return cpu.getNextVector().getRawControl();
	}

	int read(int addr) {
		return cpu.getBus().peek(addr);
	}
}
