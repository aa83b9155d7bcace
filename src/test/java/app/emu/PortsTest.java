package app.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The port modules (Dp256PortModule on the DP256, C32PortModule on the C32/C128) with the Parallel Ports
 * panel joined as SimHCS12 joins it.
 */
class PortsTest {

	@Test
	void portBWritesDriveTheOutput() throws Exception {
		// DDRB = $FF; PORTB = $A5; BRA *
		Sim sim = SciTest.start(new Dp256Memory(), new int[] { 0x86, 0xFF, 0x5A, 0x03, 0x86, 0xA5, 0x5A, 0x01, 0x20, 0xFE });
		sim.run(4);
		assertEquals(0xA5, sim.cpu.getPortModule().getPortBOutput());
	}

	@Test
	void inputsHeldThroughAResetAreRead() throws Exception {
		// LDAA PTH; LDAB PORTA; STD $1000; BRA *
		Sim sim = SciTest.start(new Dp256Memory(), new int[] { 0xB6, 0x02, 0x60, 0xD6, 0x00, 0x7C, 0x10, 0x00,
				0x20, 0xFE }, Sim.s1(0xFFFE, 0x20, 0x00));
		sim.cpu.getPortModule().setPortHInput(0x5B);
		sim.cpu.getPortModule().setPortAInput(0xA4);
		sim.cpu.resetAll();
		sim.run(3);
		assertEquals(0x5B, sim.read(0x1000));
		assertEquals(0xA4, sim.read(0x1001));
	}

	@Test
	void portHInputIsReadAndItsFallingEdgeInterrupts() throws Exception {
		// LDS #$3F00; PIEH = 1; CLI; PTH to 0x1000; BRA *. The handler at 0x2100 stores PIFH at
		// 0x1001, clears it and returns.
		Sim sim = SciTest.start(new Dp256Memory(),
				new int[] { 0xCF, 0x3F, 0x00, 0x86, 0x01, 0x7A, 0x02, 0x66, 0x10, 0xEF, 0xB6, 0x02, 0x60,
						0x7A, 0x10, 0x00, 0x20, 0xFE },
				Sim.s1(0x2100, 0xB6, 0x02, 0x67, 0x7A, 0x10, 0x01, 0x7A, 0x02, 0x67, 0x0B),
				Sim.s1(0xFFCC, 0x21, 0x00));
		sim.cpu.getPortModule().setPortHInput(0x5B);
		sim.run(6);
		assertEquals(0x5B, sim.read(0x1000));
		assertEquals(0, sim.read(0x1001));
		sim.cpu.getPortModule().setPortHInput(0x5A);
		sim.run(10);
		assertEquals(0x01, sim.read(0x1001));
		assertFalse(sim.cpu.getInterrupts().isLineSet(0xFFCC));
		assertEquals(0x2010, sim.pc());
	}

	@Test
	void spi0ShiftsAByteOutToThePortSMonitorAndOneIn() throws Exception {
		assertEquals("Out: c3", transfer(new Dp256Memory()));
	}

	@Test
	void spi0WorksOnPortMOfTheCParts() throws Exception {
		assertEquals("Out: c3", transfer(new C32Memory()));
		assertEquals("Out: c3", transfer(new C128Memory()));
	}

	/**
	 * The SPI0 monitor of the ports panel holds $3C; the program sends $C3 as a master (CPOL 1,
	 * SS driven) and stores the byte received at 0x3800. Returns the monitor's "Out" text.
	 */
	static String transfer(Memory part) throws Exception {
		// SPI0CR2 = MODFEN; SPI0CR1 = SPE|MSTR|CPOL|SSOE; SPI0DR = $C3; wait for SPIF; SPI0DR to
		// 0x3800; BRA *
		Sim sim = SciTest.start(part, 0x4000, new int[] { 0x86, 0x10, 0x5A, 0xD9, 0x86, 0x5A, 0x5A, 0xD8,
				0x86, 0xC3, 0x5A, 0xDD, 0x4F, 0xDB, 0x80, 0xFC, 0x96, 0xDD, 0x7A, 0x38, 0x00, 0x20, 0xFE });
		((NumericField) find(sim.ports, false)).setText("3c");
		sim.run(40);
		assertEquals(0x3C, sim.read(0x3800));
		return ((JLabel) find(sim.ports, true)).getText();
	}

	/** In the ports window, the SPI0 monitor's "Out:" label, or else its value field (10 columns). */
	static Component find(Container in, boolean label) {
		for (Component c : in.getComponents()) {
			if (label ? c instanceof JLabel && ((JLabel) c).getText().startsWith("Out:")
					: c instanceof NumericField && ((NumericField) c).getColumns() == 10)
				return c;
			Component found = c instanceof Container ? find((Container) c, label) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
