package app.emu;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/********************************************************************************
 * An honest to goodness text canvas.
 */
public class TextCanvas
		extends
		JComponent
		implements
		FocusListener,
		MouseListener {
	static final int COLUMNS = 75;
	static final int ROWS = 5;

	/** Width of text characters */
	int charWidth;

	/** Distance from top of a character to baseline */
	int ascent;

	/** Distance from bottom of a character to baseline */
	int descent;

	/** Distance between two lines */
	int lineHeight;

	/** Minimum distance between two lines */
	int leading;

	/** The preferred size of this canvas */
	Dimension preferredSize = new Dimension(0, 0);

	/** A back buffer for this text canvas */
	Image backBuffer;

	/********************************************************************************
	 * The constructor creates the canvas.
	 */
	public TextCanvas() {
		int width;                                // Minimum width of canvas
		int height;                               // Minimum height of canvas

		// Temporary size, replaced below once the font metrics are known.
		setSize(560, 375);

		JPanel panel = new JPanel();
		int size = panel.getFont().getSize();
		// A monospaced font lets the width of 'A' stand for every column.
		Font font = new Font("Monospaced", Font.PLAIN, size);

		setFont(font);

		FontMetrics metrics = getFontMetrics(font);
		ascent = metrics.getAscent();
		descent = metrics.getDescent();
		leading = metrics.getLeading();
		// Adds 2 pixels between lines. The same height places rows and converts clicks in toCell.
		lineHeight = metrics.getHeight() + 2;
		charWidth = metrics.charWidth('A');

		// Calculate, set, and save the minimum size for this canvas.
		height = (ROWS * lineHeight);
		// For example, charWidth 7 and lineHeight 17 give 525 by 85 pixels.
		width = (COLUMNS * charWidth);
		setSize(width, height);
		preferredSize = new Dimension(width, height);

		addFocusListener(this);
		addMouseListener(this);
		setRequestFocusEnabled(true);
		// These are the default colors
		headerBackground     = panel.getBackground();
		headerForeground     = panel.getForeground();
	}

	/** Current column position of cursor */
	int cursorCol = 7;
	/** Current row position of cursor */
	int cursorRow = 1;
	/** TRUE when the cursor is drawn on the screen */
	boolean cursorDrawn = false;

	/********************************************************************************
	 * The method erases the cursor from the component.
	 *
	 * @param artist The graphics instance for this component.
	 */
	private void eraseCursor(Graphics artist) {
// Erase cursor
		if (cursorDrawn) {
			// XOR mode makes drawing and erasing the same fill. cursorDrawn must match what is on
			// screen, or a second fill would invert the cursor the wrong way.
			cursorDrawn = false;
			artist.setColor(getBackground());
			artist.setXORMode(java.awt.Color.red);

			artist.fillRect(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);

			repaint(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);
			artist.setPaintMode();
			artist.setColor(getForeground());
		}
	}

	/** TRUE when the component has focus */
	boolean focused = false;

	/********************************************************************************
	 * The method draws the cursor onto the component.
	 *
	 * @param artist The graphics instance for this component.
	 */
	private void drawCursor(Graphics artist) {
		// Without focus nothing is drawn and cursorDrawn stays false.
		if (focused) {
// Draw cursor
			cursorDrawn = true;
			artist.setColor(getBackground());
			artist.setXORMode(java.awt.Color.red);

			artist.fillRect(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);

			repaint(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);
			artist.setPaintMode();
			artist.setColor(getForeground());
		}
	}

	/********************************************************************************
	 * The method is called when the component gains focus.
	 *
	 * @param event The focus event generated.
	 */
	public void focusGained(FocusEvent event) {
// If the component has changed focus status continue processing.
		if (!focused) {
			focused = true;
			// Before the first paint or line there is no back buffer yet; creating it draws the
			// cursor, as focused is already set.
			if (backBuffer == null) {
				createBuffer();
			}

// If the cursor is already drawn, exit.
			if (cursorDrawn) {
				return;
			}

// Draw cursor
			cursorDrawn = true;
			Graphics r = backBuffer.getGraphics();
			r.setColor(getBackground());
			r.setXORMode(java.awt.Color.red);

			r.fillRect(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);

			repaint(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);
			r.setPaintMode();
			r.setColor(getForeground());
			r.dispose();
		}
	}

	/********************************************************************************
	 * This method is called when the component loses focus.
	 *
	 * @param event The focus event generated.
	 */
	public void focusLost(FocusEvent event) {
// If the component has changed focus status continue processing.
		if (focused) {
			focused = false;

// If the cursor is not drawn, exit.
			if (!cursorDrawn) {
				return;
			}

			cursorDrawn = false;
			Graphics r = backBuffer.getGraphics();
			r.setColor(getBackground());
			r.setXORMode(java.awt.Color.red);

			r.fillRect(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);

			repaint(
					cursorCol * charWidth,
					cursorRow * lineHeight,
					charWidth,
					lineHeight
			);
			r.setPaintMode();
			r.setColor(getForeground());
			paint(r);
			r.dispose();
		}
	}

	/********************************************************************************
	 * This method will return the cell that point is in.
	 *
	 * @param point The point in pixels to convert to cell coordinates.
	 *
	 * @return A Point object representing the cell position.
	 */
	public Point toCell(Point point) {
// Obtain column and row from pixel coordinate.
		int x = point.x / charWidth;
		// Integer division maps each pixel to its cell. With charWidth 7, x = 50 falls in column
		// 7.
		int y = point.y / lineHeight;

		return new Point(x, y);
	}

	/********************************************************************************
	 * This method gets the cursor position as a point object in column,row order.
	 *
	 * @return A Point object representing the current cursor position.
	 */
	public Point getCursorPosition() {
		return new Point(cursorCol, cursorRow);
	}

	/********************************************************************************
	 * This method returns the minimum size of the screen.
	 *
	 * @return A Dimension object representing the minimum size.
	 */
	public Dimension getMinimumSize() {
		return preferredSize;
	}

	/********************************************************************************
	 * This method returns the preferred size of the screen.
	 *
	 * @return A Dimension object representing the preferred size.
	 */
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	public boolean isFocused() {
		return focused;
	}

	/********************************************************************************
	 * This method returns whether the component can receive focus by traversal.
	 *
	 * @return True if this component can receive focus; otherwise, false.
	 */
	public boolean isFocusTraversable() {
		return true;
	}

	Color headerBackground;  // Background color of the first line
	Color headerForeground;  // Text color of the first line
	/********************************************************************************
	 * This method creates the back buffer that contains all of the line
	 * imagery.
	 */
	public void createBuffer() {
// If the back buffer has been created, then exit now.
		if (backBuffer != null) {
			// The buffer is created once at the preferred size and never resized.
			return;
		}

		int width = preferredSize.width;
		int height = preferredSize.height;

// This frame will not be displayed.  It is simply used to acquire an
// image instance and its associated graphics.
		Frame frame = new Frame();
		// addNotify makes the frame displayable, which createImage requires before it returns an
		// image.
		frame.addNotify();
		frame.setFont(getFont());

		backBuffer = frame.createImage(width, height);
		Graphics r = backBuffer.getGraphics();

// Color the background and draw the cursor.
		r.setColor(getBackground());
		r.fillRect(0, 0, width, height);
		// This draws only if the component has focus. Otherwise focusGained draws the cursor
		// later.
		drawCursor(r);
		r.setColor(getForeground());

// Delete the graphics context and its associated frame.
		r.dispose();
		frame.dispose();

// Request focus to this component
		requestFocus();
	}

	/********************************************************************************
	 * This method paints the component onto the specified graphics context.
	 *
	 * @param artist The graphics instance to paint to.
	 */
	public void paintComponent(Graphics artist) {
		if (backBuffer == null) {
			createBuffer();
		}
		artist.drawImage(backBuffer, 0, 0, null);
	}

	/********************************************************************************
	 * This method draws a line to the display.
	 *
	 * @param line The text of the line.
	 * @param row The row position to draw the line.
	 */
	public void drawLine(String line, int row) {
		if (backBuffer == null) {
			createBuffer();
		}
		Graphics r = backBuffer.getGraphics();

// Erase cursor prior to painting the line.
		eraseCursor(r);

// Erase current contents of line
		if (row == 0) {
			r.setColor(headerBackground);
		} else {
			r.setColor(getBackground());
		}
		// Clears the full 75-column width of the row.
		r.fillRect(0, row * lineHeight, charWidth * COLUMNS, lineHeight);

// Write new contents of line
		if (row == 0) {
			r.setColor(headerForeground);
		} else {
			r.setColor(getForeground());
		}
		// The baseline is placed ascent pixels below the row's top.
		r.drawString(line, 0, row * lineHeight + ascent

		);
		repaint(0, row * lineHeight, charWidth * COLUMNS, lineHeight);

// Redraw the cursor.
		drawCursor(r);
		r.dispose();
	}

	/********************************************************************************
	 * This method will set the cursor position based on the row and the column.
	 *
	 * @param col The location to set the horizontal cursor position.
	 * @param row The location to set the vertical cursor position.
	 */
	public void setCursor(int col, int row) {
		if ((col != cursorCol) || (row != cursorRow)) {
			// Nothing happens when the position is unchanged. Otherwise backBuffer must already
			// exist.
			Graphics r = backBuffer.getGraphics();

			eraseCursor(r);
			cursorCol = col;
			cursorRow = row;
			drawCursor(r);
			r.dispose();
		}
	}

	/**
	 * Updates the specified graphics context
	 */
	public void update(Graphics artist) {
		// Paints directly without clearing first, since the back buffer covers the whole area.
		paint(artist);
	}

	/**
	 * This method is invoked when the mouse button has been clicked (pressed
	 * and released) on a component.
	 * @param event The mouse event generated.
	 */
	public void mouseClicked(MouseEvent event) {
		Point p = toCell(event.getPoint());
		event.consume();
		requestFocus();

		// Only rows 1 to ROWS - 1 accept clicks. Row 0 never takes the cursor.
		if (p.y < 1 || p.y > ROWS - 1) {
			return;
		}
		// Columns are offset by 7. Columns 30 and 31 both move to 32, and past that the offset is
		// reduced by one. An offset with remainder 2 moves one column right, e.g. column 9 becomes
		// 10. Only offsets 0 to 46 are accepted, so column 54 is the last.
		int offset = p.x - 7;
		if (offset == 23 || offset == 24) {
			p.x += 1;
		} else if (offset > 24) {
			offset -= 1;
		}

		if (offset % 3 == 2) {
			p.x += 1;
		}
		if (offset < 0 || offset >= 47) {
			return;
		}
		setCursor(p.x, p.y);
	}

	/**
	 * This method is invoked when the mouse enters a component.
	 * @param event The mouse event generated.
	 */
	public void mouseEntered(MouseEvent event) {
	}

	/**
	 * This method is invoked when the mouse exits a component.
	 * @param event The mouse event generated.
	 */
	public void mouseExited(MouseEvent event) {
	}

	/**
	 * This method is invoked when a mouse button has been pressed on a component.
	 * @param event The mouse event generated.
	 */
	public void mousePressed(MouseEvent event) {
		event.consume();
		requestFocus();
	}

	/**
	 * This method is invoked when a mouse button has been released on a component.
	 * @param event The mouse event generated.
	 */
	public void mouseReleased(MouseEvent event) {
	}
}
