package app.emu;

/**
 * The DP256 memory map in its student form: the Cpu, the clock and the SCI read the Student
 * settings when they see this bus.
 */
public class Dp256StudentMemory extends Dp256Memory {
}
