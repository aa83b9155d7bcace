package app.emu;

public class ClockTimerModule implements ClockTimer {
    // Last values passed to the interrupt lines; the lines are only updated when these change.
    private int lastFlags = 0;
    private int lastMask = 0;
    private int lastIrqA = 0;
    private int lastIrqB = 0;
    private int lastCaseFlags = 0;
    private int lastLongFlags = 0;
    private int lastAuxA = 0;
    private int lastAuxB = 0;

    private double currentTime = 0.0d;
    private int speed = 0;
    protected double stepTime;
    protected double period;
    private int prescaleCount = 0;

    private static final int[] PRESCALE_TABLE = {0, 1024, 2048, 4096, 8192, 16384, 32768, 65536};

    private int watchdogCount = 0;

    private static final int[] WATCHDOG_SHIFT = {0, 14, 16, 18, 20, 22, 23, 24};

    // Clock and watchdog registers
    protected int periodNumerator = 0;
    protected int periodDenominator = 0;
    protected int flags = 64;
    private int mask = 0;
    protected int mode = 0;
    private int config = 241;
    private int timerCtl = 0;
    private int timerCtlB = 0;

// Output Register
    private int enableMask = 0;
    private int pendingMask = 0;
    private int heldMask = 0;
    private int outLatch = 0;
    private int counter16 = 0;
    private int ctlFlags = 0;
    private int bitMask = 0;
    private int seqHi = 0;
    private int seqLo = 0;

    // Input Register
    private int pairHi = 0;
    private int pairLo = 0;
    private int irqEnable = 0;
    private int mode2 = 0;
    private int pendingIrq = 0;
    private int irqFlag = 0;
    private int[] slotValues = {0, 0, 0, 0, 0, 0, 0, 0};

    // Pulse Accumulator Register
    private int auxCtl = 0;
    private int aStatus = 0;
    private int counter8 = 0;

    // Port Register
    private int outA = 0;
    private int outB = 0;
    private int outC = 0;
    private int outD = 0;
    private int outE = 0;

    private InterruptController portBus;
    private int inputs = 0;
    private int lastInputs = 0;
    private int outputs = 0;
    private int reloadCount = 0;
    private boolean pendingReload = false;
    private int reserved = 0;
    private boolean running = false;

    // Decoded Sequence Data
    private int decodedBits = 0; // one bit per pin, set when its 2-bit field in seqHi/seqLo is nonzero

    /**
     * 0252 means the next register 63 write must be 0125.
     */
    private int sequenceState = 0xAA;
    private boolean initialized = false;
    private Hc11Cpu timeSource;
    private SciDevice timerA;
    private SciDevice timerB;
    private Cpu host;
    private PortModule serial;
    private AtdConverter watchdog;

    /**
     * Double.MAX_VALUE means no event is pending.
     */
    private double nextEvent = Double.MAX_VALUE;
    private double nextTick = 0.0d;

    public ClockTimerModule() {
        // The period is the reciprocal of the Crystal setting; the default 8e6 gives 125 ns, and
        // stepTime 250 ns. A non-numeric setting throws NumberFormatException.
        this.period = 1.0 / Double.parseDouble(Settings.getInstance().getProperty("Crystal", "8e6"));
        this.stepTime = this.period * 2.0d;
    }

    /**
     * Each line is driven by (status & enable). A pair is re-evaluated only when one of its halves
     * differs from the shadow, so a change to any of these fields must be followed by a call here.
     */
    private void syncPortOutputs() {
        if (lastFlags != flags || lastMask != mask) {
            lastFlags = flags;
            lastMask = mask;
            portBus.setLine(65478, (flags & mask & 020) != 0);
            portBus.setLine(65520, (flags & mask & 0200) != 0);
        }
        if (lastIrqA != pendingIrq || lastIrqB != irqEnable) {
            lastIrqA = pendingIrq;
            lastIrqB = irqEnable;
            portBus.setLine(65518, (pendingIrq & irqEnable & 001) != 0);
            portBus.setLine(65516, (pendingIrq & irqEnable & 002) != 0);
            portBus.setLine(65514, (pendingIrq & irqEnable & 004) != 0);
            portBus.setLine(65512, (pendingIrq & irqEnable & 010) != 0);
            portBus.setLine(65510, (pendingIrq & irqEnable & 020) != 0);
            portBus.setLine(65508, (pendingIrq & irqEnable & 040) != 0);
            portBus.setLine(65506, (pendingIrq & irqEnable & 0100) != 0);
            portBus.setLine(65504, (pendingIrq & irqEnable & 0200) != 0);
        }
        if (lastCaseFlags != irqFlag || lastLongFlags != mode2) {
            lastCaseFlags = irqFlag;
            lastLongFlags = mode2;
            portBus.setLine(65502, (irqFlag & mode2 & 0200) != 0);
        }
        if (lastAuxA != aStatus || lastAuxB != auxCtl) {
            lastAuxA = aStatus;
            lastAuxB = auxCtl;
            portBus.setLine(65500, (aStatus & auxCtl & 002) != 0);
            portBus.setLine(65498, (aStatus & auxCtl & 001) != 0);
        }
    }

