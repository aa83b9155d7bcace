package app.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The Parallel Ports window: its panel joined to ParallelPortsFrame and the Cpu's port module as
 * SimHCS12.initSimulator joins them, with tiny programs poked into RAM.
 */
class ParallelPortsTest {

    /** Data and direction register of each port */
    private static final Map<Character, int[]> REGISTERS = Map.of(
        'A', new int[] { 0x00, 0x02 }, 'B', new int[] { 0x01, 0x03 }, 'K', new int[] { 0x32, 0x33 },
        'S', new int[] { 0x248, 0x24A }, 'M', new int[] { 0x250, 0x252 }, 'P', new int[] { 0x258, 0x25A },
        'H', new int[] { 0x260, 0x262 }, 'J', new int[] { 0x268, 0x26A });

    private Sim sim;
    private int events;

    /** The part, its ports window and terminals joined as SimHCS12.initSimulator joins them */
    private void build(Memory bus, PortsPanel panel) {
        sim = new Sim(bus, panel);
        sim.ports.addListener(e -> events++);
    }

    /** Pokes the code at org and runs count instructions from there */
    private void run(int org, int count, List<Integer> code) throws Exception {
        for (int i = 0; i < code.size(); i++)
            sim.cpu.getBus().poke(org + i, code.get(i));
        sim.cpu.getRegisters().setPc(org);
        sim.cpu.getProcessor().restartAtProgramCounter();
        sim.cpu.step(count);
    }

