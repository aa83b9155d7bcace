/*
 * Turns the bytes of a Memory image into instruction text, one instruction per call, starting at
 * the pc field. disassemble fetches the opcode through fetchByte and dispatches it in one large
 * switch; the prefix byte 0x18 hands off to decodePage2. Each case calls operand readers that pull
 * further bytes, so the readers must be called in the order the bytes sit in memory. The readers
 * share the fields pc, decimal and plain: pc moves forward on each fetch, decimal picks decimal or
 * "$" notation, and plain drops the annotations that read memory values and CpuRegisters. A byte
 * that Memory.peek reports as null raises MemoryAccessException, which disassemble turns into
 * "???"; memory must be set before the first call, and registers before indexed operands are
 * decoded with plain off.
 */
package app.emu;

/**
 * Converts machine instructions back into human-readable mnemonic form.
 *
 * <p>{@link #disassemble()} consumes one instruction from memory at the
 * current program counter and returns its mnemonic; the program counter
 * advances accordingly.  {@link #disassembleLine()} prefixes that mnemonic
 * with the address of the instruction's first byte.
 *
 * <p>Unless plain mode is on, memory operands are annotated with the value
 * found there and indexed operands with their effective address, computed
 * from the current register values.
 */
public final class Disassembler {

    /**
     * Source of every fetched byte and every annotation value. It stays null until setMemory is
     * called, and a fetch before that fails with a NullPointerException, which the
     * MemoryAccessException handler in disassemble does not catch.
     */
    private Memory memory;
    /**
     * Read only when annotating indexed operands (plain mode off). The ",PC" base is the address
     * past the operand bytes, as the CPU adds it.
     */
    private CpuRegisters registers;
    /**
     * Kept within 0 to 0xFFFF because fetchByte and setPc both mask it, so reading past 0xFFFF
     * wraps to 0x0000. The relative and ",PC" readers rely on it already pointing past the bytes
     * fetched so far.
     */
    private int pc;                 // program counter for next read
    /**
     * Besides choosing decimal for formatValue, it makes formatAddress and formatSignedOffset
     * print words above 0x7FFF as negative numbers. disassemble clears it briefly around the JMP
     * extended, JSR and CALL targets so they print in "$" form.
     */
    private boolean decimal;        // render values in decimal instead of hex
    /**
     * Checked by readIndexed, readIndexedByte, readIndexedWord and the readDirect and readExtended
     * helpers. When it is set they fall back to the bare readers, which consume the same bytes but
     * read neither memory values nor registers.
     */
    private boolean plain;          // when true, suppress in-line address/value annotations

    /**
     * Starts at address 0 in hex, annotated mode. memory and registers are left null, so both
     * setters must be called before disassembling with annotations on.
     */
    public Disassembler() {
        pc = 0;
        plain = false;
        decimal = false;
    }

    // --- Output helpers ---

    private String formatValue(int value) {
        // Byte-sized values such as immediates, direct addresses, masks and page bytes go through
        // here. In decimal mode they print unsigned, so 0xFF shows as "255".
        if (decimal) return Integer.toString(value);
        return "$" + CharFormat.formatByte(value);
    }

    private String formatAddress(int addr) {
        if (decimal) {
            // In decimal mode, words above 0x7FFF are shown as two's-complement negatives: 0xFFFE
            // becomes "-2" and 0x8000 becomes "-32768". Hex mode keeps the unsigned form.
            if (addr > 0x7FFF) addr -= 0x10000;
            return Integer.toString(addr);
        }
        return "$" + CharFormat.formatWord(addr);
    }

    private String formatSignedOffset(int offset) {
        if (decimal) {
            if (offset > 0x7FFF) offset -= 0x10000;
            return Integer.toString(offset);
        }
        // Hex output here is unpadded lowercase from Integer.toString with radix 16, unlike
        // formatAddress. 0x001A prints "$1a", and 0xFF80 prints "-$80" because 0x10000 - 0xFF80 =
        // 0x80.
        if (offset > 0x7FFF) return "-$" + Integer.toString(0x10000 - offset, 16);
        return "$" + Integer.toString(offset, 16);
    }

    /**
     * A null from Memory.peek marks an unreadable byte, which prints as "??" instead of a value.
     */
    private String formatOptional(Integer value) {
        if (value == null) return "??";
        return formatValue(value.intValue());
    }

    /**
     * Reads big-endian: the byte at addr is the high half, so bytes 0x12 then 0x34 give 0x1234.
     * The second address wraps, so addr 0xFFFF pairs with 0x0000. If either byte is unreadable,
     * the whole word prints as "??".
     */
    private String formatWordAt(int addr) {
        Integer high = memory.peek(addr);
        Integer low  = memory.peek((addr + 1) & 0xFFFF);
        if (high == null || low == null) return "??";
        return formatAddress((high.intValue() << 8) + low.intValue());
    }

    /**
     * Same big-endian read as formatWordAt, but it returns a number. Both addresses are masked, so
     * callers may pass an unmasked sum such as an offset plus a register.
     */
    private int readWordAt(int addr) {
        Integer high = memory.peek(addr & 0xFFFF);
        Integer low  = memory.peek((addr + 1) & 0xFFFF);
        // 0x10000 is one past the largest 16-bit address, so it can never be a real pointer.
        // readIndexedOperand tests for exactly this value to print "??" as the effective address.
        if (high == null || low == null) return 0x10000;
        return (high.intValue() << 8) + low.intValue();
    }

    // --- Operand fetchers ---

    private int fetchByte() throws MemoryAccessException {
        // pc advances before the result is checked, so an unreadable byte is still stepped over.
        // After disassemble returns "???", the next call starts at the byte after the one that
        // failed, not at the failed byte.
        Integer v = memory.peek(pc);
        pc = (pc + 1) & 0xFFFF;
        if (v == null) throw new MemoryAccessException();
        return v.intValue();
    }

    private int fetchWord() throws MemoryAccessException {
        // Java evaluates the left operand first, so the high byte comes from the lower address.
        // Bytes 0x12, 0x34 at pc give 0x1234 and move pc by two.
        return (fetchByte() << 8) | fetchByte();
    }

    private String readImmediateByte() throws MemoryAccessException {
        // "#" marks an immediate operand; its value is the single byte now at pc.
        return " #" + formatValue(fetchByte());
    }

    private String readImmediateWord() throws MemoryAccessException {
        // Goes through formatAddress, so in decimal mode an immediate word such as 0xFFFF prints
        // as "#-1" rather than "#65535".
        return " #" + formatAddress(fetchWord());
    }

