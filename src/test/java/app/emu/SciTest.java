package app.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * SCI0 (SciDevice at 0xC8-0xCF) between a program and its terminal window.
 */
class SciTest {

	/** TE on, read SCI0SR1, write 'A' to SCI0DRL, then BRA *; the write ends at 0x200A. */
	static final int[] SEND_A = { 0x86, 0x08, 0x5A, 0xCB, 0x96, 0xCC, 0x86, 0x41, 0x5A, 0xCF, 0x20, 0xFE };

	/** Loads code at 0x2000 (plus any records) and points the PC at it. */
	static Sim start(Memory bus, int[] code, String... records) throws Exception {
		return start(bus, 0x2000, code, records);
	}

	/** Loads code at pc (plus any records) and points the PC at it. */
	static Sim start(Memory bus, int pc, int[] code, String... records) throws Exception {
		Sim sim = new Sim(bus);
		sim.cpu.getRegisters().setPc(pc);
		sim.load(records).load(Sim.s1(pc, code));
		return sim;
	}

	/**
	 * Runs until SCI0's byte reaches the terminal and returns the simulated seconds since the PC
	 * reached sent (the end of the data register write).
	 */
	static double sendTime(Sim sim, int sent) throws Exception {
		double t0 = -1;
		for (int i = 0; i < 100000 && sim.sci0.getOutputByte() == -1; i++) {
			sim.run(1);
			if (t0 < 0 && sim.pc() == sent)
				t0 = sim.cpu.getClockTimer().getElapsedTime();
		}
		return sim.cpu.getClockTimer().getElapsedTime() - t0;
	}

	@Test
	void aWrittenByteReachesTheTerminalAfterItsTenBitTimes() throws Exception {
		Sim sim = start(new Dp256Memory(), SEND_A);
		double t = sendTime(sim, 0x200A);
		assertEquals('A', sim.sci0.getOutputByte());
		// SBR 4 after reset: 10 bits of 16 * 4 bus cycles each, seen to within one BRA
		assertEquals(640, t / sim.cpu.getClockTimer().getBusPeriod(), 4);
	}

	@Test
	void aTypedByteSetsRdrfAndIsReadByTheReceiveInterrupt() throws Exception {
		// LDS #$3F00; RIE|TE|RE to SCI0CR2; CLI; BRA *. The handler at 0x2100 stores SCI0SR1 and
		// SCI0DRL at 0x1000/0x1001, then RTI.
		Sim sim = start(new Dp256Memory(),
				new int[] { 0xCF, 0x3F, 0x00, 0x86, 0x2C, 0x5A, 0xCB, 0x10, 0xEF, 0x20, 0xFE },
				Sim.s1(0x2100, 0x96, 0xCC, 0x7A, 0x10, 0x00, 0x96, 0xCF, 0x7A, 0x10, 0x01, 0x0B),
				Sim.s1(0xFFD6, 0x21, 0x00));
		sim.run(4);
		sim.sci0.onKeyTyped(new KeyEvent(sim.sci0, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'Z'));
		sim.run(300);
		assertEquals(0x20, sim.read(0x1000) & 0x20);
		assertEquals('Z', sim.read(0x1001));
		assertFalse(sim.cpu.getInterrupts().isLineSet(0xFFD6));
		assertEquals(0x2009, sim.pc());
	}
}
