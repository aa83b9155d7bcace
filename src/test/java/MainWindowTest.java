import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.emu.*;

/**
 * The main window's running, register, memory, Port T, View and Tools jobs, driven through
 * SimHCS12's own buttons, fields and menus on the event thread, with one small program loaded
 * from an S19 file and its listing.
 */
class MainWindowTest extends SimHCS12Driver {
	/** Address, code bytes and source of each line of the program (and of its listing). */
	static final Object[][] PROGRAM = {
		{ 0x1000, new int[] { 0xCF, 0x20, 0x00 }, "start   lds   #$2000" },
		{ 0x1003, new int[] { 0x86, 0x05 }, "        ldaa  #5" },
		{ 0x1005, new int[] { 0x16, 0x10, 0x10 }, "loop    jsr   sub" },
		{ 0x1008, new int[] { 0x20, 0xFB }, "        bra   loop" },
		{ 0x1010, new int[] { 0x42 }, "sub     inca" },
		{ 0x1011, new int[] { 0x42 }, "        inca" },
		{ 0x1012, new int[] { 0x3D }, "        rts" },
		{ 0x1013, new int[] { 0xB6, 0x80, 0x00 }, "bad     ldaa  $8000" },
		{ 0x1020, new int[] { 0x20, 0xFE }, "spin    bra   spin" },
		// Port T: PT0-3 outputs driven high
		{ 0x1030, new int[] { 0x86, 0x0F }, "portt   ldaa  #$0F" },
		{ 0x1032, new int[] { 0x7A, 0x02, 0x42 }, "        staa  $242" },
		{ 0x1035, new int[] { 0x7A, 0x02, 0x40 }, "        staa  $240" },
		{ 0x1038, new int[] { 0x20, 0xFE }, "        bra   *" },
		// SCI echo: enable TE, RE; wait for RDRF; read; wait for TDRE; write; again
		{ 0x1040, echo(0xC8), "echo0   ldaa  #$0C" },
		{ 0x1060, echo(0xD0), "echo1   ldaa  #$0C" },
		{ 0xFFFE, new int[] { 0x10, 0x00 }, "        fdb   start" },
	};

	static int[] echo(int sci) {
		return new int[] { 0x86, 0x0C, 0x5A, sci + 3, 0x4F, sci + 4, 0x20, 0xFC, 0x96, sci + 7, 0x4F, sci + 4, 0x80,
				0xFC, 0x5A, sci + 7, 0x20, 0xF2 };
	}

	@TempDir
	File dir;
	SimHCS12 sim;
	SimulatorPanel run;
	Cpu cpu;

	/** Writes prog.s19 and prog.lst and starts the main window with it, as "SimHCS12 prog.s19" does. */
	@BeforeEach
	void start() throws Exception {
		try (PrintWriter s19 = new PrintWriter(new File(dir, "prog.s19"));
				PrintWriter lst = new PrintWriter(new File(dir, "prog.lst"))) {
			lst.println("as12 listing: prog.asm");
			for (Object[] line : PROGRAM) {
				int addr = (Integer) line[0];
				int[] code = (int[]) line[1];
				int sum = code.length + 3 + (addr >> 8) + (addr & 0xFF);
				StringBuilder rec = new StringBuilder(String.format("S1%02X%04X", code.length + 3, addr));
				StringBuilder hex = new StringBuilder();
				for (int b : code) {
					rec.append(String.format("%02X", b));
					hex.append(String.format("%02X ", b));
					sum += b;
				}
				s19.println(rec.append(String.format("%02X", ~sum & 0xFF)));
				String bytes = hex.length() > 18 ? hex.substring(0, 18) : hex.toString();
				lst.println(String.format("%04X %-19s%s", addr, bytes, line[2]));
			}
			s19.println("S9030000FC");
		}
		sim = start(false, false, new File(dir, "prog.s19").getPath());
		edt(() -> {
			run = all(sim.getContentPane(), SimulatorPanel.class).get(0);
			cpu = run.getSimulator();
			Cpu.logger.clearLog(null);
		});
	}

	// ---- helpers ----

	interface Action {
		void run() throws Exception;
	}

