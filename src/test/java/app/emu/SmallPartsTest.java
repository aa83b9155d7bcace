package app.emu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The C32 and C128 memory maps: the small program of CpuTest runs from each part's RAM and
 * flash, and an access outside them is an error.
 */
class SmallPartsTest {

	/** Boots the records, runs the program at org to its BRA * and checks what it stored. */
	static void runs(Memory bus, int org, int data, String... records) throws Exception {
		Sim sim = CpuTest.boot(bus, records);
		sim.cpu.getBus().setErrorMode(2);
		sim.run(30);
		assertEquals(org + 0x13, sim.pc(), Integer.toHexString(org));
		assertEquals(0xf0, sim.read(data), Integer.toHexString(org));
	}

	static String[] at(int org, int stack, int data, int reset) {
		return new String[] {Sim.s1(org, CpuTest.program(org, stack, data)),
				Sim.s1(org + 0x20, CpuTest.SUBROUTINE), Sim.s1(0xfffe, reset >> 8, reset & 0xff)};
	}

	@Test
	void programRunsFromRamAndFlash() throws Exception {
		runs(new C32Memory(), 0x3800, 0x3900, at(0x3800, 0x4000, 0x3900, 0x3800));
		runs(new C32Memory(), 0x4000, 0x3900, at(0x4000, 0x4000, 0x3900, 0x4000));
		runs(new C32Memory(), 0xc000, 0x3900, at(0xc000, 0x4000, 0x3900, 0xc000));
		runs(new C128Memory(), 0x3000, 0x3100, at(0x3000, 0x4000, 0x3100, 0x3000));
		// page 0x38 at 0x8000, reached by LDAA #$38; STAA PPAGE; JMP $8000
		runs(new C128Memory(), 0x8000, 0x3100,
				Sim.s2(0x388000, CpuTest.program(0x8000, 0x4000, 0x3100)),
				Sim.s2(0x388020, CpuTest.SUBROUTINE),
				Sim.s1(0xc000, 0x86, 0x38, 0x5a, 0x30, 0x06, 0x80, 0x00), Sim.s1(0xfffe, 0xc0, 0x00));
	}

	@Test
	void accessOutsideThePartsMemoryIsAnError() throws Exception {
		// LDAA $37FF; LDAA $2FFF; LDAA $8000 with PPAGE 0x37
		String[] code = {Sim.s1(0xc000, 0xb6, 0x37, 0xff, 0xb6, 0x2f, 0xff, 0x86, 0x37, 0x5a, 0x30,
				0xb6, 0x80, 0x00), Sim.s1(0xfffe, 0xc0, 0x00)};
		Sim c32 = CpuTest.boot(new C32Memory(), code);
		Sim c128 = CpuTest.boot(new C128Memory(), code);
		c32.cpu.getBus().setErrorMode(2);
		c128.cpu.getBus().setErrorMode(2);
		assertThrows(MemoryAccessException.class, () -> c32.run(1));
		c128.run(1);
		assertThrows(MemoryAccessException.class, () -> c128.run(1));
		c128.run(2);
		assertThrows(MemoryAccessException.class, () -> c128.run(1));
		assertNull(c32.cpu.getBus().peek(0x3000));
		assertNull(c32.cpu.getBus().peek(0xf4000), "flash page 0x3D");
	}
}
