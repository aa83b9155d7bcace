package app.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The timer and Port T (ClockTimerModule, 0x40-0x7F and 0x240-0x245).
 */
class TimerTest {

	@Test
	void outputCompareSetsItsFlagDrivesItsPinAndRunsItsHandler() throws Exception {
		// LDS #$3F00; TIOS = TIE = 1; TCTL2 = 3 (OC0 sets PT0); TC0 = $0100; TSCR1 = TEN; CLI;
		// BRA *. The handler at 0x2100 stores TCNT at 0x1002 and TFLG1 at 0x1000, clears C0F, RTI.
		Sim sim = SciTest.start(new Dp256Memory(),
				new int[] { 0xCF, 0x3F, 0x00, 0x86, 0x01, 0x5A, 0x40, 0x5A, 0x4C, 0x86, 0x03, 0x5A, 0x49,
						0xCC, 0x01, 0x00, 0x5C, 0x50, 0x86, 0x80, 0x5A, 0x46, 0x10, 0xEF, 0x20, 0xFE },
				Sim.s1(0x2100, 0xDC, 0x44, 0x7C, 0x10, 0x02, 0x96, 0x4E, 0x7A, 0x10, 0x00, 0x86, 0x01, 0x5A,
						0x4E, 0x0B),
				Sim.s1(0xFFEE, 0x21, 0x00));
		sim.run(150);
		assertEquals(1, sim.read(0x1000));
		// TCNT counts bus cycles from TEN: the match at 0x100, then the interrupt entry
		assertEquals(0x10C, (sim.read(0x1002) << 8) + sim.read(0x1003), 12);
		assertEquals(1, sim.cpu.getClockTimer().getPortTOutput() & 1);
		assertEquals(0, sim.read(0x4E));
		assertEquals(0x2018, sim.pc());
	}

	@Test
	void channel7ResetsTheCounterAlsoWhenItDrivesPins() throws Exception {
		// TIOS = OC7M = $80; TSCR2 = TCRE; TC7 = $0040; TSCR1 = TEN; BRA *
		Sim sim = SciTest.start(new Dp256Memory(), new int[] { 0x86, 0x80, 0x5A, 0x40, 0x5A, 0x42, 0x86, 0x08,
				0x5A, 0x4D, 0xCC, 0x00, 0x40, 0x5C, 0x5E, 0x86, 0x80, 0x5A, 0x46, 0x20, 0xFE });
		sim.run(100);
		assertEquals(0x80, sim.read(0x4E));
		assertTrue((sim.read(0x44) << 8) + sim.read(0x45) <= 0x40);
	}

	@Test
	void portTInputIsReadByTheProgram() throws Exception {
		// LDAA $0240 (PTT); STAA $1000; BRA *
		Sim sim = SciTest.start(new Dp256Memory(), new int[] { 0xB6, 0x02, 0x40, 0x7A, 0x10, 0x00, 0x20, 0xFE });
		sim.cpu.getClockTimer().setPortTInputs(0x5A);
		sim.run(2);
		assertEquals(0x5A, sim.read(0x1000));
	}
}
