import app.emu.SciDevice;
import app.emu.SimulatorPanel;
import app.emu.RegisterPanel;
import app.emu.Dp256StudentMemory;
import app.emu.Hc11Cpu;
import app.emu.HelpWindow;
import app.emu.SnapshotDialog;
import app.emu.MemoryAccessException;
import app.emu.StreamPrinter;
import app.emu.MemoryViewPanel;
import app.emu.InterruptPanel;
import app.emu.Cpu;
import app.emu.Settings;
import app.emu.AssemblerResultsDialog;
import app.emu.DragonPeripherals;
import app.emu.ParallelPortsFrame;
import app.emu.CodeViewerFrame;
import app.emu.RefreshEvent;
import app.emu.SignalGeneratorFrame;
import app.emu.Memory;
import app.emu.C32Memory;
import app.emu.MemoryEvent;
import app.emu.PortTPanel;
import app.emu.Dp256Memory;
import app.emu.SRecord;
import app.emu.BasicPeripherals;
import app.emu.C128Memory;
import app.emu.TerminalFrame;
import app.emu.ExecutionEvent;
import app.emu.AnalogInputsFrame;
import app.emu.CharFormat;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Entry point to HCS12 Simulator.
 * 
 */

public final class SimHCS12 extends JFrame implements DropTargetListener {

    /** Set if running as as applet. */
    public static boolean _isApplet;

    /** Set if running on a Macintosh. */
    public static boolean _isMac; 
    
    /** Set if running on Linux. */
    public static boolean _isLinux; 
    
    /** Set if running on Windows. */
    public static boolean _isWindows; 

    /** Provide access to GUI methods. */
    public static SimHCS12 newSim;

    /** Master layout of the window. */
    private BorderLayout layout = new BorderLayout();
    /** Port T panel. */
    private PortTPanel portTPanel = new PortTPanel();
    /** Main simulation panel. */
    private SimulatorPanel simulationPanel = new SimulatorPanel();
    /** CPU register panel. */
    private RegisterPanel registerPanel = new RegisterPanel();
    /** Panel showing interrupt state. */
    private InterruptPanel interruptPanel = new InterruptPanel();
    /** Main memory panel. */
    private MemoryViewPanel memoryViewPanel = new MemoryViewPanel();
    /** Panel holding the memory view. */
    private JPanel southPanel = new JPanel();
    /** The menu bar for the main window. */
    private JMenuBar menuBar = new JMenuBar();

    /** The 'File' menu. */
    private JMenu fileMenu = new JMenu();
    /** The 'View' menu. */
    private JMenu viewMenu = new JMenu();
    /** The 'Help' menu. */
    private JMenu helpMenu = new JMenu();

    /** The 'Load' menu item. */
    private JMenuItem loadItem = new JMenuItem();
    /** The 'with listing' menu item. */
    private JCheckBoxMenuItem listingItem = new JCheckBoxMenuItem();
    /** The 'Reset' menu item. */
    private JMenuItem resetItem = new JMenuItem();
    /** The 'Log' menu item. */
    private JMenuItem logItem = new JMenuItem();
    /** The 'Use Console' menu item. */
    private JMenuItem useConsoleItem = new JMenuItem();
    /** The 'Exit' menu item. */
    private JMenuItem exitItem = new JMenuItem();
    /** The 'Code Inspector' menu item. */
    private JMenuItem codeInspectorItem = new JMenuItem();
    /** The 'SCI0 Terminal' menu item. */
    private JMenuItem sci0TerminalItem = new JMenuItem();
    /** The 'SCI1 Terminal' menu item. */
    private JMenuItem sci1TerminalItem = new JMenuItem();
    /** The 'Parallel Ports' menu item. */
    private JMenuItem parallelPortsItem = new JMenuItem();
    /** The 'Signal Generator' menu item. */
    private JMenuItem signalGenItem = new JMenuItem();
    /** The 'Analog Inputs' menu item. */
    private JMenuItem analogInputsItem = new JMenuItem();
    /** The 'Make Snapshot' menu item. */
    private JMenuItem snapshotItem = new JMenuItem();
    /** The 'Simulator Help' menu item. */
    private JMenuItem helpItem = new JMenuItem();
    /** The 'About' menu item. */
    private JMenuItem aboutItem = new JMenuItem();
    /** The 'Tool Tips' menu item. */
    private JCheckBoxMenuItem toolTipsItem = new JCheckBoxMenuItem();
    
    /** Set if dragon-12 mode. */
    private static boolean dragonMode; 

    /** Directory for file loading. */
    private String currentDir;
    /** Filename for file loading. */
    private String currentFileName = "*.s19";
    /** System specific file separator. */
    private final String fileSeparator = System.getProperty("file.separator");

    /** Model of memory. */
    private Memory memory;
    /** The CPU model. */
    private Cpu simulator;
    /** The CPU core. */
    private Hc11Cpu cpuCore;
    /** Device on SCI0 port */
    private SciDevice sci0Device;
    /** Device on SCI1 port */
    private SciDevice sci1Device;
    /** Code inspector window. */
    private CodeViewerFrame codeInspector;
    /** Parallel ports window. */
    private ParallelPortsFrame parallelPortsFrame;
    /** Analog Input window. */
    private AnalogInputsFrame analogFrame;
    /** Snapshot window. */
    private SnapshotDialog snapshotFrame;
    /** Signal generator window. */
    private SignalGeneratorFrame signalGenFrame;
    /** Show help window. */
    private HelpWindow helpFrame;
    /** Terminal windows. */
    private TerminalFrame sci0Frame = new TerminalFrame(), sci1Frame = new TerminalFrame();
    /** File chooser for program loading. */
    private JFileChooser loadChooser;
    /** File chooser for logging. */
    private JFileChooser logChooser;
    /** File drag-n-drop support. */
    private DropTarget dropTarget;
    /** Program icon. */
    private Image icon;

    /** Runnable wrapper for refresh triggered by CPU on a different thread. */
    private Runnable refreshRunnable = new Runnable() {
        // Runs on the event thread when the interrupt model reports a change from another thread.
        public void run() {
            interruptPanel.loadState();
        }
    };
    /** The 'Console Log' menu item. */
    private JMenuItem consoleLogItem = new JMenuItem();
    /** The 'Tools' menu. */
    private JMenu toolsMenu = new JMenu();
    /** The 'Configure' menu. */
    private JMenu configureMenu = new JMenu();
    /** The 'Defaults...' menu item. */
    private JMenuItem defaultsItem = new JMenuItem();
    /** The 'Student Options...' menu item. */
    private JMenuItem studentOptionsItem = new JMenuItem();

