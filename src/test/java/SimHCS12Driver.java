import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import app.emu.*;

/**
 * Test support for the main window: starts it as main does, runs user actions on the event
 * thread while answering the modal dialogs they open, and drops files on it.
 */
class SimHCS12Driver {
	/** A small program; prog.s19 and prog.lst below are what as12 makes of it. */
	static final String SOURCE = "* blink PORTB\nPORTB   equ   $0001\n        org   $1000\nstart   lds   #$2000\n"
			+ "        ldaa  #$55\nloop:   staa  PORTB\n        coma\n        bra   loop\n        org   $FFFE\n"
			+ "        fdb   start\n";

	/** The text of each dialog answered during the last run, in order. */
	static final List<String> dialogs = new ArrayList<>();

	/** Writes prog.s19 and its listing prog.lst into dir; returns the .s19 file. */
	static File program(File dir) throws IOException {
		write(dir, "prog.lst", "as12 listing: prog.asm\n                        * blink PORTB\n"
				+ "0001                    PORTB   equ   $0001\n1000                            org   $1000\n"
				+ "1000 CF 20 00           start   lds   #$2000\n1003 86 55                      ldaa  #$55\n"
				+ "1005 7A 00 01           loop:   staa  PORTB\n1008 41                         coma\n"
				+ "1009 20 FA                      bra   loop\nFFFE                            org   $FFFE\n"
				+ "FFFE 10 00                      fdb   start\n");
		return write(dir, "prog.s19", "S00B000070726F672E73313931\nS10E1000CF200086557A00014120FA41\n"
				+ "S105FFFE1000ED\nS9030000FC\n");
	}

	static File write(File dir, String name, String text) throws IOException {
		return Files.writeString(new File(dir, name).toPath(), text).toFile();
	}

	/**
	 * Runs the action on the event thread; each dialog it opens is recorded in dialogs and
	 * handed to answer, on the event thread, which must close it (else it fails).
	 */
	static void run(Consumer<JDialog> answer, Runnable action) throws Exception {
		dialogs.clear();
		RuntimeException[] failure = new RuntimeException[1];
		CountDownLatch done = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		List<Window> answered = new ArrayList<>();
		boolean[] stuck = new boolean[1];
		for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
			stuck[0] = i > 600;
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && (stuck[0] || answered.contains(w))) {
						stuck[0] = true;
						w.dispose();
					} else if (w instanceof JDialog && w.isShowing()) {
						answered.add(w);
						JDialog d = (JDialog) w;
						StringBuilder text = new StringBuilder();
						for (JOptionPane pane : all(d, JOptionPane.class))
							text.append(pane.getMessage());
						for (JTextArea area : all(d, JTextArea.class))
							text.append(area.getText());
						dialogs.add(text.toString());
						answer.accept(d);
					}
			});
			assertFalse(stuck[0], "a dialog left open, or still running after 30 s: " + dialogs);
		}
		if (failure[0] != null)
			throw failure[0];
	}

	/** Runs the action on the event thread, closing any dialog it opens; returns its result. */
	static <T> T call(Callable<T> action) throws Exception {
		List<T> result = new ArrayList<>();
		run(JDialog::dispose, () -> {
			try {
				result.add(action.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	/** An answer to a file chooser dialog: picks the file. */
	static Consumer<JDialog> choose(File file) {
		return d -> {
			JFileChooser chooser = all(d, JFileChooser.class).get(0);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		};
	}

	/**
	 * Builds the main window and starts it as main does after reading the options -i and -b,
	 * with the file arguments (dialogs are closed and recorded).
	 */
	static SimHCS12 start(boolean useJar, boolean miniDbug12, String... files) throws Exception {
		Method startApp = SimHCS12.class.getDeclaredMethod("startApp", String[].class, boolean.class, boolean.class,
				boolean.class, int.class, boolean.class, boolean.class, boolean.class);
		startApp.setAccessible(true);
		SimHCS12[] sim = new SimHCS12[1];
		run(JDialog::dispose, () -> {
			sim[0] = new SimHCS12();
			try {
				startApp.invoke(sim[0], files, useJar, false, miniDbug12, 0, false, false, false);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		return sim[0];
	}

	/** Each test starts from the settings' defaults, and leaves them and no window behind. */
	@BeforeEach
	@AfterEach
	void defaults() throws Exception {
		call(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
		String[] defaults = { "CPU", "0", "Options", "0", "Dragon", "0", "Crystal", "8e6", "tips", "true" };
		for (int i = 0; i < defaults.length; i += 2)
			Settings.getInstance().setProperty(defaults[i], defaults[i + 1]);
		ToolTipManager.sharedInstance().setEnabled(true);
	}

	/** The part the main window simulates. */
	static Cpu cpu(SimHCS12 sim) {
		return all(sim.getContentPane(), SimulatorPanel.class).get(0).getSimulator();
	}

	/** The item of the main window's menus with that text. */
	static JMenuItem menu(SimHCS12 sim, String text) {
		for (int i = 0; i < sim.getJMenuBar().getMenuCount(); i++)
			for (Component c : sim.getJMenuBar().getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text))
					return (JMenuItem) c;
		throw new AssertionError(text);
	}

	/** The components of the given type in c, in the order they were added. */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	static AbstractButton button(Container c, String text) {
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * View > Code Inspector... from the address or label, with View Source ticked: its first
	 * line, or null when the address field does not take the text.
	 */
	static String inspect(SimHCS12 sim, String address) throws Exception {
		return call(() -> {
			menu(sim, "Code Inspector...").doClick();
			CodeViewerFrame inspector = field(sim, "codeInspector");
			all(inspector, NumericField.class).get(0).setText(address);
			if (!all(inspector, NumericField.class).get(0).isValueValid())
				return null;
			button(inspector, "Set Start").doClick();
			for (JCheckBox box : all(inspector, JCheckBox.class))
				if (box.getText().equals("View Source"))
					box.setSelected(true);
			return ((JLabel) field(inspector, "line0Label")).getText();
		});
	}

	/** A drop of the files on the main window, as a drag from a file manager brings it. */
	static void drop(SimHCS12 sim, File... files) {
		Transferable list = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(files);
			}
		};
		sim.getDropTarget().drop(new DropTargetDropEvent(sim.getDropTarget().getDropTargetContext(), new Point(),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return list.isDataFlavorSupported(flavor);
			}

			public Transferable getTransferable() {
				return list;
			}
		});
	}
}