	static void edt(Action a) throws Exception {
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				a.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	static JTextField field(Container c, String toolTip) {
		return all(c, JTextField.class).stream().filter(f -> toolTip.equals(f.getToolTipText())).findFirst().get();
	}

	/** Picks a menu item as the user does: menu bar, menu, (sub menu,) item. */
	void menu(String... path) {
		JMenuItem item = null;
		for (int i = 0; i < sim.getJMenuBar().getMenuCount() && item == null; i++)
			if (sim.getJMenuBar().getMenu(i).getText().equals(path[0]))
				item = sim.getJMenuBar().getMenu(i);
		for (int p = 1; p < path.length; p++) {
			JMenu menu = (JMenu) item;
			item = null;
			for (Component c : menu.getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(path[p]))
					item = (JMenuItem) c;
		}
		item.doClick();
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** Polls (at most 10 s) until the condition, read on the event thread, holds. */
	static void await(BooleanSupplier condition) throws Exception {
		boolean[] done = new boolean[1];
		for (int i = 0; i < 200 && !done[0]; i++) {
			Thread.sleep(50);
			edt(() -> done[0] = condition.getAsBoolean());
		}
		assertTrue(done[0], "timed out");
	}

	/** The next showing dialog, waited for from this thread, handled on the event thread. */
	static void onDialog(Consumer<JDialog> action) throws Exception {
		await(() -> window(JDialog.class) != null);
		edt(() -> action.accept(window(JDialog.class)));
	}

	static String message(JDialog d) {
		return all(d.getContentPane(), JOptionPane.class).get(0).getMessage().toString();
	}

	int pc() {
		return cpu.getRegisters().getPc();
	}

	String next() {
		return field(run, "The next CPU instruction to be executed").getText();
	}

	String log() {
		return all(Cpu.logger.getContentPane(), JTextArea.class).get(0).getText();
	}

	/** The register panel's fields, in the order A, B, IX, IY, SP, PC. */
	List<NumericField> registers() {
		return all(all(sim.getContentPane(), RegisterPanel.class).get(0), NumericField.class);
	}

	void setPc(String value) {
		NumericField pc = registers().get(5);
		pc.setText(value);
		pc.postActionEvent();
	}

	void step(int count) {
		all(run, NumericField.class).get(0).setText(Integer.toString(count, 16));
		button(run, "Step").doClick();
	}

	static void type(Component c, char key) {
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key));
	}

	// ---- the jobs ----

	@Test
	void stepStepOverGoStopToReturnBreakpointsTracingMemoryErrorsAndTheNextLine() throws Exception {
		edt(() -> {
			assertEquals(0x1000, pc());
			assertTrue(next().contains("LDS"), next());
			button(run, "Decimal").doClick();
			assertTrue(next().contains("8192"), next());
			button(run, "Source").doClick();
			assertEquals("start   lds   #$2000", next());
			button(run, "Source").doClick();
			button(run, "Decimal").doClick();

			// Count 2: LDS, LDAA; the register panel follows
			step(2);
			assertEquals(0x1005, pc());
			// a count the field does not take (0) runs nothing
			step(0);
			assertEquals(0x1005, pc());
			assertEquals("1005", registers().get(5).getText());
			assertEquals("05", registers().get(0).getText());
			assertEquals("2000", registers().get(4).getText());
			// Step Over runs the whole subroutine on a worker thread
			button(run, "Step Over").doClick();
		});
		await(() -> button(run, "Step").isEnabled());
		edt(() -> {
			assertEquals(0x1008, pc());
			assertEquals(7, cpu.getRegisters().getA());
			assertEquals("07", registers().get(0).getText());

			// a breakpoint by label, then Go stops there with a message
			button(run, "Breakpoints...").doClick();
			NumericField address = all(run.breakpointFrame.getContentPane(), NumericField.class).get(0);
			address.setText("sub");
			button(run.breakpointFrame.getContentPane(), "Add").doClick();
			assertTrue(run.hasBreakpoint(0x1010));
			button(run, "Go").doClick();
		});
		onDialog(d -> {
			assertTrue(message(d).contains("Breakpoint Reached"));
			d.dispose();
		});
		await(() -> button(run, "Go").isEnabled());
		edt(() -> {
			assertEquals(0x1010, pc());
			assertEquals("1010", registers().get(5).getText());
			// To Return stops at the RTS of the routine
			button(run, "To Return").doClick();
		});
		await(() -> button(run, "Go").isEnabled());
		edt(() -> {
			assertEquals(0x1012, pc());
			assertEquals(9, cpu.getRegisters().getA());
			assertTrue(next().contains("RTS"), next());

			// Go with Display Updates refreshes the registers while running, until Stop
			button(run.breakpointFrame.getContentPane(), "Delete All").doClick();
			assertFalse(run.hasBreakpoint(0x1010));
			button(run, "Display Updates").doClick();
			button(run, "Go").doClick();
		});
		await(() -> !registers().get(0).getText().equals("09"));
		edt(() -> {
			assertTrue(button(run, "Stop").isEnabled());
			button(run, "Stop").doClick();
		});
		await(() -> button(run, "Go").isEnabled());

		edt(() -> {
			// Tracing logs each instruction run
			button(run, "Tracing").doClick();
			setPc("bad");
			assertEquals(0x1013, pc());
			assertTrue(next().contains("LDAA"), next());
			Cpu.logger.clearLog(null);
			// Memory Errors: Log writes the bad read to the log, Abort halts with a message
			all(run, JComboBox.class).get(0).setSelectedItem("Log");
			step(1);
			assertTrue(log().contains("LDAA"), log());
			assertTrue(log().contains("Invalid read of location 8000"), log());
			button(run, "Tracing").doClick();
			all(run, JComboBox.class).get(0).setSelectedItem("Abort");
			setPc("bad");
		});
		run(JDialog::dispose, () -> step(1));
		assertTrue(dialogs.get(0).contains("Invalid read of location 8000"), dialogs.toString());
	}

