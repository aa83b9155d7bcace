package app.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The mini-dbug12 images in the resources, loaded and run as SimHCS12 loads them for -b and -i,
 * with SCI0 joined to a terminal.
 */
class MonitorTest {

	/** A terminal that keeps what it receives and the simulated time of each byte. */
	static class Terminal extends TerminalFrame {
		final StringBuffer text = new StringBuffer();
		final List<Double> times = new ArrayList<Double>();
		Cpu cpu;

		public void sendByte(int b) {
			text.append((char) b);
			times.add(cpu.getClockTimer().getElapsedTime());
			super.sendByte(b);
		}
	}

	final Terminal terminal = new Terminal();

	/** Builds the simulator as SimHCS12.initSimulator does, loads the image and resets. */
	Cpu boot(String prefix) throws Exception {
		Cpu cpu = new Cpu(new Dp256Memory());
		ParallelPortsFrame ports = new ParallelPortsFrame();
		ports.setPortsPanel(new BasicPeripherals());
		ports.setPortModule(cpu.getPortModule());
		cpu.getSerial().setTerminal(terminal);
		cpu.getSecondarySerial().setTerminal(new TerminalFrame());
		terminal.cpu = cpu;
		terminal.addPropertyChangeListener(e -> {
			if (e.getPropertyName().equals("characterIn"))
				cpu.getSerial().startReceive();
		});
		for (String line : lines(prefix + ".s19")) {
			SRecord record = new SRecord(line);
			if (record.getRecordType() == 1)
				for (int i = 0; i < record.getData().length; i++)
					cpu.getBus().poke(record.getAddress() + i, record.getData()[i]);
		}
		cpu.resetAll();
		return cpu;
	}

	static List<String> lines(String resource) throws Exception {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(MonitorTest.class.getResourceAsStream("/" + resource)))) {
			for (String line = in.readLine(); line != null; line = in.readLine())
				lines.add(line);
		}
		return lines;
	}

	/** Runs until the terminal text ends with the suffix. */
	void runUntil(Cpu cpu, String suffix) throws Exception {
		for (int i = 0; i < 500 && !terminal.text.toString().endsWith(suffix); i++)
			cpu.step(100);
		assertTrue(terminal.text.toString().endsWith(suffix), terminal.text.toString());
	}

	/** Types the keys one at a time, giving the monitor time to take each. */
	void type(Cpu cpu, String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			terminal.onKeyTyped(new KeyEvent(terminal, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			cpu.step(3000);
		}
	}

	@Test
	void promptThenGoRunsAProgramThatPrintsThroughPutchar() throws Exception {
		Cpu cpu = boot("dbug12");
		runUntil(cpu, "mini-dbug12\r\n>");
		// ldab #'!'  ldx $EE86  jsr 0,x  bra *
		int[] program = { 0xC6, '!', 0xFE, 0xEE, 0x86, 0x15, 0x00, 0x20, 0xFE };
		for (int i = 0; i < program.length; i++)
			cpu.getBus().poke(0x2000 + i, program[i]);
		type(cpu, "G 2000\r");
		runUntil(cpu, ">G 2000!");
	}

	@Test
	void lineRulesBackspaceAndUnknownCommands() throws Exception {
		Cpu cpu = boot("dbug12");
		runUntil(cpu, ">");
		type(cpu, "\r");
		type(cpu, "X\r");
		type(cpu, "G\r");
		type(cpu, "G 3\b");
		runUntil(cpu, ">\r\n>X?\r\n>G?\r\n>G 3\b \b");
	}

	@Test
	void fourMegahertzImagePromptsAt9600Baud() throws Exception {
		Settings.getInstance().setProperty("Crystal", "4e6");
		try {
			Cpu cpu = boot("dbug12_4");
			runUntil(cpu, "mini-dbug12\r\n>");
			// Bytes follow each other back to back: ten bits each.
			int n = terminal.times.size();
			double bit = (terminal.times.get(n - 1) - terminal.times.get(0)) / (n - 1) / 10;
			assertEquals(1 / 9600.0, bit, 2e-6);
		} finally {
			Settings.getInstance().setProperty("Crystal", "8e6");
		}
	}

	@Test
	void eachListingNamesTheLabelsOfItsImage() throws Exception {
		for (String prefix : new String[] { "dbug12", "dbug12_4" }) {
			Cpu cpu = boot(prefix);
			List<String> listing = lines(prefix + ".lst");
			assertTrue(listing.get(0).contains("as12"));
			String putchar = listing.stream().filter(l -> l.length() > 24 && l.startsWith("putchar ", 24))
					.findFirst().get();
			assertEquals((cpu.getBus().peek(0xEE86) << 8) + cpu.getBus().peek(0xEE87),
					Integer.parseInt(putchar.substring(0, 4), 16));
		}
	}
}
