package app.emu;

/**
 * The memory map of one microcontroller part, as the CPU and the views see it.
 */
public interface Memory {

	public void attach(Cpu cpu);

	/** Called once per full reset, before reset(). */
	public void onStart();

	public void reset();

	/** Brings time-driven parts of the map (EEPROM programming) up to the given time. */
	public void advance(double time);

	/** What an access to an unimplemented location does: 0 ignore, 1 log, 2 end the run. */
	public void setErrorMode(int mode);

	/** A byte read without side effects; null where nothing can be read. */
	public Integer peek(int addr);

	/** A register byte read without throwing. */
	public int peekRegister(int addr);

	public int getBankSelect();

	public void setBankSelect(int page);

	public int readByte(int addr) throws MemoryAccessException;

	public int readWord(int addr) throws MemoryAccessException;

	public void writeByte(int addr, int val) throws MemoryAccessException;

	public void writeWord(int addr, int val) throws MemoryAccessException;

	/** Stores a byte as a loader or an editor does, flash included. */
	public void poke(int addr, int val) throws MemoryAccessException;
}
