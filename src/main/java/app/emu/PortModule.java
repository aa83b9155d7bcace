package app.emu;

/**
 * The parallel port and SPI module of a part. The accessor names are the module's own; the
 * Parallel Ports panel reads what each one returns.
 */
public interface PortModule {

	public void setBoard(Cpu cpu);

	public void reset();

	/** A register read without side effects. */
	public int readStatusRegister(int addr);

	public int readRegister(int addr);

	public void writeRegister(int addr, int val);

	/** Called each bus cycle. */
	public void clockTick();

	public void setListener(PortsPanel l);

	public boolean isTrace();

	public void setTrace(boolean isSet);

	public int getDdrA();

	public int getPortAInput();

	public int getPortAOutput();

	public int getDdrB();

	public int getPortKWriteLatch();

	public int getPortBOutput();

	public int getPortHDdr();

	public int getPortAWriteLatch();

	public int getPortHOutput();

	public int getPortJDdr();

	public int getPortIInput();

	public int getPortJOutput();

	public int getPortPInput();

	public int getPortPState();

	public int getPortKOutput();

	public int getPortIOutput();

	public int getPortIState();

	public int getPortIMask();

	public int getPortKPins();

	public int getPortGInput();

	public int getPortKOutput2();

	public int getPortNewPins();

	public int getPortNPins();

	public int getPortLOutput();

	public void setPortAInput(int l);

	public void setPortBInput(int l);

	public void setPortHInput(int l);

	public void setPortJInput(int l);

	public void setPortKInput(int l);

	public void setPortGInput(int l);

	public void setPortIInput(int l);

	public void setPortPInput(int l);
}
