package app.emu;

public class ClockTimerModule implements ClockTimer {
    // Last values passed to the interrupt lines; the lines are only updated when these change.
    private int lastCrgflg = 0;
    private int lastCrgint = 0;
    private int lastTflg1 = 0;
    private int lastTie = 0;
    private int lastTflg2 = 0;
    private int lastTscr2 = 0;
    private int lastPaflg = 0;
    private int lastPactl = 0;

    private double currentTime = 0.0d;
    private int gatedClockCount = 0;
    protected double busPeriod;
    protected double crystalPeriod;
    private int rtiCount = 0;

    private static final int[] RTI_PRESCALE = {0, 1024, 2048, 4096, 8192, 16384, 32768, 65536};

    private int watchdogCount = 0;

    private static final int[] WATCHDOG_SHIFT = {0, 14, 16, 18, 20, 22, 23, 24};

    // Clock and watchdog registers
    protected int synr = 0;
    protected int refdv = 0;
    protected int crgflg = 64;
    private int crgint = 0;
    protected int clksel = 0;
    private int pllctl = 241;
    private int rtictl = 0;
    private int copctl = 0;

// Output Register
    private int tios = 0;
    private int cforc = 0;
    private int oc7m = 0;
    private int oc7d = 0;
    private int tcnt = 0;
    private int tscr1 = 0;
    private int ttov = 0;
    private int tctl1 = 0;
    private int tctl2 = 0;

    // Input Register
    private int tctl3 = 0;
    private int tctl4 = 0;
    private int tie = 0;
    private int tscr2 = 0;
    private int tflg1 = 0;
    private int tflg2 = 0;
    private int[] tc = {0, 0, 0, 0, 0, 0, 0, 0};

    // Pulse Accumulator Register
    private int pactl = 0;
    private int paflg = 0;
    private int pacnt = 0;

    // Port Register
    private int ptt = 0;
    private int ddrt = 0;
    private int rdrt = 0;
    private int pert = 0;
    private int ppst = 0;

    private InterruptController interrupts;
    private int portTInputs = 0;
    private int lastPortTInputs = 0;
    private int compareOutputs = 0;
    private int timerPrescaleCount = 0;
    private boolean pendingReload = false;
    private int reserved = 0;
    private boolean logPortT = false;

    // Decoded Sequence Data
    private int decodedBits = 0; // one bit per pin, set when its 2-bit field in tctl1/tctl2 is nonzero

    /**
     * 0252 means the next register 63 write must be 0125.
     */
    private int armcopState = 0xAA;
    private boolean copctlWritten = false;
    private Hc11Cpu cpuCore;
    private SciDevice sci0;
    private SciDevice sci1;
    private Cpu host;
    private PortModule portModule;
    private AtdConverter atd;

    /**
     * Double.MAX_VALUE means no event is pending.
     */
    private double pllLockTime = Double.MAX_VALUE;
    private double nextTick = 0.0d;

    public ClockTimerModule() {
        // The period is the reciprocal of the Crystal setting; the default 8e6 gives 125 ns, and
        // busPeriod 250 ns. A non-numeric setting throws NumberFormatException.
        this.crystalPeriod = 1.0 / Double.parseDouble(Settings.getInstance().getProperty("Crystal", "8e6"));
        this.busPeriod = this.crystalPeriod * 2.0d;
    }

    /**
     * Each line is driven by (status & enable). A pair is re-evaluated only when one of its halves
     * differs from the shadow, so a change to any of these fields must be followed by a call here.
     */
    private void syncInterruptLines() {
        if (lastCrgflg != crgflg || lastCrgint != crgint) {
            lastCrgflg = crgflg;
            lastCrgint = crgint;
            interrupts.setLine(65478, (crgflg & crgint & 020) != 0);
            interrupts.setLine(65520, (crgflg & crgint & 0200) != 0);
        }
        if (lastTflg1 != tflg1 || lastTie != tie) {
            lastTflg1 = tflg1;
            lastTie = tie;
            interrupts.setLine(65518, (tflg1 & tie & 001) != 0);
            interrupts.setLine(65516, (tflg1 & tie & 002) != 0);
            interrupts.setLine(65514, (tflg1 & tie & 004) != 0);
            interrupts.setLine(65512, (tflg1 & tie & 010) != 0);
            interrupts.setLine(65510, (tflg1 & tie & 020) != 0);
            interrupts.setLine(65508, (tflg1 & tie & 040) != 0);
            interrupts.setLine(65506, (tflg1 & tie & 0100) != 0);
            interrupts.setLine(65504, (tflg1 & tie & 0200) != 0);
        }
        if (lastTflg2 != tflg2 || lastTscr2 != tscr2) {
            lastTflg2 = tflg2;
            lastTscr2 = tscr2;
            interrupts.setLine(65502, (tflg2 & tscr2 & 0200) != 0);
        }
        if (lastPaflg != paflg || lastPactl != pactl) {
            lastPaflg = paflg;
            lastPactl = pactl;
            interrupts.setLine(65500, (paflg & pactl & 002) != 0);
            interrupts.setLine(65498, (paflg & pactl & 001) != 0);
        }
    }

