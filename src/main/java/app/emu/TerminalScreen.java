package app.emu;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TerminalScreen extends JComponent implements FocusListener, MouseListener
{
	/** Constant value for the number of characters horizontally on the screen.*/
	private static final int COLUMNS = 80;
	/** Constant value for the number of characters vertically on the screen.*/
	private static final int ROWS = 25;

	/** Rectangular region of the screen character which are currently dirty and
	    need to be repainted. */
	private int dirtyX;
	private int dirtyY;
	private int dirtyWidth;
	private int dirtyHeight;

	/** Metrics of the current font for the screen. */
	private int charWidth;
	private int ascent;
	private int descent;
	private int lineHeight;
	private int leading;

	/** Dimensions of the screen*/
	private Dimension size = new Dimension(0,0);

	/** This image stores the screen's background and character pixels. */
	private Image backImage;
	/** The current cursor position on the screen.*/
	private int cursorCol;
	private int cursorRow;
	/** Flag indicating whether the cursor is currently drawn on screen. */
	private boolean cursorDrawn = false;
	/** Is the terminal screen currently in focus. If not, the cursor isn't drawn*/
	private boolean focused = false;
	/** Flag indicating whther the cursor is currently enabled on screen. */
	private boolean cursorEnabled = false;
	/** The characters which are currently stored on screen. For viewing, they
	    are painted to a back buffer first, before this buffer is painted
	    on the screen. */
	private char[][] screen = new char[ROWS][COLUMNS];

	public TerminalScreen()
	{
		Font font;

		// The size follows the default panel font. 'A' width is used because a monospaced font has
		// one width for all.
		int fontSize= (new JPanel()).getFont().getSize();
		font = new Font("Monospaced",Font.PLAIN,fontSize);

		this.setFont(font);
		FontMetrics metrics= this.getFontMetrics(font);
		ascent = metrics.getAscent();
		descent = metrics.getDescent();
		leading = metrics.getLeading();
		lineHeight = metrics.getHeight();
		charWidth = metrics.charWidth('A');
		// Example: charWidth 8 and lineHeight 16 give 640x400 pixels.
		int height = lineHeight * ROWS;
		int width = charWidth * COLUMNS;
		this.setSize(width,height);
		size = new Dimension(width,height);

		int row,col;
		for (row=0;row < ROWS;row++)
			for (col=0;col < COLUMNS;col++)
				screen[row][col] = ' ';
		cursorRow= 0;
		cursorCol= 0;
		addFocusListener(this);
		addMouseListener(this);
		setRequestFocusEnabled(true);
	}

	private void resetDirtyRect()
	{
		dirtyY = 0;
		dirtyX = 0;
		dirtyWidth  = charWidth  * COLUMNS;
		dirtyHeight = lineHeight * ROWS;
	}

	/**
	* Mark a specific region of the screen as dirty, which needs to be
	* repainted. These coordinates are pixel coordinates.
	*/
	private void markDirty(int ulx,int uly,int width,int height)
	{
		// A negative dirtyWidth means the region is empty, and the first area is taken as it is.
		// Later areas are unioned: (0,0,8,16) plus (16,0,8,16) gives (0,0,24,16).
		if (dirtyWidth < 0)
		{
			dirtyX = ulx;
			dirtyY = uly;
			dirtyWidth = width;
			dirtyHeight = height;
			return;
		}
		if (ulx < dirtyX)
		{
			dirtyWidth += (dirtyX - ulx);
			dirtyX = ulx;
		}
		if (uly < dirtyY)
		{
			dirtyHeight += (dirtyY - uly);
			dirtyY = uly;
		}
		if (ulx+width > dirtyX + dirtyWidth)
			dirtyWidth = ulx+width - dirtyX;
		if (uly+height > dirtyY + dirtyHeight)
			dirtyHeight = uly+height - dirtyY;
	}

	/**
	* Called when the screen becomes focused by the user. In this case the
	* cursor is shown.
	*/
	public void focusGained(FocusEvent e)
	{
		if (!focused)
		{
			focused = true;
			showCursor();
		}
	}


	/**
	* Return the minimal dimension for the paint component.
	*/
	public Dimension getMinimumSize()
	{
		return size;
	}

	/**
	* Return the preferred dimension for the paint component.
	*/
	public Dimension getPreferredSize()
	{
		return size;
	}

	/**
	* Called when the screen loses the keyboard focus. The cursor drawing is
	* erased.
	*/
	public void focusLost(FocusEvent e)
	{
		if (focused)
		{
			focused = false;
			hideCursor();
		}
	}

	public void createBackBuffer()
	{
		if (backImage != null)
			return;
		int width = size.width;
		int height = size.height;
		// addNotify makes the frame displayable, which AWT's createImage needs to return an image.
		Frame frame = new Frame();
		frame.addNotify();
		frame.setFont(getFont());
		backImage = frame.createImage(width,height);
		Graphics g = backImage.getGraphics();
		g.setColor(getBackground());
		g.fillRect(0,0,width,height);
		if (focused)
		{
			cursorDrawn = true;
			// XOR with red is its own inverse, so drawing the cursor cell twice restores the
			// pixels. cursorDrawn must exactly track whether it is on screen, or the cell ends up
			// inverted.
			g.setXORMode(Color.red);
			g.fillRect(0,0,charWidth,lineHeight);
			repaint(0,0,charWidth,lineHeight);
			g.setPaintMode();
			g.setColor(getForeground());
		}
		g.dispose();
		frame.dispose();
		requestFocus();
	}

	/**
	* Remove the cursor from the screen.
	*/
	public void hideCursor()
	{
		// The cursor is erased only once focus or enablement is gone. With both present it stays.
		if (!focused || !cursorEnabled)
		{
			if (!cursorDrawn)
				return;
			cursorDrawn = false;
			// Needs the back buffer to exist, as does the XOR code; a drawn cursor means it does.
			Graphics g = backImage.getGraphics();
			g.setColor(getBackground());
			g.setXORMode(Color.red);
			g.fillRect(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
			g.setPaintMode();
			g.setColor(getForeground());
			g.dispose();
			repaint(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
		}
	}


	/**
	* Show the cursor on the screen.
	*/
	public void showCursor()
	{
		if (focused && cursorEnabled)
		{
			// Before the first paint or character there is no back buffer yet; creating it draws
			// the cursor, as focused is already set.
			if (backImage == null)
				createBackBuffer();
			if (cursorDrawn)
				return;

			cursorDrawn = true;
			Graphics g = backImage.getGraphics();
			g.setColor(getBackground());
			g.setXORMode(Color.red);
			g.fillRect(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
			g.setPaintMode();
			g.setColor(getForeground());
			g.dispose();
			repaint(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
		}
	}


	/**
	* Repaint the screen contents from the back buffer.
	*/
	public void paintComponent(Graphics g)
	{
		if (backImage == null)
			createBackBuffer();
		g.drawImage(backImage,0,0,null);
	}


	/**
	* Write the character passed in the parameter to the screen at the current
	* cursor position and advance the cursor if necessary. The screen is not
	* shown, but only when the main thread becomes idle. Therefore you can safely
	* print many characters fast in a row without slowing down the application.
	*/
	public void writeChar(int value)
	{
		char ch = (char)value;
		if (backImage == null)
			createBackBuffer();
		Graphics g = backImage.getGraphics();
		// Starts an empty dirty region for this call. markDirty and resetDirtyRect grow it, and
		// the repaint at the end happens only if something was marked.
		dirtyWidth = -1;
		// The old cursor is XORed away before the cell changes, so it doesn't mix with the new
		// glyph.
		if (cursorDrawn)
		{
			cursorDrawn = false;
			g.setColor(getBackground());
			g.setXORMode(Color.red);
			g.fillRect(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
			markDirty(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
			g.setPaintMode();
			g.setColor(getForeground());
		}

		// check for a printable character.
		if (ch >= ' ')
		{
			// clear character cell
			if (screen[cursorRow][cursorCol] > ' ')
			{
				// Only cells holding a character above space need clearing. Blank cells are
				// already background.
				g.setColor(getBackground());
				g.fillRect(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
				g.setColor(getForeground());
			}
			screen[cursorRow][cursorCol] = ch;
			// The baseline is the row top plus the ascent.
			g.drawChars(screen[cursorRow],cursorCol,1,cursorCol*charWidth,cursorRow*lineHeight + ascent);
			markDirty(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
			cursorCol++;
			// Writing into column 80 wraps to the next row. Reaching row 25 scrolls by one line
			// and repaints the whole screen.
			if (cursorCol == COLUMNS)
			{
				cursorCol = 0;
				cursorRow++;
				if (cursorRow == ROWS)
				{
					// scroll screen up, we also need to shift the content of the
					// character array!
					g.copyArea(0,lineHeight,COLUMNS*charWidth,(ROWS-1)*lineHeight,0,-lineHeight);
					g.setColor(getBackground());
					g.fillRect(0,(ROWS-1)*lineHeight,COLUMNS*charWidth,lineHeight);
					g.setColor(getForeground());
					cursorRow = ROWS-1;
					int row,col;
					// copy all lines one line above
					for (row=0;row < ROWS-1;row++)
						System.arraycopy(screen[row+1],0,screen[row],0,COLUMNS);
					for (col=0;col < COLUMNS;col++)
						screen[cursorRow][col] = ' ';
					resetDirtyRect();
				}
			}
		}
		// check for other known special characters
		else if (ch == '\b')
		{
			// Backspace only moves the cursor and does not erase. It stops at column 0.
			if (cursorCol > 0)
				cursorCol--;
		}
		else if (ch == 0x1a) // cls
		{
			int row,col;
			for (row=0;row < ROWS;row++)
				for (col=0;col < COLUMNS;col++)
					screen[row][col] = ' ';
			g.setColor(getBackground());
			g.fillRect(0,0,size.width,size.height);
			g.setColor(getForeground());
			resetDirtyRect();
			cursorRow = 0;
			cursorCol = 0;
		}
		else if (ch == 7) // beep
		{
			getToolkit().beep();
		}
		else if (ch == '\r') // cr
		{
			cursorCol = 0;
		}
		else if (ch == '\n') // lf
		{
			int row;
			cursorRow++;
			if (cursorRow == ROWS)
			{
				// scroll screen up, we also need to shift the content of the
				// character array!
				g.copyArea(0,lineHeight,COLUMNS*charWidth,(ROWS-1)*lineHeight,0,-lineHeight);
				g.setColor(getBackground());
				g.fillRect(0,(ROWS-1)*lineHeight,COLUMNS*charWidth,lineHeight);
				g.setColor(getForeground());
				cursorRow= ROWS-1;
				int col;
				// copy all lines one line above
				for (row=0;row < ROWS-1;row++)
					System.arraycopy(screen[row+1],0,screen[row],0,COLUMNS);
				for (col=0;col < COLUMNS;col++)
					screen[cursorRow][col]= ' ';
				resetDirtyRect();
			}
		}
		else if (ch == 11) // up
		{
			// Code 11 moves up and code 12 moves right. Neither wraps or scrolls.
			if (cursorRow > 0)
				cursorRow--;
		}
		else if (ch == 12) // right
		{
			if (cursorCol < COLUMNS-1)
				cursorCol++;
		}

		// check if we need to draw the cursor
		if (focused && cursorEnabled)
		{
			// Redrawn after every character when focused and enabled. cursorDrawn was cleared
			// above, so this cannot double the XOR.
			cursorDrawn = true;
			g.setColor(getBackground());
			g.setXORMode(Color.red);
			g.fillRect(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
			markDirty(cursorCol*charWidth,cursorRow*lineHeight,charWidth,lineHeight);
			g.setPaintMode();
			g.setColor(getForeground());
		}

		g.dispose();
		// Schedule a screen refresh
		if (dirtyWidth >= 0)
			this.repaint(dirtyX,dirtyY,dirtyWidth,dirtyHeight);
	}


	/**
	* Enable / disable the cursor on the terminal screen.
	*/
	public void setCursorEnabled(boolean enable)
	{
		// A repeated value is ignored, so the XOR cursor is never toggled twice.
		if (cursorEnabled == enable)
			return;
		cursorEnabled = enable;

		if (cursorEnabled)
			showCursor();
		else
			hideCursor();
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/**
	* If the user clicks somewhere on the text screen area, it grabs
	* the keyboard focus, to use the cursor.
	*/
	public void mousePressed(MouseEvent e)
	{
		requestFocus();
	}


	public void mouseReleased(MouseEvent e)
	{
	}

}
