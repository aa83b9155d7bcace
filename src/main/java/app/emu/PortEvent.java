package app.emu;

import java.util.EventObject;

/**
 * Event raised when the Port T state changes; kind and value are plain ints read as the source
 * defines them.
 */
public class PortEvent extends EventObject {
    private int value;
    private int kind;

    /**
     * Constructor for PortEvent.
     * @param source
     */
    public PortEvent(Object source) {
        super(source);
    }
    
    /**
     * With only a type given, the value is set to that same type, so getValue() equals getKind().
     */
    public PortEvent(Object source, int type) {
        super(source);
        setKind(type);
        setValue(type);
    }

    public PortEvent(Object source, int type, int value) {
        super(source);
        setKind(type);
        setValue(value);
    }


    /**
     * Returns the value.
     * @return int
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the kind.
     * @return int
     */
    public int getKind() {
        return kind;
    }

    /**
     * Sets the value.
     * @param value The value to set
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Sets the kind.
     * @param kind The kind to set
     */
    public void setKind(int kind) {
        this.kind = kind;
    }

}