    /**
     * Construct and configure the SimHCS12 application main window.
     */
    public SimHCS12() {
	try {
	    jbInit();
	    // The icon is loaded after jbInit. Any failure during setup is printed and the window is
	    // left as far as it got.
	    icon = Toolkit.getDefaultToolkit().getImage(URLClassLoader.getSystemResource("icon.jpg"));
	    this.setIconImage(icon);
	    this.simulationPanel.breakpointFrame.setIconImage(icon);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Configure main window. Sets all custom different components, menus, and
     * listeners.
     * 
     * @exception java.lang.Exception
     *                Thrown on error.
     */
    void jbInit() throws Exception {
	this.setJMenuBar(menuBar);
	this.setResizable(false);
	this.setTitle("68HCS12 Simulator");
	this.getContentPane().setLayout(layout);
	this.fileMenu.setText("File");
	this.viewMenu.setText("View");
	this.helpMenu.setDebugGraphicsOptions(0);
	this.helpMenu.setText("Help");
	this.loadItem.setText("Load...");
	this.loadItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuLoad_actionPerformed(e);
	    }
	});
	this.listingItem.setSelected(true);
	this.listingItem.setText("with listing");
	this.resetItem.setText("Reset");
	this.resetItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuReset_actionPerformed(e);
	    }
	});
	this.logItem.setText("Log...");
	this.logItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuLog_actionPerformed(e);
	    }
	});
	this.useConsoleItem.setEnabled(false);
	this.useConsoleItem.setText("UseConsole");
	this.useConsoleItem.addActionListener(
		new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			menuConsole_actionPerformed(e);
		    }
		});
	this.exitItem.setText("Exit");
	this.exitItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuExit_actionPerformed(e);
	    }
	});
	codeInspectorItem.setText("Code Inspector...");
	codeInspectorItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuLaunchCode_actionPerformed(e);
	    }
	});
	this.sci0TerminalItem.setText("SCI0 Terminal...");
	this.sci0TerminalItem
		.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			menuLaunchSCI0_actionPerformed(e);
		    }
		});
	this.sci1TerminalItem.setText("SCI1 Terminal...");
	this.sci1TerminalItem
		.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			menuLaunchSCI1_actionPerformed(e);
		    }
		});
	this.parallelPortsItem.setText("Parallel Ports...");
	this.parallelPortsItem
		.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			MenuLaunchPP_actionPerformed(e);
		    }
		});
	this.signalGenItem.setText("Signal Generator...");
	this.signalGenItem
		.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			menuLaunchSigGen_actionPerformed(e);
		    }
		});
	this.analogInputsItem.setText("Analog Inputs...");
	this.analogInputsItem
		.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			MenuLaunchAnalog_actionPerformed(e);
		    }
		});
	this.snapshotItem.setText("Make Snapshot...");
	this.snapshotItem
		.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			MenuSnapshot_actionPerformed(e);
		    }
		});
	this.helpItem.setText("Simulator Help...");
	this.helpItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuHelp_actionPerformed(e);
	    }
	});
	this.aboutItem.setText("About...");
	this.aboutItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuAbout_actionPerformed(e);
	    }
	});
	// The check box starts from the "tips" setting, "true" when the setting is absent.
	toolTipsItem.setSelected(Settings.getInstance().getProperty("tips", "true").equals("true"));
	ToolTipManager.sharedInstance().setEnabled(toolTipsItem.isSelected());
	toolTipsItem.setText("Tool Tips");
	toolTipsItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		toolTips_actionPerformed(e);
	    }
	});
	simulationPanel.addRefreshListener(new app.emu.RefreshListener() {
	    public void refreshRequested(RefreshEvent e) {
		simulationPanel_updateRefresh(e);
	    }
	});
	simulationPanel
		.addExecutionListener(new app.emu.ExecutionListener() {
		    public void preAction(ExecutionEvent e) {
			simulationPanel_preAction(e);
		    }
		    public void postAction(ExecutionEvent e) {
			simulationPanel_postAction(e);
		    }
		});
	registerPanel.addListener(new app.emu.MemoryListener() {
	    public void memoryChanged(MemoryEvent event) {
		registerPanel_memoryChanged(event);
	    }
	});
	portTPanel.addListener(new app.emu.MemoryListener() {
	    public void memoryChanged(MemoryEvent event) {
		portTPanel_memoryChanged(event);
	    }
	});
	memoryViewPanel.addListener(new app.emu.MemoryListener() {
	    public void memoryChanged(MemoryEvent event) {
		memoryViewPanel_memoryChanged(event);
	    }
	});
	// check for action on Terminal frame
	sci0Frame.addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		sci0Frame_propertyChange(e);
	    }
	});
	sci1Frame.addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		sci1Frame_propertyChange(e);
	    }
	});
	sci0Frame.setTitle("68HCS12 Simulator - SCI0 Terminal Emulator");
	sci1Frame.setTitle("68HCS12 Simulator - SCI1 Terminal Emulator");
	consoleLogItem.setText("Console Log");
	consoleLogItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		menuViewLog_actionPerformed(e);
	    }
	});
	this.toolsMenu.setText("Tools");
	this.configureMenu.setText("Configure");
	this.defaultsItem.setText("Defaults...");
	this.defaultsItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		jMenuDefaults_actionPerformed(e);
	    }
	});
	this.studentOptionsItem.setText("Student Options...");
	this.studentOptionsItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		jMenuStudentOptions_actionPerformed(e);
	    }
	});
	this.getContentPane().add(portTPanel, BorderLayout.CENTER);
	this.getContentPane().add(registerPanel, BorderLayout.WEST);
	this.getContentPane().add(interruptPanel, BorderLayout.EAST);
	this.getContentPane().add(southPanel, BorderLayout.SOUTH);
	southPanel.add(memoryViewPanel, null);
	this.getContentPane().add(simulationPanel, BorderLayout.NORTH);
	this.menuBar.add(fileMenu);
	this.menuBar.add(viewMenu);
	this.menuBar.add(toolsMenu);
	this.menuBar.add(helpMenu);
	fileMenu.add(loadItem);
	fileMenu.add(listingItem);
	fileMenu.add(resetItem);
	fileMenu.addSeparator();
	fileMenu.add(logItem);
	fileMenu.add(useConsoleItem);
	fileMenu.addSeparator();
	fileMenu.add(exitItem);
	viewMenu.add(codeInspectorItem);
	viewMenu.add(parallelPortsItem);
	viewMenu.add(analogInputsItem);
	viewMenu.add(consoleLogItem);
	helpMenu.add(helpItem);
	helpMenu.add(toolTipsItem);
	helpMenu.add(aboutItem);
	toolsMenu.add(sci0TerminalItem);
	toolsMenu.add(sci1TerminalItem);
	toolsMenu.add(signalGenItem);
	toolsMenu.add(snapshotItem);
	toolsMenu.add(configureMenu);
	configureMenu.add(defaultsItem);
	configureMenu.add(studentOptionsItem);

    }

    /**
     * Load an S19 file.
     * 
     * @param filename
     *                a string pointing to the file.
     */
    public void loadFile(String filename) {
	boolean success = true;
	// A null name is ignored without any message.
	if (filename == null)
	    return; // no file specified
	String directory = "";
	String errorMsg = "";
	BufferedReader reader = null;
	try {
	    reader = new BufferedReader(new FileReader(filename));
	    errorMsg = readSRecords(reader);
	    success = errorMsg == null || errorMsg.isEmpty();
	}// end try
	catch (FileNotFoundException e) {
	    errorMsg = "File not found: " + filename;
	    success = false;
	} // end catch
	catch (Exception e) {
	    errorMsg = e.getMessage();
	    success = false;
	} finally {
	    if (reader != null)
		try {
		    reader.close();
		} catch (Exception e2) {
		}
	}

	// A file with no parent directory leaves currentDir as "." and does not overwrite the saved
	// "dir" setting.
	if (success) {
	    File file = new File(filename);
	    currentFileName = file.getName();
	    currentDir = file.getParent();
	    if (currentDir == null)
		currentDir = ".";
	    else
		Settings.getInstance().setProperty("dir", currentDir);
	    // The directory is empty here because filename already holds the full path, so
	    // "dir/prog.s19" looks for "dir/prog.lst".
	    this.loadListing(directory, filename); // possible load of listing
	} else {
	    JOptionPane.showMessageDialog(this, errorMsg,
		    "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
	}
    }

    /**
     * Read S records into simulator memory.
     * 
     * @return an error message, empty if there was none
     */
    private String readSRecords(BufferedReader reader)
	    throws MemoryAccessException, IOException {
	SRecord record;
	String line;
	String errorMsg = "";

	line = reader.readLine();
	// Blank lines are skipped. S0 headers are ignored, and S8 or S9 ends reading, so anything
	// after it is ignored. Type -1 marks a record that could not be parsed, and its error is
	// returned. S1 and S2 data are written byte by byte: 3 bytes at 0x1000 go to 0x1000-0x1002.
	// Any other type stops with an error.
	while (line != null) {
	    if (line.length() == 0) {
		line = reader.readLine();
		continue;
	    }
	    record = new SRecord(line);
	    if (record.getRecordType() == 9 || record.getRecordType() == 8)
		break; // end of file
	    if (record.getRecordType() == 0) {
		line = reader.readLine();
		continue; // header record
	    }
	    if (record.getRecordType() == -1) {
		errorMsg = record.getError();
		break;
	    }
	    if (record.getRecordType() == 1 || record.getRecordType() == 2) {
		// load all the bytes of memory
		Memory memoryModel = simulator.getBus();
		for (int i = 0; i < record.getData().length; i++) {
		    memoryModel.poke(record.getAddress() + i, record.getData()[i]);
		}
	    } else {
		errorMsg = "Unknown S record type "
			+ Integer.toString(record.getRecordType());
		break;
	    }
	    line = reader.readLine();
	}
	return errorMsg;
    }

    /**
     * Load an S19 program and its listing from the resources.
     * 
     * @param prefix
     *                resource name without extension
     */
    private void loadResourceFiles(String prefix) {
	boolean success = true;
	String errorMsg = "";
	BufferedReader reader = null;
	try {
	    InputStream in = getClass().getResourceAsStream(prefix + ".s19");
	    reader = new BufferedReader(new InputStreamReader(in));
	    errorMsg = readSRecords(reader);
	}// end try
	catch (FileNotFoundException e) {
	    errorMsg = "Resource not found: " + prefix;
	    success = false;
	} // end catch
	catch (Exception e) {
	    errorMsg = e.getMessage();
	    success = false;
	} finally {
	    if (reader != null)
		try {
		    reader.close();
		} catch (Exception e2) {
		}
	}

	if (success) {
	    try {
		InputStream in = getClass().getResourceAsStream(prefix + ".lst");
		// A missing listing is ignored, as loadListing ignores a missing file.
		if (in == null)
		    return;
		reader = new BufferedReader(new InputStreamReader(in));
		this.parseListing(reader);
		reader.close();
	    } catch (IOException e) {
	    }
	} else {
	    JOptionPane.showMessageDialog(this, errorMsg,
		    "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
	}
    }

    /**
     * Load a listing for the program file.
     * 
     * @param directory
     *                directory in which the program was loaded
     * @param filename
     *                name of the s19 file which was loaded
     */
    private void loadListing(String directory, String filename) {
	String lstfilename;
	BufferedReader reader;

	// With "with listing" unticked no listing is read, and the old labels and sources go.
	if (!listingItem.isSelected()) {
	    simulator.clearListing();
	    return;
	}

	// The name is cut at its last dot: "prog.s19" becomes "prog.lst", and a name without a dot
	// just gets ".lst" added.
	if (filename.indexOf(".") >= 0)
	    lstfilename = directory
		    + filename.substring(0, filename.lastIndexOf("."))
		    + ".lst";
	else
	    lstfilename = directory + filename + ".lst";

	// A missing or unreadable listing is ignored silently; the program stays loaded.
	try {
	    reader = new BufferedReader(new FileReader(lstfilename));
	    this.parseListing(reader);
	    reader.close();
	}// end try
	catch (IOException e) {
	}
    }

    private void parseListing(BufferedReader reader) throws IOException {
	int i, j, address;
	String line, label;
	char[] source;

	// the listing has a fixed column layout, so a pattern
	// match is used instead of a general parser.

	// try the first line
	line = reader.readLine();
	// A header containing "as12" may be on line 1, or on line 2 when the listing was made with a
	// page size option. Without either, the file is not treated as a listing and nothing is
	// recorded.
	if (line != null && line.length() >= 10 && line.indexOf("as12") >= 0) {
	    // we have a header line.
	} else {
	    // no header, try 2nd line with assumption of page size option
	    line = reader.readLine();
	    if (line == null || line.length() < 10
		    || line.substring(0, 4).equals("as12") == false)
		return;
	    // continue to next line, don't process since has no
	    // address.
	}

	line = reader.readLine();
	while (line != null) {
	    // More than 24 characters guarantees that the checks at columns 5 and 24 stay in range.
	    // Shorter lines carry no address or source text.
	    if (line.length() > 24) {
		try {
		    // Columns 0-3 hold the hex address. A line whose first four characters are not hex is
		    // skipped entirely, including any label on it.
		    address = Integer.parseInt(line.substring(0, 4), 16);

		    // break point candidate?
		    if (Character.isLetterOrDigit(line.charAt(5))) {
			// collect the source text, tabs replaced by spaces
			source = line.substring(24).trim().toCharArray();
			for (i = 0; i < source.length; i++)
			    if (source[i] == '\t')
				source[i] = ' ';
			// Only lines with generated code at column 5 become breakpoint candidates, keyed by
			// address, with the source text from column 24 on.
			simulator.getSourceLines().put(new Integer(address),
			        new String(source));
		    }

		    // label candidate?
		    if (Character.isLetter(line.charAt(24))) {
			// Column 24 is already known to be a letter; the label ends at the first space, colon
			// or tab. For example, "Loop:" is stored as "loop".
			for (j = 25; j < line.length()
			        && line.charAt(j) != ' ' && line.charAt(j) != ':'
			        && line.charAt(j) != '\t'; j++)
			    ;
			label = line.substring(24, j).toLowerCase();
			simulator.getSymbols().put(label, new Integer(address));
		    }
		} catch (NumberFormatException e) {
		}
	    }
	    line = reader.readLine();
	}
    }

    private void initSimulator(Memory memoryModel) {
	memory = memoryModel;
	simulator = new Cpu(memoryModel);
	cpuCore = simulator.getProcessor();
	sci0Device = simulator.getSerial();
	sci1Device = simulator.getSecondarySerial();
	// Disposes the previous ports window so a reconfigure leaves no window tied to the old clock.
	if (parallelPortsFrame != null)
	    parallelPortsFrame.dispose();
	parallelPortsFrame = new ParallelPortsFrame();
	parallelPortsFrame.setIconImage(icon);
	if (dragonMode) {
	    parallelPortsFrame.setPortsPanel(new DragonPeripherals());
	} else {
	    parallelPortsFrame.setPortsPanel(new BasicPeripherals());
	}
	parallelPortsFrame.setPortModule(simulator.getPortModule());
	parallelPortsFrame.pack();
	parallelPortsFrame.addListener(new app.emu.MemoryListener() {
	    public void memoryChanged(MemoryEvent event) {
		parallelPortsFrame_memoryChanged(event);
	    }
	});
	sci0Device.setTerminal(this.sci0Frame);
	// Some parts have no second SCI device, so SCI1 is wired only when one exists.
	if (sci1Device != null) {
	    sci1Device.setTerminal(this.sci1Frame);
	}
	simulationPanel.setMemory(memory);
	simulationPanel.setSimulator(simulator);
	// Any architecture other than exactly "i386" on the Mac gets synchronous panel updates.
	if (_isMac && System.getProperty("os.arch").compareTo("i386") != 0) {
	    simulationPanel.synchronousUpdates = true;
	}
	this.portTPanel.setModel(simulator.getClockTimer());
	this.memoryViewPanel.setMemory(memory);
	this.memoryViewPanel.setSymbols(simulator.getSymbols());
	this.registerPanel.setCpuState(simulator.getRegisters());
	this.registerPanel.setSymbols(simulator.getSymbols());
	this.interruptPanel.setInterrupts(simulator.getInterrupts());
	simulator.getInterrupts().addChangeListener(
		new PropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent e) {
			if (EventQueue.isDispatchThread())
			    interruptPanel.refresh();
			else {
			    // not on the event thread: refresh through the
			    // event queue
			    try {
				// invokeAndWait throws if called on the event thread, hence the check above. Off
				// that thread it blocks the notifying thread until the interrupt panel has
				// reloaded. Failures and interrupts are ignored.
				SwingUtilities.invokeAndWait(refreshRunnable);
			    } catch (InvocationTargetException e1) {
			    } catch (InterruptedException e1) {
			    }
			}
		    }
		});
    }

    /**
     * Reset the CPU simulation and update main window per its state.
     */
    public void resetAndRefresh() {
	// Called once at startup and after every reconfigure.
	simulator.resetAll();
	this.registerPanel.refreshChanged();
	this.portTPanel.updateDisplay();
	this.simulationPanel.refreshDisplay();
	memoryViewPanel.refresh();
    }

    void toolTips_actionPerformed(ActionEvent e) {
	// The choice is saved so the next start begins with the same state.
	ToolTipManager.sharedInstance().setEnabled(toolTipsItem.isSelected());
	Settings.getInstance().setProperty("tips", Boolean.toString(toolTipsItem.isSelected()));
    }

    void menuLoad_actionPerformed(ActionEvent e) {
	// The chooser is built once. Its starting directory, taken from currentDir or the saved "dir"
	// setting, is applied only at that point.
	if (loadChooser == null) {
	    loadChooser = new JFileChooser();
	    FileFilter fileFilter = new FileFilter() {
		public String getDescription() {
		    return "S19 binary files";
		}
		public boolean accept(File f) {
		    String extension;
		    String filename;
		    int i;
		    if (f.isDirectory())
			return true;
		    filename = f.getName();
		    i = filename.lastIndexOf('.');
		    // The dot must be neither the first nor the last character, so ".s19" alone is
		    // rejected. The extension match ignores case.
		    if (i > 0 && i < filename.length() - 1) {
			extension = filename.substring(i + 1).toLowerCase();
			if (extension.equals("s19"))
			    return true;
		    }
		    return false;
		}
	    };

	    loadChooser.addChoosableFileFilter(fileFilter);

	    if (currentDir != null)
		loadChooser.setCurrentDirectory(new File(currentDir));
	    else if (!Settings.getInstance().getProperty("dir", "").equals(""))
		loadChooser.setCurrentDirectory(new File(Settings.getInstance().getProperty("dir", "")));
	}
	if (loadChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
	    return; // cancelled, bail out with no action
	File file = loadChooser.getSelectedFile();
	String directory = file.getParent() + fileSeparator;
	if (directory == null)
	    directory = "";
	String fileName = file.getName();
	boolean success = true;
	String errorMsg = "";
	BufferedReader reader = null;
	try {
	    reader = new BufferedReader(new FileReader(file));
	    SRecord record;
	    String line;

	    line = reader.readLine();
	    while (line != null) {
		if (line.length() == 0) {
		    line = reader.readLine();
		    continue;
		}
		record = new SRecord(line);
		if (record.getRecordType() == 9 || record.getRecordType() == 8)
		    break; // end of file
		if (record.getRecordType() == 0) {
		    line = reader.readLine();
		    continue; // header record
		}
		// Unlike readSRecords, there is no separate -1 branch, so an unparsable record is reported
		// as "Unknown S record type -1".
		if (record.getRecordType() == 1 || record.getRecordType() == 2) {
		    // load all the bytes of memory
		    for (int i = 0; i < record.getData().length; i++) {
			memory.poke(record.getAddress() + i, record.getData()[i]);
		    }
		} else {
		    errorMsg = "Unknown S record type "
			    + Integer.toString(record.getRecordType());
		    success = false;
		    break;
		}
		line = reader.readLine();
	    }
	}// end try
	catch (FileNotFoundException ex) {
	    errorMsg = "File not found: " + directory + fileName;
	    success = false;
	} // end catch
	catch (Exception ex) {
	    errorMsg = ex.getMessage();
	    success = false;
	} finally {
	    if (reader != null)
		try {
		    reader.close();
		} catch (Exception ee) {
		}
	}

	if (success) {
	    currentFileName = fileName;
	    // Here currentDir keeps its trailing separator, which loadListing needs to join it with a
	    // bare file name.
	    currentDir = directory;
	    Settings.getInstance().setProperty("dir", currentDir);
	    this.loadListing(directory, fileName); // possible load of listing
	    // repaint the memory table and breakpoints
	    memoryViewPanel.refresh();
	    this.simulationPanel.refreshDisplay();
	    if (codeInspector != null)
		codeInspector.refresh();
	    try {
		// A MemoryAccessException on restart is ignored; the load still counts as done.
		cpuCore.restartAtProgramCounter();
	    } catch (MemoryAccessException ex) {
	    }
	} else {
	    JOptionPane.showMessageDialog(this, errorMsg,
		    "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
	}
    }

    void menuReset_actionPerformed(ActionEvent e) {
	// After the reset, registers and the clock display are forced to redraw, and the parallel ports
	// simulation is started again.
	simulator.resetAll();
	this.registerPanel.refreshFromCpu(); // update registers
	this.portTPanel.forceUpdateDisplay();
	this.simulationPanel.refreshDisplay(); // repaint the main table
	memoryViewPanel.refresh();
	parallelPortsFrame.startPortsPanel();
    }

    void menuLog_actionPerformed(ActionEvent e) {
	if (logChooser == null) {
	    logChooser = new JFileChooser();
	}
	// On success output goes to the chosen file, and the two log items swap enabled state;
	// menuConsole swaps them back. An IOException leaves both unchanged and is shown.
	if (logChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
	    try {
		Cpu.logger.openLogFile(logChooser.getSelectedFile());
		useConsoleItem.setEnabled(true);
		consoleLogItem.setEnabled(false);
	    }// end try
	    catch (java.io.IOException ig) {
		JOptionPane.showMessageDialog(this, ig.getMessage(),
			"68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
	    } // end catch
	}
    }

    void menuConsole_actionPerformed(ActionEvent e) {
	Cpu.logger.closeLogFile();
	useConsoleItem.setEnabled(false);
	consoleLogItem.setEnabled(true);
    }

    void menuExit_actionPerformed(ActionEvent e) {
	System.exit(0);
    }

    void menuLaunchCode_actionPerformed(ActionEvent e) {
	// Built once and reused; later openings only show it again.
	if (codeInspector == null) {
	    this.codeInspector = new CodeViewerFrame();
	    this.codeInspector.setIconImage(icon);
	    codeInspector.setSimulatorPanel(this.simulationPanel);
	    codeInspector.setMemory(memory);
	    codeInspector.pack();
	    codeInspector.refresh();
	}
	codeInspector.show();
    }

    void menuLaunchSCI0_actionPerformed(ActionEvent e) {
	sci0Frame.setIconImage(this.icon);
	sci0Frame.pack();
	sci0Frame.show();
    }

    void menuLaunchSCI1_actionPerformed(ActionEvent e) {
	sci1Frame.setIconImage(this.icon);
	sci1Frame.pack();
	sci1Frame.show();
    }

    void MenuLaunchPP_actionPerformed(ActionEvent e) {
	parallelPortsFrame.show();
    }

    void menuLaunchSigGen_actionPerformed(ActionEvent e) {
	// The generator is attached to the simulator only when the window is first created.
	if (signalGenFrame == null) {
	    signalGenFrame = new SignalGeneratorFrame();
	    signalGenFrame.setIconImage(icon);
	    simulator.setSignalGenerator(signalGenFrame);
	    signalGenFrame.pack();
	}
	signalGenFrame.show();
    }

    void MenuLaunchAnalog_actionPerformed(ActionEvent e) {
	if (analogFrame == null) {
	    analogFrame = new AnalogInputsFrame();
	    analogFrame.setIconImage(icon);
	    analogFrame.setAnalogPorts(simulator.getAtd());
	    analogFrame.pack();
	}
	analogFrame.show();
    }

    void MenuSnapshot_actionPerformed(ActionEvent e) {
	if (snapshotFrame == null) {
	    snapshotFrame = new SnapshotDialog();
	    snapshotFrame.setIconImage(icon);
	    snapshotFrame.setSimulator(simulator);
	    snapshotFrame.pack();
	}
	snapshotFrame.show();
    }

    void menuHelp_actionPerformed(ActionEvent e) {
	if (helpFrame == null) {
	    helpFrame = new HelpWindow();
	    helpFrame.setIconImage(icon);
	}
	// The help page is read again from the resource each time Help is opened.
	InputStream in = getClass().getResourceAsStream("/sim0001.html");
	helpFrame.showPage(CharFormat.readText(in));
	helpFrame.show();
    }

    void menuAbout_actionPerformed(ActionEvent e) {
	JOptionPane.showMessageDialog(this,
		"Simulator for Freescale 68HCS12 Microcontroller\n"
			+ "Version of May 26, 2008\n"
			+ "Copyright \u00a9 1998, 2008 by Jordan Sample, All Rights Reserved\n"
			+ "Licensed for single user non-commercial use.",
		"About 68HCS12 Simulator", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Refresh listening method. Called by SimulatorPanel. Causes refresh of
     * registers, clock, interrupt and memory panels.
     */
    public void simulationPanel_updateRefresh(RefreshEvent e) {
	this.registerPanel.refreshChanged();
	this.portTPanel.updateDisplay();
	this.interruptPanel.refresh();
	this.memoryViewPanel.refresh();
    }

    /**
     * Execution listening method. Called by SimulatorPanel before an action.
     * Pushes the data from the register panel into the CPU state.
     */
    public void simulationPanel_preAction(ExecutionEvent e) {
	// push register panel changes to cpu state
	this.registerPanel.writeToCpu();
    }

    /**
     * Execution listening method. Called by SimulatorPanel after an action
     * has changed the CPU state. Causes the register panel, memory panel,
     * Port T panel, and interrupt panel to be refreshed.
     */
    public void simulationPanel_postAction(ExecutionEvent e) {
	this.registerPanel.refreshFromCpu();
	this.portTPanel.forceUpdateDisplay();
	memoryViewPanel.refresh();
	this.interruptPanel.loadState();
    }

    /**
     * Called by the register panel when it has changed the CPU state.
     * Restarts at the program counter and refreshes the SimulatorPanel table.
     */
    public void registerPanel_memoryChanged(MemoryEvent e) {
	try {
	    // After a register edit, execution restarts from the new program counter; errors are
	    // shown, and the table is still refreshed.
	    cpuCore.restartAtProgramCounter();
	} catch (Exception e2) {
	    JOptionPane.showMessageDialog(this, e2.getMessage(),
		    "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
	}// end catch
	this.simulationPanel.refreshDisplay();
    }

    /**
     * Called by the Port T panel on a memory change. Refreshes the memory
     * view.
     */
    public void portTPanel_memoryChanged(MemoryEvent e) {
	this.memoryViewPanel.refresh();
    }

    /**
     * Called by the memory view panel when memory has been modified. Updates
     * the views showing the bytes represented by the event.
     */
    public void memoryViewPanel_memoryChanged(MemoryEvent memEvent) {
	simulationPanel.refreshDisplay();
	if (codeInspector != null)
	    codeInspector.onMemoryChanged(memEvent);
	memoryViewPanel.onMemoryChanged(memEvent);
	try {
	    // Failures here are ignored so the clock and ports updates below still run.
	    cpuCore.invalidatePrefetch(memEvent);
	} catch (Exception e) {
	}
	portTPanel.updateDisplay();
	// Any change made through the memory view stops the parallel ports simulation.
	parallelPortsFrame.stopPortsPanel();
    }

    /**
     * PropertyChangeEvent listening method. Called by the SCI0 terminal
     * frame. Passes a received character or the turbo setting to the SCI0
     * device.
     */
    public void sci0Frame_propertyChange(PropertyChangeEvent e) {
	// Any other property name from the terminal is ignored.
	if (e.getPropertyName().equals("characterIn")) {
	    sci0Device.startReceive();
	} else if (e.getPropertyName().equals("turbo")) {
	    sci0Device.setFastMode(sci0Frame.isTurbo());
	}
    }

    /**
     * PropertyChangeEvent listening method. Called by the SCI1 terminal
     * frame. Passes a received character or the turbo setting to the SCI1
     * device.
     */
    public void sci1Frame_propertyChange(PropertyChangeEvent e) {
	if (e.getPropertyName().equals("characterIn")) {
	    sci1Device.startReceive();
	} else if (e.getPropertyName().equals("turbo")) {
	    sci1Device.setFastMode(sci1Frame.isTurbo());
	}
    }

    /**
     * Key has changed -- not that we really care about that, but it does look
     * at memory locations that we also want so it takes the form of a memory
     * panel!
     */
    public void parallelPortsFrame_memoryChanged(MemoryEvent e) {
	memoryViewPanel.refresh();
    }

    /**
     * Application entry point.
     * 
     * @param args
     *                command line options.
     */
    public static void main(String[] args) {

	// Must run first: the constructor, configure and the option handling all read Settings.
	Settings.init("hcs12sim.properties");

	try {
	    // Parse command line for mode.
	    boolean useJar = false;
	    boolean student = false;
	    boolean miniDbug12 = false;
	    boolean forceBasic = false;
	    boolean c32 = false;
	    boolean c128 = false;
	    int index = 0;

	    String osname = System.getProperty("os.name");
	    if (osname.startsWith("Windows"))
		_isWindows = true;
	    if (osname.startsWith("Linux"))
		_isLinux = true;
	    if (osname.startsWith("Mac"))
		_isMac = true;

	    if (!_isApplet) {

		if (_isMac) {
		    // Set before any frame is created, since the screen menu bar property is read when
		    // Swing starts up.
		    System.setProperty("apple.laf.useScreenMenuBar", "true");
		}

	    }

	    if (!_isLinux)
		UIManager.setLookAndFeel(UIManager
			.getSystemLookAndFeelClassName());

	    // Options are read only while arguments start with "-". An unknown option stops the scan
	    // here and is reported with the usage text by startApp, which then exits with status 1.
	    while (args.length > index && args[index].startsWith("-")) {
		if (args[index].equals("-s")) {
		    student = true;
		    index++;
		} else if (args[index].equals("-b")) {
		    miniDbug12 = true;
		    index++;
		} else if (args[index].equals("-d")) {
		    // dragon 12 emulation mode
		    dragonMode = true;
		    index++;
		} else if (args[index].equals("-i")) {
		    useJar = true;
		    index++;
		} else if (args[index].equals("-f")) {
		    forceBasic = true;
		    index++;
		} else if (args[index].equals("-c32")) {
		    c32 = true;
		    index++;
		} else if (args[index].equals("-c128")) {
		    c128 = true;
		    index++;
		} else
		    break; // unknown option, fall through to action...
	    }
	    // -b overrides -s whatever their order on the command line.
	    if (miniDbug12)
		student = false;

	    // The anonymous Runnable can capture only final locals, so the parsed options are copied
	    // into finals.
	    final String[] argsCopy = args;
	    final boolean useJarFinal = useJar;
	    final boolean studentFinal = student;
	    final boolean miniDbugFinal = miniDbug12;
	    final boolean forceBasicFinal = forceBasic;
	    final int argIndexFinal = index;
	    final boolean c32Final = c32;
	    final boolean c128Final = c128;
	    try {
		// The window is built and started on the event thread. main waits for it, so the welcome
		// check below runs after the main window is showing. Failures are printed by the outer
		// catch.
		EventQueue.invokeAndWait(new Runnable() {
		    public void run() {
			newSim = new SimHCS12();
			newSim.startApp(argsCopy, useJarFinal,
				studentFinal, miniDbugFinal, argIndexFinal,
				forceBasicFinal, c32Final, c128Final);
		    }
		});
	    } catch (InvocationTargetException ee) {
		System.err.println("Invocation Target Exception:" + ee);
		throw ee;
	    } catch (InterruptedException ee) {
		System.err.println("Interrupted Exception:" + ee);
		throw ee;
	    }// end catch
	} // end try
	catch (Throwable t) {
	    System.err.println("Exception occurred in main() of java.awt.Frame");
	    t.printStackTrace(System.out);
	}

	if (!_isApplet) {
	    // The welcome window appears until the "initialized" setting is something other than "F".
	    if (Settings.getInstance().getProperty("initialized", "F").equals("F")) {
		new WelcomeFrame().show();
	    }
	}
    } // end main

    /**
     * Configure the simulator, set up the window and load the files named on
     * the command line.
     */
    private void startApp(String[] args, boolean useJar,
	    boolean student, boolean miniDbug12, int index,
	    boolean forceBasic, boolean c32, boolean c128) {

	configure(student, miniDbug12, forceBasic, c32, c128);

	this.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		System.exit(0);
	    }
	});

	// The drop target is created only once, even if startApp ran again.
	if (dropTarget == null) {
	    dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY, this);
	    this.setDropTarget(dropTarget);
	}

	// As an applet, file access, snapshots, exit and configuration are all disabled.
	if (_isApplet) {
	    snapshotItem.setEnabled(false);
	    loadItem.setEnabled(false);
	    logItem.setEnabled(false);
	    exitItem.setEnabled(false);
	    defaultsItem.setEnabled(false);
	    studentOptionsItem.setEnabled(false);
	}

	// read in any files specified on command line
	if (args.length >= index) {
	    for (; index < args.length; index++) {
		String arg = args[index];
		if (arg.startsWith("-")) {
		    System.out.println("Unknown option " + arg);
		    System.out.println("Usage:");
		    System.out
			    .println("   -s|b|c32|c128 -d s19file s19file ...");
		    System.out.println("   (default -- as configured)");
		    System.out
			    .println("   -f    Force basic configuration - DP256, not -s, -d, -b");
		    System.out
			    .println("   -s    Student mode, some auto initialization");
		    System.out.println("   -d    Dragon-12 LED and switch peripherals");
		    System.out
			    .println("   -b    Load mini-dbug12 (overrides -s)");
		    System.out.println("   -i    Load S19/LST files in jar");
		    System.out.println("   -c32  C32 part instead of DP256 part");
		    System.out.println("   -c128 C128 part instead of DP256 part");
		    System.out
			    .println("   s19file  S19 format code file(s), with extention .S19 assumed if absent");
		    System.out
			    .println("            also loads the LST file generated by asm12");
		    System.exit(1);
		    return;
		}
		// With -i each argument is a resource prefix inside the jar, loaded as prefix.s19 and
		// prefix.lst.
		if (useJar)
		    this.loadResourceFiles(arg);
		else {
		    // Any argument containing a dot is loaded as given; otherwise ".s19" is appended, so
		    // "prog" loads "prog.s19".
		    if (arg.endsWith(".s19") || arg.endsWith(".S19")
			    || arg.indexOf(".") >= 0)
			this.loadFile(arg);
		    else
			this.loadFile(arg + ".s19");
		}
	    }
	}

	// Sized after loading so the window fits its widgets. resetAndRefresh then brings the panels
	// up to the loaded state.
	pack(); // best size based on widgets
	show();

	// Initialize
	resetAndRefresh();
    }

    /**
     * Choose the part and options from the flags, or from the settings when
     * no flag is set, and build the simulator.
     */
    private void configure(boolean student, boolean miniDbug12,
	    boolean forceBasic, boolean c32, boolean c128)
	    throws NumberFormatException {
	Memory memoryModel;
	StringBuffer configuration = new StringBuffer();

	// Any command-line flag bypasses the saved settings entirely. A part flag (-c32, then -c128)
	// overrides student, mini-dbug12 and Dragon mode, and -c32 wins if both are given.
	if (forceBasic || student || miniDbug12 || this.dragonMode
		|| c32 || c128) {
	    if (c32 || c128) {
		// part type options override all configuration type options
		student = miniDbug12 = dragonMode = false;
		if (c32) {
		    memoryModel = new C32Memory();
		    configuration.append(" C32");
		} else {
		    memoryModel = new C128Memory();
		    configuration.append(" C128");
		}
	    } else {
		configuration.append(" DP256");
		memoryModel = student ? new Dp256StudentMemory()
			: new Dp256Memory();
	    }
	} else {
	    // Settings: CPU 0 is DP256, 1 is C32, any other value is C128. Options 1 is student, 2 is
	    // mini-dbug12. Dragon 1 enables Dragon peripherals. A non-numeric value throws
	    // NumberFormatException.
	    int part = Integer.parseInt(Settings.getInstance().getProperty("CPU", "0"));
	    int options = Integer.parseInt(Settings.getInstance().getProperty("Options", "0"));
	    this.dragonMode = Integer.parseInt(Settings.getInstance().getProperty("Dragon", "0")) == 1;
	    if (part == 0) {
		// Use DP256 part
		student = options == 1;
		miniDbug12 = options == 2;
		memoryModel = student ? new Dp256StudentMemory()
			: new Dp256Memory();
		configuration.append(" DP256");
	    } else {
		// other parts: no student, minidbug12 or dragon mode
		student = miniDbug12 = dragonMode = false;
		if (part == 1) {
		    memoryModel = new C32Memory();
		    configuration.append(" C32");
		} else {
		    memoryModel = new C128Memory();
		    configuration.append(" C128");
		}
	    }
	}

	// Build up main simulator
	this.initSimulator(memoryModel);

	if (student)
	    configuration.append(" Student");
	if (miniDbug12)
	    configuration.append(" MiniDbug12");
	if (dragonMode)
	    configuration.append(" Dragon");
	setTitle("68HCS12 Simulator" + configuration.toString());
	// The SCI1 terminal is offered only when the memory model is a Dp256Memory.
	sci1TerminalItem.setEnabled(memoryModel instanceof Dp256Memory);

	// The monitor image is poked into the simulator built above, so this must follow
	// initSimulator. Only a crystal of exactly 4e6 selects "dbug12_4"; any other value, including
	// the default 8e6, loads "dbug12".
	if (miniDbug12) {
	    String crystal = Settings.getInstance().getProperty("Crystal", "8e6");
	    if (Double.parseDouble(crystal) == 4e6)
		loadResourceFiles("dbug12_4");
	    else
		loadResourceFiles("dbug12");
	}
    }

    /**
     * Action listener for 'Console Log' item.
     * <p>
     * Bring up the Log view.
     */
    public void menuViewLog_actionPerformed(ActionEvent e) {
	Cpu.logger.setIconImage(icon);
	Cpu.logger.show();
    }
    /**
     * Action listener for 'Student Options...' item.
     * <p>
     * Force changes to student mode.
     */
    public void jMenuStudentOptions_actionPerformed(ActionEvent e) {
	new StudentConfigDialog(this, "68HCS12 Simulator Configuration", true).show();
    }

    /**
     * Action listener for 'Defaults...' item.
     * <p>
     * Change configuration settings.
     */
    public void jMenuDefaults_actionPerformed(ActionEvent e) {
	GeneralConfigDialog dialog = new GeneralConfigDialog(this, "68HCS12 Simulator Configuration", true);
	dialog.show();
	// A restart clears breakpoints and disposes the windows built for the old simulator. Nulling
	// them makes the next menu use rebuild them against the new one. dragonMode is cleared so the
	// saved settings decide it again.
	if (dialog.isRestartRequested()) {
	    // First, tear everything down gracefully...
	    this.dragonMode = false;
	    this.simulationPanel.clearBreakpoints();
	    if (codeInspector != null){
		this.codeInspector.dispose();
		this.codeInspector = null;
	    }
	    // the parallel ports frame is replaced by the next configure
	    if (analogFrame != null) {
		analogFrame.dispose();
		analogFrame = null;
	    }
	    if (snapshotFrame != null) {
		snapshotFrame.dispose();
		snapshotFrame = null;
	    }
	    if (signalGenFrame != null) {
		signalGenFrame.dispose();
		signalGenFrame = null;
	    }
	    // All flags false makes configure read the freshly saved settings.
	    this.configure(false, false, false, false, false);
	    resetAndRefresh();
	}
    }

    public void dragEnter(DropTargetDragEvent dtde) {
	// Only file lists are accepted, and only as a copy.
	if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
	    dtde.acceptDrag(DnDConstants.ACTION_COPY);
	else
	    dtde.rejectDrag();
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void dragOver(DropTargetDragEvent dtde) {
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void drop(DropTargetDropEvent dtde) {
	if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	    dtde.acceptDrop(DnDConstants.ACTION_COPY);
	    Transferable tr = dtde.getTransferable();
	    try {
		// Get the File List
		java.util.List list = (java.util.List) tr
			.getTransferData(DataFlavor.javaFileListFlavor);

		Iterator iterator = list.iterator();

		while (iterator.hasNext()) {
		    String filename;
		    File file = (File) iterator.next();

		    filename = file.getPath();
		    if (filename.endsWith(".s19") || filename.endsWith(".S19")) {
			loadFile(filename);
		    } else if (filename.endsWith(".asm")
			    || filename.endsWith(".ASM")) {
			StringWriter results = new StringWriter();
			Runtime runtime = Runtime.getRuntime();
			Process proc = null;
			// On the Mac the assembler is run from the working directory; elsewhere it is looked
			// up on the path. "-L" asks it for the listing that parseListing later reads.
			String[] cmd = { _isMac ? "./as12" : "as12", filename, "-L" };

			try {
			    try {
				proc = runtime.exec(cmd);
			    } catch (Exception ex) {
				JOptionPane.showMessageDialog(this,
					"as12 executable not in path or in same folder as Micro.jar",
				    "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
				// A failed launch skips only this file; the remaining dropped files are still
				// processed.
				continue;
			    }
			    // any error message?
			    new StreamPrinter(proc.getErrorStream(), "ERROR")
				    .start();
			    // any output?
			    StreamPrinter output = new StreamPrinter(proc.getInputStream(), "OUTPUT",
				    results);
			    output.start();

			    // wait for the assembler to finish, and for its output to be copied
			    proc.waitFor();
			    output.join();
			    
			    // parse output, get key information, and determine which
			    // lines to view with problems
			    
			    BufferedReader reader = new BufferedReader(new StringReader(results.toString()));
			    StringWriter brief = new StringWriter();
			    PrintWriter briefWriter = new PrintWriter(brief);
			    String line;
			    int warnings = 0, errors = 0;
			    boolean foundTotal = false;
			    while ((line = reader.readLine()) != null) {
				// Lines without an error or warning marker are copied to the brief report, except
				// the "Total errors:" line, which only records that the summary was seen.
				if (line.indexOf(": Error")<0 && line.indexOf(": Warn")<0) {
				    if (line.indexOf("Total errors:") == 0)
					foundTotal = true;
				    else
				    	briefWriter.println(line);
				    continue;
				}
				if (line.indexOf(": Error")>=0) errors++;
				else warnings++;
				int colon = line.indexOf(": ");
				int lastColon = line.substring(0, colon).lastIndexOf(":");
				briefWriter.println(line);
				// Diagnostics look like "prog.asm:12: Error ...": colon is the first ": " (11
				// here) and lastColon is the last ':' before it (8), giving file "prog.asm" and
				// line 12. Searching backwards keeps a drive letter such as "C:" inside the file
				// name.
				line = readSourceLine(line.substring(0, lastColon), Integer.parseInt(line.substring(lastColon+1,colon)));
				briefWriter.println(line);
			    }
			    briefWriter.flush();
			    // No "Total errors:" line means the assembler did not report completion, so this
			    // counts as one extra error and the results dialog is forced instead of a silent
			    // load.
			    if (!foundTotal) errors++;
			    if (errors == 0 && warnings == 0) {
				// Swaps the last three characters for "s19", so "prog.asm" becomes "prog.s19" and
				// "PROG.ASM" becomes "PROG.s19". Nothing is loaded when there are warnings only,
				// unless the user confirms in the dialog.
				loadFile(filename.substring(0,filename.length()-3)+"s19");
			    } else {
				AssemblerResultsDialog dialog = new AssemblerResultsDialog(this, brief.toString(), errors);
				dialog.show();
				if (dialog.isLoaded()) {
				    loadFile(filename.substring(0,filename.length()-3)+"s19");
				}
			    }
			} catch (IOException ex) {
			    ex.printStackTrace();
			} catch (InterruptedException ex) { 
			    System.out.println("Interrupted");
			    ex.printStackTrace();
			}
		    } else {
                        JOptionPane.showMessageDialog(this, "Can't process "+filename,
    			    "68HCS12 Simulator", JOptionPane.ERROR_MESSAGE);
		    }
		}
	    } catch (IOException io) {
		System.out.println("I/O Exception");
	    } catch (UnsupportedFlavorException ufe) {
		System.out.println("Unsupported Flavor Exception");
	    }
	    dtde.dropComplete(true);
	} else {
	    dtde.rejectDrop();
	}
	// repaint the memory table and breakpoints
	memoryViewPanel.refresh();
	this.simulationPanel.refreshDisplay();
	if (codeInspector != null)
	    codeInspector.refresh();
	try {
	    cpuCore.restartAtProgramCounter();
	} catch (MemoryAccessException ex) {
	}
    }

    /**
     * Read one line of a file.
     * 
     * @return the line with the given number, or "????" if it can't be read
     */
    private String readSourceLine(String filename, int lineNumber) {
	String line = "????";
	try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
	    // Skips lineNumber - 1 lines, so line 1 is the first line. A number past the end yields
	    // null from readLine; any open or read failure yields "????".
	    for (int i = lineNumber; i>1; i--)
		reader.readLine();
	    line = reader.readLine();
	} catch (Exception ex) {
	}
	return line;
    }
}
