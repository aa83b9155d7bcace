/*
 * Shows 64 bytes of a Memory as four rows of 16 in a hex-and-ASCII grid. The user can scroll it,
 * edit bytes by typing hex digits at a cursor, and fill an address range with one value. Every
 * scroll or edit ends in refreshView, either directly or through setBaseAddress, and refreshView
 * redraws only those rows whose start address or bytes differ from that row's cache. Arrow keys
 * move the cursor over nibble columns and scroll one row at the top or bottom edge; typed digits
 * rewrite one nibble with peek and poke. Writes made here are reported to the registered
 * MemoryListener, while onMemoryChanged redraws when a reported change may touch the view.
 */
package app.emu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MemoryViewPanel extends JPanel {
  private BorderLayout layout = new BorderLayout();
  /**
   * Each row cache holds the 16 byte values last drawn for one row at indexes 0 to 15, with null
   * where peek returned null, and the row's start address at index 16; formatRow compares against
   * it so unchanged rows are not redrawn.
   */
  private Integer row0Cache[] = new Integer[17];
  private Integer row1Cache[] = new Integer[17];
  private Integer row2Cache[] = new Integer[17];
  private Integer row3Cache[] = new Integer[17];
  private Memory memory;
  /**
   * Start address of the top data row; after any setBaseAddress call it is a multiple of 16
   * between 0 and 0xffff0.
   */
  private int baseAddress = 0x1000;
  /**
   * The column header on canvas row 0 is drawn once, by the first refreshView, since it never
   * changes.
   */
  private boolean headerDrawn = false;
  private JPanel topPanel = new JPanel();
  private JLabel titleLabel = new JLabel();
  private JLabel addressLabel = new JLabel();
  private NumericField addressField = new NumericField();
  private JButton showButton = new JButton();
  private JPanel sidePanel = new JPanel();
  private GridBagLayout sideLayout = new GridBagLayout();
  private JButton pageDownButton = new JButton();
  private JButton lineDownButton = new JButton();
  private JButton lineUpButton = new JButton();
  private JButton pageUpButton = new JButton();
  private JPanel bottomPanel = new JPanel();
  private JLabel fillStartLabel = new JLabel();
  private NumericField fillStartField = new NumericField();
  private JLabel fillEndLabel = new JLabel();
  private NumericField fillEndField = new NumericField();
  private JLabel valueLabel = new JLabel();
  private NumericField valueField = new NumericField();
  private JButton fillButton = new JButton();
  private TextCanvas hexView = new TextCanvas();
  /**
   * Stays null until addListener is called, and notifyListener does nothing while it is null.
   */
  transient protected MemoryListener listener = null;

  public void addListener(MemoryListener listener) {
    this.listener = ListenerUtil.add(this.listener, listener);
  }

  protected void notifyListener(MemoryEvent event) {
    if (listener == null) return;
    listener.memoryChanged(event);
  }

  public void removeListener(MemoryListener listener) {
    this.listener = ListenerUtil.remove(this.listener, listener);
  }

  /**
   * If building the layout throws, the trace is printed and the panel keeps whatever was built
   * before the failure.
   */
  public MemoryViewPanel() {
    try {
      buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * topPanel and bottomPanel keep JPanel's default FlowLayout, so their controls appear in the
   * order they are added below.
   */
  void buildLayout() throws Exception {
    setLayout(layout);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, titleLabel.getFont().getSize()));
    titleLabel.setText("Memory Display");
    addressLabel.setText("Address");
    addressField.setToolTipText("Enter memory starting address or label and click on Show");
    addressField.setText("1000");
    addressField.setColumns(5);
    addressField.setDigits(4);
    addressField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        onAddressFocusLost(e);
      }
    });
    // 0xfffff matches the 20-bit mask that the address arithmetic in this class applies.
    addressField.setMaxValue(0xfffff);
    addressField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onAddressAction(e);
      }
    });
    showButton.setToolTipText("Display memory starting at address");
    showButton.setText("Show");
    showButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onShowClicked(e);
      }
    });
    sidePanel.setLayout(sideLayout);
    pageDownButton.setFont(new Font("Dialog", Font.BOLD, pageDownButton.getFont().getSize()));
    pageDownButton.setToolTipText("Move down one screen (64 bytes)");
    pageDownButton.setHorizontalTextPosition(SwingConstants.CENTER);
    pageDownButton.setMargin(new Insets(1, 1, 1, 1));
    pageDownButton.setText("v");
    pageDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onPageDownClicked(e);
      }
    });
    lineDownButton.setToolTipText("Move down one line");
    lineDownButton.setHorizontalTextPosition(SwingConstants.CENTER);
    lineDownButton.setMargin(new Insets(1, 1, 1, 1));
    lineDownButton.setText("v");
    lineDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onLineDownClicked(e);
      }
    });
    lineUpButton.setToolTipText("Move up one line");
    lineUpButton.setHorizontalTextPosition(SwingConstants.CENTER);
    lineUpButton.setMargin(new Insets(1, 1, 1, 1));
    lineUpButton.setMnemonic('0');
    lineUpButton.setText("^");
    lineUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onLineUpClicked(e);
      }
    });
    pageUpButton.setFont(new Font("Dialog", Font.BOLD, pageUpButton.getFont().getSize()));
    pageUpButton.setToolTipText("move up one screen (64 bytes)");
    pageUpButton.setFocusPainted(true);
    pageUpButton.setHorizontalTextPosition(SwingConstants.CENTER);
    pageUpButton.setMargin(new Insets(1, 1, 1, 1));
    pageUpButton.setText("^");
    pageUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onPageUpClicked(e);
      }
    });
    fillStartLabel.setText("Fill Start");
    fillStartField.setToolTipText("Fill memory from this location");
    fillStartField.setText("1000");
    fillStartField.setColumns(5);
    fillStartField.setDigits(4);
    fillStartField.setMaxValue(0xfffff);
    fillEndLabel.setText("Fill End");
    fillEndField.setToolTipText("Fill memory to this location");
    fillEndField.setText("1000");
    fillEndField.setColumns(5);
    fillEndField.setDigits(4);
    fillEndField.setMaxValue(0xfffff);
    valueLabel.setText("Value");
    valueField.setToolTipText("Fill memory with this value");
    valueField.setText("00");
    valueField.setColumns(2);
    valueField.setDigits(2);
    valueField.setMaxValue(0xff);
    fillButton.setToolTipText("Perform the fill of memory locations");
    fillButton.setText("Fill");
    fillButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onFillClicked(e);
      }
    });
    hexView.setBackground(Color.white);
    hexView.setToolTipText("Click and type here to change values");
    // Arrow keys arrive only as keyPressed codes, while hex digits need keyTyped, which carries
    // the typed character.
    hexView.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        onKeyPressed(e);
      }

      public void keyTyped(KeyEvent e) {
        onKeyTyped(e);
      }
    });
    add(topPanel, BorderLayout.NORTH);
    topPanel.add(titleLabel, null);
    topPanel.add(addressLabel, null);
    topPanel.add(addressField, null);
    topPanel.add(showButton, null);
    add(sidePanel, BorderLayout.EAST);
    add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(fillStartLabel, null);
    bottomPanel.add(fillStartField, null);
    bottomPanel.add(fillEndLabel, null);
    bottomPanel.add(fillEndField, null);
    bottomPanel.add(valueLabel, null);
    bottomPanel.add(valueField, null);
    bottomPanel.add(fillButton, null);
    add(hexView, BorderLayout.CENTER);
    sidePanel.add(pageUpButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Only the line-up cell takes extra height (weighty 1.0, anchored north), so the two up
    // buttons sit at the top and the two down buttons at the bottom.
    sidePanel.add(lineUpButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    sidePanel.add(lineDownButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    sidePanel.add(pageDownButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  public Memory getMemory() {
    return memory;
  }

  public HashMap getSymbols() {
    return addressField.getSymbols();
  }

  public void setSymbols(HashMap symbols) {
    addressField.setSymbols(symbols);
  }

  /**
   * The initial address depends on the memory type: 0x1000 for Dp256Memory, 0x3000 for C128Memory,
   * and 0x3800 for any other type. The address field shows it, and setBaseAddress draws the view.
   */
  public void setMemory(Memory memory) {
    this.memory = memory;
    int address;
    if (this.memory instanceof Dp256Memory) {
      address = 0x1000;
    } else if (this.memory instanceof C128Memory) {
      address = 0x3000;
    } else {
      address = 0x3800;
    }
    addressField.showValue(address);
    setBaseAddress(address);
  }

  /**
   * Returns null when the row's start address and all 16 values match the cache, so refreshView
   * skips the redraw; otherwise it updates the cache and builds the address, two groups of eight
   * hex bytes, and the ASCII column between bars.
   */
  private String formatRow(int address, Integer cache[]) {
    int ch;
    int k;
    int l;
    Integer value;
    boolean changed = false;
    // A new start address forces a redraw even if the bytes read there happen to equal the cached
    // ones.
    if (!new Integer(address).equals(cache[16])) {
      changed = true;
      cache[16] = new Integer(address);
    }
    for (l = 0; l < 16; l++) {
      value = getMemory().peek(address + l);
      if (value == null) {
        if (cache[l] != null) {
          changed = true;
          cache[l] = value;
        }
      } else if (!value.equals(cache[l])) {
        changed = true;
        cache[l] = value;
      }
    }
    if (!changed) {
      return null;
    }
    StringBuffer line = new StringBuffer(CharFormat.formatAddress(address));
    StringBuffer ascii = new StringBuffer();
    line.append("  ");
    for (k = 0; k < 8; k++) {
      line.append(CharFormat.formatByte(cache[k]));
      line.append(' ');
      if (cache[k] != null) {
        // byteValue is signed, so bytes 0x80 to 0xff turn negative, fail the 32 to 126 test, and
        // show as a space just like control codes.
        ch = cache[k].byteValue();
        if (ch >= 32 && ch <= 126) {
          ascii.append((char) ch);
        } else {
          ascii.append(' ');
        }
      } else {
        ascii.append(' ');
      }
    }
    // This extra space after byte 7 is the gap that the cursor arithmetic skips by subtracting one
    // from offsets past 24.
    line.append(" ");
    for (k = 8; k < 16; k++) {
      line.append(CharFormat.formatByte(cache[k]));
      line.append(' ');
      if (cache[k] != null) {
        ch = cache[k].byteValue();
        if (ch >= 32 && ch <= 126) {
          ascii.append((char) ch);
        } else {
          ascii.append(' ');
        }
      } else {
        ascii.append(' ');
      }
    }
    line.append(" |");
    line.append(ascii);
    line.append('|');
    return line.toString();
  }

  /**
   * At the bottom row the view scrolls forward by one row and the cursor stays on row 4, so it
   * lands on the same column of the next address line.
   */
  private void moveDown() {
    Point point = hexView.getCursorPosition();
    if (point.y == 4) {
      setBaseAddress(baseAddress + 16);
      hexView.setCursor(point.x, 4);
    } else {
      hexView.setCursor(point.x, point.y + 1);
    }
  }

  /**
   * The cursor column minus 7 is the offset into the hex area, where byte k has its high nibble at
   * 3k and its low nibble at 3k+1, plus one extra column for bytes 8 to 15.
   */
  private void moveLeft() {
    Point point = hexView.getCursorPosition();
    int offset;
    // From the first hex column, the cursor wraps to column 54 (offset 47, the low nibble of byte
    // 15) and then moves up one row, which may scroll.
    if (point.x - 7 == 0) {
      hexView.setCursor(54, point.y);
      moveUp();
      return;
    }
    if ((offset = point.x - 7) > 24) {
      offset--;
    }
    if (offset % 3 == 1) {
      hexView.setCursor(point.x - 1, point.y);
    } else if (offset == 24) {
      hexView.setCursor(point.x - 3, point.y);
    } else {
      hexView.setCursor(point.x - 2, point.y);
    }
  }

  /**
   * Mirrors moveLeft: high nibble to low nibble is one step, low nibble to the next high nibble is
   * two, and a step from byte 7 is three because of the gap.
   */
  private void moveRight() {
    Point point = hexView.getCursorPosition();
    int offset;
    // Offset 47 is the low nibble of byte 15, so the cursor wraps to the first hex column and
    // moves down one row.
    if ((offset = point.x - 7) == 47) {
      hexView.setCursor(7, point.y);
      moveDown();
      return;
    }
    if ((offset = point.x - 7) > 24) {
      offset--;
    }
    if (offset % 3 == 0) {
      hexView.setCursor(point.x + 1, point.y);
    } else if (offset == 22) {
      hexView.setCursor(point.x + 3, point.y);
    } else {
      hexView.setCursor(point.x + 2, point.y);
    }
  }

  /**
   * Scrolling up from base 0 gives -16, which setBaseAddress masks to 0xffff0, so the view wraps
   * to the top of the 20-bit space.
   */
  private void moveUp() {
    Point point = hexView.getCursorPosition();
    if (point.y == 1) {
      setBaseAddress(baseAddress - 16);
      hexView.setCursor(point.x, 1);
    } else {
      hexView.setCursor(point.x, point.y - 1);
    }
  }

  void onShowClicked(ActionEvent actionEvent) {
    setBaseAddress(addressField.getValue());
  }

  /**
   * Writes the value to every address from start to end inclusive, wrapping past 0xfffff. Start
   * 0xffffe with end 0x00001 writes 0xffffe, 0xfffff, 0x00000 and 0x00001. Equal start and end
   * write one byte. A poke that throws MemoryAccessException skips that address, and one event then
   * reports the whole range.
   */
  void onFillClicked(ActionEvent actionEvent) {
    // If any of the three fields fails its own validity check, the fill is cancelled with no write
    // and no event.
    if (!fillStartField.isValueValid() || !fillEndField.isValueValid() || !valueField.isValueValid()) {
      return;
    }
    int start = fillStartField.getValue();
    int end = fillEndField.getValue();
    int value = valueField.getValue();
    int address = start;
    do {
      try {
        memory.poke(address, value);
      } catch (MemoryAccessException e) {
      }
      if (address == end) {
        break;
      }
      address = address + 1 & 0xfffff;
    } while (true);
    notifyListener(new MemoryEvent(this, start, end));
  }

  void onPageUpClicked(ActionEvent actionEvent) {
    // 64 bytes is exactly the four visible rows.
    setBaseAddress(baseAddress - 64);
  }

  /**
   * The cursor moves down one row so that it stays on the same byte after the scroll; if it is
   * already on row 4, that byte has left the view.
   */
  void onLineUpClicked(ActionEvent actionEvent) {
    setBaseAddress(baseAddress - 16);
    Point point = hexView.getCursorPosition();
    if (point.y < 4) {
      hexView.setCursor(point.x, point.y + 1);
    }
  }

  void onLineDownClicked(ActionEvent actionEvent) {
    setBaseAddress(baseAddress + 16);
    Point point = hexView.getCursorPosition();
    if (point.y > 1) {
      hexView.setCursor(point.x, point.y - 1);
    }
  }

  void onPageDownClicked(ActionEvent actionEvent) {
    setBaseAddress(baseAddress + 64);
  }

  void onKeyPressed(KeyEvent keyEvent) {
    switch (keyEvent.getKeyCode()) {
      case KeyEvent.VK_DOWN:
        moveDown();
        break;

      case KeyEvent.VK_RIGHT:
        moveRight();
        break;

      case KeyEvent.VK_UP:
        moveUp();
        break;

      case KeyEvent.VK_LEFT:
        moveLeft();
        break;
    }
  }

  /**
   * Turns 0-9, A-F or a-f into a nibble, writes it into the byte under the cursor, and advances
   * the cursor. Any other character only beeps. Because consume runs first, every typed key is
   * consumed, whether it is accepted or not.
   */
  void onKeyTyped(KeyEvent keyEvent) {
    int key = keyEvent.getKeyChar();
    int digit = 0;
    keyEvent.consume();
    if (key >= 48 && key <= 57) {
      digit = key - 48;
    } else if (key >= 65 && key <= 70) {
      digit = (key - 65) + 10;
    } else if (key >= 97 && key <= 102) {
      digit = (key - 97) + 10;
    } else {
      getToolkit().beep();
      return;
    }
    Point point = hexView.getCursorPosition();
    // column within the hex area, skipping the extra gap after byte 7
    int offset;
    if ((offset = point.x - 7) > 24) {
      offset--;
    }
    int byteIndex;
    int column;
    // Column 0 is the high nibble and column 1 the low nibble; a cursor on the separating space
    // (column 2) is treated as the high nibble.
    int lowNibble = (column = offset % 3) == 1 ? 1 : 0;
    // Worked example: base 0x1000, cursor row 2, column 32 gives offset 25, corrected to 24, so
    // byteIndex is 8 and the address is 8 + 0x1000 + 16 = 0x1018.
    int address = ((byteIndex = offset / 3) + baseAddress + 16 * (point.y - 1)) & 0xfffff;
    try {
      Integer peeked;
      // A null peek is handled like a failed poke: a beep and no write. The cursor still advances
      // below.
      if ((peeked = memory.peek(address)) == null) {
        throw new MemoryAccessException();
      }
      int newByte;
      int oldByte = peeked.intValue();
      // For example, old byte 0x3A with digit C gives 0xCA as the high nibble and 0x3C as the low
      // nibble.
      if (lowNibble != 0) {
        newByte = (oldByte & 0xf0) + digit;
      } else {
        newByte = (oldByte & 0xf) + (digit * 16);
      }
      memory.poke(address, newByte);
      notifyListener(new MemoryEvent(this, address));
    } catch (MemoryAccessException e) {
      getToolkit().beep();
    }
    // After the high nibble the cursor moves to the same byte's low nibble; after the low nibble
    // it moves to the next byte's high nibble.
    if (column == 0) {
      hexView.setCursor(point.x + 1, point.y);
      refreshView();
    } else {
      // nextOffset is the next byte's high-nibble offset before the gap correction; 48 means the
      // cursor has passed byte 15.
      int nextOffset = byteIndex * 3 + 3;
      if (nextOffset >= 48) {
        if (point.y == 4) {
          // setBaseAddress redraws by itself, and the cursor returns to the first hex column of
          // the bottom row, which now shows the next 16 bytes.
          setBaseAddress(baseAddress + 16);
          hexView.setCursor(7, 4);
        } else {
          refreshView();
          hexView.setCursor(7, point.y + 1);
        }
      } else {
        // Bytes 8 to 15 sit one column further right because of the gap after byte 7.
        if (nextOffset >= 24) {
          nextOffset++;
        }
        refreshView();
        hexView.setCursor(nextOffset + 7, point.y);
      }
    }
  }

  void onAddressAction(ActionEvent actionEvent) {
    setBaseAddress(addressField.getValue());
  }

  /**
   * Public entry point for redrawing. Only rows whose bytes or address changed are repainted.
   */
  public void refresh() {
    refreshView();
  }

  public void onMemoryChanged(MemoryEvent event) {
    int start = event.getStartAddress();
    // && binds tighter than ||. The view redraws when getEndAddress() is at or above the base and
    // getStartAddress() is below base + 64, or when getStartAddress() or the base is at or above 786432 (0xC0000).
    if (event.getEndAddress() >= baseAddress && start < baseAddress + 64 || start >= 786432 || baseAddress >= 786432) {
      refreshView();
    }
  }

  /**
   * Row addresses after the first are masked to 20 bits, so a base of 0xfffe0 shows 0xfffe0,
   * 0xffff0, 0x00000 and 0x00010. Any Throwable, including the one from reading while memory is
   * null, ends the pass silently and leaves the rows drawn so far.
   */
  private void refreshView() {
    try {
      // The first call draws the header too, then the data rows like every call.
      if (!headerDrawn) {
        hexView.drawLine(" ADDR   0  1  2  3  4  5  6  7   8  9  A  B  C  D  E  F   0123456789ABCDEF", 0);
        headerDrawn = true;
      }
      String s = formatRow(baseAddress, row0Cache);
      if (s != null) {
        hexView.drawLine(s, 1);
      }
      s = formatRow(baseAddress + 16 & 0xfffff, row1Cache);
      if (s != null) {
        hexView.drawLine(s, 2);
      }
      s = formatRow(baseAddress + 32 & 0xfffff, row2Cache);
      if (s != null) {
        hexView.drawLine(s, 3);
      }
      s = formatRow(baseAddress + 48 & 0xfffff, row3Cache);
      if (s != null) {
        hexView.drawLine(s, 4);
      }
    } catch (Throwable throwable) {
    }
  }

  /**
   * The mask rounds down to a multiple of 16 and wraps into 20 bits. For example, 0x1234 becomes
   * 0x1230, and page-up from 0x20 gives -0x20, which becomes 0xfffe0.
   */
  private void setBaseAddress(int address) {
    baseAddress = address & 0xffff0;
    refreshView();
  }

  /**
   * Leaving the address field applies its value just as Show and Enter do.
   */
  public void onAddressFocusLost(FocusEvent focusEvent) {
    setBaseAddress(addressField.getValue());
  }
}
