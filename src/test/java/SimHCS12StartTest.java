/*
 * Drives the simulator's main window end to end with the helpers it inherits from SimHCS12Driver,
 * which start windows, click menu items, read private fields and collect shown messages in
 * `dialogs`. Each test works in a fresh temporary directory that holds S19 programs, a properties
 * file and a log. The options test instead launches separate JVMs, using the nested Title class as
 * their entry point, and compares the titles they print.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.emu.*;

/**
 * The program starts: the command line, File > Load... / Reset / Log..., Help, and the
 * mini-dbug12 monitor, through the main window's own menus and fields.
 */
class SimHCS12StartTest extends SimHCS12Driver {
	/**
	 * JUnit injects a new directory for each test, so files written by one test are never seen by
	 * another.
	 */
	@TempDir
	File dir;

	@Test
	void startsWithAProgramAndItsListingOrSaysTheFileIsMissing() throws Exception {
		program(dir);
		SimHCS12 sim = start(false, false, new File(dir, "prog").getPath());
		assertEquals(List.of(), dialogs);
		assertTrue(sim.isShowing());
		assertEquals("68HCS12 Simulator DP256", sim.getTitle());
		assertEquals("1000 start   lds   #$2000", inspect(sim, "start"));

		// The path is given without an extension, and the message shows that ".s19" is appended
		// before the file is looked for.
		start(false, false, new File(dir, "lost").getPath());
		assertEquals(List.of("File not found: " + new File(dir, "lost.s19")), dialogs);

		// a good record, then one with a wrong checksum
		write(dir, "bad.s19", "S1054000865ADA\nS1054002860033\n");
		start(false, false, new File(dir, "bad.s19").getPath());
		assertEquals(List.of("Invalid checksum"), dialogs);
	}

	/** Starts main in a child JVM and prints the main window's title. */
	public static class Title {
		public static void main(String[] args) throws Exception {
			SimHCS12.main(args);
			// invokeAndWait reads the title on the event thread after the window has been built,
			// and System.exit is needed because the open Swing window would otherwise keep the
			// child JVM alive, so waitFor would never return.
			EventQueue.invokeAndWait(() -> System.out.println(SimHCS12.newSim.getTitle()));
			System.exit(0);
		}
	}

