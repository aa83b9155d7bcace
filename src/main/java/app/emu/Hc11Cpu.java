/*
 * Emulates a 16-bit-address CPU core one instruction at a time. Each step checks the sleep state
 * first, then fills a four-byte prefetch window from Memory, reads the opcode through fetchByte
 * and dispatches through a large switch. A second switch in executePage2 handles the 0x18-prefixed
 * opcodes. Arithmetic helpers compute results and write the N, Z, V, C and H flags into
 * CpuRegisters, and every instruction charges its cost to the ClockTimer. After the instruction,
 * step asks the InterruptController for a pending vector, stacks a 9-byte register frame and loads
 * PC from that vector. attach must run before step, reset or restartAtProgramCounter, because it
 * supplies the memory, register, interrupt and clock objects that all of them use.
 */
package app.emu;

/**
 *  CPU core: decodes and executes one instruction per step and
 *  takes pending interrupts.
 */
public final class Hc11Cpu {
    /**
     * The bus obtained from the Cpu in attach. Every operand read, stack write, vector fetch and
     * bank-select change goes through it.
     */
    private Memory memory;
    private CpuRegisters registers;
    private InterruptController interrupts;
    /**
     * Holds four consecutive bytes copied from memory, starting at prefetchBase. A byte at address
     * pc is found at index pc - prefetchBase, so only indices 0 to 3 are ever valid.
     */
    private int[] prefetchBuffer = new int[4];
    /**
     * Always even once loaded. reset stores -1 here, so the next fillPrefetchQueue reloads the
     * whole window for any PC above 2.
     */
    private int prefetchBase = -1;
    /**
     * Every executed instruction adds its base cost here. The extraCycles tables add the surcharge
     * for the indexed mode on top of that.
     */
    private ClockTimer cycleCounter;
    /**
     * These are the values sleepState takes. step only compares against STATE_RUNNING and
     * STATE_WAITING, and treats any other value as stopped.
     */
    public static final int STATE_RUNNING = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_WAITING = 2;
    /**
     * step reads this before fetching anything. When it is not STATE_RUNNING, no instruction
     * executes and one of the resume routines runs instead.
     */
    private int sleepState = STATE_RUNNING;
    // Extra cycles added by the indexed addressing modes, looked up by
    // the kind of offset: 1 for 9-bit, 2 for 16-bit, 3 for indirect.
    // Each table serves the group of instructions it is named for.
    private static final int[] extraCyclesZero = {0, 0, 0};
    /**
     * This table has only three entries. That is enough because it is passed only to
     * effectiveAddressNoIndirect, which rejects indirect modes and never reads index 3.
     */
    private static final int[] extraCyclesBitChange = {0, 0, 2};
    /**
     * This is also limited to three entries, because bit-test-and-branch instructions use it only
     * through effectiveAddressNoIndirect.
     */
    private static final int[] extraCyclesBitBranch = {0, 1, 2};
    /**
     * Used for loads, compares, arithmetic, jmp, jsr and the max/min reads. Index 3 is charged for
     * both indirect forms, the 16-bit-offset one and the accumulator-D one.
     */
    private static final int[] extraCyclesRead = {0, 0, 1, 3};
    /**
     * Passed for read-modify-write operations on memory, such as neg, inc and shifts on an indexed
     * operand, and the max/min forms that write back to memory.
     */
    private static final int[] extraCyclesModify = {0, 1, 2, 3};
    /**
     * Passed for clr and the indexed store instructions.
     */
    private static final int[] extraCyclesStore = {0, 1, 1, 2};
    /**
     * Read only by effectiveAddressLong on behalf of call with an indexed operand.
     */
    private static final int[] extraCyclesCall = {0, 0, 1, 3};
    /**
     * The owning Cpu. The reset paths in step, resumeFromStop and resumeFromWait call its reset
     * before loading a vector.
     */
    private Cpu simulator;

    /**
     * These are the flags for loads, stores and transfers. Bit 7 goes to N,
     * V is cleared and C keeps its value. The value is returned unchanged so
     * the call can wrap the stored operand.
     */
    private int setLogicFlags8(int data) {
        // Z is tested on data exactly as passed, so callers must hand in a value already limited
        // to 8 bits. Every caller here passes a register or a byte read, which satisfies this.
        registers.setZero(data == 0);
        registers.setNegative((data & 0x80) != 0);
        registers.setOverflow(false);
        return data;
    }

    /**
     * This is the 16-bit form used for D, X, Y and SP loads and stores. N comes from bit 15, so
     * loading 0x8000 sets N and clears Z and V.
     */
    private int setLogicFlags16(int data) {
        registers.setZero(data == 0);
        registers.setNegative((data & 0x8000) != 0);
        registers.setOverflow(false);
        return data;
    }

    /**
     * Only Z changes. The 16-bit increments and decrements use this.
     */
    private int setZeroFlag(int data) {
        // Callers mask to 16 bits before this runs. Incrementing 0xffff therefore arrives as 0 and
        // sets Z, while N, V and C keep their values.
        registers.setZero(data == 0);
        return data;
    }

    /**
     * Branches by a signed 8-bit offset when the condition holds.
     */
    private void branchShort(boolean conditional)
            throws MemoryAccessException {
        // The offset byte is fetched whether or not the branch is taken, so PC always ends past
        // the two-byte instruction. A taken branch adds the offset to that following address.
        // After fetching, PC 0x1002 with offset 0xfe (-2) lands on 0x1000.
        int offset = CharFormat.toSignedByte(fetchByte());

        if (conditional) {
            // The mask wraps around the 64K space. The + binds before the &, so the whole sum is
            // masked.
            registers.setPc(registers.getPc() + offset
                    & 0xffff);
            cycleCounter.addCycles(3);
            // A taken branch can land outside the four-byte window, so the queue is checked and
            // refilled before the next fetch.
            fillPrefetchQueue();
        } else {
            // A branch that is not taken costs a single cycle here, against three when taken.
            cycleCounter.addCycle();
        }
    }

    private int addByteWithCarry(int m, int n) {
        // The incoming carry is read once here, before setCarry replaces it below. 0x7f + 0x00
        // with carry in gives 0x80 with V set.
        int carry = registers.isCarry() ? 1 : 0,
                z = (CharFormat.toSignedByte(m) + CharFormat.toSignedByte(n))
                + carry;
        
        registers.setNegative((z & 0x80) != 0);
        registers.setOverflow(z > 127 || z < -128);
        registers.setZero((z & 0xff) == 0);
        // C is judged on the unsigned sum including the incoming carry. 0xff + 0x00 with carry in
        // reaches 256, so C is set and the masked result 0 also sets Z.
        registers.setCarry(m + n + carry > 255);
        registers.setHalfCarry((m & 15) + (n & 15) + carry > 15);
        return z & 0xff;
    }

    private int addByte(int m, int n) {
        // Overflow is judged on the sign-extended operands and carry on the raw ones. 0x7f + 0x01
        // gives 128 signed, so V is set, but stays within 255 unsigned, so C
        // is clear. 0xff + 0x01 gives 0 with C set and no overflow.
        int z = CharFormat.toSignedByte(m) + CharFormat.toSignedByte(n);
        registers.setNegative((z & 0x80) != 0);
        registers.setOverflow(z > 127 || z < -128);
        registers.setZero((z & 0xff) == 0);
        registers.setCarry(m + n > 255);
        // The half carry comes from the low nibbles: 0x0f + 0x01 makes 16 and sets H.
        registers.setHalfCarry((m & 15) + (n & 15) > 15);
        return z & 0xff;
    }

    private int addWord(int m, int n) {
        // There is no half carry for words. 0x7fff + 0x0001 sets V, and 0xffff + 0x0001
        // gives 0 with C set.
        int z = CharFormat.toSignedWord(m) + CharFormat.toSignedWord(n);
        
        registers.setNegative((z & 0x8000) != 0);
        registers.setOverflow(z > 32767 || z < -32768);
        registers.setZero((z & 0xffff) == 0);
        registers.setCarry(m + n > 65535);
        return z & 0xffff;
    }

    /**
     * C is not touched, so a BIT or AND keeps whatever carry an earlier instruction left.
     */
    private int andByte(int m,  int n) {
        int z = m & n;
        registers.setNegative((z & 0x80) != 0);
        registers.setOverflow(false);
        registers.setZero(z == 0);
        return z;
    }

    private int shiftLeft(int m) {
        // The input is expected in 0..255, so bit 8 of the shifted value is the old bit 7, and it
        // becomes C below.
        int z = m << 1;
        registers.setNegative((z & 0x80) != 0);
        registers.setZero((z & 0xff) == 0);
        registers.setCarry((z & 0x100) != 0);
        // This is computed after both flags it combines have been set. 0x40 gives 0x80 with
        // N set and C clear, so V is set. 0xc0 gives 0x80 with
        // both set, so it is clear.
        registers.setOverflow(registers.isCarry()
                ^ registers.isNegative());
        return z & 0xff;
    }
    
    private int shiftRightArithmetic(int m) {
        int z = m >> 1;
        // After the shift, the old bit 7 sits in bit 6, and copying it back into bit 7 keeps the
        // sign. 0x81 becomes 0xc0, and C takes the old bit 0, which is set.
        if ((z & 0x40) != 0) {
            z |= 0x80;
            registers.setNegative(true);
        } else
            registers.setNegative(false);
        
        // Z is tested after the sign bit has been copied back, so only an input of 0x00 or 0x01
        // yields zero.
        registers.setZero(z == 0);
        registers.setCarry((m & 1) != 0);
        // V is C exclusive-or N. An input of 0x01 gives 0 with C set and N clear, so V is set.
        registers.setOverflow(registers.isCarry()
                ^ registers.isNegative());
        return z;
    }

    private int complementByte(int m) {
        // The mask keeps the complement within 8 bits: 0x0f becomes 0xf0 rather than a negative
        // int.
        int z = ~m & 0xff;
        registers.setNegative((z & 0x80) != 0);
        registers.setZero(z == 0);
        registers.setOverflow(false);
        // C is always set, whatever the operand.
        registers.setCarry(true);
        return z;
    }

    /**
     * Decimal adjust of accumulator A after a BCD addition.
     */
    private void decimalAdjust() {
        int h, l,  offset;
        // h is the high BCD digit of A and l the low one. For A = 0x3c, h is 3 and l is 12.
        h = registers.getA() >> 4;
        l = registers.getA() & 15;
        boolean halfCarry = registers.isHalfCarry(),
                carry = registers.isCarry();
        
        // Without an incoming carry, a correction is needed only when a digit went above 9 or H is
        // set. Otherwise the method returns and leaves A and every flag untouched.
        if (!carry) {
            if ((h >= 10 || halfCarry || l >= 10)) {
                // Only the low digit is too large, so 6 is added to it. A = 0x0c becomes 0x12 with
                // C left clear.
                if (h < 9 && !halfCarry && l >= 10)
                    offset = 6;
                else if (h < 10 && halfCarry && l < 4)
                    offset = 6;
                else if (h > 9 && !halfCarry && l < 10) {
                    // Only the high digit is too large, so 0x60 is added and C is set. A = 0xa5
                    // becomes 0x05 with C set.
                    offset = 96;
                    carry = true;
                } else {
                    // Both digits need correcting, so 0x66 is added. A = 0x9a gives 0x100, which
                    // masks to 0x00 with Z and C set.
                    offset = 102;
                    carry = true;
                }
            } else
                return;
        } else {
            // With the carry already set, the high digit always gets 0x60, and the low digit also
            // gets 6 when H is set or l is above 9. The carry stays set.
            if (!halfCarry && l < 10)
                offset = 96;
            else
                offset = 102;
        }

        // V and H are never written here, so they keep the values from the preceding addition.
        registers.setCarry(carry);
        // The + binds before the &, so the sum of A and the offset is masked. Any bit 8 is
        // dropped, which is why C is handled separately above.
        int z = registers.getA() + offset & 0xff;
        registers.setNegative((z & 0x80) != 0);
        registers.setZero(z == 0);
        registers.setA(z);
    }
    
    private int decrementByte(int m) {
        // The mask makes 0x00 wrap to 0xff. C is never touched by a decrement.
        int z = (m - 1) & 0xff;
        registers.setNegative((z & 0x80) != 0);
        registers.setZero(z == 0);
        // Only the step from 0x80 to 0x7f sets V. 0x00 wraps to 0xff.
        registers.setOverflow(z == 0x7f);
        return z;
    }

    private int xorByte(int m, int n) {
        int z = m ^ n;
        registers.setNegative((z & 0x80) != 0);
        registers.setOverflow(false);
        registers.setZero(z == 0);
        return z;
    }

    private int incrementByte(int m) {
        int z = (1 + m) & 0xff;
        registers.setNegative((z & 0x80) != 0);
        registers.setZero(z == 0);
        // Only the step from 0x7f to 0x80 sets V. 0xff wraps to 0x00 with Z
        // set and C untouched.
        registers.setOverflow(z == 0x80);
        return z;
    }

    private int shiftRightLogical(int m) {
        int z = m >> 1;
        // Bit 7 is always 0 after a logical shift, so N is false and V
        // reduces to the bit shifted out.
        registers.setNegative(false);
        registers.setZero(z == 0);
        registers.setCarry((m & 1) != 0);
        registers.setOverflow(registers.isCarry());
        return z;
    }

    private int negateByte(int m) {
        // The operand is sign-extended before negation, so 0x80 becomes 128. Bit 7 of 128 sets N,
        // the value 128 sets V, and the mask returns 0x80 unchanged.
        int z = -CharFormat.toSignedByte(m);
        registers.setNegative((z & 0x80) != 0);
        registers.setZero(z == 0);
        registers.setOverflow(z == 128);
        // Every nonzero result sets C. 0x01 gives 0xff with C and
        // N set; 0x00 stays 0 with both clear.
        registers.setCarry(z != 0);
        return z & 0xff;
    }

    private int orByte(int m,  int n) {
        // The operands are bytes, so no mask is needed. C is left as it was.
        int z = m | n;
        registers.setNegative((z & 0x80) != 0);
        registers.setOverflow(false);
        registers.setZero(z == 0);
        return z;
    }

    private int rotateLeft(int m) {
        int z = m << 1;
        // The incoming carry fills bit 0 before bit 8 of the shift replaces it. 0x80 with carry
        // clear gives 0x00 with Z and carry both set.
        if (registers.isCarry())
            z |= 1;

        registers.setNegative((z & 0x80) != 0);
        registers.setZero((z & 0xff) == 0);
        registers.setCarry((z & 0x100) != 0);
        registers.setOverflow(registers.isCarry()
                ^ registers.isNegative());
        return z & 0xff;
    }

    private int rotateRight(int m) {
        int z = m >> 1;
        // The incoming carry enters bit 7 before C takes the old bit 0, so these steps
        // must stay in this order. 0x01 with carry set gives 0x80 and leaves carry set.
        if (registers.isCarry()) {
            z |= 0x80;
            registers.setNegative(true);
        } else
            registers.setNegative(false);
        
        registers.setZero(z == 0);
        registers.setCarry((m & 1) != 0);
        registers.setOverflow(registers.isCarry()
                ^ registers.isNegative());
        return z;
    }