    public double getBusPeriod() {
        return this.busPeriod;
    }

    public double getCrystalPeriod() {
        return this.crystalPeriod;
    }

    public boolean isLogPortT() {
        return this.logPortT;
    }

    /**
     * Pins that have a nonzero compare action or are held, restricted to enabled pins, count only
     * while tscr1 bit 0200 is set. For example, decodedBits 0x03, oc7m 0x10 and tios
     * 0x11 give 0x11, ORed with ddrt.
     */
    public int getPortTDirection() {
        int controlled = (this.decodedBits | this.oc7m) & this.tios;
        if ((this.tscr1 & 0200) == 0) {
            controlled &= 0;
        }
        return controlled | this.ddrt;
    }

    public int getPortTInputs() {
        return this.portTInputs;
    }

    public int getPortTOutput() {
        int controlled = (this.decodedBits | this.oc7m) & this.tios;
        if ((this.tscr1 & 0200) == 0) {
            controlled &= 0;
        }
        // Controlled pins show outputs. Other pins show ptt where ddrt is set, and 0 elsewhere.
        return (this.compareOutputs & controlled) | (this.ddrt & this.ptt & ~controlled);
    }

    /**
     * Uses the same register map as peekRegister, but reads here have side effects. With tscr1
     * bit 020 set, reading a counter, slot or accumulator byte clears its flag. Unmapped registers
     * return 0 instead of throwing.
     */
    public int readRegister(int register) {
        switch (register) {
            case 52:
                return this.synr;
            case 53:
                return this.refdv;
            case 54:
                return 0;
            case 55:
                return this.crgflg;
            case 56:
                return this.crgint;
            case 57:
                return this.clksel;
            case 58:
                return this.pllctl;
            case 59:
                return this.rtictl;
            case 60:
                return this.copctl;
            case 61:
                return 0;
            case 62:
                return 0;
            case 63:
                return 0;
            case 64:
                return this.tios;
            case 65:
                return 0;
            case 66:
                return this.oc7m;
            case 67:
                return this.oc7d;
            case 68:
                // First byte read of 16-bit register
                if ((this.tscr1 & 020) != 0) {
                    this.tflg2 = 0;
                }
                return this.tcnt >> 8;

            case 69:
                // Second byte read of 16-bit register
                if ((this.tscr1 & 020) != 0) {
                    this.tflg2 = 0;
                }
                return this.tcnt & 0377;

            case 70:
                return this.tscr1;
            case 71:
                return this.ttov;
            case 72:
                return this.tctl1;
            case 73:
                return this.tctl2;
            case 74:
                return this.tctl3;
            case 75:
                return this.tctl4;
            case 76:
                return this.tie;
            case 77:
                return this.tscr2;
            case 78:
                return this.tflg1;
            case 79:
                return this.tflg2;
            case 80:
                // First byte read of 16-bit register
                if ((this.tios & 001) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -2;
                }
                return this.tc[0] >> 8;

            case 81:
                // Second byte read of 16-bit register
                if ((this.tios & 001) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -2;
                }
                return this.tc[0] & 0377;

            case 82:
                // First byte read of 16-bit register
                if ((this.tios & 002) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -3;
                }
                return this.tc[1] >> 8;

            case 83:
                // Second byte read of 16-bit register
                if ((this.tios & 002) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -3;
                }
                return this.tc[1] & 0377;

            case 84:
                // First byte read of 16-bit register
                if ((this.tios & 004) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -5;
                }
                return this.tc[2] >> 8;

            case 85:
                // Second byte read of 16-bit register
                if ((this.tios & 004) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -5;
                }
                return this.tc[2] & 0377;

            case 86:
                // First byte read of 16-bit register
                if ((this.tios & 010) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -9;
                }
                return this.tc[3] >> 8;

            case 87:
                // Second byte read of 16-bit register
                if ((this.tios & 010) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -9;
                }
                return this.tc[3] & 0377;

            case 88:
                // First byte read of 16-bit register
                if ((this.tios & 020) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -17;
                }
                return this.tc[4] >> 8;

            case 89:
                // Second byte read of 16-bit register
                if ((this.tios & 020) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -17;
                }
                return this.tc[4] & 0377;

            case 90:
                // First byte read of 16-bit register
                if ((this.tios & 040) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -33;
                }
                return this.tc[5] >> 8;

            case 91:
                // Second byte read of 16-bit register
                if ((this.tios & 040) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -33;
                }
                return this.tc[5] & 0377;

            case 92:
                // First byte read of 16-bit register
                if ((this.tios & 0100) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -65;
                }
                return this.tc[6] >> 8;

            case 93:
                // Second byte read of 16-bit register
                if ((this.tios & 0100) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -65;
                }
                return this.tc[6] & 0377;

            case 94:
                // First byte read of 16-bit register
                if ((this.tios & 0200) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -129;
                }
                return this.tc[7] >> 8;

            case 95:
                // Second byte read of 16-bit register
                if ((this.tios & 0200) == 0 && (this.tscr1 & 020) != 0) {
                    this.tflg1 &= -129;
                }
                return this.tc[7] & 0377;

            case 96:
                return this.pactl;
            case 97:
                return this.paflg;
            case 98:
                // First byte read of 16-bit register
                if ((this.tscr1 & 020) != 0) {
                    this.paflg = 0;
                }
                return this.pacnt >> 8;

            case 99:
                // Second byte read of 16-bit register
                if ((this.tscr1 & 020) != 0) {
                    this.paflg = 0;
                }
                return this.pacnt & 0377;

            case 576:
                int outputUpdate = (this.decodedBits | this.oc7m) & this.tios;
                if ((this.tscr1 & 0200) == 0) {
                    outputUpdate &= 0;
                }
                // ddrt selects, per pin, whether ptt is read back. Other pins read inputs, or
                // outputs when the pin is under counter control. This differs from register 577
                // only for controlled pins with ddrt set: here they read ptt, there they read
                // outputs.
                return (this.ddrt & this.ptt) | (~outputUpdate & ~this.ddrt & this.portTInputs) | (outputUpdate & ~this.ddrt & this.compareOutputs);
            case 577:
                int outputState = (this.decodedBits | this.oc7m) & this.tios;
                if ((this.tscr1 & 0200) == 0) {
                    outputState &= 0;
                }
                // & binds tighter than |, so the unparenthesised last term groups the same way as
                // the others.
                return (outputState & this.compareOutputs) | (~outputState & this.ddrt & this.ptt) | ~outputState & ~this.ddrt & this.portTInputs;
            case 578:
                return this.ddrt;
            case 579:
                return this.rdrt;
            case 580:
                return this.pert;
            case 581:
                return this.ppst;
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
     * Pin i's field is bits 2i+1..2i, the same layout tickTimer reads with >> (bit * 2). For
     * example, tctl1 = 0x40 and tctl2 = 0x03 give seq = 0x4003. The top field 01 becomes bit 7 and
     * the bottom field 11 becomes bit 0, so decodedBits = 0x81.
     */
    private void decodeSequence() {
        // Unpack tctl1:tctl2 (two bits per pin)
        int seq = (this.tctl1 << 8) + this.tctl2;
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
     * input captures. Then the one-shot cforc is cleared, inputs are latched for edge
     * detection, and the interrupt lines are updated.
     */
    private void tickTimer() {
        // Accumulator bit 0100 enables counting. In mode 040, pacnt advances every 64 calls
        // (gatedClockCount wraps at 077) while input bit 7, XORed with pactl bit 020, is high. Otherwise it
        // counts edges on input bit 7. Both modes set paflg 002 when pacnt wraps from 65535
        // to 0.
        if ((this.pactl & 0100) != 0) {
            this.gatedClockCount = (this.gatedClockCount + 1) & 077;
            if ((this.pactl & 040) != 0) {
                if (this.gatedClockCount == 0) {
                    if ((this.tscr1 & 0200) != 0) {
                        boolean pt7High = (this.portTInputs & 0200) != 0;
                        boolean pedge = (this.pactl & 020) != 0;
                        if (pt7High ^ pedge) {
                            this.pacnt++;
                            if (this.pacnt == 65536) {
                                this.pacnt = 0;
                                this.paflg |= 002;
                            }
                        }
                    }
                }

                // The edge test uses the new level. With pactl bit 020 clear it matches falling
                // edges, and with it set it matches rising edges.
                if (((this.lastPortTInputs ^ this.portTInputs) & 0200) != 0) {
                    boolean pt7Low = (this.portTInputs & 0200) == 0;
                    boolean pedge = (this.pactl & 020) != 0;
                    if (pt7Low ^ pedge) {
                        this.paflg |= 001;
                    }
                }
            } else if (((this.lastPortTInputs ^ this.portTInputs) & 0200) != 0) {
                boolean pt7Low = (this.portTInputs & 0200) == 0;
                boolean pedge = (this.pactl & 020) != 0;
                if (pt7Low ^ pedge) {
                    this.paflg |= 001;
                    this.pacnt++;
                    if (this.pacnt == 65536) {
                        this.pacnt = 0;
                        this.paflg |= 002;
                    }
                }
            }
        }

        // The counter runs only with tscr1 bit 0200 set, and only while getSleepState() returns
        // STATE_RUNNING unless tscr1 bit 0100 is clear.
        if ((this.tscr1 & 0200) != 0
                && ((this.cpuCore.getSleepState() == Hc11Cpu.STATE_RUNNING) || (this.tscr1 & 0100) == 0)) {
            int prevOutputs = this.compareOutputs;
            this.timerPrescaleCount++;
            // The counter advances once every 2^n calls, where n is the low three bits of tscr2.
            // timerPrescaleCount >> n becomes nonzero when timerPrescaleCount reaches 2^n; for example, n = 3
            // advances on every 8th call, and n = 0 advances on every call.
            if ((this.tscr2 & 7) == 0 || (this.timerPrescaleCount >> (this.tscr2 & 7)) != 0) {
                this.timerPrescaleCount = 0;

                // pendingReload is set by a slot 7 match when tscr2 bit 010 is set. The next
                // advance loads 0 instead of incrementing, so the count goes from the match value
                // straight to 0.
                if (this.pendingReload) {
                    this.tcnt = 0;
                    this.pendingReload = false;
                } else {
                    this.tcnt++;
                }

                // An overflow from 65535 to 0 assigns tflg2 = 0200 rather than OR-ing it in.
                if (this.tcnt == 65536) {
                    this.tcnt = 0;
                    this.tflg2 = 0200;
                }

                for (int bit = 0; bit < 8; bit++) {
                    int pinMask = 1 << bit;
                    if ((this.tios & pinMask) != 0) {
                        // A slot 7 match (with pin 7 enabled) takes priority over each pin's own
                        // compare on the same count. Every enabled pin in oc7m copies its bit
                        // from oc7d, pending bit 0200 is set, and with tscr2 bit 010 the
                        // counter reloads as below.
                        if (this.tc[7] == this.tcnt
                                && (this.tios & 0200) != 0
                                && (this.oc7m & pinMask) != 0) {
                            this.compareOutputs = (this.compareOutputs & ~pinMask) | (this.oc7d & pinMask);
                            this.tflg1 |= 0200;
                            if ((this.tscr2 & 010) != 0) {
                                this.pendingReload = true;
                            }
                        } else if (this.tc[bit] == this.tcnt) {
                            // This pin's 2-bit field of tctl1:tctl2 selects the action: 1 toggles,
                            // 2 clears, 3 sets. Action 0 leaves the pin alone but still sets its
                            // pending bit below.
                            int action = ((this.tctl1 << 8) | this.tctl2) >> (bit * 2);
                            action &= 03;

                            switch (action) {
                                case 1:
                                    this.compareOutputs ^= pinMask;
                                    break;
                                case 2:
                                    this.compareOutputs &= ~pinMask;
                                    break;
                                case 3:
                                    this.compareOutputs |= pinMask;
                                    break;
                            }

                            this.tflg1 |= pinMask;
                            if (bit == 7 && (this.tscr2 & 010) != 0) {
                                this.pendingReload = true;
                            }
                        } else if ((this.cforc & pinMask) != 0 || (this.tcnt == 0 && (this.ttov & pinMask) != 0)) {
                            int action = ((this.tctl1 << 8) | this.tctl2) >> (bit * 2);
                            action &= 03;

                            switch (action) {
                                case 1:
                                    this.compareOutputs ^= pinMask;
                                    break;
                                case 2:
                                    this.compareOutputs &= ~pinMask;
                                    break;
                                case 3:
                                    this.compareOutputs |= pinMask;
                                    break;
                            }
                        }
                    }
                }

                // A line is logged only when a compare changed outputs while running. The time is
                // truncated to whole nanoseconds.
                if (this.compareOutputs != prevOutputs && isLogPortT()) {
                    Cpu.logger.println(new StringBuffer().append("PORTT,").append(1.0E-9d * Math.floor(this.currentTime * 1.0E9d)).append(",").append(Integer.toString(getPortTOutput())).append(",").append(CharFormat.formatByte(getPortTOutput())).toString());
                }
            }
        }

        boolean matched;

        // Capture applies only to pins not enabled in tios, and only on a level change since
        // the last call. The pin's field in tctl3:tctl4 selects the edge: 1 rising, 2 falling, 3
        // both, 0 none. The stored value is tcnt even while the counter is stopped.
        for (int bit = 0; bit < 8; bit++) {
            int pinMask = 1 << bit;
            if ((this.tios & pinMask) == 0 && ((this.portTInputs ^ this.lastPortTInputs) & pinMask) != 0) {
                int action = ((this.tctl3 << 8) | this.tctl4) >> (bit * 2);
                action &= 03;
                matched = false;
                switch (action) {
                    case 1:
                        matched = (this.portTInputs & pinMask) != 0;
                        break;
                    case 2:
                        matched = (this.portTInputs & pinMask) == 0;
                        break;
                    case 3:
                        matched = true;
                        break;
                }
                if (matched) {
                    this.tc[bit] = this.tcnt;
                    this.tflg1 |= pinMask;
                }
            }
        }

        // cforc applies to one call only, so a register 65 write forces at most one compare
        // action.
        this.cforc = 0;
        // lastPortTInputs must be latched only after both the pulse edge test and the capture loop have
        // compared against it. Otherwise an edge would be missed.
        this.lastPortTInputs = this.portTInputs;
        syncInterruptLines();
    }

    /**
     * Called once per period from addCycle(). Watchdog index 0 disables the watchdog. Otherwise the
     * line is asserted when watchdogCount reaches 2^shift; for example, index 1 gives 2^14 = 16384
     * ticks. The count is not cleared here, so the line is reasserted on every later tick until
     * the register 63 sequence resets it.
     */
    private void tickRtiAndWatchdog() {
        if ((this.copctl & 007) != 0) {
            this.watchdogCount++;

            if ((this.watchdogCount >> WATCHDOG_SHIFT[this.copctl & 007]) != 0) {
                getHost().getInterrupts().setLine(65530, true);
            }
        }

        if ((this.rtictl & 0160) != 0) {
            this.rtiCount++;
            // The threshold is RTI_PRESCALE[(rtictl >> 4) & 7] * ((rtictl & 017) + 1). For
            // example, rtictl = 0x21 gives 2048 * 2 = 4096 ticks before crgflg bit 0200 is set.
            // The outer test keeps the index in 1..7, so the threshold is never 0.
            if (this.rtiCount >= (RTI_PRESCALE[(this.rtictl >> 4) & 007] * ((this.rtictl & 017) + 1))) {
                this.rtiCount = 0;
                this.crgflg |= 0200;
            }
        }
    }

    /**
     * Side-effect-free read. Unmapped registers throw MemoryAccessException.
     */
    public int peekRegister(int register) throws MemoryAccessException {
        switch (register) {
            case 52:
                return this.synr;
            case 53:
                return this.refdv;
            case 54:
                return 0;
            case 55:
                return this.crgflg;
            case 56:
                return this.crgint;
            case 57:
                return this.clksel;
            case 58:
                return this.pllctl;
            case 59:
                return this.rtictl;
            case 60:
                return this.copctl;
            case 61:
                return 0;
            case 62:
                return 0;
            case 63:
                return 0;
            case 64:
                return this.tios;
            case 65:
                return 0;
            case 66:
                return this.oc7m;
            case 67:
                return this.oc7d;
            case 68:
                // First byte read of 16-bit register
                return this.tcnt >> 8;

            case 69:
                // Second byte read of 16-bit register
                return this.tcnt & 0377;

            case 70:
                return this.tscr1;
            case 71:
                return this.ttov;
            case 72:
                return this.tctl1;
            case 73:
                return this.tctl2;
            case 74:
                return this.tctl3;
            case 75:
                return this.tctl4;
            case 76:
                return this.tie;
            case 77:
                return this.tscr2;
            case 78:
                return this.tflg1;
            case 79:
                return this.tflg2;
            case 80:
                // First byte read of 16-bit register
                return this.tc[0] >> 8;

            case 81:
                // Second byte read of 16-bit register
                return this.tc[0] & 0377;

            case 82:
                // First byte read of 16-bit register
                return this.tc[1] >> 8;

            case 83:
                // Second byte read of 16-bit register
                return this.tc[1] & 0377;

            case 84:
                // First byte read of 16-bit register
                return this.tc[2] >> 8;

            case 85:
                // Second byte read of 16-bit register
                return this.tc[2] & 0377;

            case 86:
                // First byte read of 16-bit register
                return this.tc[3] >> 8;

            case 87:
                // Second byte read of 16-bit register
                return this.tc[3] & 0377;

            case 88:
                // First byte read of 16-bit register
                return this.tc[4] >> 8;

            case 89:
                // Second byte read of 16-bit register
                return this.tc[4] & 0377;

            case 90:
                // First byte read of 16-bit register
                return this.tc[5] >> 8;

            case 91:
                // Second byte read of 16-bit register
                return this.tc[5] & 0377;

            case 92:
                // First byte read of 16-bit register
                return this.tc[6] >> 8;

            case 93:
                // Second byte read of 16-bit register
                return this.tc[6] & 0377;

            case 94:
                // First byte read of 16-bit register
                return this.tc[7] >> 8;

            case 95:
                // Second byte read of 16-bit register
                return this.tc[7] & 0377;

            case 96:
                return this.pactl;
            case 97:
                return this.paflg;
            case 98:
                // First byte read of 16-bit register
                return this.pacnt >> 8;

            case 99:
                // Second byte read of 16-bit register
                return this.pacnt & 0377;

            case 576:
                int outputUpdate = (this.decodedBits | this.oc7m) & this.tios;
                if ((this.tscr1 & 0200) == 0) {
                    outputUpdate &= 0;
                }
                return (this.ddrt & this.ptt) | (~outputUpdate & ~this.ddrt & this.portTInputs) | (outputUpdate & ~this.ddrt & this.compareOutputs);
            case 577:
                int outputState = (this.decodedBits | this.oc7m) & this.tios;
                if ((this.tscr1 & 0200) == 0) {
                    outputState &= 0;
                }
                return (outputState & this.compareOutputs) | (~outputState & this.ddrt & this.ptt) | ~outputState & ~this.ddrt & this.portTInputs;
            case 578:
                return this.ddrt;
            case 579:
                return this.rdrt;
            case 580:
                return this.pert;
            case 581:
                return this.ppst;
            default:
                throw new MemoryAccessException("Not Implemented");
        }
    }

    /**
     * pllLockTime is set to MAX_VALUE before setElapsedTime(0), so no pending event survives the
     * reset. setElapsedTime also overrides nextTick with 0 + crystalPeriod. The shadow fields are zeroed
     * so the crgflg/crgint pair differs (crgflg resets to 64) and is re-driven on the next sync.
     */
    public void reset() {
        this.synr = 0;
        this.refdv = 0;
        this.crgflg = 64;
        this.crgint = 0;
        this.clksel = 0;
        this.pllctl = 241;
        this.rtictl = 0;
        this.copctl = 0;
        this.pllLockTime = Double.MAX_VALUE;
        this.busPeriod = 2.0d * this.crystalPeriod;
        getHost().updateBaudRates();

        this.nextTick = this.crystalPeriod;
        this.tios = 0;
        this.oc7m = 0;
        this.oc7d = 0;
        this.tcnt = 0;
        this.timerPrescaleCount = 0;
        this.tscr1 = 0;
        this.ttov = 0;
        this.decodedBits = 0;
        this.tctl1 = 0;
        this.tctl2 = 0;
        this.tctl3 = 0;
        this.tctl4 = 0;
        this.tie = 0;
        this.tscr2 = 0;
        this.tflg1 = 0;
        this.tflg2 = 0;

        for (int i = 0; i < 8; i++) {
            this.tc[i] = 0;
        }

        this.pactl = 0;
        this.paflg = 0;
        this.pacnt = 0;
        this.ptt = 0;
        this.ddrt = 0;
        this.rdrt = 0;
        this.pert = 0;
        this.ppst = 0;
        setElapsedTime(0.0d);
        this.rtiCount = 0;
        this.reserved = 0;
        this.pendingReload = false;
        this.armcopState = 0xAA;
        this.copctlWritten = false;
        this.watchdogCount = 0;

        // Clear all software shadow flags
        this.lastCrgflg = 0;
        this.lastCrgint = 0;
        this.lastTflg1 = 0;
        this.lastTie = 0;
        this.lastTflg2 = 0;
        this.lastTscr2 = 0;
        this.lastPaflg = 0;
        this.lastPactl = 0;
    }

// Interrupt Helper

    private void restartPllLock() {
        // When crgflg bit 010 is set, this raises 020 and drives the lines. It then clears 010 and
        // 004; 0363 keeps every other bit. addCycle() sets 014 again once currentTime passes
        // pllLockTime, 10 microseconds later. For example, a call at 1.0e-3 makes the event due
        // after 1.01e-3.
        if ((this.crgflg & 010) != 0) {
            this.crgflg |= 020;
            syncInterruptLines();
        }
        this.crgflg &= 0363;
        this.pllLockTime = this.currentTime + 1.0E-5d;
    }

    /**
     * With clksel bit 0200 set, busPeriod = crystalPeriod * (den + 1) / (num + 1). For example, period 125
     * ns with num 3 and den 7 gives 125 * 8 / 4 = 250 ns. Otherwise busPeriod is 2 * crystalPeriod.
     */
    public void setCrystalPeriod(double period) {
        this.crystalPeriod = period;

        if ((this.clksel & 0200) != 0) {
            this.busPeriod = this.crystalPeriod * (this.refdv + 1) / (this.synr + 1);
        } else {
            this.busPeriod = 2.0d * this.crystalPeriod;
        }

        getHost().updateBaudRates();
    }

    public void setLogPortT(boolean log) {
        this.logPortT = log;
    }

    public void setPortTInputs(int pins) {
        this.portTInputs = pins;
    }

    public void writeRegister(int register, int data) throws MemoryAccessException {
        // Captured before the switch. Only the cases that break out (rather than return) reach the
        // port-change log at the end.
        int oldPortValue = getPortTOutput();

        switch (register) {
            case 52:
                // The 6-bit synr and refdv fields can be changed only while clksel bit 0200 is clear.
                // Writing here always sets pllctl bit 0100 and schedules the event.
                if ((this.clksel & 0200) == 0) {
                    this.synr = data & 077;
                }
                this.pllctl |= 0100;
                restartPllLock();
                return;

            case 53:
                if ((this.clksel & 0200) == 0) {
                    this.refdv = data & 077;
                }
                if ((this.pllctl & 0100) != 0) {
                    restartPllLock();
                }
                return;

            case 54:
                throw new MemoryAccessException();
            case 55:
                // Bits in 0322 are write-one-to-clear; bits in 055 are never cleared by this
                // write. For example, data 0200 clears only bit 0200.
                this.crgflg &= 055 | ~(data & 0322);
                syncInterruptLines();
                return;

            case 56:
                this.crgint = data & 0222;
                syncInterruptLines();
                return;

            case 57:
                // With pllctl bit 040 set, a full write needs crgflg bit 010; with it clear, it
                // needs crgflg bit 004. Without that, only the low 7 bits change and bit 0200 keeps
                // its value.
                if (((this.crgflg & 010) == 0 && (this.pllctl & 040) != 0) || ((this.crgflg & 4) == 0 && (this.pllctl & 040) == 0)) {
                    this.clksel = (this.clksel & 0200) | (data & 0177);
                } else {
                    this.clksel = data;
                    if ((data & 0200) != 0) {
                        this.busPeriod = this.crystalPeriod * (this.refdv + 1) / (this.synr + 1);
                    } else {
                        this.busPeriod = 2.0d * this.crystalPeriod;
                    }
                    getHost().updateBaudRates();
                }
                return;

            case 58:
                // Once clksel bit 0200 is set, pllctl bit 0100 keeps its current value and no event
                // is scheduled.
                if ((this.clksel & 0200) != 0) {
                    this.pllctl = (this.pllctl & 0100) | (data & 0277);
                } else {
                    this.pllctl = data;
                    if ((this.pllctl & 0100) != 0) {
                        restartPllLock();
                    } else {
                        if ((this.crgflg & 010) != 0) {
                            this.crgflg |= 020;
                            syncInterruptLines();
                        }
                        this.crgflg &= 0363;
                    }
                }
                return;

            case 59:
                // The prescale count restarts so the new rate is measured from this write.
                this.rtictl = data & 0177;
                this.rtiCount = 0;
                return;

            case 60:
                // Write-once: later writes are ignored until reset() clears copctlWritten.
                if (this.copctlWritten) {
                    return;
                }
                this.copctlWritten = true;
                this.copctl = data & 0307;
                return;

            case 61:
                throw new MemoryAccessException();
            case 62:
                throw new MemoryAccessException();
            case 63:
                // Watchdog service is ignored while the watchdog is disabled. Only 0125 followed
                // by 0252 restarts the count. Any other value, or the right values out of order,
                // asserts the line at once and restarts the sequence at 0252.
                if ((this.copctl & 007) == 0) {
                    return;
                }

                if (data == 0125 && this.armcopState == 0252) {
                    this.armcopState = data;
                    return;
                }

                if (data == 0252 && this.armcopState == 0125) {
                    this.armcopState = data;
                    this.watchdogCount = 0;
                    return;
                }

                this.armcopState = 0252;
                getHost().getInterrupts().setLine(65530, true);
                return;

            case 64:
                this.tios = data;
                break;

            case 65:
                this.cforc = data;
                return;

            case 66:
                this.oc7m = data;
                break;

            case 67:
                this.oc7d = data;
                return;

            case 68:
                return;
            case 69:
                return;
            case 70:
                // The low four bits are always stored as 0.
                this.tscr1 = data & 0360;
                break;

            case 71:
                this.ttov = data;
                return;

            case 72:
                this.tctl1 = data;
                decodeSequence();
                break;

            case 73:
                this.tctl2 = data;
                decodeSequence();
                break;

            case 74:
                this.tctl3 = data;
                return;

            case 75:
                this.tctl4 = data;
                return;

            case 76:
                this.tie = data;
                return;

            case 77:
                this.tscr2 = data & 0217;
                return;

            // Write-one-to-clear: each 1 bit in data clears the matching pending bit.
            case 78:
                this.tflg1 &= ~data;
                return;

            // Write-one-to-clear, as for register 78.
            case 79:
                this.tflg2 &= ~data;
                return;

            // Slot bytes can be written only for pins enabled in tios. Each byte write keeps
            // the other byte, and with tscr1 bit 020 it also clears the slot's pending bit.
            case 80:
                if ((this.tios & 001) != 0) {
                    this.tc[0] = (this.tc[0] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -2;
                    }
                }
                return;

            case 81:
                if ((this.tios & 001) != 0) {
                    this.tc[0] = (this.tc[0] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -2;
                    }
                }
                return;

            case 82:
                if ((this.tios & 002) != 0) {
                    this.tc[1] = (this.tc[1] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -3;
                    }
                }
                return;

            case 83:
                if ((this.tios & 002) != 0) {
                    this.tc[1] = (this.tc[1] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -3;
                    }
                }
                return;

            case 84:
                if ((this.tios & 004) != 0) {
                    this.tc[2] = (this.tc[2] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -5;
                    }
                }
                return;

            case 85:
                if ((this.tios & 004) != 0) {
                    this.tc[2] = (this.tc[2] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -5;
                    }
                }
                return;

            case 86:
                if ((this.tios & 010) != 0) {
                    this.tc[3] = (this.tc[3] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -9;
                    }
                }
                return;

            case 87:
                if ((this.tios & 010) != 0) {
                    this.tc[3] = (this.tc[3] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -9;
                    }
                }
                return;

            case 88:
                if ((this.tios & 020) != 0) {
                    this.tc[4] = (this.tc[4] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -17;
                    }
                }
                return;

            case 89:
                if ((this.tios & 020) != 0) {
                    this.tc[4] = (this.tc[4] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -17;
                    }
                }
                return;

            case 90:
                if ((this.tios & 040) != 0) {
                    this.tc[5] = (this.tc[5] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -33;
                    }
                }
                return;

            case 91:
                if ((this.tios & 040) != 0) {
                    this.tc[5] = (this.tc[5] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -33;
                    }
                }
                return;

            case 92:
                if ((this.tios & 0100) != 0) {
                    this.tc[6] = (this.tc[6] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -65;
                    }
                }
                return;

            case 93:
                if ((this.tios & 0100) != 0) {
                    this.tc[6] = (this.tc[6] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -65;
                    }
                }
                return;

            case 94:
                if ((this.tios & 0200) != 0) {
                    this.tc[7] = (this.tc[7] & 0377) | (data << 8);
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -129;
                    }
                }
                return;

            case 95:
                if ((this.tios & 0200) != 0) {
                    this.tc[7] = (this.tc[7] & 0xFF00) | data;
                    if ((this.tscr1 & 020) != 0) {
                        this.tflg1 &= -129;
                    }
                }
                return;

            case 96:
                this.pactl = data & 0177;
                return;

            // Write-one-to-clear, as for register 78.
            case 97:
                this.paflg &= ~data;
                return;

            // Unlike the slots, accumulator bytes are writable regardless of tios.
            case 98:
                this.pacnt = (this.pacnt & 0377) | (data << 8);
                if ((this.tscr1 & 020) != 0) {
                    this.paflg = 0;
                }
                return;

            case 99:
                this.pacnt = (this.pacnt & 0xFF00) | data;
                if ((this.tscr1 & 020) != 0) {
                    this.paflg = 0;
                }
                return;

            case 576:
                this.ptt = data;
                break;

            case 577:
                return;

            case 578:
                this.ddrt = data;
                break;

            case 579:
                this.rdrt = data;
                return;

            case 580:
                this.pert = data;
                return;

            case 581:
                this.ppst = data;
                return;

            default:
                throw new MemoryAccessException("Not Implemented");
        }

        // A line is logged only when a port-affecting write changed the visible port value while
        // running.
        if (getPortTOutput() != oldPortValue && isLogPortT()) {
            Cpu.logger.println(new StringBuffer().append("PortT,").append(1.0E-9d * Math.floor(this.currentTime * 1.0E9d)).append(",").append(CharFormat.formatByte(getPortTOutput())).toString());
        }
    }

    /**
     * Must be called before addCycle() or reset(), which use host and the devices fetched here. sci1
     * may be null; the others are used unchecked.
     */
    public void attach(Cpu cpu) {
        this.host = cpu;
        this.cpuCore = this.host.getProcessor();
        this.interrupts = this.host.getInterrupts();
        this.sci0 = this.host.getSerial();
        this.sci1 = this.host.getSecondarySerial();
        this.portModule = this.host.getPortModule();
        this.atd = this.host.getAtd();
    }

    /**
     * A pending event is rebased to 10 microseconds after the new time, not kept at its old
     * remaining delay. MAX_VALUE means no event is pending.
     */
    public void setElapsedTime(double time) {
        this.currentTime = time;
        this.nextTick = this.currentTime + this.crystalPeriod;

        if (this.pllLockTime != Double.MAX_VALUE) {
            this.pllLockTime = this.currentTime + 1.0E-5d;
        }
    }

    /**
     * tickTimer runs last, after the bus has advanced to currentTime.
     */
    public void addCycle() {
        this.currentTime += this.busPeriod;

        // When the event comes due and crgflg bit 010 is clear, bit 020 is raised first. Bits 010
        // and 004 are then set regardless.
        if (this.currentTime > this.pllLockTime) {
            this.pllLockTime = Double.MAX_VALUE;
            if ((this.crgflg & 010) == 0) {
                this.crgflg |= 020;
                syncInterruptLines();
            }
            this.crgflg |= 014;
        }

        // The strict > means several period ticks can run per step. For example, a 250 ns step
        // with a 125 ns period runs about two timer ticks.
        while (this.currentTime > this.nextTick) {
            this.nextTick += this.crystalPeriod;
            tickRtiAndWatchdog();
        }

        this.portModule.clockTick();
        this.atd.tick();
        this.sci0.clockTick();
        if (this.sci1 != null) {
            this.sci1.clockTick();
        }

        SignalGeneratorFrame signalGenerator = getHost().getSignalGenerator();
        if (signalGenerator != null) {
            signalGenerator.onTick(this);
        }

        getHost().getBus().advance(this.currentTime);
        tickTimer();
    }

    /**
     * A count of zero or less runs no steps.
     */
    public void addCycles(int cycles) {
        while (cycles-- > 0) {
            addCycle();
        }
    }
}
