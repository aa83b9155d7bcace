package app.emu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 *  Help window that renders the HTML help pages of the simulator.
 *   Links either scroll to an anchor in the current page or load
 *   another page from the application's resources. The Home and
 *   Back buttons walk back through the pages that were visited.
 */
public class HelpWindow extends JFrame
{
    //controls
    private BorderLayout layout = new BorderLayout();
    private JPanel navPanel = new JPanel();
    private JButton homeButton = new JButton();
    private JButton backButton = new JButton();
    private JScrollPane scrollPane = new JScrollPane();
    private JEditorPane editorPane = new JEditorPane();

    //views stack for backing up
    private LinkedList pageTexts = new LinkedList();
    private LinkedList viewPositions = new LinkedList();
    private LinkedList caretPositions = new LinkedList();


    /**
     * Builds the window and centres it on the screen.
     */
    public HelpWindow ()
    {
        try
        {
            buildUi ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        // The size is set first because getSize supplies size. A 600x500 window on a 1920x1080 screen
        // is placed at (660, 290).
        setSize (new Dimension (600, 500));
        Dimension screen = Toolkit.getDefaultToolkit ().getScreenSize ();
        Dimension size = getSize ();
        setLocation ((screen.width - size.width) / 2, (screen.height - size.height) / 2);
    }

    /**
     * Construct all the UI components at one time.
     */
    void buildUi () throws Exception
    {
        setDefaultCloseOperation (javax.swing.JFrame.DISPOSE_ON_CLOSE);
        setResizable (true);
        setState (javax.swing.JFrame.NORMAL);
        setTitle ("68HCS12 Simulator Help");
        getContentPane ().setLayout (layout);
        // Both buttons start disabled because the history lists are empty, and goHome or goBack
        // would then throw NoSuchElementException.
        homeButton.setEnabled (false);
        homeButton.setText ("Home");
        homeButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                goHome (e);
            }
        });
        backButton.setEnabled (false);
        backButton.setText ("<<Back");
        backButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                goBack (e);
            }
        });
        editorPane.setEditable (false);
        editorPane.setText ("jEditorPane1");
        editorPane.setContentType ("text/html");
        editorPane.setEditorKit (new javax.swing.text.html.HTMLEditorKit ());
        editorPane.addHyperlinkListener (new HyperlinkListener ()
        {
            public void hyperlinkUpdate (HyperlinkEvent e)
            {
                onHyperlink (e);
            }
        });
        getContentPane ().add (navPanel, BorderLayout.NORTH);
        navPanel.add (homeButton, null);
        navPanel.add (backButton, null);
        getContentPane ().add (scrollPane, BorderLayout.CENTER);
        scrollPane.getViewport ().add (editorPane, null);
    }

    /**
     * If the Home button is pressed, the original page is restored,
     * the history lists are cleared and both buttons are disabled.
     * Return to the top of the page, unlike when the Back button is used.
     *
     * @param e  action event, ignored by this processor
     */
    void goHome (ActionEvent e)
    {
        // restore top-level text
        Object o = pageTexts.removeLast ();
        // onHyperlink adds with addFirst, so the last entry is the oldest: the page shown before
        // the first link was followed.
        editorPane.setText ((String) o);
        // The caret is set after the text because setText replaces the document. Position 0 is
        // valid even for empty text.
        editorPane.setCaretPosition (0);
        scrollPane.getViewport ().setViewPosition (new Point (0,0));

        //clear the history lists
        pageTexts = new LinkedList ();
        // The three history lists are always emptied together, so they stay the same length.
        viewPositions = new LinkedList ();
        caretPositions = new LinkedList ();
        homeButton.setEnabled (false);
        backButton.setEnabled (false);
    }

    /**
     * The Back (<<) button restores the contents of the
     * scroll pane and editor pane to their state before they
     * were overwritten by a hypertext link. We also restore
     * the original scroll position within the page.
     *
     * @param e  action event, ignored by this processor
     */
    void goBack (ActionEvent e)
    {
        //restore previous text
        Object o = pageTexts.removeFirst ();
        // The newest entry is first. The three lists are pushed together in onHyperlink and popped
        // together here, so entries at the same index belong to the same page.
        editorPane.setText ((String) o);

        // restore the caret position in the text
        o = caretPositions.removeFirst ();
        // This caret came from the same text, so it lies within its length.
        editorPane.setCaretPosition (((Integer) o).intValue ());

        // restore the view position
        o = viewPositions.removeFirst ();
        scrollPane.getViewport ().setViewPosition ((Point) o);
        // When the history runs out, both buttons are disabled, so neither can pop an empty list.
        if (pageTexts.isEmpty ())
        {
            homeButton.setEnabled (false);
            backButton.setEnabled (false);
        }
    }

    /**
     * Follow an activated link: scroll to an anchor in this page,
     * or load the linked resource after saving the current page
     * for the Back and Home buttons.
     *
     * @param e  ignore selected text, pick up URL as attribute
     */
    void onHyperlink (HyperlinkEvent e)
    {
        // Only activation follows a link. ENTERED and EXITED events are ignored.
        if (e.getEventType ().toString ().equals ("ACTIVATED"))
        {
            URL url = e.getURL ();
            String target;
            // With no URL, the raw href in the description decides the target.
            if (url == null)
            {
                //could be a link to this page, or a resource
                if (e.getDescription ().startsWith ("#"))
                {
                    // An in-page anchor only scrolls, so nothing is pushed to the history.
                    editorPane.scrollToReference (e.getDescription ().substring (1));
                    return;
                }
                else 
                {
                    // A leading slash makes getResourceAsStream look the name up from the
                    // classpath root, not this class's package. For example, "intro.html" becomes
                    // "/intro.html".
                    target = "/" + e.getDescription();
                }
            }
            else
            {
                target = url.getFile ();
            }

            InputStream stream = getClass ().getResourceAsStream (target);

            // save away the old text for backup 
            Object o = editorPane.getText ();
            // The current page is saved before it is replaced. Its text, view position and caret
            // go to the front of their lists.
            pageTexts.addFirst (o);
            o = scrollPane.getViewport ().getViewPosition ();
            viewPositions.addFirst (o);
            o = new Integer (editorPane.getCaretPosition ());
            caretPositions.addFirst (o);
            homeButton.setEnabled (true);
            backButton.setEnabled (true);

            // load the new text
            editorPane.setText (CharFormat.readText (stream));
            // A newly loaded page always opens at the top.
            editorPane.setCaretPosition (0);
            scrollPane.getViewport ().setViewPosition (new Point (0,0));
        }
    }

    /**
     * Display a new page of HTML text given as a string, and
     * return to the top of it. The navigation lists are kept.
     *
     * @param page HTML as a string
     */
    public void showPage (String page)
    {
        // History is left alone, so Back still returns to pages saved before this call.
        editorPane.setText (page);
        editorPane.setCaretPosition (0);
        scrollPane.getViewport ().setViewPosition (new Point (0,0));
    }
}
