package app.emu;

/**
 * The clock, timer and Port T module of a part, which also counts the bus cycles.
 */
public interface ClockTimer {

	public void attach(Cpu cpu);

	public void reset();

	public Cpu getHost();

	/** A register read as the CPU does it, with its side effects; unmapped registers give 0. */
	public int readRegister(int register);

	/** A register read without side effects; unmapped registers throw. */
	public int peekRegister(int register) throws MemoryAccessException;

	public void writeRegister(int register, int data) throws MemoryAccessException;

	/** One bus cycle. */
	public void addCycle();

	/** The given number of bus cycles. */
	public void addCycles(int cycles);

	public double getElapsedTime();

	public void setElapsedTime(double time);

	/** The crystal period in seconds. */
	public double getCrystalPeriod();

	public void setCrystalPeriod(double period);

	/** The bus period in seconds. */
	public double getBusPeriod();

	/** Logs Port T changes while set. */
	public void setLogPortT(boolean log);

	public void setPortTInputs(int pins);

	public int getPortTInputs();

	public int getPortTDirection();

	public int getPortTOutput();
}
