/*
 * Declares the contract of the port module: register access by address (peekRegister,
 * readRegister, writeRegister), a per-bus-cycle clockTick, reset and board attachment, a trace
 * flag, and for each of ports A, B, H, J, K, S, M and P a getter for its DDR, input and output
 * plus a setter for its input pins. The getters and setters work with whole-port int values.
 */
package app.emu;

/**
 * The parallel port and SPI module of a part.
 */
public interface PortModule {

	public void setBoard(Cpu cpu);

	public void reset();

	/** A register read without side effects. */
	public int peekRegister(int addr);

	public int readRegister(int addr);

	public void writeRegister(int addr, int val);

	/** Called each bus cycle. */
	public void clockTick();

	/**
	 * The PortsPanel given here has setView, which takes a PortModule, and refresh, which shows
	 * the module's current state.
	 */
	public void setListener(PortsPanel l);

	public boolean isTrace();

	public void setTrace(boolean isSet);

	public int getDdrA();

	public int getPortAInput();

	public int getPortAOutput();

	public int getDdrB();

	public int getPortBInput();

	public int getPortBOutput();

	public int getPortHDdr();

	public int getPortHInput();

	public int getPortHOutput();

	public int getPortJDdr();

	public int getPortJInput();

	public int getPortJOutput();

	public int getPortKDdr();

	public int getPortKInput();

	public int getPortKOutput();

	public int getPortSDdr();

	public int getPortSInput();

	public int getPortSOutput();

	public int getPortMDdr();

	public int getPortMInput();

	public int getPortMOutput();

	public int getPortPDdr();

	public int getPortPInput();

	public int getPortPOutput();

	public void setPortAInput(int pins);

	public void setPortBInput(int pins);

	public void setPortHInput(int pins);

	public void setPortJInput(int pins);

	public void setPortKInput(int pins);

	public void setPortMInput(int pins);

	public void setPortSInput(int pins);

	public void setPortPInput(int pins);
}
