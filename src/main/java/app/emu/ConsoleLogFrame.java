/*
 * Shows a log window whose text goes either to a file or to a read-only Swing text area. While a
 * log file is open, print, println and flush write to its PrintWriter. Otherwise text is appended
 * to the area on the event dispatch thread: directly when the caller is already on it, or through
 * invokeAndWait with appendTask from any other thread. openLogFile and closeLogFile switch between
 * the two outputs, and the Clear and Copy buttons act only on the text area.
 */
package app.emu;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ConsoleLogFrame extends JFrame
{
    /**
     * Holds the open log file; it is non-null while logging is true and set to null by
     * closeLogFile.
     */
    private PrintWriter writer;
    /**
     * Chooses the output for print, println and flush; it becomes true only after a new writer has
     * been opened.
     */
    private boolean logging = false;
    private BorderLayout borderLayout = new BorderLayout();
    private JPanel buttonPanel = new JPanel();
    private JLabel titleLabel = new JLabel();
    private JButton clearButton = new JButton();
    private JButton copyButton = new JButton();
    private JScrollPane scrollPane = new JScrollPane();
    private JTextArea logArea = new JTextArea();
    /**
     * Written only inside the appendTask lock and read by appendTask on the dispatch thread.
     */
    private String pendingText;
    
    public ConsoleLogFrame()
    {
        super();
        // Any failure while building the UI is printed, and the frame is still created.
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing when no file is open; after it runs, output goes back to the text area.
     */
    public void closeLogFile()
    {
        if (logging) {
            logging = false;
            writer.close();
            writer = null;
        }
    }
    
    /**
     * The new writer is opened before the old one is closed, so if opening fails, writer is
     * restored and logging to the previous file (or to the window) goes on unchanged. The frame is
     * hidden because its area no longer receives output.
     */
    public void openLogFile(File f) throws IOException
    {
        PrintWriter oldWriter = writer;
        try {
            writer = new PrintWriter(new FileOutputStream(f));
            // The old writer is closed only when it was really in use; when not logging it is
            // null.
            if (logging) {
                oldWriter.close();
            }
            logging = true;
            hide();
        } catch (IOException e) {
            writer = oldWriter;
            throw e;
        }
    }
    
    private void buildUi() throws Exception
    {
        getContentPane().setLayout(borderLayout);
        setTitle("68HCS12 Simulator");
        clearButton.setToolTipText("Clear the log");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearLog(e);
            }
        });
        copyButton.setToolTipText("Copy selected text to clipboard");
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyToClipboard(e);
            }
        });
        // The vertical scroll bar is always shown, so the layout does not jump when the first long
        // output arrives.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        logArea.setEditable(false);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 11));
        getContentPane().add(buttonPanel, BorderLayout.NORTH);
        clearButton.setText("Clear");
        copyButton.setText("Copy to Clipboard");
        buttonPanel.add(titleLabel);
        buttonPanel.add(clearButton);
        buttonPanel.add(copyButton);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        scrollPane.getViewport().add(logArea);
        titleLabel.setText("Console Log");
        setSize(400, 400);
    }
    
    public void print(String s)
    {
        if (logging) {
            writer.print(s);
        } else {
            // pendingText hands the text to appendTask. invokeAndWait blocks until the append has
            // run, and the lock keeps other threads from replacing pendingText until then.
            if (EventQueue.isDispatchThread()) {
                logArea.append(s);
                // Moving the caret to the end of the document makes the view scroll to the newest
                // text.
                logArea.setCaretPosition(logArea.getDocument().getLength());
            } else {
                try {
                    // If the wait is interrupted or the append throws, the text is dropped without
                    // notice; an interrupt is passed on to the caller.
                    synchronized (appendTask) {
                        pendingText = s;
                        SwingUtilities.invokeAndWait(appendTask);
                    }
                } catch (InvocationTargetException e) {} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }
    
    /**
     * Works the same as print with a newline added; the text area always gets "\n", while
     * PrintWriter.println uses the platform line separator.
     */
    public void println(String s)
    {
        if (logging) {
            writer.println(s);
        } else {
            if (EventQueue.isDispatchThread()) {
                logArea.append(s + "\n");
                logArea.setCaretPosition(logArea.getDocument().getLength());
            } else {
                try {
                    synchronized (appendTask) {
                        pendingText = s + "\n";
                        SwingUtilities.invokeAndWait(appendTask);
                    }
                } catch (InvocationTargetException e) {} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }
    
    public void flush()
    {
        // The text area needs no flushing, so this affects only file output.
        if (logging) {
            writer.flush();
        }
    }
    
    public void clearLog(ActionEvent e) {
        logArea.setText("");
    }
    
    public void copyToClipboard(ActionEvent e) {
        logArea.copy();
    }
    
    /**
     * Shared by print and println as both the task passed to invokeAndWait and the lock that
     * serialises use of pendingText.
     */
    Runnable appendTask = new Runnable() {
        public void run() {
            logArea.append(pendingText);
            logArea.setCaretPosition(logArea.getDocument().getLength());
        }
    };
}