    private int subtractWithBorrow(int m, int n) {
        // The borrow is subtracted from the signed difference. 0x00 - 0x01 without borrow gives
        // -1, which masks to 0xff with N set, and C is set because 0 < 1.
        int z = (CharFormat.toSignedByte(m) - CharFormat.toSignedByte(n))
                - (registers.isCarry() ? 1 : 0);
        registers.setNegative((z & 0x80) != 0);
        registers.setOverflow(z > 127 || z < -128);
        registers.setZero((z & 0xff) == 0);
        // The isCarry() in this argument is still the incoming borrow, because Java evaluates it
        // before setCarry runs. 0x10 - 0x10 with borrow in gives 0xff and sets the borrow again.
        registers.setCarry(m < n + (registers.isCarry() ? 1 : 0));
        return z & 255;
    }

    /**
     * Stacks all registers and stops until an interrupt arrives.
     */
    private void executeStop() throws MemoryAccessException {
        // Builds the same 9-byte frame that interrupt entry in step builds. From the new stack
        // pointer upward: getCcr at +0, the B/A word at +1, X at +3,
        // Y at +5 and the return PC at +7. Starting from 0x1000, the frame spans
        // 0x0ff7 to 0x0fff and the pointer ends at 0x0ff7.
        int z = registers.getSp() - 2;
        // PC already points past both bytes of the two-byte STOP opcode, so the stacked return
        // address is the instruction after it.
        memory.writeWord(z & 0xffff, registers.getPc());
        
        z -= 2;
        memory.writeWord(z & 0xffff, registers.getY());
        
        z -= 2;
        memory.writeWord(z & 0xffff, registers.getX());
        
        z -= 2;
        memory.writeWord(z & 0xffff,
                (registers.getB() << 8) + registers.getA());
        
        z--;
        memory.writeByte(z & 0xffff, registers.getCcr());
        registers.setSp(z & 0xffff);
        // These nine cycles cover stacking. While stopped, no further cycles are added, because
        // resumeFromStop adds none when nothing is pending.
        cycleCounter.addCycles(9);
        // The frame is already stacked, so resumeFromStop only loads a vector when the CPU
        // wakes.
        setSleepState(STATE_STOPPED);
    }

    private int subtractByte(int m, int n) {
        // The borrow compares the raw values and overflow compares the signed ones. 0x10 - 0x20
        // gives 0xf0 with C set. 0x80 - 0x01 gives 0x7f, which is -129 in signed terms,
        // so V is set.
        int z = CharFormat.toSignedByte(m) - CharFormat.toSignedByte(n);
        registers.setNegative((z & 0x80) != 0);
        registers.setOverflow(z > 127 || z < -128);
        registers.setZero((z & 0xff) == 0);
        registers.setCarry(m < n);
        return z & 0xff;
    }

    private int subtractWord(int m, int n) {
        // This is the 16-bit counterpart of subtractByte. 0x0000 - 0x0001 gives 0xffff with N and
        // C set and V clear, and the compare instructions call it only for the flags.
        int z = CharFormat.toSignedWord(m) - CharFormat.toSignedWord(n);
        registers.setNegative((z & 0x8000) != 0);
        registers.setOverflow(z > 32767 || z < -32768);
        registers.setZero((z & 0xffff) == 0);
        registers.setCarry(m < n);
        return z & 0xffff;
    }

    /**
     * TFR when the post byte is below 0x80, EXG otherwise.
     */
    private void executeTfrExg()
            throws MemoryAccessException, IllegalOpcodeException {
        // In the post byte, bits 4 to 6 choose the source (bit 7 selects EXG), and the low three
        // bits choose the destination. Register code 3 is rejected on either side.
        int operand = fetchByte();
        int t = 0;
        // Any post byte below 0x80 is a transfer. The switch on operand >> 4 sees only codes 0 to
        // 7 here, so every case is covered.
        if (operand < 0x80) {
            switch (operand >> 4) {
            case 0:
                // The 8-bit sources pass through toSignedByte. When the destination is a 16-bit
                // register, the & 0xffff below keeps the extended high byte, so A = 0x80
                // transferred to X gives 0xff80.
                t = CharFormat.toSignedByte(registers.getA());
                break;
            case 1:
                t = CharFormat.toSignedByte(registers.getB());
                break;
            case 2:
                t = CharFormat.toSignedByte(registers.getCcr());
                break;
            case 3:
                throw new IllegalOpcodeException("Invalid TFR operand");
            case 4:
                t = registers.getD();
                break;
            case 5:
                t = registers.getX();
                break;
            case 6:
                t = registers.getY();
                break;
            case 7:
                t = registers.getSp();
                break;
            }
            // Only bits 0 to 2 pick the destination, so bit 3 of the post byte has no effect on a
            // transfer.
            switch (operand & 7) {
            case 0:
                registers.setA(t & 0xff);
                break;
            case 1:
                registers.setB(t & 0xff);
                break;
            case 2:
                registers.setCcr(t & 0xff);
                break;
            case 3:
                throw new IllegalOpcodeException("Invalid TFR operand");
            case 4:
                // Every destination is masked to its width. Moving SP = 0x1234 into A keeps 0x34.
                registers.setD(t & 0xffff);
                break;
            case 5:
                registers.setX(t & 0xffff);
                break;
            case 6:
                registers.setY(t & 0xffff);
                break;
            case 7:
                registers.setSp(t & 0xffff);
                break;
            }
        } else { // exg
            // Exchange form. The source field is masked to three bits, because bit 7 is set here
            // and would otherwise index past the cases.
            int m = 0;
            switch ((operand >> 4) & 0x07) {
            case 0:
                t = registers.getA();
                break;
            case 1:
                t = registers.getB();
                break;
            case 2:
                t = registers.getCcr();
                break;
            case 3:
                throw new IllegalOpcodeException("Invalid EXG operand");
            case 4:
                t = registers.getD();
                break;
            case 5:
                t = registers.getX();
                break;
            case 6:
                t = registers.getY();
                break;
            case 7:
                t = registers.getSp();
                break;
            }
            // The second operand is read as well. B and CCR get 0xff in their high byte, so
            // exchanging B = 0x12 with X leaves X = 0xff12, while A is read as it stands.
            switch (operand & 0x07) {
            case 0:
                m = registers.getA();
                break;
            case 1:
                m = registers.getB() | 0xff00;
                break;
            case 2:
                m = registers.getCcr() | 0xff00;
                break;
            case 3:
                throw new IllegalOpcodeException("Invalid EXG operand");
            case 4:
                m = registers.getD();
                break;
            case 5:
                m = registers.getX();
                break;
            case 6:
                m = registers.getY();
                break;
            case 7:
                m = registers.getSp();
                break;
            }
            // Both values are captured before either register is written, so no temporary is
            // needed and reading the same register twice is harmless.
            switch ((operand >> 4) & 0x07) {
            case 0:
                registers.setA(m & 0xff);
                break;
            case 1:
                registers.setB(m & 0xff);
                break;
            case 2:
                registers.setCcr(m & 0xff);
                break;
            // There is no case 3 in either write switch, because both read switches have already
            // thrown on that code.
            case 4:
                registers.setD(m & 0xffff);
                break;
            case 5:
                registers.setX(m & 0xffff);
                break;
            case 6:
                registers.setY(m & 0xffff);
                break;
            case 7:
                registers.setSp(m & 0xffff);
                break;
            }
            switch (operand & 0x07) {
            case 0:
                registers.setA(t & 0xff);
                break;
            case 1:
                registers.setB(t & 0xff);
                break;
            case 2:
                registers.setCcr(t & 0xff);
                break;
            case 4:
                registers.setD(t & 0xffff);
                break;
            case 5:
                registers.setX(t & 0xffff);
                break;
            case 6:
                registers.setY(t & 0xffff);
                break;
            case 7:
                registers.setSp(t & 0xffff);
                break;
            }
        }
        // Transfers and exchanges cost one cycle here whatever the register sizes.
        cycleCounter.addCycle();
    }

    /**
     * Stacks all registers and waits for an interrupt.
     */
    private void executeWai() throws MemoryAccessException {
        // The frame has the same nine-byte layout that executeStop builds. The stored return
        // address is the one past the WAI opcode, captured before PC is changed below.
        int z = registers.getSp() - 2;
        memory.writeWord(z & 0xffff, registers.getPc());
        // After the return address is stacked, the live PC is moved back onto the WAI opcode byte
        // itself.
        registers.setPc((registers.getPc() - 1) & 0xffff);
        
        z -= 2;
        memory.writeWord(z & 0xffff, registers.getY());
        
        z -= 2;
        memory.writeWord(z & 0xffff, registers.getX());
        
        z -= 2;
        memory.writeWord(z & 0xffff,
                (registers.getB() << 8) + registers.getA());
        
        z--;
        memory.writeByte(z & 0xffff, registers.getCcr());
        registers.setSp(z & 0xffff);
        // Stacking for WAI costs 8 cycles. The sleep state then makes later steps go to
        // resumeFromWait, which charges one cycle per idle step.
        cycleCounter.addCycles(8);
        
        setSleepState(STATE_WAITING);
    }

    /**
     * Branches by a 16-bit offset when the condition holds.
     */
    private void branchLong(boolean conditional) throws MemoryAccessException {
        // The 16-bit offset is added to the address after the four-byte instruction modulo
        // 0x10000, so 0xfffe moves back two bytes from there.
        int offset = fetchWord();
        if (conditional) {
            registers.setPc(registers.getPc() + offset
                    & 0xffff);
            cycleCounter.addCycles(4);
            fillPrefetchQueue();
        } else {
            // An untaken long branch still fetched its offset and costs 3 cycles, against 4 when
            // taken.
            cycleCounter.addCycles(3);
        }
    }

    /**
     * Loop primitives: decrement, test or increment a register and
     * branch on zero or non-zero.
     */
    private void executeDecrementAndBranch()
            throws IllegalOpcodeException, MemoryAccessException {
        int n, counter = 0, offset, cond = 0, extended, postByte;
        
        // The post byte selects the operation in bits 5 to 7, gives the offset sign in bit 4 and
        // names the counter register in bits 0 to 3. The offset byte that follows is the low 8
        // bits of a 9-bit offset.
        postByte = fetchByte();
        offset = fetchByte();
        // Bit 4 turns the offset byte into a negative 9-bit value. A post byte with bit 4 set and
        // offset 0xfc gives 0xfffc, which is -4 after masking.
        extended = (postByte & 0x10) != 0 ? 0xff00 : 0;
        offset = extended | offset;
        // Codes 0 and 1 decrement, 2 and 3 only test, and 4 and 5 increment. Even codes set cond
        // and branch when the counter is zero, odd codes branch when it is nonzero, and codes 6
        // and 7 throw.
        switch ((postByte >> 5) & 0x07) {
        case 0:
            n = -1;
            cond = 1;
            break;
        case 1:
            n = -1;
            break;
        case 2:
            n = 0;
            cond = 1;
            break;
        case 3:
            n = 0;
            break;
        case 4:
            n = 1;
            cond = 1;
            break;
        case 5:
            n = 1;
            break;
        default:
            throw new IllegalOpcodeException("Invalid loop instruction");
        }
        // Only A, B, D, X, Y and SP can be counters. Codes 2 and 3, and any value from 8 up,
        // throw. The counter wraps at its own width, so decrementing A = 0 gives 0xff.
        switch (postByte & 15) {
        case 0:
            counter = (registers.getA() + n) & 255;
            registers.setA(counter);
            break;
        case 1:
            counter = (registers.getB() + n) & 255;
            registers.setB(counter);
            break;
        case 4:
            counter = (registers.getD() + n) & 0xffff;
            registers.setD(counter);
            break;
        case 5:
            counter = (registers.getX() + n) & 0xffff;
            registers.setX(counter);
            break;
        case 6:
            counter = (registers.getY() + n) & 0xffff;
            registers.setY(counter);
            break;
        case 7:
            counter = (registers.getSp() + n) & 0xffff;
            registers.setSp(counter);
            break;
        default:
            throw new IllegalOpcodeException("Invalid loop instruction");
        }
        cycleCounter.addCycles(3);
        // The branch is taken when cond and "counter is nonzero" differ. A DBNE on A = 1 leaves 0,
        // and 0 ^ 0 is 0, so no branch. No condition code is changed by these instructions.
        if ((cond ^ (counter != 0 ? 1 : 0)) != 0) {
            registers.setPc(registers.getPc() + offset
                    & 0xffff);
            fillPrefetchQueue();
        }
    }

    /**
     * Reloads the prefetch queue when the event's address range
     * overlaps it.
     */
    public void invalidatePrefetch(MemoryEvent event) throws MemoryAccessException {
        // The event range runs from getStartAddress() to getEndAddress(). It overlaps the four queued bytes
        // when it starts at or below prefetchBase + 3 and ends at or above prefetchBase. With the
        // queue at 0x4000, an event covering 0x4003 to 0x4010 reloads it, and one starting at
        // 0x4004 does not.
        if (event.getStartAddress() <= prefetchBase + 3
                && event.getEndAddress() >= prefetchBase) {
            // The reload goes through restartAtProgramCounter, which uses peek and throws when the
            // bytes at PC cannot be read.
            restartAtProgramCounter();
        }
    }

    /**
     * Converts a vector address into a readable name for the error message. It never returns
     * normally, because every path ends in the throw below.
     */
    private static void throwUninitializedVector(int vector) throws IllegalOpcodeException {
        String msg;
        switch (vector) {
        case 0xffce:
            msg = "Key Wakeup H";
            break;
        case 0xffd0:
            msg = "Key Wakeup J";
            break;
        case 0xffd2:
            msg = "ATD";
            break;
        case 0xffd4:
            msg = "SCI 1";
            break;
        case 0xffd6:
            msg = "SCI 0";
            break;
        case 0xffd8:
            msg = "SPI Serial Transfer Complete";
            break;
        case 0xffda:
            msg = "Pulse Acc. Input Edge";
            break;
        case 0xffdc:
            msg = "Pulse Acc. Overflow";
            break;
        case 0xffde:
            msg = "Timer Overflow";
            break;
        case 0xffe0:
            msg = "Timer Channel 7";
            break;
        case 0xffe2:
            msg = "Timer Channel 6";
            break;
        case 0xffe4:
            msg = "Timer Channel 5";
            break;
        case 0xffe6:
            msg = "Timer Channel 4";
            break;
        case 0xffe8:
            msg = "Timer Channel 3";
            break;
        case 0xffea:
            msg = "Timer Channel 2";
            break;
        case 0xffec:
            msg = "Timer Channel 1";
            break;
        case 0xffee:
            msg = "Timer Channel 0";
            break;
        case 0xfff0:
            msg = "RTI";
            break;
        case 0xfff2:
            msg = "IRQ";
            break;
        case 0xfff4:
            msg = "XIRQ";
            break;
        case 0xfff6:
            msg = "SWI";
            break;
        case 0xfff8:
            msg = "Unimplemented Instr. Trap";
            break;
        case 0xfffa:
            msg = "COP Failure Reset";
            break;
        case 0xfffc:
            msg = "COP Clock Monitor Reset";
            break;
        case 0xfffe:
            msg = "Reset";
            break;
        default:
            // Any other address, including an odd one, is reported in hexadecimal.
            msg = "Unexpected Vector $" + Integer.toHexString(vector);
            break;
        }
        throw new IllegalOpcodeException(msg + " Vector Not Initialized");
    }
    
