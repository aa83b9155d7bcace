package app.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The clock module (ClockTimerModule, 0x34-0x3F): crystal, PLL and the bus period that times SCI0.
 */
class ClockTest {

	@Test
	void crystalAndPllSetTheBusPeriodAndTheSciBitTime() throws Exception {
		// SYNR = 2, wait for LOCK in CRGFLG, PLLSEL in CLKSEL, then send a byte on SCI0 (its write
		// ends at 0x2016).
		int[] code = { 0x86, 0x02, 0x5A, 0x34, 0x4F, 0x37, 0x08, 0xFC, 0x86, 0x80, 0x5A, 0x39 };
		int[] program = new int[code.length + SciTest.SEND_A.length];
		System.arraycopy(code, 0, program, 0, code.length);
		System.arraycopy(SciTest.SEND_A, 0, program, code.length, SciTest.SEND_A.length);
		Sim sim = SciTest.start(new Dp256Memory(), program);
		ClockTimer clock = sim.cpu.getClockTimer();
		// a 4 MHz crystal as the Crystal dialog sets it: bus 2 MHz, SBR 4 gives 31250 baud
		clock.setCrystalPeriod(1 / 4e6);
		assertEquals(500e-9, clock.getBusPeriod(), 1e-15);
		assertEquals(31250, sim.cpu.getSerial().lastBaudRate);
		// the PLL makes 2 * 4 MHz * 3 = 24 MHz, a 12 MHz bus
		double t = SciTest.sendTime(sim, 0x2016);
		assertEquals(1 / 12e6, clock.getBusPeriod(), 1e-15);
		assertEquals(187500, sim.cpu.getSerial().lastBaudRate);
		assertEquals(640 / 12e6, t, 4 / 12e6);
	}

	@Test
	void studentPartStartsWithItsStackAndClockSettings() throws Exception {
		Settings settings = Settings.getInstance();
		settings.setProperty("StudentSP", "4096");
		settings.setProperty("StudentSYNR", "5");
		settings.setProperty("StudentREFDV", "1");
		try {
			Sim sim = new Sim(new Dp256StudentMemory());
			assertEquals(0x1000, sim.cpu.getRegisters().getSp());
			// PLL = 2 * crystal * (SYNR + 1) / (REFDV + 1), bus = PLL / 2
			assertEquals(sim.cpu.getClockTimer().getCrystalPeriod() / 3, sim.cpu.getClockTimer().getBusPeriod(), 1e-15);
		} finally {
			settings.setProperty("StudentSP", "8192");
			settings.setProperty("StudentSYNR", "2");
			settings.setProperty("StudentREFDV", "0");
		}
	}
}
