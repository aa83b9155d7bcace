package app.emu;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Programs run on the DP256 as the Step button runs them: loads, arithmetic and its flags,
 * branches, a subroutine, stepping and tracing, memory error modes and interrupts.
 */
class CpuTest {
	/**
	 * LDS #stack; LDAA #$55; ADDA #$2B; BEQ +2; BVS +2; LDAA #$EE; JSR org+$20; STAA data; BRA *;
	 * at org+$20: SUBA #$90; RTS
	 */
	static int[] program(int org, int stack, int data) {
		return new int[] {0xcf, stack >> 8, stack & 0xff, 0x86, 0x55, 0x8b, 0x2b, 0x27, 0x02,
				0x29, 0x02, 0x86, 0xee, 0x16, (org + 0x20) >> 8, (org + 0x20) & 0xff,
				0x7a, data >> 8, data & 0xff, 0x20, 0xfe};
	}

	static final int[] SUBROUTINE = {0x80, 0x90, 0x3d};
	static final String MAIN = Sim.s1(0x2000, program(0x2000, 0x3c00, 0x2100));
	static final String SUB = Sim.s1(0x2020, SUBROUTINE);
	static final String RESET = Sim.s1(0xfffe, 0x20, 0x00);

	/** Loads the records and presses Reset, as File > Load then Reset do. */
	static Sim boot(Memory bus, String... records) throws Exception {
		Sim sim = new Sim(bus).load(records);
		sim.cpu.resetAll();
		return sim;
	}

	/** Runs the task with the log going to a file, and returns what was logged. */
	static String logged(Executable task) throws Throwable {
		File f = File.createTempFile("log", ".txt");
		f.deleteOnExit();
		Cpu.logger.openLogFile(f);
		try {
			task.execute();
		} finally {
			Cpu.logger.closeLogFile();
		}
		return Files.readString(f.toPath());
	}

	@Test
	void smallProgramRunsFromItsResetVector() throws Exception {
		Sim sim = boot(new Dp256Memory(), MAIN, SUB, RESET);
		CpuRegisters r = sim.cpu.getRegisters();
		assertEquals(0x2000, sim.pc());
		sim.run(3);
		// 0x55 + 0x2B = 0x80: S X I from reset, H N V set, Z C clear
		assertEquals(0x80, r.getA());
		assertEquals(0xfa, r.getCcr());
		sim.run(2);
		assertEquals(0x200d, sim.pc(), "BEQ not taken, BVS taken");
		sim.run(1);
		assertEquals(0x2020, sim.pc());
		assertEquals(0x3bfe, r.getSp());
		assertEquals(0x2010, (sim.read(0x3bfe) << 8) + sim.read(0x3bff));
		sim.run(2);
		assertEquals(0x2010, sim.pc());
		assertEquals(0x3c00, r.getSp());
		assertEquals(0xf0, r.getA());
		assertTrue(r.isCarry(), "0x80 - 0x90 borrows");
		sim.run(2);
		assertEquals(0xf0, sim.read(0x2100));
		assertEquals(0x2013, sim.pc());
	}

	@Test
	void negatingMinus128Overflows() throws Exception {
		// LDAA #$80; NEGA
		Sim sim = boot(new Dp256Memory(), Sim.s1(0x2000, 0x86, 0x80, 0x40), RESET).run(2);
		assertEquals(0x80, sim.cpu.getRegisters().getA());
		assertEquals(0x0b, sim.cpu.getRegisters().getCcr() & 0x0f, "N V C set, Z clear");
	}

	@Test
	void memStoresTheSmallerOfItsTwoGrades() throws Exception {
		// LDAA #$3F; LDX #$2100; LDY #$2200; MEM; BRA *. Points $20 $40, slopes 8 1: left grade
		// $1F * 8 = 248, right grade 1 * 1 = 1.
		Sim sim = boot(new Dp256Memory(), Sim.s1(0x2000, 0x86, 0x3f, 0xce, 0x21, 0x00, 0xcd, 0x22, 0x00,
				0x01, 0x20, 0xfe), Sim.s1(0x2100, 0x20, 0x40, 0x08, 0x01), RESET).run(4);
		assertEquals(1, sim.read(0x2200));
	}