    private <T> T find(Container c, Class<T> type, Predicate<T> which) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && which.test(type.cast(k)))
                return type.cast(k);
            if (k instanceof Container && find((Container) k, type, which) != null)
                return find((Container) k, type, which);
        }
        return null;
    }

    /** A field by name or a button by its text */
    private <T extends Component> T named(Class<T> type, String name) {
        return find(sim.ports.getContentPane(), type,
            k -> name.equals(k.getName()) || k instanceof AbstractButton && name.equals(((AbstractButton) k).getText()));
    }

    /** Each port drives 0x88 through direction 0xAA; then a box on its PX6 input is read */
    private void drivePorts(int org, String ports, String portJ) throws Exception {
        List<Integer> code = new ArrayList<>(List.of(0x86, 0xAA, 0xC6, 0x88)); // LDAA #$AA, LDAB #$88
        for (char p : ports.toCharArray()) {
            int[] r = REGISTERS.get(p);
            code.addAll(List.of(0x7B, r[0] >> 8, r[0] & 0xFF, 0x7A, r[1] >> 8, r[1] & 0xFF)); // STAB data, STAA ddr
        }
        run(org, 2 + 2 * ports.length(), code);
        for (char p : ports.toCharArray()) {
            String shown = "";
            for (int b = 7; b >= 0; b--)
                shown += named(JTextField.class, "P" + p + b).getText();
            assertEquals(p == 'J' ? portJ : "1Z0Z1Z0Z", shown, "Port " + p);
            int[] r = REGISTERS.get(p);
            int before = events;
            named(JCheckBox.class, "P" + p + 6).doClick(0);
            assertEquals(before + 1, events, "Port " + p);
            run(org, 1, List.of(0xB6, r[0] >> 8, r[0] & 0xFF)); // LDAA port
            assertEquals(p == 'J' ? 0xC0 : 0xC8, sim.cpu.getRegisters().getA(), "Port " + p);
        }
    }

    @Test
    void dp256PortsShowOutputsAndTakeInputs() throws Exception {
        build(new Dp256Memory(), new BasicPeripherals());
        drivePorts(0x1000, "ABHJKMPS", "1ZZZZZ0Z");
    }

    @Test
    void c32PortsShowOutputsAndTakeInputs() throws Exception {
        build(new C32Memory(), new BasicPeripherals());
        drivePorts(0x3800, "ABJMPS", "1ZZZZZZZ");
        assertNull(named(JTextField.class, "PH7"));
        assertNull(named(JTextField.class, "PK7"));
    }

    /** The program sends 0xA5 and receives the monitor's 0x3C (CPHA 0: the slave shifts on falling) */
    private void spiTransfer(Memory bus, int org) throws Exception {
        build(bus, new BasicPeripherals());
        named(JCheckBox.class, "shift on rising").doClick(0);
        // typing a decimal "+60": red after the "+", the normal colour once the number follows
        NumericField in = find(sim.ports.getContentPane(), NumericField.class, f -> f.getToolTipText().startsWith("Value read"));
        Color normal = in.getBackground();
        in.setText("+");
        assertEquals(Color.red, in.getBackground());
        in.setText("+60");
        assertEquals(normal, in.getBackground());
        find(sim.ports.getContentPane(), NumericField.class, f -> f.getToolTipText().startsWith("Value read")).setText("3C");
        run(org, 40, List.of(
            0x86, 0x10, 0x5A, 0xD9,   // LDAA #$10, STAA SPI0CR2 (SS output)
            0x86, 0x52, 0x5A, 0xD8,   // LDAA #$52, STAA SPI0CR1 (SPE MSTR SSOE)
            0x86, 0xA5, 0x5A, 0xDD,   // LDAA #$A5, STAA SPI0DR
            0x96, 0xDB, 0x2A, 0xFC,   // LDAA SPI0SR, BPL back
            0xD6, 0xDD, 0x20, 0xFE)); // LDAB SPI0DR, BRA *
        assertEquals(0x3C, sim.cpu.getRegisters().getB());
        assertEquals("Out: a5", find(sim.ports.getContentPane(), JLabel.class, l -> l.getText().startsWith("Out:")).getText());
    }

    @Test
    void spiTransferIsShownAndMisoIsRead() throws Exception {
        spiTransfer(new Dp256Memory(), 0x1000);
        spiTransfer(new C32Memory(), 0x3800);
    }

    /** 32 bits, right shift: the program sends $12345678 MSB first with SS driven by hand (pin ss of port reg) */
    private void spiTransfer32(Memory bus, int org, int reg, int ss) throws Exception {
        build(bus, new BasicPeripherals());
        named(JCheckBox.class, "shift on rising").doClick(0);
        named(JCheckBox.class, "right shift").doClick(0);
        find(sim.ports.getContentPane(), NumericField.class, f -> f.getToolTipText().startsWith("If bit count")).setText("20");
        List<Integer> code = new ArrayList<>(List.of(0x86, ss, 0x7A, reg >> 8, reg & 0xFF, // LDAA #ss, STAA port: SS high
            0x7A, reg >> 8, (reg + 2) & 0xFF, 0x79, reg >> 8, reg & 0xFF, // STAA ddr, CLR port: SS low
            0x86, 0x50, 0x5A, 0xD8));                                     // LDAA #$50, STAA SPI0CR1 (SPE MSTR)
        for (int b : new int[] { 0x12, 0x34, 0x56, 0x78 })
            code.addAll(List.of(0x86, b, 0x5A, 0xDD, 0x96, 0xDB, 0x2A, 0xFC, 0x96, 0xDD)); // send, wait, read
        code.addAll(List.of(0x86, ss, 0x7A, reg >> 8, reg & 0xFF, 0x20, 0xFE)); // SS high, BRA *
        run(org, 200, code);
        // the first bit sent ends in bit 0
        assertEquals("Out: " + Integer.toHexString(Integer.reverse(0x12345678)),
            find(sim.ports.getContentPane(), JLabel.class, l -> l.getText().startsWith("Out:")).getText());
    }

    @Test
    void spiMonitorTakes32BitsShiftingRight() throws Exception {
        spiTransfer32(new Dp256Memory(), 0x1000, 0x248, 0x80);
        spiTransfer32(new C32Memory(), 0x3800, 0x250, 0x08);
    }

    @Test
    void dragonBoardShowsPortBAndReadsSwitches() throws Exception {
        DragonPeripherals board = new DragonPeripherals();
        build(new Dp256Memory(), board);
        run(0x1000, 8, List.of(
            0x86, 0xFF, 0x5A, 0x03,   // LDAA #$FF, STAA DDRB
            0x7A, 0x02, 0x6A,         // STAA DDRJ: PJ1 driven low
            0x7A, 0x02, 0x5A,         // STAA DDRP
            0x86, 0x0E, 0x7A, 0x02, 0x58, // LDAA #$0E, STAA PTP: PP0 low, digit 0 on
            0xC6, 0x5A, 0x5B, 0x01,   // LDAB #$5A, STAB PORTB
            0x86, 0x02, 0x7A, 0x02, 0x68)); // LDAA #$02, STAA PTJ: LEDs off
        assertEquals(0x5A, board.leds.lit);
        assertEquals(0x5A, board.digits[0].lit);
        assertEquals(0, board.digits[1].lit);
        sim.cpu.step(2);
        assertEquals(0, board.leds.lit);
        assertEquals(0x5A, board.digits[0].lit);

        named(JCheckBox.class, "PH7").doClick(0);
        named(JButton.class, "PH0").getModel().setPressed(true);
        run(0x1000, 1, List.of(0xB6, 0x02, 0x60)); // LDAA PTH
        assertEquals(0x7E, sim.cpu.getRegisters().getA());
        named(JButton.class, "PH0").getModel().setPressed(false);
        run(0x1000, 1, List.of(0xB6, 0x02, 0x60));
        assertEquals(0x7F, sim.cpu.getRegisters().getA());
        assertEquals(3, events);
    }
}