    /**
     * Executes an instruction of the second opcode page.
     * 
     * @return true if the CPU stopped
     */
    private boolean executePage2() throws IllegalOpcodeException, MemoryAccessException {
        // These locals are reused across cases with different meanings. l and l0 carry the wide
        // intermediate values of the multiply and divide cases.
        int a, b, c, d;
        long l, l0;
        // This is the second opcode byte, read after the prefix byte in step. Each case below
        // consumes its own operand bytes in instruction order.
        switch (fetchByte()) {
        case 0: //movw #, idx
            // The destination post byte precedes the immediate word in the instruction stream. The
            // address is therefore computed first, and any auto-increment happens before the word
            // is fetched.
            a = indexedAddress();
            memory.writeWord(a, fetchWord());
            cycleCounter.addCycles(4);
            break;
        case 1: //movw ext, idx
            // The destination post byte precedes the extended source address, so b is computed
            // before c is fetched.
            b = indexedAddress();
            c = fetchWord();
            memory.writeWord(b, memory.readWord(c));
            cycleCounter.addCycles(5);
            break;
        case 2: //movw idx, idx
            // The source post byte comes first. Its PC-relative form is taken from PC + 1, past
            // the destination post byte that has not been fetched yet.
            b = indexedAddressWithOffset(1);
            a = indexedAddress();
            memory.writeWord(a, memory.readWord(b));
            cycleCounter.addCycles(5);
            break;
        case 3: //movw #, ext
            d = fetchWord();
            c = fetchWord();
            memory.writeWord(c, d);
            cycleCounter.addCycles(5);
            break;
        case 4: //movw ext, ext
            d = fetchWord();
            // The source address is fetched before the destination address, and the Java argument
            // order keeps the fetch of the destination ahead of the memory read.
            memory.writeWord(fetchWord(), memory.readWord(d));
            cycleCounter.addCycles(6);
            break;
        case 5: //movw idx, ext
            // An offset of 2 makes a PC-relative source count from past the two-byte extended
            // destination that follows.
            a = indexedAddressWithOffset(2);
            c = fetchWord();
            memory.writeWord(c, memory.readWord(a));
            cycleCounter.addCycles(5);
            break;
        case 6: //aba
            d = registers.getA();
            registers.setA(addByte(d, registers.getB()));
            cycleCounter.addCycles(2);
            break;
        case 7: // daa
            decimalAdjust();
            cycleCounter.addCycles(3);
            break;
        case 8: //movb #, idx
            b = indexedAddress();
            c = fetchByte();
            // Moves change no condition codes, unlike loads and stores, because none of them calls
            // a flag helper.
            memory.writeByte(b, c);
            cycleCounter.addCycles(4);
            break;
        case 9: //movb ext, idx
            b = indexedAddress();
            d = fetchWord();
            memory.writeByte(b, memory.readByte(d));
            cycleCounter.addCycles(5);
            break;
        case 10: //movb idx, idx
            a = indexedAddressWithOffset(1);
            b = indexedAddress();
            memory.writeByte(b, memory.readByte(a));
            cycleCounter.addCycles(5);
            break;
        case 0xb: //movb #, ext
            c = fetchByte();
            // The immediate byte precedes the destination address, so it is fetched into c first.
            memory.writeByte(fetchWord(), c);
            cycleCounter.addCycles(4);
            break;
        case 0xc: //movb ext, ext
            b = fetchWord();
            memory.writeByte(fetchWord(), memory.readByte(b));
            cycleCounter.addCycles(6);
            break;
        case 0xd: //movb idx, ext
            // As with the word form, PC-relative sources count past the two address bytes still to
            // be fetched.
            a = indexedAddressWithOffset(2);
            b = fetchWord();
            memory.writeByte(b, memory.readByte(a));
            cycleCounter.addCycles(5);
            break;
        case 0xe: //tab
            // setLogicFlags8 returns its argument, so B receives A unchanged while N and Z are set
            // from it and V is cleared.
            registers.setB(setLogicFlags8(registers.getA()));
            cycleCounter.addCycles(2);
            break;
        case 0xf: //tba
            registers.setA(setLogicFlags8(registers.getB()));
            cycleCounter.addCycles(2);
            break;
        case 0x10: // idiv
            cycleCounter.addCycles(12);
            // V is always cleared by this unsigned divide.
            registers.setOverflow(false);
            // Dividing by zero leaves D as it was, sets the quotient to 0xffff and sets
            // C. Z then sees 0xffff and is cleared.
            if (registers.getX() == 0) {
                registers.setX(0xffff);
                registers.setCarry(true);
            } else {
                // Both operands are unsigned 16-bit. D = 100 and X = 7 leave the quotient 14 in X
                // and the remainder 2 in D.
                a = registers.getD();
                b = a / registers.getX();
                c = a % registers.getX();
                registers.setX(b & 0xffff);
                registers.setD(c);
                registers.setCarry(false);
            }
            registers.setZero(registers.getX() == 0);
            break;
        case 0x11: // fdiv
            cycleCounter.addCycles(12);
            // A divisor not above the dividend, zero included, cannot give a fraction below 1. The
            // quotient becomes 0xffff with V set, and C marks only the zero
            // divisor.
            if (registers.getX() <= registers.getD()) {
                registers.setCarry(registers.getX() == 0);
                registers.setX(0xffff);
                registers.setOverflow(true);
            } else {
                // Scaling by 65536 makes the quotient a 16-bit fraction: D 1 over
                // X 2 gives 0x8000.
                l = registers.getD() * 65536L;
                a = (int)(l / registers.getX());
                b = (int)(l % registers.getX());
                registers.setX(a & 0xffff);
                registers.setD(b & 0xffff);
                registers.setCarry(false);
                registers.setOverflow(false);
            }
            registers.setZero(registers.getX() == 0);
            break;
        case 0x12: //emacs
            // c is the address of a 32-bit accumulator in memory, high word first. The product of
            // the signed words pointed to by X and Y is added to it.
            c = fetchWord();
            l = CharFormat.toSignedWord(memory.readWord(registers.getX()))
                    * CharFormat.toSignedWord(memory.readWord(registers.getY()));
            l0 = (memory.readWord(c) << 16) + memory.readWord((c + 2) & 0xffff);
            // C reflects only a carry out of the low 16 bits of the addition.
            registers.setCarry((l0 & 0xffffL) + (l & 0xffff) > 0xffffL);
            l0 += l;
            // V is set when the sum falls outside the signed 32-bit range. Z and N are then taken
            // from the 32-bit result.
            registers.setOverflow(l0 > 0x7fffffffL || l0 < -0x80000000L);
            l0 &= ~0L;
            registers.setZero(l0 == 0);
            registers.setNegative((l0 & 0x80000000L) != 0);
            // The high word of the result goes to c and the low word to c + 2, matching the order
            // in which they were read.
            memory.writeWord(c, ((int) l0 >> 16) & 0xffff);
            memory.writeWord((c + 2) & 0xffff, ((int) l0 & 0xffff));
            cycleCounter.addCycles(13);
            break;
        case 0x13: //emuls
            cycleCounter.addCycles(3);
            // This is a signed product: -1 * 1 gives 0xffff in both halves with N
            // set.
            l = CharFormat.toSignedWord(registers.getY()) 
                    * CharFormat.toSignedWord(registers.getD());
            registers.setY((int)(l >> 16) & 0xffff);
            registers.setD((int)(l & 0xffff));
            registers.setNegative(l < 0);
            registers.setZero(l == 0);
            // C takes bit 15 of the product, which is the top bit of the half left in D.
            registers.setCarry((l & 0x8000) != 0);
            break;
        case 0x14: //edivs
            cycleCounter.addCycles(12);
            if (registers.getX() == 0) {
                // A zero divisor only sets C. Y, D, N, Z and V are left as they were.
                registers.setCarry(true);
            } else {
                // Y is the high word and D the low word of the dividend. Bit 31 is then copied
                // into the upper 32 bits of the long, so the long holds the signed value.
                l = registers.getY();
                l = (l << 16) + registers.getD();
                if ((l & 0x80000000) != 0)
                    l |= 0xffffffff00000000L;
                a = CharFormat.toSignedWord(registers.getX());
                // Java truncates toward zero, and the remainder takes the sign of the dividend.
                // -10 divided by 3 gives Y = 0xfffd (-3) and D = 0xffff (-1).
                b = (int) (l / a);
                c = (int) (l % a);
                registers.setY(b & 0xffff);
                registers.setD(c & 0xffff);
                registers.setNegative((b & 0x8000) != 0);
                registers.setZero(b == 0);
                registers.setOverflow(b > 0x7fff || b < -0x8000);
                registers.setCarry(false);
            }
            break;
        case 0x15: //idivs
            cycleCounter.addCycles(12);
            registers.setOverflow(false);
            if (registers.getX() == 0) {
                registers.setCarry(true);
            } else {
                // Both operands are signed here. D = 0xfff9 (-7) over X = 2 gives X = 0xfffd and D
                // = 0xffff, with N set.
                a = CharFormat.toSignedWord(registers.getD());
                b = CharFormat.toSignedWord(registers.getX());
                c = a / b;
                d = a % b;
                registers.setX(c & 0xffff);
                registers.setD(d & 0xffff);
                registers.setCarry(false);
                registers.setZero(registers.getX() == 0);
                registers.setOverflow(c < -0x8000 || c > 0x7fff);
                registers.setNegative((c & 0x8000) != 0);
            }
            break;
        case 0x16: //sba
            registers.setA(subtractByte(registers.getA(),
                    registers.getB()));
            cycleCounter.addCycles(2);
            break;
        case 0x17: //cba
            // The result is discarded and only the flags from A - B remain, just as sba would set
            // them.
            subtractByte(registers.getA(), registers.getB());
            cycleCounter.addCycles(2);
            break;
        case 0x18: //maxa
            b = effectiveAddress(extraCyclesRead);
            c = memory.readByte(b);
            // Flags come from A minus the operand before the larger value is kept, so
            // they describe the original comparison.
            subtractByte(registers.getA(), c);
            // The comparison uses the values as stored in 0..255, so 0x80 counts as larger than
            // 0x7f even though the flags describe a signed subtraction.
            registers.setA(Math.max(registers.getA(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x19: //mina
            b = effectiveAddress(extraCyclesRead);
            c = memory.readByte(b);
            subtractByte(registers.getA(), c);
            registers.setA(Math.min(registers.getA(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x1a: //emaxd
            b = effectiveAddress(extraCyclesRead);
            c = memory.readWord(b);
            subtractWord(registers.getD(), c);
            registers.setD(Math.max(registers.getD(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x1b: //emind
            b = effectiveAddress(extraCyclesRead);
            c = memory.readWord(b);
            subtractWord(registers.getD(), c);
            registers.setD(Math.min(registers.getD(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x1c: //maxm
            b = effectiveAddress(extraCyclesModify);
            c = memory.readByte(b);
            subtractByte(registers.getA(), c);
            // The larger value is written back to the operand's location. A is not changed by this
            // form.
            memory.writeByte(b, Math.max(registers.getA(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x1d: //minm
            b = effectiveAddress(extraCyclesModify);
            c = memory.readByte(b);
            subtractByte(registers.getA(), c);
            memory.writeByte(b, Math.min(registers.getA(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x1e: //emaxm
            b = effectiveAddress(extraCyclesModify);
            c = memory.readWord(b);
            subtractWord(registers.getD(), c);
            // This is the word form of maxm. D is compared with the word at b, and the larger one
            // is written to memory.
            memory.writeWord(b, Math.max(registers.getD(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x1f: //eminm
            b = effectiveAddress(extraCyclesModify);
            c = memory.readWord(b);
            subtractWord(registers.getD(), c);
            memory.writeWord(b, Math.min(registers.getD(), c));
            cycleCounter.addCycles(4);
            break;
        case 0x20: //bra
            branchLong(true);
            break;
        case 0x21: //brn
            branchLong(false);
            break;
        case 0x22: //bhi
            // The unsigned conditions bhi, bls, bhs and blo test only C and Z. The signed ones
            // below combine N and V.
            branchLong(!registers.isCarry() && !registers.isZero());
            break;
        case 0x23: //bls
            branchLong(registers.isCarry() || registers.isZero());
            break;
        case 0x24: //bhs
            branchLong(!registers.isCarry());
            break;
        case 0x25: //blo
            branchLong(registers.isCarry());
            break;
        case 0x26: //bne
            branchLong(!registers.isZero());
            break;
        case 0x27: //beq
            branchLong(registers.isZero());
            break;
        case 0x28: //bvc
            branchLong(!registers.isOverflow());
            break;
        case 0x29: //bvs
            branchLong(registers.isOverflow());
            break;
        case 0x2a: //bpl
            branchLong(!registers.isNegative());
            break;
        case 0x2b: //bmi
            branchLong(registers.isNegative());
            break;
        case 0x2c: //bge
            // isNegative() ^ !isOverflow() is true when the two flags are equal. The blt
            // test below is true when they differ.
            branchLong(registers.isNegative() ^ !registers.isOverflow());
            break;
        case 0x2d: //blt
            branchLong(registers.isNegative() ^ registers.isOverflow());
            break;
        case 0x2e: //bgt
            // Greater-than needs Z clear and N equal to V. With N and V both set and Z clear, the
            // branch is taken.
            branchLong(!registers.isZero()
                    && !(registers.isNegative() ^ registers.isOverflow())
            );
            break;
        case 0x2f: //ble
            branchLong(registers.isZero()
                    || registers.isNegative() ^ registers.isOverflow());
            break;
        case 0x3a: //rev
            executeRev();
            break;
        case 0x3b: //revw
            executeRevw();
            break;
        case 0x3c: //wav
            executeWav(true);
            break;
        case 0x3d: //tbl
            b = indexedAddress();
            c = memory.readByte(b);
            d = memory.readByte((b + 1) & 0xffff);
            // B is the fraction in c + B * (d - c) / 256. With c 0x10, d 0x30
            // and B 0x80 the result is 0x20. Java division truncates toward zero, so when
            // d is below c the step rounds toward c.
            a = (c + (registers.getB() * (d - c)) / 256) & 0xff;
            registers.setA(a);
            registers.setNegative((a & 0x80) != 0);
            registers.setZero(a == 0);
            cycleCounter.addCycles(6);
            break;
        case 0x3e: //stop
            // With isStopDisable() set, STOP costs 2 cycles and does nothing else.
            if (registers.isStopDisable()) {
                cycleCounter.addCycles(2);
            } else {
                executeStop();
                // Returning true makes step return before its interrupt check; resumeFromStop
                // handles the wake-up.
                return true;
            }
            break;
        case 0x3f: //etbl
            b = indexedAddress();
            // This is the word form of tbl. It reads two words two bytes apart. With endpoints
            // 0x1000 and 0x2000 and B = 0x40, D becomes 0x1000 + 0x40 * 0x1000 / 256 = 0x1400.
            c = memory.readWord(b);
            d = memory.readWord((b + 2) & 0xffff);
            a = (c + (registers.getB() * (d - c)) / 256) & 0xffff;
            registers.setD(a);
            registers.setNegative((a & 0x8000) != 0);
            registers.setZero(a == 0);
            cycleCounter.addCycles(10);
            break;
        default:
            // An unrecognised page-2 opcode raises the 0xfff8 line, which throwUninitializedVector
            // names the unimplemented instruction trap. The interrupt check at the end of step
            // then takes it.
            interrupts.setLine(0xfff8, true);
            cycleCounter.addCycles(2);
        }
    
        // Every case except an executed STOP reaches here, so step goes on to its interrupt check.
        return false;
    }

    /**
     * Reloads the prefetch queue at the current PC; fails when that
     * memory cannot be read.
     */
    public void restartAtProgramCounter() throws MemoryAccessException {
        int addr = registers.getPc();
        
        // The window starts at the even address at or below PC. PC 0x4001 gives base 0x4000, and
        // fetchByte then reads index 1.
        prefetchBase = addr & 0xfffe;
        // peek reports an unreadable location with null. That is tested below before any byte is
        // stored.
        Integer b0 = memory.peek(prefetchBase);
        Integer b1 = memory.peek(prefetchBase + 1);
        // The sleep state is cleared before the readability checks. A failed reload therefore
        // still leaves the CPU marked running.
        setSleepState(STATE_RUNNING);
        if (b0 == null || b1 == null)
            throw new MemoryAccessException(
                    "PC cannot be set to this location, "
                            + CharFormat.formatWord(addr));
        prefetchBuffer[0] = b0;
        prefetchBuffer[1] = b1;
        // The base is even and at most 0xfffe, so base + 1 cannot pass 0xffff. Only the second
        // word's addresses need masking, and they wrap to 0x0000 at the top.
        b0 = memory.peek((prefetchBase + 2) & 0xffff);
        b1 = memory.peek((prefetchBase + 3) & 0xffff);
        if (b0 == null || b1 == null)
            throw new MemoryAccessException(
                    "PC cannot be set to this location in simulator, "
                            + CharFormat.formatWord(addr));
        prefetchBuffer[2] = b0;
        prefetchBuffer[3] = b1;
    }

    /**
     * Only the base is invalidated here, and the window is not loaded. The first step afterwards
     * reloads it in fillPrefetchQueue.
     */
    public void reset() throws MemoryAccessException {
        prefetchBase = -1;
        // PC is taken from the word at 0xfffe, which throwUninitializedVector names the reset
        // vector.
        registers.setPc(memory.readWord(0xfffe));
        sleepState = STATE_RUNNING;
    }

    /**
     * Walks the byte rule list at X; can be interrupted and resumed.
     */
    private void executeRev() throws MemoryAccessException {
        int a = 0, b, c, entry;
        // The first entry is read before the loop. X always points just past the most recently
        // read entry byte.
        b = memory.readByte(registers.getX());
        registers.setX((registers.getX() + 1) & 0xffff);
        cycleCounter.addCycles(3);
        while (true) {
            entry = b;
            // Bytes below 254 are offsets from Y. 254 flips the phase kept in
            // V, and 255 ends the list. For both, a keeps the value from the last
            // offset.
            if (b < 254)
                a = memory.readByte((b + registers.getY()) & 0xffff);
            cycleCounter.addCycle();
            // A pending interrupt suspends the loop. Two is taken off PC so that it points back at
            // the two-byte opcode, and X goes back one so that it points at the current entry
            // again. A and V still hold the partial state, so executing REV again resumes here.
            if (interrupts.getNextVector() != 0) {
                registers.setPc((registers.getPc() - 2) & 0xffff);
                registers.setX((registers.getX() - 1) & 0xffff);
                cycleCounter.addCycles(2);
                // This returns to step, which stacks PC and the registers and takes the interrupt.
                return;
            }
            if (b == 254) {
                // Leaving the true phase resets A to 255, so the following false-phase
                // bytes take their minimum from the top.
                if (registers.isOverflow())
                    registers.setA(255);
                registers.setOverflow(!registers.isOverflow());
            }
            // After the 255 terminator, no further byte is read, so X ends one past it.
            if (b != 255) {
                b = memory.readByte(registers.getX());
                registers.setX( (registers.getX() + 1) & 0xffff);
            }
            // In the true phase, the location is raised to A when it is lower. In the
            // false phase, A is lowered to the location's value.
            if (registers.isOverflow()) {
                if ((entry != 0xfe) && (entry != 0xff)) {
                    c = registers.getA();
                    if (c > a)
                        memory.writeByte((entry + registers.getY()) & 0xffff,
                                registers.getA());
                }
            } else if (entry != 0xfe && a < registers.getA())
                registers.setA(a);
            // Each entry costs two cycles on top of the cycle charged when it was read.
            cycleCounter.addCycles(2);
            if (entry == 255) {
                break;
            }
        }
        // This final cycle is charged once, when the 255 entry ends the list.
        cycleCounter.addCycle();
    }

    /**
     * Walks the word rule list at X; can be interrupted and resumed.
     */
    private void executeRevw() throws MemoryAccessException {
        int m = 0, n = 0, b, c = 0, weightAddress, entry;
        // The entries are 16-bit addresses: 0xfffe separates phases and 0xffff ends the list. X
        // advances by 2 per entry.
        b = memory.readWord(registers.getX());
        registers.setX((registers.getX() + 2) & 0xffff);
        // weightAddress sits one below the weight pointer read through Y. It is pre-incremented
        // at each separator entered from the false phase, so the first such separator uses the
        // byte at the pointer itself.
        weightAddress = (registers.getY() - 1) & 0xffff;
        cycleCounter.addCycles(3);
        while (true) {
            entry = b;
            // For an ordinary entry, m is the byte stored at that address.
            if (b < 0xfffe)
                m = memory.readByte(b);
            else if (b == 0xfffe) {
                // A separator reached in the false phase moves to the next weight. The weight byte
                // is read only when C is set.
                if (!registers.isOverflow()) {
                    weightAddress = (weightAddress + 1) & 0xffff;
                    if (registers.isCarry())
                        n = memory.readByte(weightAddress);
                } else {
                    // A separator reached in the true phase resets A and m to 255, so the
                    // following false-phase entries start their minimum from the top.
                    registers.setA(255);
                    m = 255;
                }
                registers.setOverflow(!registers.isOverflow());
            }
            cycleCounter.addCycle();
            // An interrupt suspends the loop. PC goes back over the two opcode bytes and X back
            // over the current entry, so REVW restarts on the same entry.
            if (interrupts.getNextVector() != 0) {
                registers.setPc(
                        (registers.getPc() - 2) & 0xffff);
                registers.setX(
                        (registers.getX() - 2) & 0xffff);
                // If this separator incremented weightAddress, that increment is undone.
                // weightAddress + 1 is stored because the next entry starts weightAddress one
                // below the stored value.
                if (b == 0xfffe && registers.isOverflow())
                    weightAddress--;
                registers.setY((weightAddress + 1) & 0xffff);
                cycleCounter.addCycles(4);
                return;
            }
            // The 0xffff terminator is not followed by a read, so X ends just past it.
            if (b != 0xffff) {
                b = memory.readWord(registers.getX());
                registers.setX(
                        (registers.getX() + 2) & 0xffff);
            }
            // After a separator entered from the false phase with C set, D receives
            // A times (1 + weight). A weight of 3 with A 0x40 gives 0x100.
            if (entry == 0xfffe && registers.isOverflow() && registers.isCarry()) {
                registers.setD((1 + n) * registers.getA());
                cycleCounter.addCycles(4);
            } else if (entry < 0xfffe && registers.isOverflow()) {
                c = registers.getA();
                if (c > m)
                    memory.writeByte(entry, registers.getA());
                cycleCounter.addCycles(2);
            } else {
                // The remaining cases include the false-phase entries. There, A is lowered to the
                // smallest byte seen, as in rev.
                if (m < registers.getA())
                    registers.setA(m);
                cycleCounter.addCycles(2);
            }
            if (entry == 0xffff) {
                break;
            }
        }
        // With C set, the advanced weight pointer is written back when the list ends.
        if (registers.isCarry())
            registers.setY((weightAddress + 1) & 0xffff);
        // This final cycle is charged once, when the list ends.
        cycleCounter.addCycle();
    }

    /**
     * This must run before any other public method, because each of them reads at least one of the
     * fields it sets.
     */
    public void attach(Cpu sim) {
        simulator = sim;
        cycleCounter = sim.getClockTimer();
        interrupts = sim.getInterrupts();
        memory = sim.getBus();
        registers = sim.getRegisters();
    }

    /**
     * This is the only writer of sleepState apart from reset, which sets it directly.
     */
    private void setSleepState(int state) {
        sleepState = state;
    }

    /**
     * Leaves the stopped state on reset, XIRQ or a pending interrupt.
     */
    private void resumeFromStop() throws MemoryAccessException, IllegalOpcodeException {
        int a, b;
        
        // 0 means no interrupt is pending. Otherwise the value is a vector address.
        a = interrupts.getNextVector();
        // A reset vector resets the simulator and loads PC from 0xfffe. There is no return here,
        // so control continues into the checks below.
        if (a == 0xfffe) {
            setSleepState(STATE_RUNNING);
            getSimulator().reset();
            b = memory.readWord(a);
            registers.setPc(b);
            fillPrefetchQueue();
            cycleCounter.addCycles(5);
            if (b == 0)
                throwUninitializedVector(a);
        }
        // When XIRQ arrives with isXMask() set, its vector is not taken. Adding 9 drops the
        // frame that STOP stacked, and execution continues after the STOP.
        if ((interrupts.isLineSet(0xfff4) != false)
                && (registers.isXMask())) {
            setSleepState(STATE_RUNNING);
            registers.setSp((registers.getSp() + 9) & 0xffff);
            fillPrefetchQueue();
            cycleCounter.addCycles(2);
            return;
        }
        // For any other pending vector, STOP has already stacked the frame, so the routine only
        // sets I, clears the IRQ or XIRQ source and jumps through the vector. XIRQ also sets the X
        // mask.
        if (a != 0) {
            setSleepState(STATE_RUNNING);
            registers.setInterruptMask(true);
            if (a == 0xfff2)
                interrupts.setIrq(false);
            else if (a == 0xfff4) {
                interrupts.setLine(0xfff4, false);
                registers.setXMask(true);
            }
            b = memory.readWord(a);
            registers.setPc(b);
            fillPrefetchQueue();
            cycleCounter.addCycles(5);
            // PC is set before this test, so a zero vector is reported after the jump has already
            // been made.
            if (b == 0)
                throwUninitializedVector(a);
        }
    }

    /**
     * The offset is relative to the address after its own byte. This helper adds no cycles, so
     * each caller charges its own cost.
     */
    private void takeRelativeBranch() throws MemoryAccessException {
        int offset = CharFormat.toSignedByte(fetchByte());
        registers.setPc((offset + registers.getPc()) & 0xffff);
        fillPrefetchQueue();
    }

    /**
     * Leaves the waiting state when an interrupt is pending.
     */
    private void resumeFromWait() throws MemoryAccessException, IllegalOpcodeException {
        int a, b;
        
        // While nothing is pending, each step lands here, charges one cycle and leaves the CPU
        // waiting.
        a = interrupts.getNextVector();
        if (a != 0) {
            setSleepState(STATE_RUNNING);
            // Vectors from 0xfffa up are the resets named in throwUninitializedVector. They reset
            // the simulator instead of using the frame WAI stacked.
            if (a >= 0xfffa) {
                getSimulator().reset();
                b = memory.readWord(a);
                registers.setPc(b);
                fillPrefetchQueue();
                cycleCounter.addCycles(5);
                if (b == 0)
                    throwUninitializedVector(a);
                return;
            }
            registers.setInterruptMask(true);
            if (a == 0xfff2)
                interrupts.setIrq(false);
            else if (a == 0xfff4) {
                interrupts.setLine(0xfff4, false);
                registers.setXMask(true);
            }
            b = memory.readWord(a);
            registers.setPc(b);
            fillPrefetchQueue();
            cycleCounter.addCycles(5);
            if (b == 0)
                throwUninitializedVector(a);
        } else
            cycleCounter.addCycle();
    }

    /**
     * Checks if PC is outside of prefetch
     * queue and if so refills the queue. For efficiency, we check
     * for a 1 word advance and advance the queue partially.
     */
    private void fillPrefetchQueue() throws MemoryAccessException {
        int pc, a;

        pc = registers.getPc();
        // PC inside the first word of the window means nothing needs loading.
        if (pc < prefetchBase || pc > prefetchBase + 1) {
            // PC in the second word slides the window forward one word, so only one new word is
            // read. Any other PC reloads both words at PC rounded down to even.
            if (pc < prefetchBase + 2 || pc > prefetchBase + 3) {
                prefetchBase = pc & 0xfffe;
                a = memory.readWord((prefetchBase));
                // The high byte of each word goes to the lower slot, which matches fetchWord
                // taking the first fetched byte as the high byte.
                prefetchBuffer[0] = a >> 8;
                prefetchBuffer[1] = a & 0xff;
                a = memory.readWord((prefetchBase + 2) & 0xffff);
                prefetchBuffer[2] = a >> 8;
                prefetchBuffer[3] = a & 0xff;
            } else {
                // With base 0x4000 and PC 0x4002, the window becomes 0x4002 to 0x4005. Only the
                // word at 0x4004 is read.
                prefetchBuffer[0] = prefetchBuffer[2];
                prefetchBuffer[1] = prefetchBuffer[3];
                prefetchBase = (prefetchBase + 2) & 0xffff;
                a = memory.readWord((prefetchBase + 2) & 0xffff);
                prefetchBuffer[2] = a >> 8;
                prefetchBuffer[3] = a & 0xff;
            }
        }
    }

    private int fetchByte() throws MemoryAccessException {
        // This routine checks the prefetch buffer for the byte.
        // Since a word is 2 bytes, it's possible to advance the
        // buffer one or two bytes at a time. In order to avoid
        // having to frequently reload the buffer, we access the
        // next word (possibly invalid) while one of bytes in
        // buffer is in use. This may cause a memory access
        // exception.
        //
        int a, pc = registers.getPc();
        // PC moves past the byte before it is returned. The + binds before the &, so 0xffff wraps
        // to 0.
        registers.setPc(pc + 1 & 0xffff);
        // This assumes PC lies within the four-byte window, which fillPrefetchQueue ensures at the
        // start of step and after each jump. Indices 0 and 1 are read directly.
        if (pc <= prefetchBase + 1) {
            return prefetchBuffer[pc - prefetchBase];
        } else {
            // PC is in the second word, so the window slides by one word. With base 0x4000 and PC
            // 0x4003, the new base is 0x4002 and the byte comes from index 1.
            prefetchBuffer[0] = prefetchBuffer[2];
            prefetchBuffer[1] = prefetchBuffer[3];
            prefetchBase = (prefetchBase + 2) & 0xffff;
            a = memory.readWord((prefetchBase + 2) & 0xffff);
            prefetchBuffer[2] = a >> 8;
            prefetchBuffer[3] = a & 0xff;
            return prefetchBuffer[pc - prefetchBase];
        }
    }

    private int fetchWord() throws MemoryAccessException {
        // Java evaluates the left operand first, so the first byte in the stream becomes the high
        // byte.
        return (fetchByte() << 8) + fetchByte();
    }

    public Cpu getSimulator() {
        return simulator;
    }

    public int getSleepState() {
        return sleepState;
    }

    /**
     * Decodes an indexed post byte and returns the effective address,
     * adding the mode's extra cycles from extraCycles.
     */
    private int effectiveAddress(int[] extraCycles) 
            throws MemoryAccessException {
        int mode;

        // Three post-byte families exist: top bits 111 for extended and accumulator offsets, bit 5
        // clear for a 5-bit constant offset, and bit 5 set otherwise for auto increment and
        // decrement.
        mode = fetchByte();
        // Within 111, bit 2 clear means a constant offset in extension bytes, and bit 2 set means
        // an accumulator offset.
        if ((mode & 0xe0) == 0xe0) {
            int a;
            if ((mode & 4) == 0) {
                switch (mode & 3) {
                case 0:
                    // This is the positive 9-bit form: one extension byte, 0 to 255.
                    a = fetchByte();
                    cycleCounter.addCycles(extraCycles[1]);
                    break;
                case 1:
                    // This is the negative 9-bit form. A byte of 0xfe gives 0xfffe, which acts as
                    // -2 once the sum is masked.
                    a = fetchByte() + 0xff00;
                    cycleCounter.addCycles(extraCycles[1]);
                    break;
                case 2:
                    a = fetchWord();
                    cycleCounter.addCycles(extraCycles[2]);
                    break;
                default:
                    a = fetchWord();
                    cycleCounter.addCycles(extraCycles[3]);
                    break;
                }
                // Bits 3 and 4 choose X, Y, SP or PC as the base. The PC used is already past
                // every extension byte.
                switch ((mode >> 3) & 3) {
                case 0:
                    a += registers.getX();
                    break;
                case 1:
                    a += registers.getY();
                    break;
                case 2:
                    a += registers.getSp();
                    break;
                case 3:
                    a += registers.getPc();
                    break;
                }
                // Form 3 is indirect: the word stored at the computed address is the effective
                // address.
                if ((mode & 3) == 3)
                    return memory.readWord(a & 0xffff);
                else
                    return a & 0xffff;
            } else {
                // Codes 0 and 1 add A or B as they stand. Codes 2 and 3 add
                // D, and code 3 then reads the pointer stored at the sum.
                switch (mode & 3) {
                case 0:
                    a = registers.getA();
                    break;
                case 1:
                    a = registers.getB();
                    break;
                default:
                    a = registers.getD();
                    break;
                }
                switch ((mode >> 3) & 3) {
                case 0:
                    a += registers.getX();
                    break;
                case 1:
                    a += registers.getY();
                    break;
                case 2:
                    a += registers.getSp();
                    break;
                case 3:
                    a += registers.getPc();
                    break;
                }
                if ((mode & 3) == 3) {
                    cycleCounter.addCycles(extraCycles[3]);
                    return memory.readWord(a & 0xffff);
                } else
                    return a & 0xffff;
            }
        } else if ((mode & 0x20) == 0) {
            // This is the 5-bit offset form: bits 0 to 4 hold the offset, bit 4 is its sign, and
            // bits 6 and 7 choose the base. Post byte 0x42 gives Y + 2, and 0x1f gives X - 1.
            int a;

            a = mode & 31;
            if ((a & 16) != 0)
                a = mode | 0xffe0;
            switch (mode >> 6) {
            case 0:
                a += registers.getX();
                break;
            case 1:
                a += registers.getY();
                break;
            case 2:
                a += registers.getSp();
                break;
            case 3:
                a += registers.getPc();
                break;
            }
            return a & 0xffff;
        } else {
            // auto increment / decrement: pre form returns the new value,
            // post form the old one
            int a, b = 0, delta = mode & 15;
            // The low nibble gives the step. Values 0 to 7 mean +1 to +8, and 8 to 15 are
            // sign-extended to -8 to -1, so 0x2f decrements X by one.
            if ((delta & 8) == 8)
                delta = mode | 0xfff0;
            else
                ++delta;
            switch (mode >> 6) {
            case 0:
                b = registers.getX();
                a = (delta + b) & 0xffff;
                registers.setX(a);
                break;
            case 1:
                b = registers.getY();
                a = (delta + b) & 0xffff;
                registers.setY(a);
                break;
            case 2:
                b = registers.getSp();
                a = (delta + b) & 0xffff;
                registers.setSp(a);
                break;
            case 3:
                a = (delta + b) & 0xffff;
                break;
            default:
                a = 0;
            }
            // Bit 4 set selects the post form, which returns the old value b. Otherwise the
            // updated value a is returned.
            return (mode & 0x10) == 0 ? a : b;
        }
    }

    /**
     * Like effectiveAddress, with a page byte in bits 16 and up.
     */
    private int effectiveAddressLong(int[] extraCycles) 
            throws MemoryAccessException {
        int mode;
        mode = fetchByte();
        if ((mode & 0xe0) == 0xe0) {
            int a;
            if ((mode & 4) == 0) {
                switch (mode & 3) {
                case 0:
                    a = fetchByte();
                    cycleCounter.addCycles(extraCycles[1]);
                    break;
                case 1:
                    a = fetchByte() + 0xff00;
                    cycleCounter.addCycles(extraCycles[1]);
                    break;
                case 2:
                    a = fetchWord();
                    cycleCounter.addCycles(extraCycles[2]);
                    break;
                default:
                    a = fetchWord();
                    cycleCounter.addCycles(extraCycles[3]);
                    break;
                }
                switch ((mode >> 3) & 3) {
                case 0:
                    a += registers.getX();
                    break;
                case 1:
                    a += registers.getY();
                    break;
                case 2:
                    a += registers.getSp();
                    break;
                case 3:
                    a += registers.getPc();
                    break;
                }
                // In the indirect forms, the pointed-to location holds three bytes: a 16-bit
                // address and then a page byte at a + 2, which lands in bits 16 to 23.
                if ((mode & 3) == 3)
                    return memory.readWord(a & 0xffff)
                            + (memory.readByte((a + 2) & 0xffff) << 16);
                else
                    return (a & 0xffff) + (fetchByte() << 16);
            } else {
                switch (mode & 3) {
                case 0:
                    a = registers.getA();
                    break;
                case 1:
                    a = registers.getB();
                    break;
                default:
                    a = registers.getD();
                    break;
                }
                switch ((mode >> 3) & 3) {
                case 0:
                    a += registers.getX();
                    break;
                case 1:
                    a += registers.getY();
                    break;
                case 2:
                    a += registers.getSp();
                    break;
                case 3:
                    a += registers.getPc();
                    break;
                }
                if ((mode & 3) == 3) {
                    cycleCounter.addCycles(extraCycles[3]);
                    return memory.readWord(a & 0xffff)
                            + (memory.readByte((a + 2) & 0xffff) << 16);
                } else
                    return (a & 0xffff) + (fetchByte() << 16);
            }
        } else if ((mode & 0x20) == 0) {
            int a;

            a = mode & 31;
            if ((a & 16) != 0)
                a = mode | 0xffe0;
            switch (mode >> 6) {
            case 0:
                a += registers.getX();
                break;
            case 1:
                a += registers.getY();
                break;
            case 2:
                a += registers.getSp();
                break;
            case 3:
                a += registers.getPc();
                break;
            }
            // The 5-bit offset form also reads its page byte after the post byte.
            return (a & 0xffff) + (fetchByte() << 16);
        } else {
            int a, b = 0, delta = mode & 15;
            if ((delta & 8) == 8)
                delta = mode | 0xfff0;
            else
                ++delta;
            switch (mode >> 6) {
            case 0:
                b = registers.getX();
                a = (delta + b) & 0xffff;
                registers.setX(a);
                break;
            case 1:
                b = registers.getY();
                a = (delta + b) & 0xffff;
                registers.setY(a);
                break;
            case 2:
                b = registers.getSp();
                a = (delta + b) & 0xffff;
                registers.setSp(a);
                break;
            case 3:
                a = (delta + b) & 0xffff;
                break;
            default:
                a = 0;
            }
            // The auto increment and decrement forms finish by reading a page byte too.
            return ((mode & 0x10) == 0 ? a : b) + (fetchByte() << 16);
        }
    }

    /**
     * Like effectiveAddress, but indirect modes are rejected.
     * 
     * @throws IllegalOpcodeException
     *             if indirect addressing is requested
     */
    private int effectiveAddressNoIndirect(int[] extraCycles)
            throws MemoryAccessException, IllegalOpcodeException {
        int mode;
        mode = fetchByte();
        if ((mode & 0xe0) == 0xe0) {
            int a;
            if ((mode & 4) == 0) {
                // Indirect forms are rejected before any extension byte is fetched, so PC stops
                // just past the post byte when this throws.
                if ((mode & 3) == 3)
                    throw new IllegalOpcodeException(
                            "Indirect addressing not allowed here");
                switch (mode & 3) {
                case 0:
                    a = fetchByte();
                    cycleCounter.addCycles(extraCycles[1]);
                    break;
                case 1:
                    a = fetchByte() + 0xff00;
                    cycleCounter.addCycles(extraCycles[1]);
                    break;
                // Only form 2, the 16-bit offset, can reach this default, because form 3 was
                // rejected above.
                default:
                    a = fetchWord();
                    cycleCounter.addCycles(extraCycles[2]);
                    break;
                }
                switch ((mode >> 3) & 3) {
                case 0:
                    a += registers.getX();
                    break;
                case 1:
                    a += registers.getY();
                    break;
                case 2:
                    a += registers.getSp();
                    break;
                case 3:
                    a += registers.getPc();
                    break;
                }
                return a & 0xffff;
            } else {
                // The indirect D-offset form is refused here as well.
                if ((mode & 3) == 3)
                    throw new IllegalOpcodeException(
                            "Indirect addressing not allowed here");
                switch (mode & 3) {
                case 0:
                    a = registers.getA();
                    break;
                case 1:
                    a = registers.getB();
                    break;
                default:
                    a = registers.getD();
                    break;
                }
                switch ((mode >> 3) & 3) {
                case 0:
                    a += registers.getX();
                    break;
                case 1:
                    a += registers.getY();
                    break;
                case 2:
                    a += registers.getSp();
                    break;
                case 3:
                    a += registers.getPc();
                    break;
                }
                return a & 0xffff;
            }
        } else if ((mode & 0x20) == 0) {
            int a;

            a = mode & 31;
            if ((a & 16) != 0)
                a = mode | 0xffe0;
            switch (mode >> 6) {
            case 0:
                a += registers.getX();
                break;
            case 1:
                a += registers.getY();
                break;
            case 2:
                a += registers.getSp();
                break;
            case 3:
                a += registers.getPc();
                break;
            }
            return a & 0xffff;
        } else {
            int a, b = 0, delta = mode & 15;
            if ((delta & 8) == 8)
                delta = mode | 0xfff0;
            else
                ++delta;
            switch (mode >> 6) {
            case 0:
                b = registers.getX();
                a = (delta + b) & 0xffff;
                registers.setX(a);
                break;
            case 1:
                b = registers.getY();
                a = (delta + b) & 0xffff;
                registers.setY(a);
                break;
            case 2:
                b = registers.getSp();
                a = (delta + b) & 0xffff;
                registers.setSp(a);
                break;
            case 3:
                a = (delta + b) & 0xffff;
                break;
            default:
                a = 0;
            }
            return (mode & 0x10) == 0 ? a : b;
        }
    }

    /**
     * Indexed address without extension bytes.
     * 
     * @throws IllegalOpcodeException
     *             if the post byte needs extension bytes or indirection
     */
    private int indexedAddress() throws MemoryAccessException, IllegalOpcodeException {
        int mode;
        mode = fetchByte();
        if ((mode & 0xe0) == 0xe0) {
            int a;
            if ((mode & 4) == 0) {
                // Forms with extension bytes are refused, because the move instructions need the
                // post byte alone to locate each operand.
                throw new IllegalOpcodeException(
                        "Invalid Index Mode in previous byte");
            }
            switch (mode & 3) {
            case 0:
                a = registers.getA();
                break;
            case 1:
                a = registers.getB();
                break;
            default:
                a = registers.getD();
                break;
            }
            switch ((mode >> 3) & 3) {
            case 0:
                a += registers.getX();
                break;
            case 1:
                a += registers.getY();
                break;
            case 2:
                a += registers.getSp();
                break;
            case 3:
                a += registers.getPc();
                break;
            }
            // The indirect D-offset form is detected only after the sum is built, and nothing has
            // been written by that point.
            if ((mode & 3) == 3)
                throw new IllegalOpcodeException(
                        "Invalid Index Mode in previous byte");
            return a & 0xffff;
        } else if ((mode & 0x20) == 0) {
            int a;

            a = mode & 31;
            if ((a & 16) != 0)
                a = mode | 0xffe0;
            switch (mode >> 6) {
            case 0:
                a += registers.getX();
                break;
            case 1:
                a += registers.getY();
                break;
            case 2:
                a += registers.getSp();
                break;
            case 3:
                a += registers.getPc();
                break;
            }
            return a & 0xffff;
        } else {
            int a, b = 0, delta = mode & 15;
            if ((delta & 8) == 8)
                delta = mode | 0xfff0;
            else
                ++delta;
            switch (mode >> 6) {
            case 0:
                b = registers.getX();
                a = (delta + b) & 0xffff;
                registers.setX(a);
                break;
            case 1:
                b = registers.getY();
                a = (delta + b) & 0xffff;
                registers.setY(a);
                break;
            case 2:
                b = registers.getSp();
                a = (delta + b) & 0xffff;
                registers.setSp(a);
                break;
            case 3:
                a = (delta + b) & 0xffff;
                break;
            default:
                a = 0;
            }
            return (mode & 0x10) == 0 ? a : b;
        }
    }

    /**
     * Similar to indexedAddress except adds offset to PC-relative
     * addresses.
     * 
     * @throws IllegalOpcodeException
     *             if the post byte needs extension bytes or indirection
     */
    private int indexedAddressWithOffset(int offset) 
            throws MemoryAccessException, IllegalOpcodeException {
        int mode;
        mode = fetchByte();
        if ((mode & 0xe0) == 0xe0) {
            int a;
            if ((mode & 4) == 0) {
                throw new IllegalOpcodeException(
                        "Invalid Index Mode in previous byte");
            }
            switch (mode & 3) {
            case 0:
                a = registers.getA();
                break;
            case 1:
                a = registers.getB();
                break;
            default:
                a = registers.getD();
                break;
            }
            switch ((mode >> 3) & 3) {
            case 0:
                a += registers.getX();
                break;
            case 1:
                a += registers.getY();
                break;
            case 2:
                a += registers.getSp();
                break;
            case 3:
                // The offset is added only for a PC base. It shifts the address past operand bytes
                // that the caller has not fetched yet.
                a += registers.getPc() + offset;
                break;
            }
            if ((mode & 3) == 3)
                throw new IllegalOpcodeException(
                        "Invalid Index Mode in previous byte");
            return a & 0xffff;
        } else if ((mode & 0x20) == 0) {
            int a;
            a = mode & 31;
            if ((a & 16) != 0)
                a = mode | 0xffe0;
            switch (mode >> 6) {
            case 0:
                a += registers.getX();
                break;
            case 1:
                a += registers.getY();
                break;
            case 2:
                a += registers.getSp();
                break;
            case 3:
                a += registers.getPc() + offset;
                break;
            }
            return a & 0xffff;
        } else {
            int a, b = 0, delta = mode & 15;
            if ((delta & 8) == 8)
                delta = mode | 0xfff0;
            else
                ++delta;
            switch (mode >> 6) {
            case 0:
                b = registers.getX();
                a = (delta + b) & 0xffff;
                registers.setX(a);
                break;
            case 1:
                b = registers.getY();
                a = (delta + b) & 0xffff;
                registers.setY(a);
                break;
            case 2:
                b = registers.getSp();
                a = (delta + b) & 0xffff;
                registers.setSp(a);
                break;
            case 3:
                a = (delta + b) & 0xffff;
                break;
            default:
                a = 0;
            }
            return (mode & 0x10) == 0 ? a : b;
        }
    }

    /**
     * Returns from an interrupt, restoring the registers from the stack;
     * a pending interrupt is taken at once.
     */
    private void executeRti() throws MemoryAccessException {
        int a, b;
        a = registers.getSp();
        // Pops the frame in the layout built at interrupt entry. getCcr comes from +0. The word at
        // +1 is split with its high byte to B and low byte to A, mirroring the
        // push. Then +3 is read, then +7 for PC before +5, and a finishes nine bytes above the
        // start.
        registers.setCcr(memory.readByte(a++));
        
        b = memory.readWord(a & 0xffff);
        registers.setB(b >> 8);
        registers.setA(b & 0xff);
        a += 2;
        
        registers.setX(memory.readWord(a & 0xffff));
        a += 4;
        
        registers.setPc(memory.readWord(a & 0xffff));
        a -= 2;
        
        registers.setY(memory.readWord(a & 0xffff));
        a += 4;
        
        cycleCounter.addCycles(5);
        // If another interrupt is already pending, SP is not raised. The frame just read stays on
        // the stack as the new interrupt's frame, and this costs 5 cycles.
        b = interrupts.getNextVector();
        if (b != 0) {
            if (b <= 0xfff4) {
                registers.setInterruptMask(true);
                if (b == 0xfff2)
                    interrupts.setIrq(false);
                else if (b == 0xfff4) {
                    interrupts.setLine(0xfff4, false);
                    registers.setXMask(true);
                }
            }
            registers.setPc(memory.readWord(b));
            cycleCounter.addCycles(5);
        } else {
            // With nothing pending, SP moves nine bytes up past the popped frame.
            registers.setSp(a & 0xffff);
            cycleCounter.addCycles(3);
        }
        // Both paths change PC, so the window is checked before the next fetch.
        fillPrefetchQueue();
    }

    /**
     * Weighted average over B entries at X and Y. When not starting
     * fresh, the partial sums saved on an interrupt are popped from the
     * stack first.
     */
    private void executeWav(boolean fresh) throws MemoryAccessException {
        int value = 0, weightSum = 0, weight = 0, productSumLow = 0, productSumHigh, vector;
        boolean skipFetch;
        
        if (fresh) {
            skipFetch = false;
            weightSum = 0;
            productSumLow = 0;
            productSumHigh = 0;
            cycleCounter.addCycles(3);
        } else {
            // On resume, the three words stacked on interruption are popped back: productSumHigh
            // from the lowest address, then productSumLow, then weightSum. The stack pointer is
            // then raised by 6.
            skipFetch = true;
            productSumHigh = memory.readWord(registers.getSp());
            productSumLow = memory.readWord((registers.getSp() + 2) & 0xffff);
            weightSum = memory.readWord((registers.getSp() + 4) & 0xffff);
            registers.setSp((registers.getSp() + 6) & 0xffff);
            // The pair fetched just before the interruption was never summed, and both pointers
            // had already moved past it. It is therefore read again one byte behind each pointer,
            // and skipFetch skips the fetch on this first pass so the pair is summed exactly once.
            weight = memory.readByte((registers.getY() - 1) & 0xffff);
            value = memory.readByte((registers.getX() - 1) & 0xffff);
            cycleCounter.addCycles(5);
        }
        
        do {
            if (skipFetch) {
                skipFetch = false;
            } else {
                // B counts pairs down and is decremented before the test. A count of 0 on entry
                // wraps to 0xff, so 256 pairs are summed.
                registers.setB(registers.getB() - 1 & 0xff);
                weight = memory.readByte(registers.getY());
                value = memory.readByte(registers.getX());
                registers.setX(registers.getX() + 1 & 0xffff);
                registers.setY(registers.getY() + 1 & 0xffff);
                cycleCounter.addCycles(3);
                vector = interrupts.getNextVector();
                if (vector != 0) {
                    // The partial sums go below the stack pointer, weightSum at -2, productSumLow
                    // at -4 and productSumHigh at -6. This is the reverse of the order the resume
                    // path pops them.
                    memory.writeWord(registers.getSp() - 2 & 0xffff, weightSum);
                    memory.writeWord(registers.getSp() - 4 & 0xffff, productSumLow);
                    memory.writeWord(registers.getSp() - 6 & 0xffff, productSumHigh);
                    registers.setSp(
                            registers.getSp() - 6 & 0xffff);
                    // PC is moved back by one, onto the second opcode byte. That byte is 0x3c
                    // (60), and step dispatches it as a single-byte opcode to executeWav(false),
                    // which resumes from the stacked sums.
                    registers.setPc(registers.getPc() - 1 & 0xffff);
                    cycleCounter.addCycles(3);
                    return;
                }
            }
            
            weightSum += weight;
            productSumLow += value * weight;
            // value * weight is at most 255 * 255 = 65025, and productSumLow is at most 0xffff
            // before the add. So one pass carries at most once into productSumHigh.
            if (productSumLow > 0xffff) {
                ++productSumHigh;
                productSumLow &= 0xffff;
            }
            cycleCounter.addCycles(5);
        } while (registers.getB() != 0);
        
        // productSumHigh and productSumLow together form the 32-bit sum of products, high word
        // first. weightSum is the plain sum of the bytes read through Y.
        registers.setY(productSumHigh & 0xffff);
        registers.setD(productSumLow & 0xffff);
        registers.setX(weightSum & 0xffff);
        // Z is always set when the loop completes. The other flags are not written.
        registers.setZero(true);
        cycleCounter.addCycle();
    }

    /**
     * Executes one instruction, or waits for an interrupt while stopped
     * or waiting, then takes any pending interrupt.
     * 
     * @throws MemoryAccessException
     *             if PC moves past end of simulation file
     * @throws IllegalOpcodeException
     *             on an invalid instruction or uninitialized vector
     */
    public void step() throws MemoryAccessException, IllegalOpcodeException {
        boolean outside;
        int a, b, c, d, z, slope;
        long l;

        // A waiting or stopped CPU executes nothing. The resume routine runs instead, and step
        // returns without the interrupt check at the end.
        if (getSleepState() != STATE_RUNNING) {
            if (getSleepState() == STATE_WAITING) {
                resumeFromWait();
                return;
            } else {
                resumeFromStop();
                return;
            }
        }
        // This puts PC inside the window, which fetchByte assumes. Without it, a PC changed from
        // outside could index past the buffer.
        fillPrefetchQueue();
        switch (fetchByte()) {
        case 0: // bgnd, debugger stop
            // Opcode 0 always ends the run with an exception.
            throw new IllegalOpcodeException("BGND executed");
        case 1: // mem
            // Four bytes are read through X: two points, then two slopes. A
            // outside the points gives 0. With bytes 0x20, 0x40, 0x04, 0x08 and A 0x22,
            // the left distance 2 times slope 4 gives 8, which is stored. No condition code
            // changes.
            a = registers.getY();
            b = registers.getX();
            c = memory.readWord(b);
            d = c & 255;
            c = c >> 8;
            z = memory.readWord((b + 2) & 0xffff);
            slope = z & 255;
            z = z >> 8;
            c = registers.getA() - c;
            d = d - registers.getA();
            outside = c < 0 || d < 0;
            if (outside)
                c = 0;
            else
                c *= z;
            if (outside)
                d = 0;
            else
                d *= slope;
            // The right-hand value saturates at 255 when it exceeds 255 or the right slope is 0.
            if (!((slope != 0 && d <= 255) || outside))
                d = 255;
            // When the left slope is nonzero, the smaller side wins. When it is 0, the clamped
            // right-hand value is stored, and outside values give 0.
            if ((z != 0 && c < d) || outside)
                d = c;
            // One byte is written at Y. Y then moves to the next output byte and X to the next
            // four-byte record, so repeated MEM calls walk both tables.
            memory.writeByte(a, d & 255);
            registers.setY((a + 1) & 0xffff);
            registers.setX((b + 4) & 0xffff);
            cycleCounter.addCycles(5);
            break;
        case 2: // iny
            registers.setY(setZeroFlag(
                            (registers.getY() + 1) & 0xffff));
            cycleCounter.addCycle();
            break;
        case 3: // dey
            registers.setY(setZeroFlag(
                            (registers.getY() - 1) & 0xffff));
            cycleCounter.addCycle();
            break;
        case 4: // dbeq, dbne, tbeq, tbne
            executeDecrementAndBranch();
            break;
        case 5: // jmp idx
            registers.setPc(
                    effectiveAddress(extraCyclesRead));
            cycleCounter.addCycles(3);
            fillPrefetchQueue();
            break;
        case 6: // jmp ext
            registers.setPc(
                    fetchWord());
            cycleCounter.addCycles(3);
            fillPrefetchQueue();
            break;
        case 7: // bsr
            // The pushed return address is PC + 1, the address past the offset byte that
            // takeRelativeBranch has not yet fetched.
            z = (registers.getSp() - 2) & 0xffff;
            registers.setSp(z);
            memory.writeWord(z,
                    registers.getPc() + 1);
            takeRelativeBranch();
            cycleCounter.addCycles(4);
            break;
        case 8: // inx
            registers.setX(
                    setZeroFlag((registers.getX() + 1) & 0xffff));
            cycleCounter.addCycle();
            break;
        case 9: // dex
            registers.setX(
                    setZeroFlag(
                            (registers.getX() - 1) & 0xffff));
            cycleCounter.addCycle();
            break;
        case 10: // rtc
            z = registers.getSp();
            // rtc pops a page byte and then the return address: the three-byte frame that call
            // pushes.
            memory.setBankSelect(memory.readByte(z));
            registers.setPc(memory.readWord((z + 1) & 0xffff));
            registers.setSp((z + 3) & 0xffff);
            fillPrefetchQueue();
            cycleCounter.addCycles(7);
            break;
        case 11: // rti
            executeRti();
            // rti returns at once, because executeRti already takes any pending interrupt and
            // refills the prefetch window.
            return;
        case 12: // bset idx
            z = effectiveAddressNoIndirect(extraCyclesBitChange);
            // The mask byte follows the address bytes, so it is fetched after
            // effectiveAddressNoIndirect.
            memory.writeByte(z, memory.readByte(z) | fetchByte());
            cycleCounter.addCycles(4);
            break;
        case 13: // bclr idx
            z = effectiveAddressNoIndirect(extraCyclesBitChange);
            memory.writeByte(z,
                    memory.readByte(z) & ~fetchByte());
            cycleCounter.addCycles(4);
            break;
        case 14: // brset idx
            z = effectiveAddressNoIndirect(extraCyclesBitBranch);
            // The branch is taken when every mask bit is set in memory. Memory 0xf0 with mask 0x30
            // gives 0, so it branches.
            if ((~memory.readByte(z)
                    & fetchByte()) == 0)
                takeRelativeBranch();
            else
                fetchByte();
            cycleCounter.addCycles(4);
            break;
        case 15: // brclr idx
            z = effectiveAddressNoIndirect(extraCyclesBitBranch);
            // The branch is taken when every mask bit is clear in memory.
            if ((memory.readByte(z)
                    & fetchByte()) == 0)
                takeRelativeBranch();
            else
                fetchByte();
            cycleCounter.addCycles(4);
            break;
        case 16: // andcc; clearing the I mask delays interrupts by one instruction
            b = fetchByte();
            // d ends as 1 only when isInterruptMask() was set beforehand and bit 4 (0x10) of the mask is 0,
            // that is, when this instruction clears that bit. In that case step returns before its
            // interrupt check. A mask of 0xef with I set skips the check; 0xff does not.
            d = registers.isInterruptMask() ? 1 : 0;
            c = b & 16;
            d &= c == 0 ? 1 : 0;
            registers.setCcr(b & registers.getCcr());
            cycleCounter.addCycle();
            if (d != 0)
                return;
            break;
        case 17: // ediv
            cycleCounter.addCycles(11);
            if (registers.getX() == 0) {
                registers.setCarry(true);
            } else {
                // The 32-bit dividend has Y as its high word and D as its low
                // word. A divisor of zero only sets C. 0x00010000 over 2 gives 0x8000
                // with remainder 0.
                l = registers.getY();
                l = (l << 16) + registers.getD();
                b = (int) (l / registers.getX());
                c = (int) (l % registers.getX());
                registers.setY((b & 0xffff));
                registers.setD(c);
                registers.setNegative((b & 0x8000) != 0);
                registers.setZero(b == 0);
                // V is set when the quotient exceeds 16 bits. 0x00020000 divided by 1 gives
                // 0x20000, of which Y keeps only 0x0000.
                registers.setOverflow(b > 0xffff);
                registers.setCarry(false);
            }
            break;
        case 18: // mul
            cycleCounter.addCycles(1);
            // 255 * 255 = 65025 fits in 16 bits, so no mask is needed. C takes bit 7 of
            // the product, so 0x10 * 0x08 = 0x80 sets it.
            d = registers.getA() * registers.getB();
            registers.setD(d);
            registers.setCarry((d & 0x80) != 0);
            break;
        case 19: // emul
            cycleCounter.addCycles(3);
            // The long cast keeps the unsigned product, because 0xffff * 0xffff = 0xfffe0001 would
            // overflow an int. The high word goes to setY and the low word to setD.
            l = (long) registers.getY() * registers.getD();
            registers.setY((int) (l >> 16));
            registers.setD((int) (l & 0xffff));
            // N is set from bit 31 of the unsigned product.
            registers.setNegative((l & ~0x7fffffffL) != 0);
            registers.setZero(l == 0);
            registers.setCarry((l & 0x8000) != 0);
            break;
        case 20: //orcc
            registers.setCcr(fetchByte() | registers.getCcr());
            cycleCounter.addCycle();
            break;
        case 21: //jsr idx
            // The target is computed before SP is lowered, so SP-relative modes use the SP value
            // from before the call.
            b = effectiveAddress(extraCyclesRead);
            a = (registers.getSp() - 2) & 0xffff;
            registers.setSp(a);
            memory.writeWord(a, registers.getPc());
            registers.setPc(b);
            cycleCounter.addCycles(4);
            fillPrefetchQueue();
            break;
        case 22: // jsr ext
            z = (registers.getSp() - 2) & 0xffff;
            registers.setSp(z);
            a = fetchWord();
            // PC here points past the two address bytes, so the pushed value returns to the next
            // instruction.
            memory.writeWord(z, registers.getPc());
            registers.setPc(a);
            cycleCounter.addCycles(4);
            fillPrefetchQueue();
            break;
        case 23: // jsr dir
            z = (registers.getSp() - 2) & 0xffff;
            registers.setSp(z);
            // The direct form gives a target between 0x0000 and 0x00ff.
            a = fetchByte();
            memory.writeWord(z, registers.getPc());
            registers.setPc(a);
            cycleCounter.addCycles(4);
            fillPrefetchQueue();
            break;
        case 24: //page2
            // Only an executed STOP returns true. STOP leaves the stopped state to resumeFromStop,
            // so the interrupt check is skipped.
            if (executePage2())
                return;
            break;
        case 25: //leay
            // a records PC before the post byte, so the difference shows whether any extension
            // bytes were fetched. No condition codes change.
            a = registers.getPc();
            registers.setY(
                    effectiveAddressNoIndirect(extraCyclesZero));
            // Only when the post byte alone was used, a word is read from the even address two
            // bytes below PC, and the value read is discarded.
            if (registers.getPc() - a == 1)
                memory.readWord((registers.getPc() - 2) & 0xfffe);
            cycleCounter.addCycles(2);
            break;
        case 26: //leax
            a = registers.getPc();
            registers.setX(
                    effectiveAddressNoIndirect(extraCyclesZero));
            if (registers.getPc() - a == 1)
                memory.readWord((registers.getPc() - 2) & 0xfffe);
            cycleCounter.addCycles(2);
            break;
        case 27: //leas
            a = registers.getPc();
            registers.setSp(
                    effectiveAddressNoIndirect(extraCyclesZero));
            if (registers.getPc() - a == 1)
                memory.readWord((registers.getPc() - 2) & 0xfffe);
            cycleCounter.addCycles(2);
            break;
        case 28: //bset ext
            a = fetchWord();
            // The address comes first and the mask byte after it, and the byte is written back
            // with the mask bits set.
            memory.writeByte(a, memory.readByte(a) | fetchByte());
            cycleCounter.addCycles(4);
            break;
        case 29: //bclr ext
            a = fetchWord();
            memory.writeByte(a,
                    memory.readByte(a) & ~fetchByte());
            cycleCounter.addCycles(4);
            break;
        case 30: //brset ext
            z = fetchWord();
            // This is the extended form of brset: a 16-bit address, then the mask, then the
            // offset.
            if ((~memory.readByte(z) & fetchByte() )  == 0)
                takeRelativeBranch();
            else
                fetchByte();
            cycleCounter.addCycles(5);
            break;
        case 31: //brclr ext
            z = fetchWord();
            if ((memory.readByte(z)
                    & fetchByte()) == 0)
                takeRelativeBranch();
            else
                fetchByte();
            cycleCounter.addCycles(5);
            break;
        case 32: // bra
            branchShort(true);
            break;
        case 33: // brn
            branchShort(false);
            break;
        case 34: // bhi
            // The short branches test the same conditions as the long forms in executePage2 and
            // differ only in offset size and cycle cost.
            branchShort(!registers.isCarry() && !registers.isZero());
            break;
        case 35: // bls
            branchShort(registers.isCarry() || registers.isZero());
            break;
        case 36: // bhs // bcc
            branchShort(!registers.isCarry());
            break;
        case 37: // blo // bcs
            branchShort(registers.isCarry());
            break;
        case 38: // bne
            branchShort(!registers.isZero());
            break;
        case 39: // beq
            branchShort(registers.isZero());
            break;
        case 40: // bvc
            branchShort(!registers.isOverflow());
            break;
        case 41: // bvs
            branchShort(registers.isOverflow());
            break;
        case 42: // bpl
            branchShort(!registers.isNegative());
            break;
        case 43: // bmi
            branchShort(registers.isNegative());
            break;
        case 44: // bge
            branchShort(registers.isNegative() ^ !registers.isOverflow());
            break;
        case 45: // blt
            branchShort(registers.isNegative() ^ registers.isOverflow());
            break;
        case 46: // bgt
            branchShort(!registers.isZero()
                    && !(registers.isNegative() ^ registers.isOverflow()));
            break;
        case 47: // ble
            branchShort(registers.isZero()
                    || registers.isNegative() ^ registers.isOverflow());
            break;
        case 48: //pulx
            // A pull reads at SP and then raises it. A push lowers SP and then writes at the new
            // value.
            a = registers.getSp();
            registers.setX(memory.readWord(a));
            registers.setSp((a + 2) & 0xffff);
            cycleCounter.addCycles(3);
            break;
        case 49: //puly
            a = registers.getSp();
            registers.setY(memory.readWord(a));
            registers.setSp((a + 2) & 0xffff);
            cycleCounter.addCycles(3);
            break;
        case 50: //pula
            a = registers.getSp();
            registers.setA(memory.readByte(a));
            registers.setSp((a + 1) & 0xffff);
            cycleCounter.addCycles(3);
            break;
        case 51: //pulb
            a = registers.getSp();
            registers.setB(memory.readByte(a));
            registers.setSp((a + 1) & 0xffff);
            cycleCounter.addCycles(3);
            break;
        case 52: //pshx
            // With SP at 0x1000, pshx writes X to 0x0ffe and 0x0fff and leaves SP at 0x0ffe.
            a = (registers.getSp() - 2) & 0xffff;
            registers.setSp(a);
            memory.writeWord(a, registers.getX());
            cycleCounter.addCycles(2);
            break;
        case 53: //pshy
            a = (registers.getSp() - 2) & 0xffff;
            registers.setSp(a);
            memory.writeWord(a, registers.getY());
            cycleCounter.addCycles(2);
            break;
        case 54: //psha
            a = (registers.getSp() - 1) & 0xffff;
            registers.setSp(a);
            memory.writeByte(a, registers.getA());
            cycleCounter.addCycles(2);
            break;
        case 55: //pshb
            a = (registers.getSp() - 1) & 0xffff;
            registers.setSp(a);
            memory.writeByte(a, registers.getB());
            cycleCounter.addCycles(2);
            break;
        case 56: //pulc
            a = registers.getSp();
            registers.setCcr(memory.readByte(a));
            registers.setSp((a + 1) & 0xffff);
            cycleCounter.addCycles(3);
            break;
        case 57: //pshc
            a = (registers.getSp() - 1) & 0xffff;
            registers.setSp(a);
            memory.writeByte(a, registers.getCcr());
            cycleCounter.addCycles(2);
            break;
        case 58: //puld
            a = registers.getSp();
            registers.setD(memory.readWord(a));
            registers.setSp((a + 2) & 0xffff);
            cycleCounter.addCycles(3);
            break;
        case 59: //pshd
            a = (registers.getSp() - 2) & 0xffff;
            registers.setSp(a);
            memory.writeWord(a, registers.getD());
            cycleCounter.addCycles(2);
            break;
        case 60: // resume an interrupted weighted average
            executeWav(false);
            break;
        case 61: //rts
            a = registers.getSp();
            // rts pops the two-byte return address that bsr and jsr push.
            registers.setPc(memory.readWord(a));
            registers.setSp((a + 2) & 0xffff);
            fillPrefetchQueue();
            cycleCounter.addCycles(5);
            break;
        case 62: //wai
            executeWai();
            // wai returns at once, so nothing pending is taken in this step. The following steps
            // go through resumeFromWait.
            return;
        case 63: //swi
            // swi only raises the 0xfff6 line and adds no cycles itself. The interrupt check below
            // normally takes it in the same step.
            interrupts.setLine(0xfff6, true);
            break;
        case 64: //neg a
            // The inherent forms on A and B reuse the byte helpers and cost one cycle. The helpers
            // set the flags, and the result is written back to the accumulator.
            registers.setA(negateByte(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 65: //com a
            registers.setA(complementByte(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 66: //inc a
            registers.setA(incrementByte(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 67: //dec a
            registers.setA(decrementByte(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 68: //lsra
            registers.setA(shiftRightLogical(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 69: //rola
            registers.setA(rotateLeft(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 70: //rora
            registers.setA(rotateRight(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 71: //asra
            registers.setA(shiftRightArithmetic(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 72: //asla
            registers.setA(shiftLeft(registers.getA()));
            cycleCounter.addCycle();
            break;
        case 73: //lsrd
            // C takes bit 0, N is cleared, and V equals C. D = 0x0001 becomes 0 with Z, C and V
            // set.
            a = registers.getD();
            registers.setCarry((a & 1) != 0);
            registers.setOverflow(registers.isCarry());
            b = a >> 1;
            registers.setNegative(false);
            registers.setZero(b == 0);
            registers.setD(b);
            cycleCounter.addCycle();
            break;
        case 74: //call ext
            c = (registers.getSp() - 2) & 0xffff;
            a = fetchWord();
            // After the 16-bit address, PC points at the page byte, and PC + 1 returns past it.
            // The current page from getBankSelect goes one byte below the return address, making a
            // 3-byte frame.
            memory.writeWord(c, 1 + registers.getPc());
            memory.writeByte((c - 1) & 0xffff, memory.getBankSelect());
            registers.setSp((c - 1) & 0xffff);
            memory.setBankSelect(fetchByte());
            registers.setPc(a);
            cycleCounter.addCycles(7);
            fillPrefetchQueue();
            break;
        case 75: //call idx
            c = (registers.getSp() - 2) & 0xffff;
            // The page byte arrives in bits 16 and up and the address in the low 16 bits.
            a = effectiveAddressLong(extraCyclesCall);
            // The page byte has already been fetched here, so PC is already the return address and
            // needs no + 1.
            memory.writeWord(c, registers.getPc());
            registers.setPc(a & 0xffff);
            memory.writeByte((c - 1) & 0xffff, memory.getBankSelect());
            registers.setSp((c - 1) & 0xffff);
            memory.setBankSelect(a >> 16);
            cycleCounter.addCycles(7);
            fillPrefetchQueue();
            break;
        case 76: //bset dir
            a = fetchByte();
            memory.writeByte(a, memory.readByte(a) | fetchByte());
            cycleCounter.addCycles(4);
            break;
        case 77: //bclr dir
            a = fetchByte();
            memory.writeByte(a,
                    memory.readByte(a) & ~fetchByte());
            cycleCounter.addCycles(4);
            break;
        case 78: //brset dir
            // The direct forms take the address byte, the mask and then the offset. The Java
            // evaluation order preserves that sequence.
            if ((~memory.readByte(fetchByte())
                    & fetchByte()) == 0)
                takeRelativeBranch();
            else
                fetchByte();
            cycleCounter.addCycles(4);
            break;
        case 79: //brclr dir
            if ((memory.readByte(fetchByte())
                    & fetchByte()) == 0)
                takeRelativeBranch();
            else
                fetchByte();
            cycleCounter.addCycles(4);
            break;
        case 80: //neg b
            registers.setB(negateByte(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 81: //com b
            registers.setB(complementByte(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 82: //inc b
            registers.setB(incrementByte(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 83: //dec b
            registers.setB(decrementByte(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 84: //lsrb
            registers.setB(shiftRightLogical(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 85: //rolb
            registers.setB(rotateLeft(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 86: //rorb
            registers.setB(rotateRight(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 87: //asrb
            registers.setB(shiftRightArithmetic(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 88: //aslb
            registers.setB(shiftLeft(registers.getB()));
            cycleCounter.addCycle();
            break;
        case 89: //asld
            // Shifting D = 0x8000 left gives 0 with C and Z set, and V set because C differs from
            // N.
            a = registers.getD() << 1;
            registers.setCarry((a & 0x10000) != 0);
            registers.setNegative((a & 0x8000) != 0);
            b = a & 65535;
            registers.setZero(b == 0);
            registers.setD(b);
            registers.setOverflow(registers.isCarry()
                    ^ registers.isNegative());
            cycleCounter.addCycle();
            break;
        case 90: // staa dir
            // The flags come from the stored register, and the write goes to an address between
            // 0x00 and 0xff.
            memory.writeByte(fetchByte(), setLogicFlags8(registers.getA()));
            cycleCounter.addCycles(2);
            break;
        case 91: // stab dir
            memory.writeByte(fetchByte(), setLogicFlags8(registers.getB()));
            cycleCounter.addCycles(2);
            break;
        case 92: // std dir 
            memory.writeWord(fetchByte(), setLogicFlags16(registers.getD()));
            cycleCounter.addCycles(2);
            break;
        case 93: // sty dir
            memory.writeWord(fetchByte(), setLogicFlags16(registers.getY()));
            cycleCounter.addCycles(2);
            break;
        case 94: // stx dir
            memory.writeWord(fetchByte(), setLogicFlags16(registers.getX()));
            cycleCounter.addCycles(2);
            break;
        case 95: // sts dir
            memory.writeWord(fetchByte(), setLogicFlags16(registers.getSp()));
            cycleCounter.addCycles(2);
            break;
        case 96: // neg idx
            a = effectiveAddress(extraCyclesModify);
            // The address is computed once, so a post byte with auto increment changes its
            // register only once for the read and the write.
            memory.writeByte(a, negateByte(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 97: // com idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, complementByte(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 98: // inc idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, incrementByte(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 99: // dec idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, decrementByte(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 100: // lsr idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, shiftRightLogical(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 101: // rol idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, rotateLeft(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 102: // ror idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, rotateRight(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 103: // asr idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, shiftRightArithmetic(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 104: // asl idx
            a = effectiveAddress(extraCyclesModify);
            memory.writeByte(a, shiftLeft(memory.readByte(a)));
            cycleCounter.addCycles(3);
            break;
        case 105: // clr idx
            // clr sets fixed flags, N, V and C clear and Z set, whatever the old contents were.
            memory.writeByte(effectiveAddress(extraCyclesStore), 0);
            registers.setNegative(false);
            registers.setZero(true);
            registers.setOverflow(false);
            registers.setCarry(false);
            cycleCounter.addCycles(2);
            break;
        case 106: // staa idx 
            memory.writeByte(effectiveAddress(extraCyclesStore),
                    setLogicFlags8(registers.getA()));
            cycleCounter.addCycles(2);
            break;
        case 107: // stab idx
            memory.writeByte(effectiveAddress(extraCyclesStore),
                    setLogicFlags8(registers.getB()));
            cycleCounter.addCycles(2);
            break;
        case 108: // std idx
            memory.writeWord(effectiveAddress(extraCyclesStore),
                    setLogicFlags16(registers.getD()));
            cycleCounter.addCycles(2);
            break;
        case 109: // sty idx
            // Y is captured before the post byte is decoded. A mode that auto-increments Y
            // therefore stores the value Y had before the instruction.
            a = registers.getY();
            memory.writeWord(effectiveAddress(extraCyclesStore),
                    setLogicFlags16(a));
            cycleCounter.addCycles(2);
            break;
        case 110: // stx idx
            // X is captured first for the same reason as Y in sty.
            b = registers.getX();
            memory.writeWord(effectiveAddress(extraCyclesStore),
                    setLogicFlags16(b));
            cycleCounter.addCycles(2);
            break;
        case 111: // sts idx
            a = registers.getSp();
            memory.writeWord(effectiveAddress(extraCyclesStore),
                    setLogicFlags16(a));
            cycleCounter.addCycles(2);
            break;
        case 112: //neg ext
            a = fetchWord();
            memory.writeByte(a, negateByte(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 113: //com ext
            a = fetchWord();
            memory.writeByte(a, complementByte(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 114: // inc ext
            a = fetchWord();
            memory.writeByte(a, incrementByte(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 115: // dec ext
            a = fetchWord();
            memory.writeByte(a, decrementByte(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 116: // lsr ext
            a = fetchWord();
            memory.writeByte(a, shiftRightLogical(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 117: // rol ext
            a = fetchWord();
            memory.writeByte(a, rotateLeft(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 118: // ror ext
            a = fetchWord();
            memory.writeByte(a, rotateRight(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 119: // asr ext
            a = fetchWord();
            memory.writeByte(a, shiftRightArithmetic(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 120: // asl ext
            a = fetchWord();
            memory.writeByte(a, shiftLeft(memory.readByte(a)));
            cycleCounter.addCycles(4);
            break;
        case 121: // clr ext 
            memory.writeByte(fetchWord(), 0);
            registers.setNegative(false);
            registers.setZero(true);
            registers.setOverflow(false);
            registers.setCarry(false);
            cycleCounter.addCycles(3);
            break;
        case 122: // staa ext
            memory.writeByte(fetchWord(),
                    setLogicFlags8(registers.getA()));
            cycleCounter.addCycles(3);
            break;
        case 123: // stab ext
            memory.writeByte(fetchWord(),
                    setLogicFlags8(registers.getB()));
            cycleCounter.addCycles(3);
            break;
        case 124: // std ext
            memory.writeWord(fetchWord(),
                    setLogicFlags16(registers.getD()));
            cycleCounter.addCycles(3);
            break;
        case 125: // sty ext
            memory.writeWord(fetchWord(),
                    setLogicFlags16(registers.getY()));
            cycleCounter.addCycles(3);
            break;
        case 126: // stx ext
            memory.writeWord(fetchWord(),
                    setLogicFlags16(registers.getX()));
            cycleCounter.addCycles(3);
            break;
        case 127: // sts ext
            memory.writeWord(fetchWord(),
                    setLogicFlags16(registers.getSp()));
            cycleCounter.addCycles(3);
            break;
        case 128: // suba imm
            // The subtraction and compare forms differ only in whether the result is kept. The
            // helper sets N, Z, V and C either way.
            registers.setA(subtractByte(registers.getA(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 129: // cmpa imm
            subtractByte(registers.getA(), fetchByte());
            cycleCounter.addCycle();
            break;
        case 130: // sbca imm
            registers.setA(subtractWithBorrow(registers.getA(),
                    fetchByte()));
            cycleCounter.addCycle();
            break;
        case 131: // subd imm
            registers.setD(subtractWord(registers.getD(), fetchWord()));
            cycleCounter.addCycles(2);
            break;
        case 132: // anda imm
            registers.setA(andByte(registers.getA(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 133: // bita imm
            andByte(registers.getA(), fetchByte());
            cycleCounter.addCycle();
            break;
        case 134: //ldaa imm
            registers.setA(setLogicFlags8(fetchByte()));
            cycleCounter.addCycle();
            break;
        case 135: //clra
            // setLogicFlags8(0) sets Z and clears N and V. C is cleared on its own because that
            // helper leaves it alone.
            registers.setA(setLogicFlags8(0));
            registers.setCarry(false);
            cycleCounter.addCycle();
            break;
        case 136: // eora imm
            registers.setA(xorByte(registers.getA(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 137: // adca imm
            registers.setA(addByteWithCarry(registers.getA(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 138: // oraa imm 
            registers.setA(orByte(registers.getA(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 139: // adda imm
            registers.setA(addByte(registers.getA(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 140: // cpd imm
            subtractWord(registers.getD(), fetchWord());
            cycleCounter.addCycles(2);
            break;
        case 141: // cpy imm
            subtractWord(registers.getY(), fetchWord());
            cycleCounter.addCycles(2);
            break;
        case 142: // cpx imm
            subtractWord(registers.getX(), fetchWord());
            cycleCounter.addCycles(2);
            break;
        case 143: // cps imm
            subtractWord(registers.getSp(), fetchWord());
            cycleCounter.addCycles(2);
            break;
        case 144: // suba dir
            registers.setA(subtractByte(registers.getA(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 145: // cmpa dir 
            subtractByte(registers.getA(), memory.readByte(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 146: // sbca dir
            registers.setA(subtractWithBorrow(registers.getA(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 147: // subd dir
            registers.setD(subtractWord(registers.getD(),
                    memory.readWord(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 148: // anda dir
            registers.setA(andByte(registers.getA(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 149: // bita dir
            andByte(registers.getA(), memory.readByte(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 150: // ldaa dir
            registers.setA(setLogicFlags8(
                            memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 151: // tsta
            // tst is a subtraction of 0, so C and V always come out clear and only N and Z depend
            // on A.
            subtractByte(registers.getA(), 0);
            cycleCounter.addCycle();
            break;
        case 152: // eora dir
            registers.setA(xorByte(registers.getA(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 153: // adca dir
            registers.setA(addByteWithCarry(registers.getA(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 154: // oraa dir
            registers.setA(orByte(registers.getA(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 155: // adda dir
            registers.setA(addByte(registers.getA(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 156: // cpd dir
            subtractWord(registers.getD(), memory.readWord(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 157: // cpy dir
            subtractWord(registers.getY(),
                    memory.readWord(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 158: // cpx dir 
            subtractWord(registers.getX(),
                    memory.readWord(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 159: // cps dir 
            subtractWord(registers.getSp(),
                    memory.readWord(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 160: // suba idx
            registers.setA(subtractByte(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 161: // cmpa idx
            subtractByte(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 162: // sbca idx
            registers.setA(subtractWithBorrow(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 163: // subd idx
            registers.setD(subtractWord(registers.getD(),
                    memory.readWord(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 164: // anda idx
            registers.setA(andByte(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 165: // bita idx
            andByte(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 166: // ldaa idx
            registers.setA(setLogicFlags8(
                            memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xa7: // nop
            cycleCounter.addCycle();
            break;
        case 0xa8: // eora idx
            registers.setA(xorByte(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xa9: // adca idx
            registers.setA(addByteWithCarry(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xaa: // oraa idx
            registers.setA(orByte(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xab: // adda idx
            registers.setA(addByte(registers.getA(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xac: // cpd idx
            subtractWord(registers.getD(),
                    memory.readWord(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 0xad: // cpy idx
            subtractWord(registers.getY(),
                    memory.readWord(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 0xae: // cpx idx
            subtractWord(registers.getX(),
                    memory.readWord(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 0xaf: // cps idx
            subtractWord(registers.getSp(),
                    memory.readWord(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 0xb0: // suba ext 
            registers.setA(subtractByte(registers.getA(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xb1: // cmpa ext 
            subtractByte(registers.getA(), memory.readByte(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xb2: // sbca ext
            registers.setA(subtractWithBorrow(registers.getA(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xb3: // subd ext
            registers.setD(subtractWord(registers.getD(),
                    memory.readWord(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xb4: // anda ext 
            registers.setA(andByte(registers.getA(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xb5: // bita ext 
            andByte(registers.getA(), memory.readByte(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xb6: // ldaa ext
            registers.setA(setLogicFlags8(
                            memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xb7: // tfr / exg
            // The post byte chooses between transfer and exchange.
            executeTfrExg();
            break;
        case 0xb8: // eora ext 
            registers.setA(xorByte(registers.getA(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xb9: // adca ext
            registers.setA(addByteWithCarry(registers.getA(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xba: // oraa ext 
            registers.setA(orByte(registers.getA(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xbb: // adda ext
            registers.setA(addByte(registers.getA(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xbc: // cpd ext
            subtractWord(registers.getD(), memory.readWord(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xbd: // cpy ext
            subtractWord(registers.getY(),
                    memory.readWord(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xbe: // cpx ext
            subtractWord(registers.getX(),
                    memory.readWord(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xbf: // cps ext
            subtractWord(registers.getSp(),
                    memory.readWord(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xc0: //subb imm
            registers.setB(subtractByte(registers.getB(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xc1: //cmpb imm
            subtractByte(registers.getB(), fetchByte());
            cycleCounter.addCycle();
            break;
        case 0xc2: //sbcb imm
            registers.setB(subtractWithBorrow(registers.getB(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xc3: //addd imm
            registers.setD(addWord(registers.getD(), fetchWord()));
            cycleCounter.addCycles(2);
            break;
        case 0xc4: //andb imm
            registers.setB(andByte(registers.getB(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xc5: //bitb imm
            andByte(registers.getB(), fetchByte());
            cycleCounter.addCycle();
            break;
        case 0xc6: //ldab imm
            registers.setB(setLogicFlags8(fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xc7: //clrb
            registers.setB(setLogicFlags8(0));
            registers.setCarry(false);
            cycleCounter.addCycle();
            break;
        case 0xc8: // eorb imm 
            registers.setB(xorByte(registers.getB(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xc9: // adcb imm
            registers.setB(addByteWithCarry(registers.getB(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xca: // orab imm
            registers.setB(orByte(registers.getB(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xcb: // addb imm
            registers.setB(addByte(registers.getB(), fetchByte()));
            cycleCounter.addCycle();
            break;
        case 0xcc: // ldd imm
            registers.setD(setLogicFlags16(fetchWord()));
            cycleCounter.addCycles(2);
            break;
        case 0xcd: // ldy imm
            registers.setY(setLogicFlags16(fetchWord()));
            cycleCounter.addCycles(2);
            break;
        case 0xce: // ldx imm
            registers.setX(setLogicFlags16(fetchWord()));
            cycleCounter.addCycles(2);
            break;
        case 0xcf: // lds imm
            registers.setSp(setLogicFlags16(fetchWord()));
            cycleCounter.addCycles(2);
            break;
        case 0xd0: // subb dir
            registers.setB(subtractByte(registers.getB(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xd1: // cmpb dir 
            subtractByte(registers.getB(), memory.readByte(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 0xd2: // sbcb dir
            registers.setB(subtractWithBorrow(registers.getB(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xd3: // addd dir
            registers.setD(addWord(registers.getD(),
                    memory.readWord(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xd4: // andb dir
            registers.setB(andByte(registers.getB(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xd5: // bitb dir
            andByte(registers.getB(), memory.readByte(fetchByte()));
            cycleCounter.addCycles(3);
            break;
        case 0xd6: // ldab dir
            registers.setB(setLogicFlags8(
                            memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xd7: // tstb
            subtractByte(registers.getB(), 0);
            cycleCounter.addCycle();
            break;
        case 0xd8: //eorb dir
            registers.setB(xorByte(registers.getB(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xd9: //adcb dir
            registers.setB(addByteWithCarry(registers.getB(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xda: // orab dir
            registers.setB(orByte(registers.getB(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xdb: // addb dir
            registers.setB(addByte(registers.getB(),
                    memory.readByte(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xdc: // ldd dir
            registers.setD(setLogicFlags16(
                            memory.readWord(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xdd: // ldy dir
            registers.setY(setLogicFlags16(
                            memory.readWord(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xde: // ldx dir
            registers.setX(setLogicFlags16(
                            memory.readWord(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xdf: // lds dir
            registers.setSp(setLogicFlags16(
                            memory.readWord(fetchByte())));
            cycleCounter.addCycles(3);
            break;
        case 0xe0: // subb idx
            registers.setB(subtractByte(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xe1: // cmpb idx
            subtractByte(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 0xe2: // sbcb idx
            registers.setB(subtractWithBorrow(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xe3: // addd idx
            registers.setD(addWord(registers.getD(),
                    memory.readWord(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xe4: // andb idx
            registers.setB(andByte(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xe5: // bitb idx
            andByte(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead)));
            cycleCounter.addCycles(3);
            break;
        case 0xe6: // ldab idx
            registers.setB(setLogicFlags8(
                            memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xe7: // tst idx
            // The operand is read from memory and tested, and nothing is written.
            subtractByte(memory.readByte(effectiveAddress(extraCyclesRead)), 0);
            cycleCounter.addCycles(3);
            break;
        case 0xe8: // eorb idx 
            registers.setB(xorByte(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xe9: // adcb idx 
            registers.setB(addByteWithCarry(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xea: // orab idx
            registers.setB(orByte(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xeb: // addb idx
            registers.setB(addByte(registers.getB(),
                    memory.readByte(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xec: // ldd idx
            registers.setD(setLogicFlags16(
                            memory.readWord(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xed: // ldy idx
            registers.setY(setLogicFlags16(
                            memory.readWord(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xee: // ldx idx
            registers.setX(setLogicFlags16(
                            memory.readWord(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xef: // lds idx
            registers.setSp(setLogicFlags16(
                            memory.readWord(effectiveAddress(extraCyclesRead))));
            cycleCounter.addCycles(3);
            break;
        case 0xf0: // subb ext
            registers.setB(subtractByte(registers.getB(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xf1: // cmpb ext 
            subtractByte(registers.getB(), memory.readByte(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xf2: // sbcb ext
            registers.setB(subtractWithBorrow(registers.getB(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xf3: // addd ext
            registers.setD(addWord(registers.getD(),
                    memory.readWord(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xf4: // andb ext 
            registers.setB(andByte(registers.getB(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xf5: // bitb ext
            andByte(registers.getB(), memory.readByte(fetchWord()));
            cycleCounter.addCycles(3);
            break;
        case 0xf6: // ldab ext 
            registers.setB(setLogicFlags8(
                            memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xf7: // tst ext
            subtractByte(memory.readByte(fetchWord()), 0);
            cycleCounter.addCycles(3);
            break;
        case 0xf8: // eorb ext 
            registers.setB(xorByte(registers.getB(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xf9: // adcb ext
            registers.setB(addByteWithCarry(registers.getB(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xfa: // orab ext
            registers.setB(orByte(registers.getB(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xfb: // addb ext
            registers.setB(addByte(registers.getB(),
                    memory.readByte(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xfc: // ldd ext
            registers.setD(setLogicFlags16(
                            memory.readWord(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xfd: // ldy ext
            registers.setY(setLogicFlags16(
                            memory.readWord(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xfe: // ldx ext 
            registers.setX(setLogicFlags16(
                    memory.readWord(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        case 0xff: // lds ext
            registers.setSp(setLogicFlags16(
                    memory.readWord(fetchWord())));
            cycleCounter.addCycles(3);
            break;
        }
        // Every instruction that breaks out of the switch reaches this check, so a pending
        // interrupt is taken between instructions.
        c = interrupts.getNextVector();
        if (c != 0) {
            // The reset vectors do not stack a frame. The simulator is reset and PC is loaded
            // directly.
            if (c >= 0xfffa) {
                getSimulator().reset();
                z = memory.readWord(c);
                registers.setPc(z);
                // A zero vector is reported before the prefetch window is filled, so PC already
                // holds 0 when the exception leaves.
                if (z == 0)
                    throwUninitializedVector(c);
                fillPrefetchQueue();
                cycleCounter.addCycles(5);
                return;
            }
            // Any other pending vector stacks the 9-byte frame described at executeStop
            // before the vector is loaded, and rti pops it.
            a = registers.getSp() - 2;
            memory.writeWord(a & 0xffff, registers.getPc());
            a -= 2;
            memory.writeWord(a & 0xffff, registers.getY());
            a -= 2;
            memory.writeWord(a & 0xffff, registers.getX());
            a -= 2;
            memory.writeWord(a & 0xffff,
                    (registers.getB() << 8) + registers.getA());
            --a;
            memory.writeByte(a & 0xffff, registers.getCcr());
            registers.setSp(a & 0xffff);
            registers.setInterruptMask(true);
            if (c == 0xfff2)
                interrupts.setIrq(false);
            else if (c == 0xfff4) {
                interrupts.setLine(0xfff4, false);
                registers.setXMask(true);
            }
            z = memory.readWord(c);
            registers.setPc(z);
            if (z == 0)
                throwUninitializedVector(c);
            fillPrefetchQueue();
            // The nine cycles cover stacking and the vector fetch, and are added to the cost of
            // the instruction just executed.
            cycleCounter.addCycles(9);
        }
    }
}