	@Test
	void registerAndMemoryEditsReachTheCpuAndTheOtherPanelsFollow() throws Exception {
		edt(() -> {
			// a new PC (here a label) restarts execution there at once
			setPc("spin");
			assertEquals(0x1020, pc());
			assertTrue(next().contains("BRA"), next());
			// the other registers and the flags are pushed into the CPU when the run starts
			List<NumericField> r = registers();
			String[] values = { "12", "34", "1111", "2222", "3000" };
			for (int i = 0; i < values.length; i++)
				r.get(i).setText(values[i]);
			button(sim.getContentPane(), "C").doClick();
			button(sim.getContentPane(), "Z").doClick();
			button(sim.getContentPane(), "S").doClick();
			assertEquals("(1234)", all(sim.getContentPane(), JLabel.class).stream()
					.filter(l -> l.getText().startsWith("(")).findFirst().get().getText());
			step(1);
			CpuRegisters s = cpu.getRegisters();
			assertEquals(0x1234, s.getD());
			assertEquals(0x1111, s.getX());
			assertEquals(0x2222, s.getY());
			assertEquals(0x3000, s.getSp());
			// S was set at reset and is now cleared; C and Z set; X and I kept
			assertEquals(0x40 | 0x10 | 0x04 | 0x01, s.getCcr());
			assertEquals(0x1020, pc());

			// the memory view shows the spin loop; typing over it changes the code about to run
			MemoryViewPanel view = all(sim.getContentPane(), MemoryViewPanel.class).get(0);
			NumericField address = all(view, NumericField.class).get(0);
			address.setText("spin");
			button(view, "Show").doClick();
			TextCanvas hex = all(view, TextCanvas.class).get(0);
			type(hex, 'A');
			type(hex, '7');
			assertEquals(0xA7, cpu.getBus().peek(0x1020));
			assertTrue(next().contains("NOP"), next());
			// Fill 1021-1022 with NOPs too
			List<NumericField> fill = all(view, NumericField.class);
			fill.get(1).setText("1021");
			fill.get(2).setText("1022");
			fill.get(3).setText("A7");
			button(view, "Fill").doClick();
			assertEquals(0xA7, cpu.getBus().peek(0x1022));
			step(3);
			assertEquals(0x1023, pc());
			assertEquals("1023", r.get(5).getText());
		});
	}