	@Test
	void stepsCountAndTracesEachInstruction() throws Throwable {
		Sim sim = boot(new Dp256Memory(), MAIN, SUB, RESET);
		assertEquals("", logged(() -> sim.run(2)));
		assertEquals(0x2005, sim.pc());
		sim.cpu.setTracing(true);
		String log = logged(() -> sim.run(3));
		assertEquals(0x200d, sim.pc(), "BEQ falls through, BVS is taken");
		assertEquals("2005  ADDA  #$2B\n2007  BEQ   $200B\n2009  BVS   $200D\n",
				log.replace("\r", ""));
	}

	@Test
	void unimplementedAccessFollowsTheErrorMode() throws Throwable {
		// LDAA $8000, with PPAGE 0 selecting no flash page
		Sim sim = boot(new Dp256Memory(), Sim.s1(0x2000, 0xb6, 0x80, 0x00), RESET);
		sim.cpu.getBus().setErrorMode(0);
		assertEquals("", logged(() -> sim.run(1)));
		assertEquals(0x2003, sim.pc());
		sim.cpu.resetAll();
		sim.cpu.getBus().setErrorMode(1);
		assertTrue(logged(() -> sim.run(1)).contains("8000"));
		assertEquals(0x2003, sim.pc());
		sim.cpu.resetAll();
		sim.cpu.getBus().setErrorMode(2);
		MemoryAccessException e = assertThrows(MemoryAccessException.class, () -> sim.run(1));
		assertTrue(e.getMessage().contains("8000"), e.getMessage());
	}

	@Test
	void interruptsWaitForTheirMaskAndNameAMissingVector() throws Exception {
		Sim sim = boot(new Dp256Memory(),
				// LDS #$3C00; SWI; NOP; ANDCC #$EF; NOP
				Sim.s1(0x2000, 0xcf, 0x3c, 0x00, 0x3f, 0xa7, 0x10, 0xef, 0xa7),
				// IRQ: NOP; ANDCC #$BF
				Sim.s1(0x2100, 0xa7, 0x10, 0xbf),
				Sim.s1(0x2200, 0x0b),	// SWI: RTI
				Sim.s1(0xfff2, 0x21, 0x00, 0x00, 0x00, 0x22, 0x00), RESET);
		InterruptController lines = sim.cpu.getInterrupts();
		CpuRegisters r = sim.cpu.getRegisters();
		lines.setLine(0xfff2, true);
		sim.run(2);
		assertEquals(0x2200, sim.pc(), "SWI is taken with I set");
		assertEquals(0x2004, (sim.read(0x3bfe) << 8) + sim.read(0x3bff));
		sim.run(3);
		assertEquals(0x2007, sim.pc(), "IRQ waits while I is set, and one instruction more");
		sim.run(1);
		assertEquals(0x2100, sim.pc());
		assertEquals(0x3bf7, r.getSp());
		assertTrue(r.isInterruptMask(), "I is set in the handler");
		lines.setLine(0xfff4, true);
		sim.run(1);
		assertEquals(0x2101, sim.pc(), "XIRQ waits while X is set");
		IllegalOpcodeException e = assertThrows(IllegalOpcodeException.class, () -> sim.run(1));
		assertTrue(e.getMessage().contains("XIRQ"), e.getMessage());
	}

	@Test
	void anHprioNamingNoVectorLeavesTheOrderAsItIs() throws Exception {
		// LDS #$3C00; CLR HPRIO; ANDCC #$EF; NOP; BRA *. Timer channel 0 at 0xFFEE: BRA *
		Sim sim = boot(new Dp256Memory(),
				Sim.s1(0x2000, 0xcf, 0x3c, 0x00, 0x79, 0x00, 0x1f, 0x10, 0xef, 0xa7, 0x20, 0xfe),
				Sim.s1(0x2100, 0x20, 0xfe), Sim.s1(0xffee, 0x21, 0x00), RESET);
		sim.cpu.getInterrupts().setLine(0xffee, true);
		sim.run(5);
		assertEquals(0x2100, sim.pc());
	}
}