    public double getBusPeriod() {
        return this.stepTime;
    }

    public double getCrystalPeriod() {
        return this.period;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Pins that have a nonzero compare action or are held, restricted to enabled pins, count only
     * while ctlFlags bit 0200 is set. For example, decodedBits 0x03, heldMask 0x10 and enableMask
     * 0x11 give 0x11, ORed with outB.
     */
    public int getPortTDirection() {
        int portRegister = (this.decodedBits | this.heldMask) & this.enableMask;
        if ((this.ctlFlags & 0200) == 0) {
            portRegister &= 0;
        }
        return portRegister | this.outB;
    }

    public int getPortTInputs() {
        return this.inputs;
    }

    public int getPortTOutput() {
        int portRegister = (this.decodedBits | this.heldMask) & this.enableMask;
        if ((this.ctlFlags & 0200) == 0) {
            portRegister &= 0;
        }
        // Controlled pins show outputs. Other pins show outA where outB is set, and 0 elsewhere.
        return (this.outputs & portRegister) | (this.outB & this.outA & ~portRegister);
    }

    /**
     * Uses the same register map as peekRegister, but reads here have side effects. With ctlFlags
     * bit 020 set, reading a counter, slot or accumulator byte clears its flag. Unmapped registers
     * return 0 instead of throwing.
     */
    public int readRegister(int register_) {
        switch (register_) {
            case 52:
                return this.periodNumerator;
            case 53:
                return this.periodDenominator;
            case 54:
                return 0;
            case 55:
                return this.flags;
            case 56:
                return this.mask;
            case 57:
                return this.mode;
            case 58:
                return this.config;
            case 59:
                return this.timerCtl;
            case 60:
                return this.timerCtlB;
            case 61:
                return 0;
            case 62:
                return 0;
            case 63:
                return 0;
            case 64:
                return this.enableMask;
            case 65:
                return 0;
            case 66:
                return this.heldMask;
            case 67:
                return this.outLatch;
            case 68:
                // First byte read of 16-bit register
                if ((this.ctlFlags & 020) != 0) {
                    this.irqFlag = 0;
                }
                return this.counter16 >> 8;

            case 69:
                // Second byte read of 16-bit register
                if ((this.ctlFlags & 020) != 0) {
                    this.irqFlag = 0;
                }
                return this.counter16 & 0377;

            case 70:
                return this.ctlFlags;
            case 71:
                return this.bitMask;
            case 72:
                return this.seqHi;
            case 73:
                return this.seqLo;
            case 74:
                return this.pairHi;
            case 75:
                return this.pairLo;
            case 76:
                return this.irqEnable;
            case 77:
                return this.mode2;
            case 78:
                return this.pendingIrq;
            case 79:
                return this.irqFlag;
            case 80:
                // First byte read of 16-bit register
                if ((this.enableMask & 001) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -2;
                }
                return this.slotValues[0] >> 8;

            case 81:
                // Second byte read of 16-bit register
                if ((this.enableMask & 001) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -2;
                }
                return this.slotValues[0] & 0377;

            case 82:
                // First byte read of 16-bit register
                if ((this.enableMask & 002) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -3;
                }
                return this.slotValues[1] >> 8;

            case 83:
                // Second byte read of 16-bit register
                if ((this.enableMask & 002) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -3;
                }
                return this.slotValues[1] & 0377;

            case 84:
                // First byte read of 16-bit register
                if ((this.enableMask & 004) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -5;
                }
                return this.slotValues[2] >> 8;

            case 85:
                // Second byte read of 16-bit register
                if ((this.enableMask & 004) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -5;
                }
                return this.slotValues[2] & 0377;

            case 86:
                // First byte read of 16-bit register
                if ((this.enableMask & 010) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -9;
                }
                return this.slotValues[3] >> 8;

            case 87:
                // Second byte read of 16-bit register
                if ((this.enableMask & 010) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -9;
                }
                return this.slotValues[3] & 0377;

            case 88:
                // First byte read of 16-bit register
                if ((this.enableMask & 020) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -17;
                }
                return this.slotValues[4] >> 8;

            case 89:
                // Second byte read of 16-bit register
                if ((this.enableMask & 020) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -17;
                }
                return this.slotValues[4] & 0377;

            case 90:
                // First byte read of 16-bit register
                if ((this.enableMask & 040) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -33;
                }
                return this.slotValues[5] >> 8;

            case 91:
                // Second byte read of 16-bit register
                if ((this.enableMask & 040) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -33;
                }
                return this.slotValues[5] & 0377;

            case 92:
                // First byte read of 16-bit register
                if ((this.enableMask & 0100) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -65;
                }
                return this.slotValues[6] >> 8;

            case 93:
                // Second byte read of 16-bit register
                if ((this.enableMask & 0100) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -65;
                }
                return this.slotValues[6] & 0377;

            case 94:
                // First byte read of 16-bit register
                if ((this.enableMask & 0200) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -129;
                }
                return this.slotValues[7] >> 8;

            case 95:
                // Second byte read of 16-bit register
                if ((this.enableMask & 0200) == 0 && (this.ctlFlags & 020) != 0) {
                    this.pendingIrq &= -129;
                }
                return this.slotValues[7] & 0377;

            case 96:
                return this.auxCtl;
            case 97:
                return this.aStatus;
            case 98:
                // First byte read of 16-bit register
                if ((this.ctlFlags & 020) != 0) {
                    this.aStatus = 0;
                }
                return this.counter8 >> 8;

            case 99:
                // Second byte read of 16-bit register
                if ((this.ctlFlags & 020) != 0) {
                    this.aStatus = 0;
                }
                return this.counter8 & 0377;

            case 576:
                int outputUpdate = (this.decodedBits | this.heldMask) & this.enableMask;
                if ((this.ctlFlags & 0200) == 0) {
                    outputUpdate &= 0;
                }
                // outB selects, per pin, whether outA is read back. Other pins read inputs, or
                // outputs when the pin is under counter control. This differs from register 577
                // only for controlled pins with outB set: here they read outA, there they read
                // outputs.
                return (this.outB & this.outA) | (~outputUpdate & ~this.outB & this.inputs) | (outputUpdate & ~this.outB & this.outputs);
            case 577:
                int outputState = (this.decodedBits | this.heldMask) & this.enableMask;
                if ((this.ctlFlags & 0200) == 0) {
                    outputState &= 0;
                }
                // & binds tighter than |, so the unparenthesised last term groups the same way as
                // the others.
                return (outputState & this.outputs) | (~outputState & this.outB & this.outA) | ~outputState & ~this.outB & this.inputs;
            case 578:
                return this.outB;
            case 579:
                return this.outC;
            case 580:
                return this.outD;
            case 581:
                return this.outE;
        }
        return 0;
    }

    public Cpu getHost() {
        return this.host;
    }

    public double getElapsedTime() {
        return this.currentTime;
    }

    /**
     * Pin i's field is bits 2i+1..2i, the same layout clockTick reads with >> (bit * 2). For
     * example, seqHi = 0x40 and seqLo = 0x03 give seq = 0x4003. The top field 01 becomes bit 7 and
     * the bottom field 11 becomes bit 0, so decodedBits = 0x81.
     */
    private void decodeSequence() {
        // Unpack seqHi:seqLo (two bits per pin)
        int seq = (this.seqHi << 8) + this.seqLo;
        int result = 0;

        for (int step = 0; step < 8; step++) {
            result = (result << 1) + ((seq & 0xC000) != 0 ? 1 : 0);
            // Masking to 16 bits keeps already-tested fields from reaching the 0xC000 test again.
            seq = (seq << 2) & 0xFFFF;
        }

        this.decodedBits = result;
    }

    /**
     * Runs once per addCycle(), in this order: pulse accumulator, free-running counter and compares,
     * input captures. Then the one-shot pendingMask is cleared, inputs are latched for edge
     * detection, and the interrupt lines are updated.
     */
    private void clockTick() {
        // Accumulator bit 0100 enables counting. In mode 040, counter8 advances every 64 calls
        // (speed wraps at 077) while input bit 7, XORed with auxCtl bit 020, is high. Otherwise it
        // counts edges on input bit 7. Both modes set aStatus 002 when counter8 wraps from 65535
        // to 0.
        if ((this.auxCtl & 0100) != 0) {
            this.speed = (this.speed + 1) & 077;
            if ((this.auxCtl & 040) != 0) {
                if (this.speed == 0) {
                    if ((this.ctlFlags & 0200) != 0) {
                        boolean condition1 = (this.inputs & 0200) != 0;
                        boolean condition2 = (this.auxCtl & 020) != 0;
                        if (condition1 ^ condition2) {
                            this.counter8++;
                            if (this.counter8 == 65536) {
                                this.counter8 = 0;
                                this.aStatus |= 002;
                            }
                        }
                    }
                }

                // The edge test uses the new level. With auxCtl bit 020 clear it matches falling
                // edges, and with it set it matches rising edges.
                if (((this.lastInputs ^ this.inputs) & 0200) != 0) {
                    boolean condition1 = (this.inputs & 0200) == 0;
                    boolean condition2 = (this.auxCtl & 020) != 0;
                    if (condition1 ^ condition2) {
                        this.aStatus |= 001;
                    }
                }
            } else if (((this.lastInputs ^ this.inputs) & 0200) != 0) {
                boolean condition1 = (this.inputs & 0200) == 0;
                boolean condition2 = (this.auxCtl & 020) != 0;
                if (condition1 ^ condition2) {
                    this.aStatus |= 001;
                    this.counter8++;
                    if (this.counter8 == 65536) {
                        this.counter8 = 0;
                        this.aStatus |= 002;
                    }
                }
            }
        }

        // The counter runs only with ctlFlags bit 0200 set, and only while getSleepState() returns
        // 0 unless ctlFlags bit 0100 is clear.
        if ((this.ctlFlags & 0200) != 0
                && ((this.timeSource.getSleepState() == 0) || (this.ctlFlags & 0100) == 0)) {
            int prevOutputs = this.outputs;
            this.reloadCount++;
            // The counter advances once every 2^n calls, where n is the low three bits of mode2.
            // reloadCount >> n becomes nonzero when reloadCount reaches 2^n; for example, n = 3
            // advances on every 8th call, and n = 0 advances on every call.
            if ((this.mode2 & 7) == 0 || (this.reloadCount >> (this.mode2 & 7)) != 0) {
                this.reloadCount = 0;

                // pendingReload is set by a slot 7 match when mode2 bit 010 is set. The next
                // advance loads 0 instead of incrementing, so the count goes from the match value
                // straight to 0.
                if (this.pendingReload) {
                    this.counter16 = 0;
                    this.pendingReload = false;
                } else {
                    this.counter16++;
                }

                // An overflow from 65535 to 0 assigns irqFlag = 0200 rather than OR-ing it in.
                if (this.counter16 == 65536) {
                    this.counter16 = 0;
                    this.irqFlag = 0200;
                }

                for (int bit = 0; bit < 8; bit++) {
                    int mask_ = 1 << bit;
                    if ((this.enableMask & mask_) != 0) {
                        // A slot 7 match (with pin 7 enabled) takes priority over each pin's own
                        // compare on the same count. Every enabled pin in heldMask copies its bit
                        // from outLatch, pending bit 0200 is set, and with mode2 bit 010 the
                        // counter reloads as below.
                        if (this.slotValues[7] == this.counter16
                                && (this.enableMask & 0200) != 0
                                && (this.heldMask & mask_) != 0) {
                            this.outputs = (this.outputs & ~mask_) | (this.outLatch & mask_);
                            this.pendingIrq |= 0200;
                            if ((this.mode2 & 010) != 0) {
                                this.pendingReload = true;
                            }
                        } else if (this.slotValues[bit] == this.counter16) {
                            // This pin's 2-bit field of seqHi:seqLo selects the action: 1 toggles,
                            // 2 clears, 3 sets. Action 0 leaves the pin alone but still sets its
                            // pending bit below.
                            int action = ((this.seqHi << 8) | this.seqLo) >> (bit * 2);
                            action &= 03;

                            switch (action) {
                                case 1:
                                    this.outputs ^= mask_;
                                    break;
                                case 2:
                                    this.outputs &= ~mask_;
                                    break;
                                case 3:
                                    this.outputs |= mask_;
                                    break;
                            }

                            this.pendingIrq |= mask_;
                            if (bit == 7 && (this.mode2 & 010) != 0) {
                                this.pendingReload = true;
                            }
                        } else if ((this.pendingMask & mask_) != 0 || (this.counter16 == 0 && (this.bitMask & mask_) != 0)) {
                            int action = ((this.seqHi << 8) | this.seqLo) >> (bit * 2);
                            action &= 03;

                            switch (action) {
                                case 1:
                                    this.outputs ^= mask_;
                                    break;
                                case 2:
                                    this.outputs &= ~mask_;
                                    break;
                                case 3:
                                    this.outputs |= mask_;
                                    break;
                            }
                        }
                    }
                }

                // A line is logged only when a compare changed outputs while running. The time is
                // truncated to whole nanoseconds.
                if (this.outputs != prevOutputs && isRunning()) {
                    Cpu.logger.println(new StringBuffer().append("PORTT,").append(1.0E-9d * Math.floor(this.currentTime * 1.0E9d)).append(",").append(Integer.toString(getPortTOutput())).append(",").append(CharFormat.formatByte(getPortTOutput())).toString());
                }
            }
        }

        boolean matched;

        // Capture applies only to pins not enabled in enableMask, and only on a level change since
        // the last call. The pin's field in pairHi:pairLo selects the edge: 1 rising, 2 falling, 3
        // both, 0 none. The stored value is counter16 even while the counter is stopped.
        for (int bit = 0; bit < 8; bit++) {
            int mask_ = 1 << bit;
            if ((this.enableMask & mask_) == 0 && ((this.inputs ^ this.lastInputs) & mask_) != 0) {
                int action = ((this.pairHi << 8) | this.pairLo) >> (bit * 2);
                action &= 03;
                matched = false;
                switch (action) {
                    case 1:
                        matched = (this.inputs & mask_) != 0;
                        break;
                    case 2:
                        matched = (this.inputs & mask_) == 0;
                        break;
                    case 3:
                        matched = true;
                        break;
                }
                if (matched) {
                    this.slotValues[bit] = this.counter16;
                    this.pendingIrq |= mask_;
                }
            }
        }

        // pendingMask applies to one call only, so a register 65 write forces at most one compare
        // action.
        this.pendingMask = 0;
        // lastInputs must be latched only after both the pulse edge test and the capture loop have
        // compared against it. Otherwise an edge would be missed.
        this.lastInputs = this.inputs;
        syncPortOutputs();
    }

    /**
     * Called once per period from addCycle(). Watchdog index 0 disables the watchdog. Otherwise the
     * line is asserted when watchdogCount reaches 2^shift; for example, index 1 gives 2^14 = 16384
     * ticks. The count is not cleared here, so the line is reasserted on every later tick until
     * the register 63 sequence resets it.
     */
    private void tickTimers() {
        if ((this.timerCtlB & 007) != 0) {
            this.watchdogCount++;

            if ((this.watchdogCount >> WATCHDOG_SHIFT[this.timerCtlB & 007]) != 0) {
                getHost().getInterrupts().setLine(65530, true);
            }
        }

        if ((this.timerCtl & 0160) != 0) {
            this.prescaleCount++;
            // The threshold is PRESCALE_TABLE[(timerCtl >> 4) & 7] * ((timerCtl & 017) + 1). For
            // example, timerCtl = 0x21 gives 2048 * 2 = 4096 ticks before flags bit 0200 is set.
            // The outer test keeps the index in 1..7, so the threshold is never 0.
            if (this.prescaleCount >= (PRESCALE_TABLE[(this.timerCtl >> 4) & 007] * ((this.timerCtl & 017) + 1))) {
                this.prescaleCount = 0;
                this.flags |= 0200;
            }
        }
    }

    /**
     * Side-effect-free read. Unmapped registers throw MemoryAccessException.
     */
    public int peekRegister(int register) throws MemoryAccessException {
        switch (register) {
            case 52:
                return this.periodNumerator;
            case 53:
                return this.periodDenominator;
            case 54:
                return 0;
            case 55:
                return this.flags;
            case 56:
                return this.mask;
            case 57:
                return this.mode;
            case 58:
                return this.config;
            case 59:
                return this.timerCtl;
            case 60:
                return this.timerCtlB;
            case 61:
                return 0;
            case 62:
                return 0;
            case 63:
                return 0;
            case 64:
                return this.enableMask;
            case 65:
                return 0;
            case 66:
                return this.heldMask;
            case 67:
                return this.outLatch;
            case 68:
                // First byte read of 16-bit register
                return this.counter16 >> 8;

            case 69:
                // Second byte read of 16-bit register
                return this.counter16 & 0377;

            case 70:
                return this.ctlFlags;
            case 71:
                return this.bitMask;
            case 72:
                return this.seqHi;
            case 73:
                return this.seqLo;
            case 74:
                return this.pairHi;
            case 75:
                return this.pairLo;
            case 76:
                return this.irqEnable;
            case 77:
                return this.mode2;
            case 78:
                return this.pendingIrq;
            case 79:
                return this.irqFlag;
            case 80:
                // First byte read of 16-bit register
                return this.slotValues[0] >> 8;

            case 81:
                // Second byte read of 16-bit register
                return this.slotValues[0] & 0377;

            case 82:
                // First byte read of 16-bit register
                return this.slotValues[1] >> 8;

            case 83:
                // Second byte read of 16-bit register
                return this.slotValues[1] & 0377;

            case 84:
                // First byte read of 16-bit register
                return this.slotValues[2] >> 8;

            case 85:
                // Second byte read of 16-bit register
                return this.slotValues[2] & 0377;

            case 86:
                // First byte read of 16-bit register
                return this.slotValues[3] >> 8;

            case 87:
                // Second byte read of 16-bit register
                return this.slotValues[3] & 0377;

            case 88:
                // First byte read of 16-bit register
                return this.slotValues[4] >> 8;

            case 89:
                // Second byte read of 16-bit register
                return this.slotValues[4] & 0377;

            case 90:
                // First byte read of 16-bit register
                return this.slotValues[5] >> 8;

            case 91:
                // Second byte read of 16-bit register
                return this.slotValues[5] & 0377;

            case 92:
                // First byte read of 16-bit register
                return this.slotValues[6] >> 8;

            case 93:
                // Second byte read of 16-bit register
                return this.slotValues[6] & 0377;

            case 94:
                // First byte read of 16-bit register
                return this.slotValues[7] >> 8;

            case 95:
                // Second byte read of 16-bit register
                return this.slotValues[7] & 0377;

            case 96:
                return this.auxCtl;
            case 97:
                return this.aStatus;
            case 98:
                // First byte read of 16-bit register
                return this.counter8 >> 8;

            case 99:
                // Second byte read of 16-bit register
                return this.counter8 & 0377;

            case 576:
                int outputUpdate = (this.decodedBits | this.heldMask) & this.enableMask;
                if ((this.ctlFlags & 0200) == 0) {
                    outputUpdate &= 0;
                }
                return (this.outB & this.outA) | (~outputUpdate & ~this.outB & this.inputs) | (outputUpdate & ~this.outB & this.outputs);
            case 577:
                int outputState = (this.decodedBits | this.heldMask) & this.enableMask;
                if ((this.ctlFlags & 0200) == 0) {
                    outputState &= 0;
                }
                return (outputState & this.outputs) | (~outputState & this.outB & this.outA) | ~outputState & ~this.outB & this.inputs;
            case 578:
                return this.outB;
            case 579:
                return this.outC;
            case 580:
                return this.outD;
            case 581:
                return this.outE;
            default:
                throw new MemoryAccessException("Not Implemented");
        }
    }

    /**
     * nextEvent is set to MAX_VALUE before setElapsedTime(0), so no pending event survives the
     * reset. setElapsedTime also overrides nextTick with 0 + period. The shadow fields are zeroed
     * so the flags/mask pair differs (flags resets to 64) and is re-driven on the next sync.
     */
    public void reset() {
        this.periodNumerator = 0;
        this.periodDenominator = 0;
        this.flags = 64;
        this.mask = 0;
        this.mode = 0;
        this.config = 241;
        this.timerCtl = 0;
        this.timerCtlB = 0;
        this.nextEvent = Double.MAX_VALUE;
        this.stepTime = 2.0d * this.period;
        getHost().updateBaudRates();

        this.nextTick = this.period;
        this.enableMask = 0;
        this.heldMask = 0;
        this.outLatch = 0;
        this.counter16 = 0;
        this.reloadCount = 0;
        this.ctlFlags = 0;
        this.bitMask = 0;
        this.decodedBits = 0;
        this.seqHi = 0;
        this.seqLo = 0;
        this.pairHi = 0;
        this.pairLo = 0;
        this.irqEnable = 0;
        this.mode2 = 0;
        this.pendingIrq = 0;
        this.irqFlag = 0;

        for (int i = 0; i < 8; i++) {
            this.slotValues[i] = 0;
        }

        this.auxCtl = 0;
        this.aStatus = 0;
        this.counter8 = 0;
        this.outA = 0;
        this.outB = 0;
        this.outC = 0;
        this.outD = 0;
        this.outE = 0;
        setElapsedTime(0.0d);
        this.prescaleCount = 0;
        this.reserved = 0;
        this.pendingReload = false;
        this.sequenceState = 0xAA;
        this.initialized = false;
        this.watchdogCount = 0;

        // Clear all software shadow flags
        this.lastFlags = 0;
        this.lastMask = 0;
        this.lastIrqA = 0;
        this.lastIrqB = 0;
        this.lastCaseFlags = 0;
        this.lastLongFlags = 0;
        this.lastAuxA = 0;
        this.lastAuxB = 0;
    }

// Interrupt Helper

    private void scheduleIrq() {
        // When flags bit 010 is set, this raises 020 and drives the lines. It then clears 010 and
        // 004; 0363 keeps every other bit. addCycle() sets 014 again once currentTime passes
        // nextEvent, 10 microseconds later. For example, a call at 1.0e-3 makes the event due
        // after 1.01e-3.
        if ((this.flags & 010) != 0) {
            this.flags |= 020;
            syncPortOutputs();
        }
        this.flags &= 0363;
        this.nextEvent = this.currentTime + 1.0E-5d;
    }

    /**
     * With mode bit 0200 set, stepTime = period * (den + 1) / (num + 1). For example, period 125
     * ns with num 3 and den 7 gives 125 * 8 / 4 = 250 ns. Otherwise stepTime is 2 * period.
     */
    public void setCrystalPeriod(double p) {
        this.period = p;

        if ((this.mode & 0200) != 0) {
            this.stepTime = this.period * ((double) (this.periodDenominator + 1)) / ((double) (this.periodNumerator + 1));
        } else {
            this.stepTime = 2.0d * this.period;
        }

        getHost().updateBaudRates();
    }

    public void setLogPortT(boolean r) {
        this.running = r;
    }

    public void setPortTInputs(int in) {
        this.inputs = in;
    }

    public void writeRegister(int register, int data) throws MemoryAccessException {
        // Captured before the switch. Only the cases that break out (rather than return) reach the
        // port-change log at the end.
        int oldPortValue = getPortTOutput();

        switch (register) {
            case 52:
                // The 6-bit period fields can be changed only while mode bit 0200 is clear.
                // Writing here always sets config bit 0100 and schedules the event.
                if ((this.mode & 0200) == 0) {
                    this.periodNumerator = data & 077;
                }
                this.config |= 0100;
                scheduleIrq();
                return;

            case 53:
                if ((this.mode & 0200) == 0) {
                    this.periodDenominator = data & 077;
                }
                if ((this.config & 0100) != 0) {
                    scheduleIrq();
                }
                return;

            case 54:
                throw new MemoryAccessException();
            case 55:
                // Bits in 0322 are write-one-to-clear; bits in 055 are never cleared by this
                // write. For example, data 0200 clears only bit 0200.
                this.flags &= 055 | ~(data & 0322);
                syncPortOutputs();
                return;

            case 56:
                this.mask = data & 0222;
                syncPortOutputs();
                return;

            case 57:
                // With config bit 040 set, a full write needs flags bit 010; with it clear, it
                // needs flags bit 004. Without that, only the low 7 bits change and bit 0200 keeps
                // its value.
                if (((this.flags & 010) == 0 && (this.config & 040) != 0) || ((this.flags & 4) == 0 && (this.config & 040) == 0)) {
                    this.mode = (this.mode & 0200) | (data & 0177);
                } else {
                    this.mode = data;
                    if ((data & 0200) != 0) {
                        this.stepTime = this.period * ((double) (this.periodDenominator + 1)) / ((double) (this.periodNumerator + 1));
                    } else {
                        this.stepTime = 2.0d * this.period;
                    }
                    getHost().updateBaudRates();
                }
                return;

            case 58:
                // Once mode bit 0200 is set, config bit 0100 keeps its current value and no event
                // is scheduled.
                if ((this.mode & 0200) != 0) {
                    this.config = (this.config & 0100) | (data & 0277);
                } else {
                    this.config = data;
                    if ((this.config & 0100) != 0) {
                        scheduleIrq();
                    } else {
                        if ((this.flags & 010) != 0) {
                            this.flags |= 020;
                            syncPortOutputs();
                        }
                        this.flags &= 0363;
                    }
                }
                return;

            case 59:
                // The prescale count restarts so the new rate is measured from this write.
                this.timerCtl = data & 0177;
                this.prescaleCount = 0;
                return;

            case 60:
                // Write-once: later writes are ignored until reset() clears initialized.
                if (this.initialized) {
                    return;
                }
                this.initialized = true;
                this.timerCtlB = data & 0307;
                return;

            case 61:
                throw new MemoryAccessException();
            case 62:
                throw new MemoryAccessException();
            case 63:
                // Watchdog service is ignored while the watchdog is disabled. Only 0125 followed
                // by 0252 restarts the count. Any other value, or the right values out of order,
                // asserts the line at once and restarts the sequence at 0252.
                if ((this.timerCtlB & 007) == 0) {
                    return;
                }

                if (data == 0125 && this.sequenceState == 0252) {
                    this.sequenceState = data;
                    return;
                }

                if (data == 0252 && this.sequenceState == 0125) {
                    this.sequenceState = data;
                    this.watchdogCount = 0;
                    return;
                }

                this.sequenceState = 0252;
                getHost().getInterrupts().setLine(65530, true);
                return;

            case 64:
                this.enableMask = data;
                break;

            case 65:
                this.pendingMask = data;
                return;

            case 66:
                this.heldMask = data;
                break;

            case 67:
                this.outLatch = data;
                return;

            case 68:
                return;
            case 69:
                return;
            case 70:
                // The low four bits are always stored as 0.
                this.ctlFlags = data & 0360;
                break;

            case 71:
                this.bitMask = data;
                return;

            case 72:
                this.seqHi = data;
                decodeSequence();
                break;

            case 73:
                this.seqLo = data;
                decodeSequence();
                break;

            case 74:
                this.pairHi = data;
                return;

            case 75:
                this.pairLo = data;
                return;

            case 76:
                this.irqEnable = data;
                return;

            case 77:
                this.mode2 = data & 0217;
                return;

            // Write-one-to-clear: each 1 bit in data clears the matching pending bit.
            case 78:
                this.pendingIrq &= ~data;
                return;

            // Write-one-to-clear, as for register 78.
            case 79:
                this.irqFlag &= ~data;
                return;

            // Slot bytes can be written only for pins enabled in enableMask. Each byte write keeps
            // the other byte, and with ctlFlags bit 020 it also clears the slot's pending bit.
            case 80:
                if ((this.enableMask & 001) != 0) {
                    this.slotValues[0] = (this.slotValues[0] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -2;
                    }
                }
                return;

            case 81:
                if ((this.enableMask & 001) != 0) {
                    this.slotValues[0] = (this.slotValues[0] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -2;
                    }
                }
                return;

            case 82:
                if ((this.enableMask & 002) != 0) {
                    this.slotValues[1] = (this.slotValues[1] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -3;
                    }
                }
                return;

            case 83:
                if ((this.enableMask & 002) != 0) {
                    this.slotValues[1] = (this.slotValues[1] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -3;
                    }
                }
                return;

            case 84:
                if ((this.enableMask & 004) != 0) {
                    this.slotValues[2] = (this.slotValues[2] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -5;
                    }
                }
                return;

            case 85:
                if ((this.enableMask & 004) != 0) {
                    this.slotValues[2] = (this.slotValues[2] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -5;
                    }
                }
                return;

            case 86:
                if ((this.enableMask & 010) != 0) {
                    this.slotValues[3] = (this.slotValues[3] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -9;
                    }
                }
                return;

            case 87:
                if ((this.enableMask & 010) != 0) {
                    this.slotValues[3] = (this.slotValues[3] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -9;
                    }
                }
                return;

            case 88:
                if ((this.enableMask & 020) != 0) {
                    this.slotValues[4] = (this.slotValues[4] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -17;
                    }
                }
                return;

            case 89:
                if ((this.enableMask & 020) != 0) {
                    this.slotValues[4] = (this.slotValues[4] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -17;
                    }
                }
                return;

            case 90:
                if ((this.enableMask & 040) != 0) {
                    this.slotValues[5] = (this.slotValues[5] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -33;
                    }
                }
                return;

            case 91:
                if ((this.enableMask & 040) != 0) {
                    this.slotValues[5] = (this.slotValues[5] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -33;
                    }
                }
                return;

            case 92:
                if ((this.enableMask & 0100) != 0) {
                    this.slotValues[6] = (this.slotValues[6] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -65;
                    }
                }
                return;

            case 93:
                if ((this.enableMask & 0100) != 0) {
                    this.slotValues[6] = (this.slotValues[6] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -65;
                    }
                }
                return;

            case 94:
                if ((this.enableMask & 0200) != 0) {
                    this.slotValues[7] = (this.slotValues[7] & 0377) | (data << 8);
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -129;
                    }
                }
                return;

            case 95:
                if ((this.enableMask & 0200) != 0) {
                    this.slotValues[7] = (this.slotValues[7] & 0xFF00) | data;
                    if ((this.ctlFlags & 020) != 0) {
                        this.pendingIrq &= -129;
                    }
                }
                return;

            case 96:
                this.auxCtl = data & 0177;
                return;

            // Write-one-to-clear, as for register 78.
            case 97:
                this.aStatus &= ~data;
                return;

            // Unlike the slots, accumulator bytes are writable regardless of enableMask.
            case 98:
                this.counter8 = (this.counter8 & 0377) | (data << 8);
                if ((this.ctlFlags & 020) != 0) {
                    this.aStatus = 0;
                }
                return;

            case 99:
                this.counter8 = (this.counter8 & 0xFF00) | data;
                if ((this.ctlFlags & 020) != 0) {
                    this.aStatus = 0;
                }
                return;

            case 576:
                this.outA = data;
                break;

            case 577:
                return;

            case 578:
                this.outB = data;
                break;

            case 579:
                this.outC = data;
                return;

            case 580:
                this.outD = data;
                return;

            case 581:
                this.outE = data;
                return;

            default:
                throw new MemoryAccessException("Not Implemented");
        }

        // A line is logged only when a port-affecting write changed the visible port value while
        // running.
        if (getPortTOutput() != oldPortValue && isRunning()) {
            Cpu.logger.println(new StringBuffer().append("PortT,").append(1.0E-9d * Math.floor(this.currentTime * 1.0E9d)).append(",").append(CharFormat.formatByte(getPortTOutput())).toString());
        }
    }