	@Test
	void portTPanelSetsTheCrystalResetsTheTimeLogsTheOutputsAndTakesInputs() throws Exception {
		PortTPanel portT = all(sim.getContentPane(), PortTPanel.class).get(0);
		run(d -> {
			assertTrue(all(d.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText().contains("4MHz")));
			all(d.getContentPane(), JTextField.class).get(0).setText("16e6");
			button(d.getContentPane(), "OK").doClick();
		}, () -> button(portT, "Set Crystal...").doClick());
		edt(() -> {
			assertEquals(1 / 16e6, cpu.getClockTimer().getCrystalPeriod(), 1e-15);
			button(portT, "Log Output").doClick();
			setPc("portt");
			step(3);
			// bus 8 MHz now: 1 + 3 + 3 cycles
			assertEquals("875ns", field(portT, "Execution time").getText());
			assertTrue(log().toUpperCase().contains("PORTT"), log());
			List<JTextField> pins = all(portT, JTextField.class).stream().filter(f -> f.getColumns() == 2).toList();
			// PT7..PT4 then PT3..PT0
			assertEquals("ZZZZ1111", pins.stream().map(JTextField::getText).reduce("", String::concat));
			assertFalse(button(portT, "PT0").isEnabled());

			button(portT, "PT7").doClick();
			assertEquals(0x80, cpu.getClockTimer().getPortTInputs());
			assertEquals(0x8F, cpu.getBus().peek(0x241));

			button(portT, "0").doClick();
			assertEquals(0, cpu.getClockTimer().getElapsedTime());
			assertEquals("0s", field(portT, "Execution time").getText());
		});
	}

