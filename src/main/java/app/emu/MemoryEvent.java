package app.emu;

import java.util.EventObject;

/**
 * Event raised when memory or port state is changed outside the running program; start and end
 * address are plain ints read as the source defines them.
 */
public class MemoryEvent extends EventObject {
    private int endAddress;
    private int startAddress;

    /**
     * Constructor for MemoryEvent.
     * @param source
     */
    public MemoryEvent(Object source) {
        super(source);
    }
    
    /**
     * With only one address given, the range is that address, so getEndAddress() equals getStartAddress().
     */
    public MemoryEvent(Object source, int address) {
        super(source);
        setStartAddress(address);
        setEndAddress(address);
    }

    public MemoryEvent(Object source, int startAddress, int endAddress) {
        super(source);
        setStartAddress(startAddress);
        setEndAddress(endAddress);
    }


    /**
     * Returns the end address.
     * @return int
     */
    public int getEndAddress() {
        return endAddress;
    }

    /**
     * Returns the start address.
     * @return int
     */
    public int getStartAddress() {
        return startAddress;
    }

    /**
     * Sets the end address.
     * @param endAddress The end address to set
     */
    public void setEndAddress(int endAddress) {
        this.endAddress = endAddress;
    }

    /**
     * Sets the start address.
     * @param startAddress The start address to set
     */
    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }

}