    /**
     * Must be called before addCycle() or reset(), which use host and the devices fetched here. sci1
     * may be null; the others are used unchecked.
     */
    public void attach(Cpu h) {
        this.host = h;
        this.timeSource = this.host.getProcessor();
        this.portBus = this.host.getInterrupts();
        this.timerA = this.host.getSerial();
        this.timerB = this.host.getSecondarySerial();
        this.serial = this.host.getPortModule();
        this.watchdog = this.host.getAtd();
    }

    /**
     * A pending event is rebased to 10 microseconds after the new time, not kept at its old
     * remaining delay. MAX_VALUE means no event is pending.
     */
    public void setElapsedTime(double t) {
        this.currentTime = t;
        this.nextTick = this.currentTime + this.period;

        if (this.nextEvent != Double.MAX_VALUE) {
            this.nextEvent = this.currentTime + 1.0E-5d;
        }
    }

    /**
     * clockTick runs last, after the bus has advanced to currentTime.
     */
    public void addCycle() {
        this.currentTime += this.stepTime;

        // When the event comes due and flags bit 010 is clear, bit 020 is raised first. Bits 010
        // and 004 are then set regardless.
        if (this.currentTime > this.nextEvent) {
            this.nextEvent = Double.MAX_VALUE;
            if ((this.flags & 010) == 0) {
                this.flags |= 020;
                syncPortOutputs();
            }
            this.flags |= 014;
        }

        // The strict > means several period ticks can run per step. For example, a 250 ns step
        // with a 125 ns period runs about two timer ticks.
        while (this.currentTime > this.nextTick) {
            this.nextTick += this.period;
            tickTimers();
        }

        this.serial.clockTick();
        this.watchdog.tick();
        this.timerA.clockTick();
        if (this.timerB != null) {
            this.timerB.clockTick();
        }

        SignalGeneratorFrame debugger = getHost().getSignalGenerator();
        if (debugger != null) {
            debugger.onTick(this);
        }

        getHost().getBus().advance(this.currentTime);
        clockTick();
    }

    /**
     * A count of zero or less runs no steps.
     */
    public void addCycles(int instructions) {
        while (instructions-- > 0) {
            addCycle();
        }
    }
}