	@Test
	void viewMenuWindowsShowAndDriveTheSimulator() throws Exception {
		edt(() -> {
			// Code Inspector: eight lines from a label, the source, a breakpoint by click
			menu("View", "Code Inspector...");
			CodeViewerFrame code = window(CodeViewerFrame.class);
			all(code.getContentPane(), NumericField.class).get(0).setText("sub");
			button(code.getContentPane(), "Set Start").doClick();
			List<JLabel> lines = all(code.getContentPane(), JLabel.class).stream()
					.filter(l -> l.getMouseListeners().length > 0).toList();
			assertEquals(8, lines.size());
			assertTrue(lines.get(0).getText().contains("INCA"), lines.get(0).getText());
			assertTrue(lines.get(3).getText().contains("LDAA"), lines.get(3).getText());
			button(code.getContentPane(), "View Source").doClick();
			assertEquals("1010 sub     inca", lines.get(0).getText());
			JLabel rts = lines.get(2);
			rts.dispatchEvent(new MouseEvent(rts, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			assertTrue(run.hasBreakpoint(0x1012));
			rts.dispatchEvent(new MouseEvent(rts, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			assertFalse(run.hasBreakpoint(0x1012));

			// Parallel Ports: a Port A input pin reaches the CPU
			menu("View", "Parallel Ports...");
			ParallelPortsFrame ports = window(ParallelPortsFrame.class);
			assertEquals(1, all(ports.getContentPane(), BasicPeripherals.class).size());
			button(ports.getContentPane(), "PA0").doClick();
			assertEquals(0x01, cpu.getBus().peek(0x0000));

			// Analog Inputs: a slider sets its channel
			menu("View", "Analog Inputs...");
			AnalogInputsFrame analog = window(AnalogInputsFrame.class);
			// the sliders run PAD7 down to PAD0
			all(analog.getContentPane(), JSlider.class).get(4).setValue(512);
			assertEquals(512, cpu.getAtd().readSample(3));
			// the fields refresh from the samples in volts
			cpu.getAtd().writeSample(5, 1023);
			analog.refreshFields();
			assertEquals(5.0, all(analog.getContentPane(), ValueField.class).get(2).getValue(), 1e-9);

			menu("View", "Console Log");
			assertTrue(Cpu.logger.isShowing());
		});
	}

	/** The terminal whose title names the SCI. */
	static TerminalFrame terminal(String sci) {
		for (Window w : Window.getWindows())
			if (w instanceof TerminalFrame && w.isShowing() && ((TerminalFrame) w).getTitle().contains(sci))
				return (TerminalFrame) w;
		return null;
	}

	@Test
	void toolsTerminalsSignalGeneratorSnapshotAndConfigure() throws Exception {
		edt(() -> {
			// each SCI echoes a key typed in its terminal back to it
			for (String sci : new String[] { "SCI0", "SCI1" }) {
				menu("Tools", sci + " Terminal...");
				TerminalFrame t = terminal(sci);
				// the screen may take the focus before its first paint: the cursor shows at once
				TerminalScreen screen = all(t.getContentPane(), TerminalScreen.class).get(0);
				screen.focusGained(new FocusEvent(screen, FocusEvent.FOCUS_GAINED));
				BufferedImage shown = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
				screen.paint(shown.getGraphics());
				assertEquals(Color.red.getRGB(), shown.getRGB(1, 1));
				button(t.getContentPane(), "Turbo").doClick();
				assertTrue(all(t.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText().endsWith("bits/second")));
				setPc(sci.equals("SCI0") ? "echo0" : "echo1");
				step(5);
				type(all(t.getContentPane(), TerminalScreen.class).get(0), sci.charAt(3));
				step(20);
				assertEquals(sci.charAt(3), t.getOutputByte());
			}

			// the signal generator drives PT2, which the Port T panel shows
			menu("Tools", "Signal Generator...");
			SignalGeneratorFrame gen = window(SignalGeneratorFrame.class);
			all(gen.getContentPane(), JComboBox.class).get(0).setSelectedIndex(2);
			all(gen.getContentPane(), ValueField.class).get(0).setText("100000");
			button(gen.getContentPane(), "Enable").doClick();
			setPc("spin");
			AbstractButton pt2 = button(all(sim.getContentPane(), PortTPanel.class).get(0), "PT2");
			boolean[] seen = new boolean[2];
			for (int i = 0; i < 40; i++) {
				step(1);
				seen[(cpu.getClockTimer().getPortTInputs() >> 2) & 1] = true;
				assertEquals((cpu.getClockTimer().getPortTInputs() & 4) != 0, pt2.isSelected());
			}
			assertTrue(seen[0] && seen[1]);
			// pulses: the rate typed is kept, and its maximum follows the width (0.99 / width)
			button(gen.getContentPane(), "Pulse").doClick();
			ValueField width = all(gen.getContentPane(), ValueField.class).get(2);
			ValueField rate = all(gen.getContentPane(), ValueField.class).get(3);
			rate.setText("400");
			width.setText("2e-3");
			assertEquals(400, rate.getValue());
			rate.setText("600");
			assertFalse(rate.isValidValue());
			assertEquals(400, rate.getValue());

			// a snapshot of the registers and the next instruction, to the log and the clipboard
			menu("Tools", "Make Snapshot...");
			SnapshotDialog snap = window(SnapshotDialog.class);
			button(snap.getContentPane(), "Show Registers").doClick();
			button(snap.getContentPane(), "Show Next Instruction").doClick();
			Cpu.logger.clearLog(null);
			button(snap.getContentPane(), "Write to Log").doClick();
			assertTrue(log().startsWith("*****Snapshot*****"), log());
			assertTrue(log().contains("PC=1020"), log());
			assertTrue(log().contains("BRA"), log());
			button(snap.getContentPane(), "Copy to Clipboard").doClick();
			String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			assertTrue(copied.contains("PC=1020"), copied);
		});

		// Student Options saves its fields
		run(d -> {
			all(d.getContentPane(), JTextField.class).get(0).setText("3c00");
			button(d.getContentPane(), "OK").doClick();
		}, () -> menu("Tools", "Configure", "Student Options..."));
		assertEquals("15360", Settings.getInstance().getProperty("StudentSP", null));
		Settings.getInstance().setProperty("StudentSP", "8192");

		// Defaults: OK with another part rebuilds the simulator and the windows that use it
		run(d -> {
			all(d.getContentPane(), JComboBox.class).get(0).setSelectedIndex(1);
			button(d.getContentPane(), "OK").doClick();
		}, () -> menu("Tools", "Configure", "Defaults..."));
		edt(() -> {
			assertTrue(sim.getTitle().contains("C32"), sim.getTitle());
			assertNotSame(cpu, run.getSimulator());
			cpu = run.getSimulator();
			assertTrue(cpu.getBus() instanceof C32Memory);
			assertNull(cpu.getSecondarySerial());
			JMenu tools = sim.getJMenuBar().getMenu(2);
			assertFalse(((JMenuItem) tools.getMenuComponent(1)).isEnabled(), "SCI1 is DP256 only");
			// the new part runs the program loaded on its smaller RAM
			setPc("3800");
			assertEquals(0x3800, pc());
			menu("View", "Analog Inputs...");
			all(window(AnalogInputsFrame.class).getContentPane(), JSlider.class).get(7).setValue(100);
			assertEquals(100, cpu.getAtd().readSample(0));
		});
	}
}
