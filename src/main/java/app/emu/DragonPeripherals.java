package app.emu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel of the Parallel Ports window for the Dragon-12 board (DP256 only): 8 LEDs and 4
 * seven-segment digits driven by Port B, and 8 DIP switches and 4 push buttons on Port H.
 * The LEDs are on while PJ1 is driven low, digit k while PPk is driven low. A closed switch or
 * a pressed button pulls its pin low; the push buttons share PH3 to PH0 with the lower switches.
 */
public class DragonPeripherals extends BasicPeripherals {

    /** Segment rectangles (x, y, width, height) of a digit: a to g, then the point */
    private static final int[][] SEGMENTS = {
        { 6, 2, 14, 3 }, { 20, 5, 3, 14 }, { 20, 22, 3, 14 }, { 6, 36, 14, 3 },
        { 3, 22, 3, 14 }, { 3, 5, 3, 14 }, { 6, 19, 14, 3 }, { 25, 36, 3, 3 } };

    /** The LEDs, PB0 on the right */
    Lamps leds;

    /** The digits, PP0's on the left */
    Lamps[] digits = new Lamps[4];

    /** DIP switches by Port H bit; selected is closed */
    private JCheckBox[] switches = new JCheckBox[8];

    /** Push buttons by Port H bit */
    private JButton[] buttons = new JButton[4];

    /** Port H pins pulled low, as last given to the module */
    private int closed;

    /**
	 * Builds the board: LEDs and digits, then switches and buttons.
	 */
    protected void buildLayout() {
        int[][] ledShapes = new int[8][];
        for (int i = 0; i < 8; i++)
            ledShapes[i] = new int[] { 4 + 16 * (7 - i), 4, 10, 10 };
        this.setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        JPanel displayPanel = new JPanel();
        displayPanel.setToolTipText("LEDs (Port B, on while PJ1 is low) and digits (Port B, digit k on while PPk is low)");
        leds = new Lamps(ledShapes, 132, 18);
        displayPanel.add(leds);
        for (int k = 0; k < 4; k++) {
            digits[k] = new Lamps(SEGMENTS, 30, 42);
            displayPanel.add(digits[k]);
        }
        JPanel switchPanel = new JPanel();
        switchPanel.setToolTipText("DIP switches and push buttons on Port H: closed or pressed reads 0");
        ActionListener switchListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                publishSwitches();
            }
        };
        for (int b = 7; b >= 0; b--) {
            switches[b] = new JCheckBox("PH" + b);
            switches[b].addActionListener(switchListener);
            switchPanel.add(switches[b]);
        }
        ChangeListener buttonListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                publishSwitches();
            }
        };
        for (int b = 3; b >= 0; b--) {
            buttons[b] = new JButton("PH" + b);
            buttons[b].getModel().addChangeListener(buttonListener);
            switchPanel.add(buttons[b]);
        }
        this.add(displayPanel, BorderLayout.CENTER);
        this.add(switchPanel, BorderLayout.SOUTH);
        // All switches open: the pins read high.
        portModule.setPortHInput(0xFF);
    }

    /**
	 * Gives the switch and button levels to Port H and tells the listeners, when they changed.
	 */
    void publishSwitches() {
        int low = 0;
        for (int b = 0; b < 8; b++) {
            if (switches[b].isSelected() || b < 4 && buttons[b].getModel().isPressed())
                low |= 1 << b;
        }
        // A button's model also changes on roll-over and arming.
        if (low != closed) {
            closed = low;
            portModule.setPortHInput(~low & 0xFF);
            fireEvent(new MemoryEvent(this, 1));
        }
    }

    /**
	 * Lights the LEDs and latches Port B into each enabled digit. The digits are multiplexed, so a
	 * digit keeps its segments while it is not enabled.
	 */
    public void refresh() {
        int segments = portModule.getPortBOutput();
        boolean ledsOn = (portModule.getPortJDdr() & 2) != 0 && (portModule.getPortJOutput() & 2) == 0;
        leds.setLit(ledsOn ? segments : 0);
        for (int k = 0; k < 4; k++) {
            if ((portModule.getPortPDdr() & (1 << k)) != 0 && (portModule.getPortPOutput() & (1 << k)) == 0)
                digits[k].setLit(segments);
        }
    }

    /**
	 * Rectangles on black, red where their bit is lit.
	 */
    static class Lamps extends JComponent {
        private int[][] shapes;

        /** Bit i lights shapes[i] */
        int lit;

        Lamps(int[][] shapes, int width, int height) {
            this.shapes = shapes;
            setPreferredSize(new Dimension(width, height));
        }

        void setLit(int lit) {
            if (lit != this.lit) {
                this.lit = lit;
                repaint();
            }
        }

        protected void paintComponent(Graphics g) {
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            for (int i = 0; i < shapes.length; i++) {
                g.setColor((lit & (1 << i)) != 0 ? Color.red : Color.darkGray);
                g.fillRect(shapes[i][0], shapes[i][1], shapes[i][2], shapes[i][3]);
            }
        }
    }
}