    /**
     * Decode an indexed-mode postbyte and its trailing extension bytes.
     */
    private String readIndexedPostbyte() throws MemoryAccessException {
        StringBuilder result = new StringBuilder();
        // The postbyte's top bits pick one of three layouts: bits 5 to 7 all set is the long form,
        // bit 5 clear is a 5-bit constant offset, and anything else is auto increment or
        // decrement. Any extension bytes follow the postbyte in memory and are fetched here, so pc
        // ends past the whole operand.
        int postbyte = fetchByte();

        if ((postbyte & 0xE0) == 0xE0) {
            // Long-form indexed
            if ((postbyte & 0x04) == 0) {
                // With bit 2 clear, bits 0 and 1 give the offset size. Kinds 0 and 1 take one
                // extension byte and kinds 2 and 3 take two; kind 3 also makes the operand
                // indirect.
                int offsetKind = postbyte & 0x03;
                int offsetVal;
                switch (offsetKind) {
                // Kind 0 is a positive 9-bit offset, so extension byte 0x10 yields 0x0010 and
                // prints "$10".
                case 0:  offsetVal = fetchByte(); break;
                // Bit 0 set makes the 9-bit offset negative by filling the high byte: extension
                // byte 0xF0 gives 0xFFF0, which formatSignedOffset prints as "-$10".
                case 1:  offsetVal = 0xFF00 + fetchByte(); break;
                // Kinds 2 and 3 read the offset as a full big-endian word, and formatSignedOffset
                // shows words above 0x7FFF with a minus sign.
                case 2:  offsetVal = fetchWord(); break;
                default: offsetVal = fetchWord(); break;
                }

                // Only kind 3 is indirect and printed in brackets; kind 2, with the same word
                // offset, is printed without them.
                if (offsetKind == 3) {
                    // Bits 3 and 4 select the base register X, Y, SP or PC, so all four cases of
                    // this switch are reachable.
                    int base = (postbyte >> 3) & 0x03;
                    switch (base) {
                    case 0:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",X]"); break;
                    case 1:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",Y]"); break;
                    case 2:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",SP]"); break;
                    case 3:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",PC]"); break;
                    }
                } else {
                    int base = (postbyte >> 3) & 0x03;
                    switch (base) {
                    case 0:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",X"); break;
                    case 1:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",Y"); break;
                    case 2:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",SP"); break;
                    case 3:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",PC"); break;
                    }
                }
            } else {
                // With bit 2 set, the offset is an accumulator rather than constant bytes, so
                // nothing beyond the postbyte is fetched. Bits 0 and 1 name the accumulator, with
                // 2 and 3 both meaning D. Postbyte 0xE6 prints " D,X" and 0xF7 prints " [D,SP]".
                String accum;
                switch (postbyte & 0x03) {
                case 0:  accum = "A,"; break;
                case 1:  accum = "B,"; break;
                default: accum = "D,"; break;
                }
                String reg;
                switch ((postbyte >> 3) & 0x03) {
                case 0:  reg = "X"; break;
                case 1:  reg = "Y"; break;
                case 2:  reg = "SP"; break;
                default: reg = "PC"; break;
                }
                // Value 3 in bits 0-1 is the only indirect accumulator form, so brackets always go
                // with D.
                if ((postbyte & 0x03) == 0x03) {
                    result.append(" [").append(accum).append(reg).append("]");
                } else {
                    result.append(" ").append(accum).append(reg);
                }
            }
        } else if ((postbyte & 0x20) == 0) {
            // 5-bit signed offset indexed
            int offset = postbyte & 0x1F;
            String prefix;
            // A zero offset prints as a bare comma, so postbyte 0x00 decodes as " ,X" with no
            // number.
            if (offset == 0) {
                prefix = " ,";
            } else if ((offset & 0x10) != 0) {
                // Bit 4 is the sign of the 5-bit offset: ORing in 0xFFFFFFE0 sign-extends it, and
                // negating gives the magnitude. For postbyte 0x50, 0x50 | 0xFFFFFFE0 is -16, so
                // the text is " -" plus formatValue(16), and bits 6-7 give Y.
                prefix = " -" + formatValue((-(postbyte | 0xFFFFFFE0))) + ",";
            } else {
                prefix = " " + formatValue(offset) + ",";
            }
            // Bits 6 and 7 choose the base, so postbytes 0xC0 to 0xDF use PC.
            switch (postbyte >> 6) {
            case 0:  result.append(prefix).append("X"); break;
            case 1:  result.append(prefix).append("Y"); break;
            case 2:  result.append(prefix).append("SP"); break;
            default: result.append(prefix).append("PC"); break;
            }
        } else {
            // Pre/post increment or decrement
            int inc = postbyte & 0x0F;
            String direction;
            // Bits 0-3 encode a step of 1 to 8. With bit 3 set, sign extension and negation give a
            // decrement size: a postbyte ending in 0xF gives 1 and one ending in 0x8 gives 8.
            // Otherwise the field plus one is an increment, so 0x0 gives 1 and 0x7 gives 8.
            if ((inc & 0x08) == 0x08) {
                inc = -(postbyte | 0xFFFFFFF8);
                direction = "-";
            } else {
                inc += 1;
                direction = "+";
            }
            String reg;
            // Bit 5 is set on this path, and the long form has already taken the case where bits 5
            // to 7 are all set. So bits 6-7 are never both set here, and the default stands for
            // SP.
            switch (postbyte >> 6) {
            case 0:  reg = "X"; break;
            case 1:  reg = "Y"; break;
            default: reg = "SP"; break;
            }
            // Bit 4 set puts the sign after the register, the post form (" 1,X-" for 0x3F). Clear
            // puts it before, the pre form (" 1,+X" for 0x20).
            if ((postbyte & 0x10) != 0) {
                result.append(" ").append(Integer.toString(inc)).append(",")
                      .append(reg).append(direction);
            } else {
                result.append(" ").append(Integer.toString(inc)).append(",")
                      .append(direction).append(reg);
            }
        }

        return result.toString();
    }

    /**
     * Decodes an indexed operand and annotates it with its effective address
     * and, optionally, the value stored there.
     *
     * @param wordValue  true to show the stored value as a 16-bit word, false as a byte
     * @param appendValue      whether to also show the value at the effective address
     */
    private String readIndexedOperand(boolean wordValue, boolean appendValue) throws MemoryAccessException {
        // Mirrors readIndexedPostbyte's decoding and text, and in the same pass works out the
        // effective address from the current register values. Both methods must stay in step when
        // an addressing form changes.
        StringBuilder result = new StringBuilder();
        int postbyte = fetchByte();
        // Holds a 16-bit address, or the 0x10000 marker from readWordAt when an indirect pointer
        // could not be read.
        int effective = 0;

        if ((postbyte & 0xE0) == 0xE0) {
            // Long-form indexed
            if ((postbyte & 0x04) == 0) {
                int offsetKind = postbyte & 0x03;
                int rawOffset;
                switch (offsetKind) {
                case 0:  rawOffset = fetchByte(); break;
                case 1:  rawOffset = 0xFF00 + fetchByte(); break;
                case 2:  rawOffset = fetchWord(); break;
                default: rawOffset = fetchWord(); break;
                }

                if (offsetKind == 3) {
                    int base = (postbyte >> 3) & 0x03;
                    switch (base) {
                    // Indirect forms read the pointer word stored at offset plus base. readWordAt
                    // masks that sum itself, so it is passed unmasked.
                    case 0: effective = readWordAt((rawOffset + registers.getX())); result.append(" [").append(formatSignedOffset(rawOffset)).append(",X]"); break;
                    case 1: effective = readWordAt((rawOffset + registers.getY())); result.append(" [").append(formatSignedOffset(rawOffset)).append(",Y]"); break;
                    case 2: effective = readWordAt((rawOffset + registers.getSp())); result.append(" [").append(formatSignedOffset(rawOffset)).append(",SP]"); break;
                    // Here pc is already past the postbyte and the two offset bytes, so the PC
                    // base is the address just after this operand.
                    case 3: effective = readWordAt((rawOffset + pc)); result.append(" [").append(formatSignedOffset(rawOffset)).append(",PC]"); break;
                    }
                } else {
                    int base = (postbyte >> 3) & 0x03;
                    switch (base) {
                    // Sums wrap to 16 bits: offset 0xFFF0 with X at 0x0100 gives 0x100F0, masked
                    // to 0x00F0.
                    case 0: effective = (rawOffset + registers.getX()) & 0xFFFF; result.append(" ").append(formatSignedOffset(rawOffset)).append(",X"); break;
                    case 1: effective = (rawOffset + registers.getY()) & 0xFFFF; result.append(" ").append(formatSignedOffset(rawOffset)).append(",Y"); break;
                    case 2: effective = (rawOffset + registers.getSp()) & 0xFFFF; result.append(" ").append(formatSignedOffset(rawOffset)).append(",SP"); break;
                    case 3: effective = (rawOffset + pc) & 0xFFFF; result.append(" ").append(formatSignedOffset(rawOffset)).append(",PC"); break;
                    }
                }
            } else {
                String accum;
                int accumVal;
                switch (postbyte & 0x03) {
                // The accumulator's current value becomes the offset. D is used for codes 2 and 3,
                // matching the printed text.
                case 0: accum = "A,"; accumVal = registers.getA();   break;
                case 1: accum = "B,"; accumVal = registers.getB();    break;
                default: accum = "D,"; accumVal = registers.getD();     break;
                }
                String reg;
                int regVal;
                switch ((postbyte >> 3) & 0x03) {
                case 0: reg = "X";  regVal = registers.getX();   break;
                case 1: reg = "Y";  regVal = registers.getY(); break;
                case 2: reg = "SP"; regVal = registers.getSp(); break;
                // For the PC base, the current pc stands in for the register. It is just past the
                // postbyte, since accumulator forms have no extension bytes.
                default: reg = "PC"; regVal = pc;      break;
                }
                if ((postbyte & 0x03) == 0x03) {
                    result.append(" [").append(accum).append(reg).append("]");
                    // Indirect [D,reg] reads a pointer word at D plus the base; an unreadable
                    // pointer leaves the 0x10000 marker.
                    effective = readWordAt(accumVal + regVal);
                } else {
                    effective = (accumVal + regVal) & 0xFFFF;
                    result.append(" ").append(accum).append(reg);
                }
            }
        } else if ((postbyte & 0x20) == 0) {
            // 5-bit signed offset indexed
            int rawOffset = postbyte & 0x1F;
            String prefix;
            if (rawOffset == 0) {
                prefix = " ,";
            } else if ((rawOffset & 0x10) != 0) {
                // Keeps the sign-extended negative int so the masked sum below subtracts. Postbyte
                // 0x50 with Y at 0x2000 gives -16 + 0x2000 = 0x1FF0.
                rawOffset = postbyte | 0xFFFFFFE0;
                prefix = " -" + formatValue((-(postbyte | 0xFFFFFFE0))) + ",";
            } else {
                prefix = " " + formatValue(rawOffset) + ",";
            }
            switch (postbyte >> 6) {
            case 0:  result.append(prefix).append("X");  effective = (rawOffset + registers.getX()) & 0xFFFF; break;
            case 1:  result.append(prefix).append("Y");  effective = (rawOffset + registers.getY()) & 0xFFFF; break;
            case 2:  result.append(prefix).append("SP"); effective = (rawOffset + registers.getSp()) & 0xFFFF; break;
            default: result.append(prefix).append("PC"); effective = (rawOffset + pc) & 0xFFFF; break;
            }
        } else {
            // Pre/post increment or decrement
            int inc = postbyte & 0x0F;
            String direction;
            int signedOffset;
            // signedOffset carries the direction, while inc holds only the magnitude for printing.
            if ((inc & 0x08) == 0x08) {
                inc = -(postbyte | 0xFFFFFFF8);
                signedOffset = -inc;
                direction = "-";
            } else {
                inc += 1;
                signedOffset = inc;
                direction = "+";
            }
            String reg;
            int regVal;
            switch (postbyte >> 6) {
            case 0:  reg = "X";  regVal = registers.getX();   break;
            case 1:  reg = "Y";  regVal = registers.getY(); break;
            default: reg = "SP"; regVal = registers.getSp(); break;
            }
            if ((postbyte & 0x10) != 0) {
                result.append(" ").append(Integer.toString(inc)).append(",")
                      .append(reg).append(direction);
                // The post form uses the register as it is now, before the step would be applied.
                effective = regVal;
            } else {
                result.append(" ").append(Integer.toString(inc)).append(",")
                      .append(direction).append(reg);
                // The pre form applies the step first: postbyte 0x2F is a pre-decrement by 1, so X
                // at 0x1000 gives 0x0FFF.
                effective = (regVal + signedOffset) & 0xFFFF;
            }
        }

        // Append the effective address (and optionally the value there) unless plain
        if (!plain) {
            // "(@addr)" shows the effective address, "??" for an unreadable pointer. With
            // appendValue, "=value" is added: a word when wordValue is true, a byte otherwise.
            result.append(" (@").append(effective == 0x10000 ? "??" : formatAddress(effective));
            if (appendValue) {
                if (wordValue) {
                    // dereference as a word
                    result.append("=").append(formatWordAt(effective)).append(")");
                } else {
                    // dereference as a byte
                    result.append("=").append(formatOptional(memory.peek(effective))).append(")");
                }
            } else {
                result.append(")");
            }
        }

        return result.toString();
    }

    /**
     * Annotates only the effective address, with no value read there. It is used for stores, CLR,
     * the LEA forms, JSR indexed and move destinations.
     */
    private String readIndexed() throws MemoryAccessException {
        if (plain) return readIndexedPostbyte();
        return readIndexedOperand(true, false);
    }

    /**
     * Adds the byte found at the effective address. With plain on, all three wrappers reduce to
     * the same bare decoding.
     */
    private String readIndexedByte() throws MemoryAccessException {
        if (plain) return readIndexedPostbyte();
        return readIndexedOperand(false, true);
    }

    /**
     * Adds the 16-bit word at the effective address, for word-sized operands such as LDD, CPX and
     * EMAXD.
     */
    private String readIndexedWord() throws MemoryAccessException {
        if (plain) return readIndexedPostbyte();
        return readIndexedOperand(true, true);
    }

    /**
     * Decodes the same postbyte layouts as readIndexedPostbyte and adds no annotations even when
     * plain is off. For the non-indirect forms it fetches one more byte and prints it after a
     * space; the indirect forms fetch no such byte. That byte is read after any offset bytes,
     * matching its place in memory.
     */
    private String readIndexedWithPage() throws MemoryAccessException {
        StringBuilder result = new StringBuilder();
        int postbyte = fetchByte();

        if ((postbyte & 0xE0) == 0xE0) {
            if ((postbyte & 0x04) == 0) {
                int offsetKind = postbyte & 0x03;
                int offsetVal;
                switch (offsetKind) {
                case 0:  offsetVal = fetchByte(); break;
                case 1:  offsetVal = 0xFF00 + fetchByte(); break;
                case 2:  offsetVal = fetchWord(); break;
                default: offsetVal = fetchWord(); break;
                }

                if (offsetKind == 3) {
                    int base = (postbyte >> 3) & 0x03;
                    switch (base) {
                    case 0:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",X]"); break;
                    case 1:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",Y]"); break;
                    case 2:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",SP]"); break;
                    case 3:  result.append(" [").append(formatSignedOffset(offsetVal)).append(",PC]"); break;
                    }
                } else {
                    int base = (postbyte >> 3) & 0x03;
                    switch (base) {
                    // For example, postbyte 0xE0 with offset byte 0x10 in hex mode prints " $10,X
                    // " followed by the formatted trailing byte.
                    case 0:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",X ").append(formatValue(fetchByte())); break;
                    case 1:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",Y ").append(formatValue(fetchByte())); break;
                    case 2:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",SP ").append(formatValue(fetchByte())); break;
                    case 3:  result.append(" ").append(formatSignedOffset(offsetVal)).append(",PC ").append(formatValue(fetchByte())); break;
                    }
                }
            } else {
                String accum;
                switch (postbyte & 0x03) {
                case 0:  accum = "A,"; break;
                case 1:  accum = "B,"; break;
                default: accum = "D,"; break;
                }
                String reg;
                switch ((postbyte >> 3) & 0x03) {
                case 0:  reg = "X"; break;
                case 1:  reg = "Y"; break;
                case 2:  reg = "SP"; break;
                default: reg = "PC"; break;
                }
                if ((postbyte & 0x03) == 0x03) {
                    result.append(" [").append(accum).append(reg).append("]");
                } else {
                    // Only the non-indirect accumulator forms are followed by the extra byte.
                    result.append(" ").append(accum).append(reg).append(" ").append(formatValue(fetchByte()));
                }
            }
        } else if ((postbyte & 0x20) == 0) {
            int offset = postbyte & 0x1F;
            String prefix;
            if (offset == 0) {
                prefix = " ,";
            } else if ((offset & 0x10) != 0) {
                prefix = " -" + formatValue((-(postbyte | 0xFFFFFFE0))) + ",";
            } else {
                prefix = " " + formatValue(offset) + ",";
            }
            // Every 5-bit form also takes the trailing byte, fetched after the postbyte.
            switch (postbyte >> 6) {
            case 0:  result.append(prefix).append("X ").append(formatValue(fetchByte())); break;
            case 1:  result.append(prefix).append("Y ").append(formatValue(fetchByte())); break;
            case 2:  result.append(prefix).append("SP ").append(formatValue(fetchByte())); break;
            default: result.append(prefix).append("PC ").append(formatValue(fetchByte())); break;
            }
        } else {
            int inc = postbyte & 0x0F;
            String direction;
            if ((inc & 0x08) == 0x08) {
                inc = -(postbyte | 0xFFFFFFF8);
                direction = "-";
            } else {
                inc += 1;
                direction = "+";
            }
            String reg;
            switch (postbyte >> 6) {
            case 0:  reg = "X"; break;
            case 1:  reg = "Y"; break;
            default: reg = "SP"; break;
            }
            // The auto increment and decrement forms take the trailing byte too, in both the pre
            // and post text.
            if ((postbyte & 0x10) != 0) {
                result.append(" ").append(Integer.toString(inc)).append(",")
                      .append(reg).append(direction).append(" ").append(formatValue(fetchByte()));
            } else {
                result.append(" ").append(Integer.toString(inc)).append(",")
                      .append(direction).append(reg).append(" ").append(formatValue(fetchByte()));
            }
        }

        return result.toString();
    }

    // --- Specialized operand readers ---

    private String readDirectByte() throws MemoryAccessException {
        // The plain fallback still consumes exactly one byte, so pc ends at the same place in both
        // modes.
        if (plain) return readByteOperand();

        // The single byte is used unchanged as the memory address, and "(=value)" shows the byte
        // stored there, or "??" if it is unreadable.
        int address = fetchByte();
        StringBuilder result = new StringBuilder();
        result.append(" ").append(formatValue(address));
        result.append(" (=").append(formatOptional(memory.peek(address))).append(")");
        return result.toString();
    }

    private String readDirectWord() throws MemoryAccessException {
        // Falls back to the same one-byte reader as readDirectByte; only the annotation differs
        // between the two.
        if (plain) return readByteOperand();

        int address = fetchByte();
        StringBuilder result = new StringBuilder();
        result.append(" ").append(formatValue(address));
        // The word starts at the direct address, and its low byte may come from address + 1 =
        // 0x100.
        result.append(" (=").append(formatWordAt(address)).append(")");
        return result.toString();
    }

    /**
     * Bare one-byte operand with no annotation. It is also used for bit masks, CALL page numbers,
     * direct-mode stores and JSR direct.
     */
    private String readByteOperand() throws MemoryAccessException {
        StringBuilder result = new StringBuilder();
        result.append(" ").append(formatValue(fetchByte()));
        return result.toString();
    }

    /**
     * Bare two-byte address, also used for extended stores and the extended destinations of moves.
     */
    private String readExtendedOperand() throws MemoryAccessException {
        StringBuilder result = new StringBuilder();
        result.append(" ").append(formatAddress(fetchWord()));
        return result.toString();
    }

    private String readExtendedByte() throws MemoryAccessException {
        // Consumes two bytes in both modes; with plain off it adds the byte stored at the address.
        if (plain) return readExtendedOperand();

        int address = fetchWord();
        StringBuilder result = new StringBuilder();
        result.append(" ").append(formatAddress(address));
        result.append(" (=").append(formatOptional(memory.peek(address))).append(")");
        return result.toString();
    }

    private String readExtendedWord() throws MemoryAccessException {
        // Like readExtendedByte, but the annotation is the big-endian word at the address and its
        // successor.
        if (plain) return readExtendedOperand();

        int address = fetchWord();
        StringBuilder result = new StringBuilder();
        result.append(" ").append(formatAddress(address));
        result.append(" (=").append(formatWordAt(address)).append(")");
        return result.toString();
    }

    private String readRelativeTarget() throws MemoryAccessException {
        // The offset counts from pc after the offset byte. The sum is masked, so targets wrap
        // around the 16-bit address space.
        int offset = CharFormat.toSignedByte(fetchByte());
        // Always printed as hex with a "$", whatever decimal says.
        return " $" + CharFormat.formatWord((offset + pc) & 0xFFFF);
    }

    private String readLongTarget() throws MemoryAccessException {
        // The 16-bit offset needs no sign extension because the masked sum wraps. A long branch at
        // 0x2000 occupies four bytes, so pc is 0x2004, and offset 0xFFFC gives 0x12000, masked to
        // 0x2000, a branch to itself.
        int offset = fetchWord();
        return " $" + CharFormat.formatWord((offset + pc) & 0xFFFF);
    }

    /** Read the inline loop descriptor used by DBEQ/DBNE/TBEQ/TBNE/IBEQ/IBNE. */
    private String readLoopOperand() throws MemoryAccessException {
        // The control byte packs the operation (bits 5-7), the sign of the 9-bit offset (bit 4)
        // and the register (bits 0-3); the offset byte follows it.
        int control = fetchByte();
        int offset = fetchByte();
        // Setting the high byte makes the offset negative modulo 0x10000, so the masked sum below
        // subtracts.
        if ((control & 0x10) != 0) offset |= 0xFF00;

        String op;
        // Values 6 and 7 in bits 5-7 have no name here and print as "????".
        switch ((control >> 5) & 0x07) {
        case 0: op = "DBEQ  "; break;
        case 1: op = "DBNE  "; break;
        case 2: op = "TBEQ  "; break;
        case 3: op = "TBNE  "; break;
        case 4: op = "IBEQ  "; break;
        case 5: op = "IBNE  "; break;
        default: op = "????  "; break;
        }
        String reg;
        // Register codes 2, 3 and 8 to 15 print as "?".
        switch (control & 0x0F) {
        case 0:  reg = "A ";  break;
        case 1:  reg = "B ";  break;
        case 4:  reg = "D ";  break;
        case 5:  reg = "X ";  break;
        case 6:  reg = "Y ";  break;
        case 7:  reg = "SP "; break;
        default: reg = "? ";  break;
        }

        // The whole mnemonic is built here, so disassemble returns this string with nothing added.
        // At 0x3000, with control bit 4 set and offset byte 0xFD, pc is 0x3003 after the three
        // bytes, and 0xFFFD + 0x3003 masks to 0x3000.
        return op + reg + "$" + CharFormat.formatWord((offset + pc) & 0xFFFF);
    }

    // --- Page-2 (0x18 prefix) decoder ---

    /**
     * Decode the instruction that follows the 0x18 prefix byte: MOVW/MOVB,
     * the min/max group, long branches and the remaining prefixed opcodes.
     */
    private String decodePage2() throws MemoryAccessException {
        // The second opcode byte follows the 0x18 prefix, and its operand bytes follow it in the
        // order each case reads them.
        int opcode2 = fetchByte();

        switch (opcode2) {
        case 0x00: { // IMMEDIATE-WORD src, indexed dest
            // The destination postbyte precedes the source bytes in memory, so it is read first
            // even though the text prints the source first. Swapping these calls would decode the
            // wrong bytes.
            String dest = readIndexed();
            return "MOVW " + readImmediateWord() + dest;
        }
        case 0x01: { // extended src, indexed dest
            String dest = readIndexed();
            return "MOVW " + readExtendedWord() + dest;
        }
        case 0x02: { // indexed src, indexed dest
            // Here the source postbyte comes first, so the source is read before the destination,
            // the opposite of cases 0x00 and 0x01.
            String source = readIndexedWord();
            return "MOVW " + source + readIndexed();
        }
        case 0x03: { // IMMEDIATE-WORD src, extended dest
            // With an extended destination, the source bytes come first and the destination
            // address last.
            String source = readImmediateWord();
            return "MOVW " + source + readExtendedOperand();
        }
        case 0x04: { // extended src, extended dest
            String source = readExtendedWord();
            return "MOVW " + source + readExtendedOperand();
        }
        case 0x05: { // indexed src, extended dest
            String source = readIndexedWord();
            return "MOVW " + source + readExtendedOperand();
        }
        case 0x06: return "ABA";
        case 0x07: return "DAA";
        case 0x08: { // IMMEDIATE-BYTE src, indexed dest
            // MOVB uses the same byte order as MOVW: indexed destinations are read before the
            // source.
            String dest = readIndexed();
            return "MOVB " + readImmediateByte() + dest;
        }
        case 0x09: { // extended src, indexed dest
            String dest = readIndexed();
            return "MOVB " + readExtendedByte() + dest;
        }
        case 0x0A: { // indexed src, indexed dest
            String source = readIndexedByte();
            return "MOVB " + source + readIndexed();
        }
        case 0x0B: { // IMMEDIATE-BYTE src, extended dest
            String source = readImmediateByte();
            return "MOVB " + source + readExtendedOperand();
        }
        case 0x0C: { // extended src, extended dest
            String source = readExtendedByte();
            return "MOVB " + source + readExtendedOperand();
        }
        case 0x0D: { // indexed src, extended dest
            String source = readIndexedByte();
            return "MOVB " + source + readExtendedOperand();
        }
        case 0x0E: return "TAB";
        case 0x0F: return "TBA";
        case 0x10: return "IDIV";
        case 0x11: return "FDIV";
        case 0x12: // EMACS
            // Takes a bare two-byte address with no annotation.
            return "EMACS" + readExtendedOperand();
        case 0x13: return "EMULS";
        case 0x14: return "EDIVS";
        case 0x15: return "IDIVS";
        case 0x16: return "SBA";
        case 0x17: return "CBA";
        case 0x18: // MAXA
            // The MAX/MIN group takes indexed operands only. Byte forms show the byte at the
            // effective address, and the forms starting with E show the word.
            return "MAXA " + readIndexedByte();
        case 0x19: // MINA
            return "MINA " + readIndexedByte();
        case 0x1A: // EMAXD
            return "EMAXD" + readIndexedWord();
        case 0x1B: // EMIND
            return "EMIND" + readIndexedWord();
        case 0x1C: // MAXM
            return "MAXM " + readIndexedByte();
        case 0x1D: // MINM
            return "MINM " + readIndexedByte();
        case 0x1E: // EMAXM
            return "EMAXM" + readIndexedWord();
        case 0x1F: // EMINM
            return "EMINM" + readIndexedWord();
        // Long branches use a two-byte offset counted from pc after it, covering the whole 16-bit
        // range.
        case 0x20: return "LBRA " + readLongTarget();
        case 0x21: return "LBRN " + readLongTarget();
        case 0x22: return "LBHI " + readLongTarget();
        case 0x23: return "LBLS " + readLongTarget();
        case 0x24: return "LBCC " + readLongTarget();
        case 0x25: return "LBCS " + readLongTarget();
        case 0x26: return "LBNE " + readLongTarget();
        case 0x27: return "LBEQ " + readLongTarget();
        case 0x28: return "LBVC " + readLongTarget();
        case 0x29: return "LBVS " + readLongTarget();
        case 0x2A: return "LBPL " + readLongTarget();
        case 0x2B: return "LBMI " + readLongTarget();
        case 0x2C: return "LBGE " + readLongTarget();
        case 0x2D: return "LBLT " + readLongTarget();
        case 0x2E: return "LBGT " + readLongTarget();
        case 0x2F: return "LBLE " + readLongTarget();
        case 0x3A: return "REV";
        case 0x3B: return "REVW";
        case 0x3C: return "WAV";
        case 0x3D: return "TBL  " + readIndexedByte();
        case 0x3E: return "STOP";
        case 0x3F: return "ETBL " + readIndexedWord();
        // Any second byte without a case, for example 0x30 or 0x40, prints as TRAP followed by
        // that byte's value.
        default: return "TRAP  " + formatValue(opcode2);
        }
    }

    // --- Transfer/exchange register pair decoder ---

    private String readTransferRegisters() throws MemoryAccessException {
        // One postbyte names two registers: bits 4-6 give the first and bits 0-2 the second, while
        // bit 7 chooses EXG over TFR. Bit 3 is not examined. Postbyte 0x89 gives "EXG   A B".
        int postbyte = fetchByte();

        String reg1;
        switch ((postbyte >> 4) & 0x07) {
        case 0:  reg1 = "A"; break;
        case 1:  reg1 = "B"; break;
        case 2:  reg1 = "CCR"; break;
        // Code 3 prints as "tmp3" for the first register and "tmp2" for the second, as the two
        // switches spell it.
        case 3:  reg1 = "tmp3"; break;
        case 4:  reg1 = "D"; break;
        case 5:  reg1 = "X"; break;
        case 6:  reg1 = "Y"; break;
        default: reg1 = "SP"; break;
        }

        String reg2;
        switch (postbyte & 0x07) {
        case 0:  reg2 = "A"; break;
        case 1:  reg2 = "B"; break;
        case 2:  reg2 = "CCR"; break;
        case 3:  reg2 = "tmp2"; break;
        case 4:  reg2 = "D"; break;
        case 5:  reg2 = "X"; break;
        case 6:  reg2 = "Y"; break;
        default: reg2 = "SP"; break;
        }

        String mnemonic = ((postbyte & 0x80) != 0) ? "EXG   " : "TFR   ";
        return mnemonic + reg1 + " " + reg2;
    }

    // --- Public interface ---

    /**
     * Disassemble the instruction at the current PC, advancing PC by one
     * instruction.  Returns the mnemonic and operands as a single string
     * without a leading address.
     */
    public String disassemble() {
        int opcode;
        // A copy of decimal taken before any case changes it, so the catch can put it back when an
        // operand read fails after a case has cleared it.
        boolean decimalMode = decimal;

        try {
            // Every path starts here, and pc has moved past the opcode before any operand reader
            // runs.
            opcode = fetchByte();

            switch (opcode) {

                // --- Page 1 opcodes (no prefix) ---

            case 0x00: return "BGND";
            case 0x01: return "MEM";
            case 0x02: return "INY";
            case 0x03: return "DEY";
            // The loop instructions carry their mnemonic in the control byte, so only the returned
            // text is used.
            case 0x04: return readLoopOperand();
            // JMP indexed uses the raw decoder, so it is never annotated and keeps the current
            // decimal setting, unlike JSR indexed.
            case 0x05: return "JMP  " + readIndexedPostbyte();
            case 0x06: {
                // Decimal is cleared just for the target so it prints as a "$" word, then restored
                // before returning; the catch covers the path where the read fails first.
                boolean savedDecimal = decimal;
                decimal = false;
                String target = readExtendedOperand();
                decimal = savedDecimal;
                return "JMP  " + target;
            }
            case 0x07: return "BSR  " + readRelativeTarget();
            case 0x08: return "INX";
            case 0x09: return "DEX";
            case 0x0A: return "RTC";
            case 0x0B: return "RTI";
            case 0x0C: {
                // The indexed target bytes precede the mask byte, so they are read first.
                String target = readIndexedByte();
                String imm = readByteOperand();
                return "BSET " + target + imm;
            }
            case 0x0D: {
                String target = readIndexedByte();
                String imm = readByteOperand();
                return "BCLR " + target + imm;
            }
            case 0x0E: {
                String target = readIndexedByte();
                String imm = readByteOperand();
                // The branch offset comes last, so its target is counted from pc after the whole
                // instruction.
                String dest = readRelativeTarget();
                return "BRSET" + target + imm + dest;
            }
            case 0x0F: {
                String target = readIndexedByte();
                String imm = readByteOperand();
                String dest = readRelativeTarget();
                return "BRCLR" + target + imm + dest;
            }
            case 0x10: return "ANDCC" + readImmediateByte();
            case 0x11: return "EDIV";
            case 0x12: return "MUL";
            case 0x13: return "EMUL";
            case 0x14: return "ORCC " + readImmediateByte();
            case 0x15: {
                boolean savedDecimal = decimal;
                decimal = false;
                String target = readIndexed();
                decimal = savedDecimal;
                return "JSR  " + target;
            }
            case 0x16: {
                boolean savedDecimal = decimal;
                decimal = false;
                String target = readExtendedOperand();
                decimal = savedDecimal;
                return "JSR  " + target;
            }
            case 0x17: {
                boolean savedDecimal = decimal;
                decimal = false;
                String target = readByteOperand();
                decimal = savedDecimal;
                return "JSR  " + target;
            }
            // The prefix byte is consumed here, and decodePage2 reads the real opcode next.
            case 0x18: return decodePage2();
            // LEA shows the computed address only, with no memory read at it.
            case 0x19: return "LEAY " + readIndexed();
            case 0x1A: return "LEAX " + readIndexed();
            case 0x1B: return "LEAS " + readIndexed();
            case 0x1C: {
                String target = readExtendedByte();
                String imm = readByteOperand();
                return "BSET " + target + imm;
            }
            case 0x1D: {
                String target = readExtendedByte();
                String imm = readByteOperand();
                return "BCLR " + target + imm;
            }
            case 0x1E: {
                String target = readExtendedByte();
                String imm = readByteOperand();
                String dest = readRelativeTarget();
                return "BRSET" + target + imm + dest;
            }
            case 0x1F: {
                String target = readExtendedByte();
                String imm = readByteOperand();
                String dest = readRelativeTarget();
                return "BRCLR" + target + imm + dest;
            }

                // --- Short branches ---

            case 0x20: return "BRA  " + readRelativeTarget();
            case 0x21: return "BRN  " + readRelativeTarget();
            case 0x22: return "BHI  " + readRelativeTarget();
            case 0x23: return "BLS  " + readRelativeTarget();
            case 0x24: return "BCC  " + readRelativeTarget();
            case 0x25: return "BCS  " + readRelativeTarget();
            case 0x26: return "BNE  " + readRelativeTarget();
            case 0x27: return "BEQ  " + readRelativeTarget();
            case 0x28: return "BVC  " + readRelativeTarget();
            case 0x29: return "BVS  " + readRelativeTarget();
            case 0x2A: return "BPL  " + readRelativeTarget();
            case 0x2B: return "BMI  " + readRelativeTarget();
            case 0x2C: return "BGE  " + readRelativeTarget();
            case 0x2D: return "BLT  " + readRelativeTarget();
            case 0x2E: return "BGT  " + readRelativeTarget();
            case 0x2F: return "BLE  " + readRelativeTarget();

                // --- Stack push/pull ---

            case 0x30: return "PULX";
            case 0x31: return "PULY";
            case 0x32: return "PULA";
            case 0x33: return "PULB";
            case 0x34: return "PSHX";
            case 0x35: return "PSHY";
            case 0x36: return "PSHA";
            case 0x37: return "PSHB";
            case 0x38: return "PULC";
            case 0x39: return "PSHC";
            case 0x3A: return "PULD";
            case 0x3B: return "PSHD";

                // --- Control & miscellaneous ---

            case 0x3C: return "wavr";
            case 0x3D: return "RTS";
            case 0x3E: return "WAI";
            case 0x3F: return "SWI";

                // --- Accumulator A unary ops ---

            case 0x40: return "NEGA";
            case 0x41: return "COMA";
            case 0x42: return "INCA";
            case 0x43: return "DECA";
            case 0x44: return "LSRA";
            case 0x45: return "ROLA";
            case 0x46: return "RORA";
            case 0x47: return "ASRA";
            case 0x48: return "ASLA";

                // --- LSRD ---

            case 0x49: return "LSRD";

                // --- CALL ---

            case 0x4A: {
                // The page byte follows the two address bytes and is also read with decimal off,
                // so both print in "$" form.
                boolean savedDecimal = decimal;
                decimal = false;
                String target = readExtendedOperand();
                String page = readByteOperand();
                decimal = savedDecimal;
                return "CALL " + target + page;
            }
            case 0x4B: {
                boolean savedDecimal = decimal;
                decimal = false;
                // The indexed CALL form never reads registers or memory values, so it stays
                // unannotated regardless of plain.
                String target = readIndexedWithPage();
                decimal = savedDecimal;
                return "CALL " + target;
            }

                // --- Direct-page bit operations ---

            case 0x4C: {
                // Direct-page bit operations annotate the target with its byte, while the mask
                // stays a bare byte.
                String target = readDirectByte();
                String imm = readByteOperand();
                return "BSET " + target + imm;
            }
            case 0x4D: {
                String target = readDirectByte();
                String imm = readByteOperand();
                return "BCLR " + target + imm;
            }
            case 0x4E: {
                String target = readDirectByte();
                String imm = readByteOperand();
                String dest = readRelativeTarget();
                return "BRSET" + target + imm + dest;
            }
            case 0x4F: {
                String target = readDirectByte();
                String imm = readByteOperand();
                String dest = readRelativeTarget();
                return "BRCLR" + target + imm + dest;
            }

                // --- Accumulator B unary ops ---

            case 0x50: return "NEGB";
            case 0x51: return "COMB";
            case 0x52: return "INCB";
            case 0x53: return "DECB";
            case 0x54: return "LSRB";
            case 0x55: return "ROLB";
            case 0x56: return "RORB";
            case 0x57: return "ASRB";
            case 0x58: return "ASLB";
            case 0x59: return "ASLD";

                // --- Direct-page stores ---

            case 0x5A: return "STAA " + readByteOperand();
            case 0x5B: return "STAB " + readByteOperand();
            case 0x5C: return "STD  " + readByteOperand();
            case 0x5D: return "STY  " + readByteOperand();
            case 0x5E: return "STX  " + readByteOperand();
            case 0x5F: return "STS  " + readByteOperand();

                // --- Indexed unary ops and stores ---

            case 0x60: return "NEG  " + readIndexedByte();
            case 0x61: return "COM  " + readIndexedByte();
            case 0x62: return "INC  " + readIndexedByte();
            case 0x63: return "DEC  " + readIndexedByte();
            case 0x64: return "LSR  " + readIndexedByte();
            case 0x65: return "ROL  " + readIndexedByte();
            case 0x66: return "ROR  " + readIndexedByte();
            case 0x67: return "ASR  " + readIndexedByte();
            case 0x68: return "ASL  " + readIndexedByte();
            // CLR and the indexed stores show only the effective address, while the unary
            // operations above also show the byte there.
            case 0x69: return "CLR  " + readIndexed();
            case 0x6A: return "STAA " + readIndexed();
            case 0x6B: return "STAB " + readIndexed();
            case 0x6C: return "STD  " + readIndexed();
            case 0x6D: return "STY  " + readIndexed();
            case 0x6E: return "STX  " + readIndexed();
            case 0x6F: return "STS  " + readIndexed();

                // --- Extended unary ops ---

            case 0x70: return "NEG  " + readExtendedByte();
            case 0x71: return "COM  " + readExtendedByte();
            case 0x72: return "INC  " + readExtendedByte();
            case 0x73: return "DEC  " + readExtendedByte();
            case 0x74: return "LSR  " + readExtendedByte();
            case 0x75: return "ROL  " + readExtendedByte();
            case 0x76: return "ROR  " + readExtendedByte();
            case 0x77: return "ASR  " + readExtendedByte();
            case 0x78: return "ASL  " + readExtendedByte();
            case 0x79: return "CLR  " + readExtendedByte();

                // --- Extended stores ---

            case 0x7A: return "STAA " + readExtendedOperand();
            case 0x7B: return "STAB " + readExtendedOperand();
            case 0x7C: return "STD  " + readExtendedOperand();
            case 0x7D: return "STY  " + readExtendedOperand();
            case 0x7E: return "STX  " + readExtendedOperand();
            case 0x7F: return "STS  " + readExtendedOperand();

                // --- Accumulator A arithmetic (immediate) ---

            case 0x80: return "SUBA " + readImmediateByte();
            case 0x81: return "CMPA " + readImmediateByte();
            case 0x82: return "SBCA " + readImmediateByte();
            // SUBD takes a two-byte immediate, unlike the byte immediates around it.
            case 0x83: return "SUBD " + readImmediateWord();
            case 0x84: return "ANDA " + readImmediateByte();
            case 0x85: return "BITA " + readImmediateByte();
            case 0x86: return "LDAA " + readImmediateByte();
            case 0x87: return "CLRA";
            case 0x88: return "EORA " + readImmediateByte();
            case 0x89: return "ADCA " + readImmediateByte();
            case 0x8A: return "ORAA " + readImmediateByte();
            case 0x8B: return "ADDA " + readImmediateByte();

                // --- 16-bit immediate ---

            case 0x8C: return "CPD  " + readImmediateWord();
            case 0x8D: return "CPY  " + readImmediateWord();
            case 0x8E: return "CPX  " + readImmediateWord();
            case 0x8F: return "CPS  " + readImmediateWord();

                // --- Accumulator A arithmetic (direct) ---

            case 0x90: return "SUBA " + readDirectByte();
            case 0x91: return "CMPA " + readDirectByte();
            case 0x92: return "SBCA " + readDirectByte();
            case 0x93: return "SUBD " + readDirectWord();
            case 0x94: return "ANDA " + readDirectByte();
            case 0x95: return "BITA " + readDirectByte();
            case 0x96: return "LDAA " + readDirectByte();
            case 0x97: return "TSTA";
            case 0x98: return "EORA " + readDirectByte();
            case 0x99: return "ADCA " + readDirectByte();
            case 0x9A: return "ORAA " + readDirectByte();
            case 0x9B: return "ADDA " + readDirectByte();

                // --- 16-bit comparisons (direct) ---

            case 0x9C: return "CPD  " + readDirectWord();
            case 0x9D: return "CPY  " + readDirectWord();
            case 0x9E: return "CPX  " + readDirectWord();
            case 0x9F: return "CPS  " + readDirectWord();

                // --- Accumulator A arithmetic (indexed) ---

            case 0xA0: return "SUBA " + readIndexedByte();
            case 0xA1: return "CMPA " + readIndexedByte();
            case 0xA2: return "SBCA " + readIndexedByte();
            case 0xA3: return "SUBD " + readIndexedWord();
            case 0xA4: return "ANDA " + readIndexedByte();
            case 0xA5: return "BITA " + readIndexedByte();
            case 0xA6: return "LDAA " + readIndexedByte();
            case 0xA7: return "NOP";
            case 0xA8: return "EORA " + readIndexedByte();
            case 0xA9: return "ADCA " + readIndexedByte();
            case 0xAA: return "ORAA " + readIndexedByte();
            case 0xAB: return "ADDA " + readIndexedByte();

                // --- 16-bit comparisons (indexed) ---

            case 0xAC: return "CPD  " + readIndexedWord();
            case 0xAD: return "CPY  " + readIndexedWord();
            case 0xAE: return "CPX  " + readIndexedWord();
            case 0xAF: return "CPS  " + readIndexedWord();

                // --- Accumulator A arithmetic (extended) ---

            case 0xB0: return "SUBA " + readExtendedByte();
            case 0xB1: return "CMPA " + readExtendedByte();
            case 0xB2: return "SBCA " + readExtendedByte();
            case 0xB3: return "SUBD " + readExtendedWord();
            case 0xB4: return "ANDA " + readExtendedByte();
            case 0xB5: return "BITA " + readExtendedByte();
            case 0xB6: return "LDAA " + readExtendedByte();
            // Opcode 0xB7 is the transfer/exchange form, decoded from its postbyte by
            // readTransferRegisters.
            case 0xB7: return readTransferRegisters();
            case 0xB8: return "EORA " + readExtendedByte();
            case 0xB9: return "ADCA " + readExtendedByte();
            case 0xBA: return "ORAA " + readExtendedByte();
            case 0xBB: return "ADDA " + readExtendedByte();

                // --- 16-bit comparisons (extended) ---

            case 0xBC: return "CPD  " + readExtendedWord();
            case 0xBD: return "CPY  " + readExtendedWord();
            case 0xBE: return "CPX  " + readExtendedWord();
            case 0xBF: return "CPS  " + readExtendedWord();

                // --- Accumulator B arithmetic (immediate) ---

            case 0xC0: return "SUBB " + readImmediateByte();
            case 0xC1: return "CMPB " + readImmediateByte();
            case 0xC2: return "SBCB " + readImmediateByte();
            case 0xC3: return "ADDD " + readImmediateWord();
            case 0xC4: return "ANDB " + readImmediateByte();
            case 0xC5: return "BITB " + readImmediateByte();
            case 0xC6: return "LDAB " + readImmediateByte();
            case 0xC7: return "CLRB";
            case 0xC8: return "EORB " + readImmediateByte();
            case 0xC9: return "ADCB " + readImmediateByte();
            case 0xCA: return "ORAB " + readImmediateByte();
            case 0xCB: return "ADDB " + readImmediateByte();

                // --- 16-bit loads (immediate) ---

            case 0xCC: return "LDD  " + readImmediateWord();
            case 0xCD: return "LDY  " + readImmediateWord();
            case 0xCE: return "LDX  " + readImmediateWord();
            case 0xCF: return "LDS  " + readImmediateWord();

                // --- Accumulator B arithmetic (direct) ---

            case 0xD0: return "SUBB " + readDirectByte();
            case 0xD1: return "CMPB " + readDirectByte();
            case 0xD2: return "SBCB " + readDirectByte();
            case 0xD3: return "ADDD " + readDirectWord();
            case 0xD4: return "ANDB " + readDirectByte();
            case 0xD5: return "BITB " + readDirectByte();
            case 0xD6: return "LDAB " + readDirectByte();
            case 0xD7: return "TSTB";
            case 0xD8: return "EORB " + readDirectByte();
            case 0xD9: return "ADCB " + readDirectByte();
            case 0xDA: return "ORAB " + readDirectByte();
            case 0xDB: return "ADDB " + readDirectByte();

                // --- 16-bit loads (direct) ---

            case 0xDC: return "LDD  " + readDirectWord();
            case 0xDD: return "LDY  " + readDirectWord();
            case 0xDE: return "LDX  " + readDirectWord();
            case 0xDF: return "LDS  " + readDirectWord();

                // --- Accumulator B arithmetic (indexed) ---

            case 0xE0: return "SUBB " + readIndexedByte();
            case 0xE1: return "CMPB " + readIndexedByte();
            case 0xE2: return "SBCB " + readIndexedByte();
            case 0xE3: return "ADDD " + readIndexedWord();
            case 0xE4: return "ANDB " + readIndexedByte();
            case 0xE5: return "BITB " + readIndexedByte();
            case 0xE6: return "LDAB " + readIndexedByte();
            case 0xE7: return "TST  " + readIndexedByte();
            case 0xE8: return "EORB " + readIndexedByte();
            case 0xE9: return "ADCB " + readIndexedByte();
            case 0xEA: return "ORAB " + readIndexedByte();
            case 0xEB: return "ADDB " + readIndexedByte();

                // --- 16-bit loads (indexed) ---

            case 0xEC: return "LDD  " + readIndexedWord();
            case 0xED: return "LDY  " + readIndexedWord();
            case 0xEE: return "LDX  " + readIndexedWord();
            case 0xEF: return "LDS  " + readIndexedWord();

                // --- Accumulator B arithmetic (extended) ---

            case 0xF0: return "SUBB " + readExtendedByte();
            case 0xF1: return "CMPB " + readExtendedByte();
            case 0xF2: return "SBCB " + readExtendedByte();
            case 0xF3: return "ADDD " + readExtendedWord();
            case 0xF4: return "ANDB " + readExtendedByte();
            case 0xF5: return "BITB " + readExtendedByte();
            case 0xF6: return "LDAB " + readExtendedByte();
            case 0xF7: return "TST" + readExtendedByte();
            case 0xF8: return "EORB " + readExtendedByte();
            case 0xF9: return "ADCB " + readExtendedByte();
            case 0xFA: return "ORAB " + readExtendedByte();
            case 0xFB: return "ADDB " + readExtendedByte();

                // --- 16-bit loads (extended) ---

            case 0xFC: return "LDD  " + readExtendedWord();
            case 0xFD: return "LDY  " + readExtendedWord();
            case 0xFE: return "LDX  " + readExtendedWord();
            case 0xFF: return "LDS  " + readExtendedWord();

            // Reached only if the fetched value falls outside 0x00 to 0xFF, since each value in
            // that range has a case; it returns an empty string with pc moved by one.
            default: return "";
            }
        } catch (MemoryAccessException e) {
            // Any instruction that runs off readable memory yields this marker instead of a
            // partial mnemonic, and decimal mode switched off for its operand comes back.
            decimal = decimalMode;
            // pc is left wherever the failing fetch stopped, one past the unreadable byte.
            return "???";
        }
    }

    /** Disassemble the next instruction and prefix it with the address of its first byte. */
    public String disassembleLine() {
        // Java evaluates the left side first, so the address is taken before disassemble moves pc.
        return CharFormat.formatWord(pc) + "  " + disassemble();
    }

    // --- Accessors ---

    public int getPc() { return pc; }

    public boolean isDecimal() { return decimal; }

    public boolean isPlain() { return plain; }

    /**
     * Returns the same plain flag as isPlain.
     */
    public boolean isAnnotationSuppressed() { return plain; }

    public Memory getMemory() { return memory; }

    public CpuRegisters getRegisters() { return registers; }

    /**
     * Masked to 16 bits, so setPc(0x12345) starts decoding at 0x2345.
     */
    public void setPc(int pc) { this.pc = pc & 0xFFFF; }

    public void setDecimal(boolean decimal) { this.decimal = decimal; }

    public void setPlain(boolean plain) { this.plain = plain; }

    /**
     * Must be set before disassemble is called, because nothing here checks for null.
     */
    public void setMemory(Memory memory) { this.memory = memory; }

    /**
     * Only read while decoding indexed operands with plain off.
     */
    public void setRegisters(CpuRegisters registers) { this.registers = registers; }
}