	@Test
	void optionsChooseTheConfigurationAndAnUnknownOneExitsWithTheUsage() throws Exception {
		// configured: the monitor and the Dragon-12 board
		write(dir, "hcs12sim.properties", "Options=2\nDragon=1\ninitialized=T\n");
		// The row order matches titles below. The last row, "-zz", is checked apart from the
		// others because it should end the process with status 1.
		String[][] options = { {}, { "-f" }, { "-s" }, { "-d" }, { "-s", "-b" }, { "-c32" }, { "-c128" }, { "-zz" } };
		// The child JVM needs both the main classes and the test classes, which may sit in
		// different output directories.
		String classpath = Paths.get(SimHCS12.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				+ File.pathSeparator + Paths.get(Title.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<Process> runs = new ArrayList<>();
		for (String[] option : options) {
			// "-zz" runs SimHCS12 directly, since Title would print a title that never exists.
			List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", classpath, option.length > 0 && option[0].equals("-zz") ? "SimHCS12" : Title.class.getName()));
			command.addAll(List.of(option));
			// All processes are started before any is awaited, so they run in parallel. Merging
			// stderr lets the usage text be read from the same stream as the title.
			runs.add(new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start());
		}
		// With no option, the properties file written above chooses the monitor and the Dragon
		// board, which gives "DP256 MiniDbug12 Dragon".
		String[] titles = { "DP256 MiniDbug12 Dragon", "DP256", "DP256 Student", "DP256 Dragon", "DP256 MiniDbug12", "C32",
				"C128" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(0, runs.get(i).waitFor());
			assertEquals("68HCS12 Simulator " + titles[i], new String(runs.get(i).getInputStream().readAllBytes()).trim());
		}
		assertEquals(1, runs.get(7).waitFor());
		String usage = new String(runs.get(7).getInputStream().readAllBytes());
		assertTrue(usage.startsWith("Unknown option -zz\nUsage:\n") && usage.contains("-c128 C128 part"), usage);
	}

	@Test
	void loadReadsTheListingOnlyWithListingTickedAndResetStartsAtTheResetVector() throws Exception {
		File s19 = program(dir);
		SimHCS12 sim = start(false, false);
		run(choose(s19), () -> menu(sim, "Load...").doClick());
		// 0xCF is the LDS immediate opcode, the first byte of the program.
		assertEquals(0xCF, cpu(sim).getBus().peek(0x1000));
		assertEquals("1000 start   lds   #$2000", inspect(sim, "start"));

		// Clicking "with listing" unticks it, so this load brings only the code. Lines then show
		// disassembly keyed by address instead of labels.
		run(choose(s19), () -> {
			menu(sim, "with listing").doClick();
			menu(sim, "Load...").doClick();
		});
		assertNull(inspect(sim, "start"), "the labels are gone");
		assertEquals("1000  LDS   #$2000", inspect(sim, "1000"));

		RegisterPanel registers = field(sim, "registerPanel");
		NumericField pc = field(registers, "pcRegister");
		assertEquals("0000", pc.getText());
		// Load leaves the PC at 0000. Reset takes it from the reset vector, which points to 1000,
		// and the dialog that Reset shows is disposed.
		run(JDialog::dispose, () -> menu(sim, "Reset").doClick());
		assertEquals("1000", pc.getText());
		assertEquals(0x1000, cpu(sim).getRegisters().getPc());
	}

	@Test
	void logGoesToTheChosenFileUntilUseConsole() throws Exception {
		SimHCS12 sim = start(false, false);
		File log = new File(dir, "sim.log");
		run(choose(log), () -> menu(sim, "Log...").doClick());
		Cpu.logger.println("to the file");
		run(JDialog::dispose, () -> menu(sim, "UseConsole").doClick());
		Cpu.logger.println("to the window");
		// Only the line written before UseConsole reaches the file.
		assertEquals("to the file\n", Files.readString(log.toPath()));
		assertTrue(call(() -> all(Cpu.logger, JTextArea.class).get(0).getText()).endsWith(
				"to the window\n"));
		assertFalse(menu(sim, "UseConsole").isEnabled());
	}

	@Test
	void helpShowsThePageAndFollowsItsLinksToolTipsAreSwitchedAndAboutTells() throws Exception {
		SimHCS12 sim = start(false, false);
		run(JDialog::dispose, () -> menu(sim, "Simulator Help...").doClick());
		HelpWindow help = field(sim, "helpFrame");
		JEditorPane page = all(help, JEditorPane.class).get(0);
		AbstractButton home = button(help, "Home"), back = button(help, "<<Back");
		assertTrue(help.isShowing() && call(page::getText).contains("Dropping files"));
		// On the home page there is nowhere to go back to, so both buttons start disabled.
		assertFalse(home.isEnabled() || back.isEnabled());
		// the contents link to the menus page, then its link to the configuration page
		for (String link : new String[] { "sim0003.html", "sim0005.html" }) {
			assertTrue(call(page::getText).contains("href=\"" + link + "\""), link);
			run(JDialog::dispose, () -> page.fireHyperlinkUpdate(
					new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, link)));
		}
		assertTrue(call(page::getText).contains("hcs12sim.properties") && home.isEnabled() && back.isEnabled());
		// Back returns to the menus page. It stays enabled because the home page is still behind
		// it.
		run(JDialog::dispose, back::doClick);
		assertTrue(call(page::getText).contains("Make Snapshot") && back.isEnabled());
		run(JDialog::dispose, home::doClick);
		assertTrue(call(page::getText).contains("Dropping files"));
		assertFalse(home.isEnabled() || back.isEnabled());

		run(JDialog::dispose, () -> menu(sim, "Tool Tips").doClick());
		assertFalse(ToolTipManager.sharedInstance().isEnabled());
		assertEquals("false", Settings.getInstance().getProperty("tips", null));
		// The shared manager is switched on by hand here, so the next start must apply the saved
		// "false" itself.
		ToolTipManager.sharedInstance().setEnabled(true);
		SimHCS12 next = start(false, false);
		assertFalse(ToolTipManager.sharedInstance().isEnabled() || menu(next, "Tool Tips").isSelected(),
				"applied at the next start");
		run(JDialog::dispose, () -> menu(next, "Tool Tips").doClick());
		assertTrue(ToolTipManager.sharedInstance().isEnabled());

		run(JDialog::dispose, () -> menu(sim, "About...").doClick());
		assertTrue(dialogs.get(0).startsWith("Simulator for Freescale 68HCS12 Microcontroller"), dialogs.toString());
	}

	@Test
	void miniDbug12LoadsForTheCrystalWithItsLabelsAndByName() throws Exception {
		SimHCS12 sim = start(false, true);
		assertEquals("68HCS12 Simulator DP256 MiniDbug12", sim.getTitle());
		// SCI0 baud divisor: 9600 baud from the 8 MHz crystal
		assertEquals(26, cpu(sim).getBus().peek(0xC005));
		NumericField address = all(field(sim, "memoryViewPanel"), NumericField.class).get(0);
		// The address field accepts a label and resolves it through the monitor's listing.
		assertEquals(0xC0AD, call(() -> {
			address.setText("putchar");
			return address.getValue();
		}));

		Settings.getInstance().setProperty("Crystal", "4e6");
		// With a 4 MHz crystal the bus is 2 MHz; 2e6 / (16 * 9600) = 13.02, giving 13.
		assertEquals(13, cpu(start(false, true)).getBus().peek(0xC005));

		sim = start(true, false, "dbug12");
		assertEquals("68HCS12 Simulator DP256", sim.getTitle());
		// An image loaded by name is taken as it is, so the divisor stays 26 although Crystal is
		// now 4e6.
		assertEquals(26, cpu(sim).getBus().peek(0xC005));
		assertEquals(0xC0B6, cpu(sim).getSymbols().get("getchar"));

		// a program in the jar without a listing there loads all the same
		sim = start(true, false, "nolisting");
		// A missing listing brings no message.
		assertEquals(List.of(), dialogs);
		assertEquals(0xCF, cpu(sim).getBus().peek(0x1000));
	}
}
