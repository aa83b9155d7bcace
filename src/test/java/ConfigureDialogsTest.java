/*
 * Drives the Defaults and Student Options dialogs and the welcome window through their own Swing
 * controls, found with all and pressed with click. The assertions check what lands in the Settings
 * singleton, or in its file once Settings.init is given a path. The student test then resets a
 * DP256 student CPU and checks that the new stack pointer, clock and serial divisor take effect.
 * Settings is shared by every test, so saveDefaults restores its keys before and after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.emu.*;

/**
 * Tools > Configure > Defaults... and Student Options..., and the welcome window, driven through
 * their own controls with the settings held in memory.
 */
class ConfigureDialogsTest {
	/**
	 * This is the same instance the dialogs and the simulator read, so values saved by one test
	 * would leak into the next without saveDefaults.
	 */
	private final Settings settings = Settings.getInstance();

	/** The components of the given type in c, in the order they were added. */
	static <T> List<T> all(Container c, Class<T> type) {
		// Components are collected depth-first, each one before its children, so get(0), get(1)
		// and so on depend on the dialog's nesting order.
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(all((Container) child, type));
		}
		return found;
	}

	static void click(Container c, String text) {
		// findFirst takes the first matching button in that order, and get throws
		// NoSuchElementException when no button has the text, which fails the test.
		all(c, AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get().doClick();
	}

	/** Each test starts from the readers' defaults, and leaves them for the other tests of the run. */
	@BeforeEach
	@AfterEach
	void saveDefaults() {
		// Key and value alternate, so the loop steps by two.
		String[] defaults = { "CPU", "0", "Options", "0", "Dragon", "0", "Crystal", "8e6", "StudentSP", "8192",
				"StudentSYNR", "2", "StudentREFDV", "0", "StudentSC0BD", "256" };
		for (int i = 0; i < defaults.length; i += 2) settings.setProperty(defaults[i], defaults[i + 1]);
	}

	@Test
	void defaultsOkSavesTheChoicesForTheRestartAndCancelSavesNothing() {
		GeneralConfigDialog dialog = new GeneralConfigDialog(null, "", false);
		all(dialog, JComboBox.class).get(0).setSelectedIndex(1);
		// Selecting CPU index 1 disables the second combo box.
		assertFalse(all(dialog, JComboBox.class).get(1).isEnabled(), "options are DP256 only");
		click(dialog, "OK");
		assertTrue(dialog.isRestartRequested());
		assertEquals("1", settings.getProperty("CPU", null));

		dialog = new GeneralConfigDialog(null, "", false);
		all(dialog, JComboBox.class).get(0).setSelectedIndex(0);
		all(dialog, JComboBox.class).get(1).setSelectedIndex(1);
		all(dialog, JCheckBox.class).get(0).setSelected(true);
		all(dialog, JTextField.class).get(0).setText("4M");
		click(dialog, "OK");
		// The crystal entry "4M" is saved as "4000000".
		assertEquals("0 1 1 4000000", settings.getProperty("CPU", null) + " " + settings.getProperty("Options", null)
				+ " " + settings.getProperty("Dragon", null) + " " + settings.getProperty("Crystal", null));
		// the clock reads the crystal when the simulator is rebuilt: bus period 2 / 4 MHz
		assertEquals(5e-7, new ClockTimerModule().getBusPeriod(), 1e-15);

		dialog = new GeneralConfigDialog(null, "", false);
		all(dialog, JComboBox.class).get(0).setSelectedIndex(2);
		click(dialog, "Cancel");
		assertFalse(dialog.isRestartRequested());
		assertEquals("0", settings.getProperty("CPU", null));
	}

	@Test
	void studentOptionsAreUsedAtTheNextResetOfTheStudentPart() {
		Cpu cpu = new Cpu(new Dp256StudentMemory());
		ParallelPortsFrame ports = new ParallelPortsFrame();
		ports.setPortsPanel(new BasicPeripherals());
		ports.setPortModule(cpu.getPortModule());
		cpu.getSerial().setTerminal(new TerminalFrame());
		cpu.getSecondarySerial().setTerminal(new TerminalFrame());
		cpu.resetAll();

		StudentConfigDialog dialog = new StudentConfigDialog(null, "", false);
		List<JTextField> fields = all(dialog, JTextField.class);
		// The default StudentSP of 8192 is shown in hex as "2000", and "3c00" is saved as 15360.
		// "+52" is saved as 52.
		assertEquals("2000", fields.get(0).getText());
		fields.get(0).setText("3c00");
		fields.get(1).setText("5");
		fields.get(2).setText("1");
		fields.get(3).setText("+52");
		click(dialog, "OK");
		assertEquals("15360 5 1 52", settings.getProperty("StudentSP", null) + " " + settings.getProperty("StudentSYNR", null)
				+ " " + settings.getProperty("StudentREFDV", null) + " " + settings.getProperty("StudentSC0BD", null));

		cpu.resetAll();
		assertEquals(0x3c00, cpu.getRegisters().getSp());
		// An 8e6 crystal has a period of 125e-9, and StudentClockTimer computes crystalPeriod *
		// (REFDV + 1) / (SYNR + 1), which is 125e-9 * 2 / 6 for SYNR 5 and REFDV 1.
		assertEquals(125e-9 * 2 / 6, cpu.getClockTimer().getBusPeriod(), 1e-18);
		// With the serial block at 0xc8, the two peeks return the divisor's high and low bytes,
		// which rebuild the 52 that SciDevice.reset read from StudentSC0BD.
		assertEquals(52, (cpu.getSerial().peekRegister(0xc8) << 8) | cpu.getSerial().peekRegister(0xc9));
	}

	@Test
	void anEntryItsReaderCannotParseIsRefusedWithoutSaving() {
		GeneralConfigDialog general = new GeneralConfigDialog(null, "", false);
		all(general, JComboBox.class).get(0).setSelectedIndex(1);
		// "fast" is not a number, so OK is refused, the dialog stays open and neither CPU nor
		// Crystal changes.
		all(general, JTextField.class).get(0).setText("fast");
		click(general, "OK");
		assertFalse(general.isRestartRequested());
		assertTrue(general.isDisplayable(), "the dialog stays open");
		assertEquals("0 8e6", settings.getProperty("CPU", null) + " " + settings.getProperty("Crystal", null));

		StudentConfigDialog student = new StudentConfigDialog(null, "", false);
		all(student, JTextField.class).get(1).setText("3");
		all(student, JTextField.class).get(0).setText("stack");
		click(student, "OK");
		// One unparseable field stops the whole save, so the valid SYNR of 3 is not stored either.
		assertEquals("8192 2", settings.getProperty("StudentSP", null) + " " + settings.getProperty("StudentSYNR", null));
		// Refused dialogs stay open, so they are disposed here.
		general.dispose();
		student.dispose();
	}

	@Test
	void initLoadsTheSavedFileIntoSettingsAlreadyInUseAndKeepsItsValues(@TempDir File dir) throws Exception {
		File file = new File(dir, "hcs12sim.properties");
		Files.writeString(file.toPath(), "CPU=1\nStudentSP=15360\n");
		// init loads the file into the instance already in use, and the later setProperty of
		// Dragon is found in the file too.
		Settings.init(file.getPath());
		try {
			assertEquals("1", settings.getProperty("CPU", null));
			settings.setProperty("Dragon", "1");
			Properties saved = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				saved.load(in);
			}
			assertEquals("1 15360 1", saved.getProperty("CPU") + " " + saved.getProperty("StudentSP") + " "
					+ saved.getProperty("Dragon"));
		} finally {
			// Runs in finally so that the other tests go back to settings held in memory even if
			// an assertion fails.
			Settings.init(null);
		}
	}

	@Test
	void theWelcomeWindowStoresInitializedWhenClosed(@TempDir File dir) throws Exception {
		File file = new File(dir, "hcs12sim.properties");
		Settings.init(file.getPath());
		try {
			// main shows the window while the setting is "F", its default with no settings file
			assertEquals("F", settings.getProperty("initialized", "F"));
			WelcomeFrame welcome = new WelcomeFrame();
			welcome.show();
			// Dispatching WINDOW_CLOSING behaves as if the user closed the window, which disposes
			// it and saves initialized.
			welcome.dispatchEvent(new WindowEvent(welcome, WindowEvent.WINDOW_CLOSING));
			assertFalse(welcome.isDisplayable());

			// the next start loads the file, and main's check no longer holds
			Properties next = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				next.load(in);
			}
			assertNotEquals("F", next.getProperty("initialized", "F"));
		} finally {
			Settings.init(null);
		}
	}
}
