package app.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;

import org.junit.jupiter.api.Test;

/**
 * The ATD (AtdConverter, 0x80-0x9F) fed by the Analog Inputs window (AnalogInputsFrame).
 */
class AtdTest {

	@Test
	void aVoltageSetInTheAnalogInputsWindowIsConvertedAndFlagged() throws Exception {
		// ADPU; one conversion; DJM + channel 3 starts it; wait for SCF; store ATDSTAT0, ATDSTAT1,
		// ATDDR0 and ATDSTAT1 again at 0x1000-0x1004; BRA *
		Sim sim = SciTest.start(new Dp256Memory(), new int[] { 0x86, 0x80, 0x5A, 0x82, 0x86, 0x08, 0x5A, 0x83,
				0x86, 0x83, 0x5A, 0x85, 0x4F, 0x86, 0x80, 0xFC, 0x96, 0x86, 0x7A, 0x10, 0x00, 0x96, 0x8B,
				0x7A, 0x10, 0x01, 0xDC, 0x90, 0x7C, 0x10, 0x02, 0x96, 0x8B, 0x7A, 0x10, 0x04, 0x20, 0xFE });
		AnalogInputsFrame analog = new AnalogInputsFrame();
		analog.setAnalogPorts(sim.cpu.getAtd());
		// the fields run PAD7 down to PAD0
		int pad = 7;
		for (Component c : analog.getContentPane().getComponents())
			if (c instanceof ValueField && pad-- == 3) {
				((ValueField) c).setText("2.5");
				((ValueField) c).postActionEvent();
			}
		sim.run(200);
		assertEquals(0x81, sim.read(0x1000));
		assertEquals(0x01, sim.read(0x1001));
		// 2.5 V of 5 V is 512 of 1023, right justified
		assertEquals(0x0200, (sim.read(0x1002) << 8) + sim.read(0x1003));
		// reading ATDSTAT1 and then the result clears that result's CCF
		assertEquals(0x00, sim.read(0x1004));
	}
}
