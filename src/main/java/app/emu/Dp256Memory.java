package app.emu;

/**
 * Emulated 16-bit address space built from four regions: a movable register window (0x400 bytes),
 * RAM (0x3000), EEPROM (0x1000) and flash (sixteen 0x4000 blocks). The window is
 * checked first, then RAM, EEPROM and flash, so where regions overlap the earlier one hides
 * the later.
 */
public class Dp256Memory implements Memory {
	protected int[] registers = new int[1024];
	protected int[] ram = new int[12288];
	protected int[] eeprom = new int[4096];
	protected short[] flash = new short[262144];
	protected int errorMode = 0;
	protected final int MODE_POKE = 3;
	protected final int MODE_PEEK = 4;
	protected ClockTimer clockTimer;
	protected SciDevice sci0;
	protected SciDevice sci1;
	protected double eepromDoneTime = 0;
	protected int eepromOffset = 0x0d00;
	protected int pendingWord = 0;
	protected Cpu host;
	protected PortModule portModule;
	protected AtdConverter atd;
	
	protected final int MODE_SILENT = 0;
	protected final int MODE_PRINT = 1;
	protected final int MODE_THROW = 2;

// Set once the corresponding memory map register has been written.
	protected boolean reg17Written = false;
	protected boolean reg16Written = false;
	protected boolean reg18Written = false;
	protected boolean reg19Written = false;

// Memory map layout.
	protected int windowStart, windowEnd, eepromStart, eepromEnd, ramStart, ramEnd;
	protected int flashStart, flashEnd;
	
	public Dp256Memory() {
		// Map registers must be set before recomputeMap runs, because every region bound comes
		// from 0x10–0x13. With these values the window is 0x0000–0x03ff, EEPROM 0x0000–0x0fff,
		// RAM 0x1000–0x3fff and flash 0x4000–0xffff.
		registers[0xa] = 0x10;
		registers[0xb] = 0x80;
		registers[0x10] = 0x09;
		registers[0x11] = 0x00;
		registers[0x12] = 0x01;
		registers[0x13] = 0x0d;
		registers[0x1f] = 0xf2;
		registers[0x1e] = 0x40;
		registers[0x1a] = 0x00;
		registers[0x1b] = 0x11;
		registers[0x1c] = 0x25;
		registers[0x1d] = 0x81;
		registers[0x110] = 0x00;
		registers[0x113] = 0x00;
		registers[0x114] = 0xff;
		registers[0x115] = 0xc0;
		registers[0x116] = 0x00;
		recomputeMap();

		for (int i = 0;  i < eeprom.length;  i++)
			eeprom[i] = 0xff;
		for (int i = 0;  i < flash.length;  i++) {
			// Each 0x4000 block starts filled with 0x30 plus its block number, so block 0 holds
			// 0x30 and block 15 holds 0x3f. The last 0x80 bytes are zero.
			if (i < 0x3ff80)
				flash[i] = (short)(0x30 + i / 0x4000);
			else
				flash[i] = 0x00;
		}
		
		onStart();
	}
	
	
	/**
	 * The line stays asserted while 0x113 and 0x115 share a set bit among bits 6–7. Call this
	 * after changing either register.
	 */
	protected void syncInterrupt() {
		clockTimer.getHost().getInterrupts().setLine(0xffba,
				 (registers[0x113] & registers[0x115] & 0xc0) != 0);
	}
	
	
	/**
	 * A deadline of 0 means no command is pending. Once the cycle count passes it, done bits 0xc0
	 * are raised and then the command latched in 0x116 acts on EEPROM. writeEepromWord may still
	 * set error bit 0x20 afterwards.
	 */
	public void advance(double time) {
		if (eepromDoneTime != 0 && time > eepromDoneTime) {
			eepromDoneTime = 0;
			registers[0x115] |= 0xc0;
			syncInterrupt();
			switch (registers[0x116]) {
			// Bit 0x04 stays set only if every EEPROM byte is 0xff.
			case 0x05:
				registers[0x115] |= 0x04;
				for (int i = 0;  i < 4096;  i++)
					if (eeprom[i] != 0xff) {
						registers[0x115] &= ~0x04;
						break;
					}
				break;
			// The latched word is ANDed into the stored word, so bits can only go from 1 to 0.
			case 0x20:
				writeEepromWord(eepromOffset, ((eeprom[eepromOffset] << 8) + 
					eeprom[eepromOffset+1]) & pendingWord);
				break;
			case 0x40:
				// This fills the 4-byte group holding the latched offset with 0xff. For example,
				// offset 0x0a6 fills 0x0a4–0x0a7.
				writeEepromWord(eepromOffset & 0xfffc, 0xffff);
				writeEepromWord((eepromOffset & 0xfffc) + 2, 0xffff);
				break;
			case 0x41:
				// Stepping by 2 up to 0xffe covers all 0x1000 bytes.
				for (int i = 0;  i < 0x0fff;  i+= 2)
					writeEepromWord(i, 0xffff);
				break;
			case 0x60:
				writeEepromWord(eepromOffset & 0xfffc, 0xffff);
				writeEepromWord((eepromOffset & 0xfffc) + 2, 0xffff);
				writeEepromWord(eepromOffset, ((eeprom[eepromOffset] << 8) + 
					eeprom[eepromOffset+1]) & pendingWord);
				break;
			}
		}
	}
	
	
	public void onStart() {
	}
	
	
	/**
	 * MODE_PEEK is the path without side effects: devices are peeked instead of read, and
	 * unclaimed addresses throw. A size of 2 marks the second byte of a word read.
	 */
	protected int readMapped(int addr, int mode, int size) 
			throws MemoryAccessException {
		if (addr >= windowStart  &&  addr < windowEnd) {
			int winAddr = addr - windowStart;
			// Earlier ranges take priority over later ones. Window addresses that no device claims
			// fall through to the stored registers below.
			if (winAddr > 0x3ff)
				;
			else if (winAddr >= 0x34 && winAddr <= 0x3f  ||
					 winAddr >= 0x240 && winAddr <= 0x245  ||
					 winAddr >= 0x40 && winAddr <= 0x7f)
				return (mode == MODE_PEEK) ? clockTimer.peekRegister(winAddr) : 
										clockTimer.readRegister(winAddr);
			else if (winAddr>= 0xc8 && winAddr <= 0xcf)
				return (mode == MODE_PEEK) ? sci0.peekRegister(winAddr) : sci0.readRegister(winAddr);
			else if (winAddr>= 0xd0 && winAddr <= 0xd7 )
				return (mode == MODE_PEEK) ? sci1.peekRegister(winAddr) : sci1.readRegister(winAddr);
			else if (winAddr >= 0x80 && winAddr <= 0x89  ||
					winAddr == 0x8b || winAddr == 0x8d || winAddr >= 0x8f  &&  winAddr <= 0x9f)
				return (mode == MODE_PEEK) ? 
							atd.peekRegister(winAddr) : atd.readRegister(winAddr);
			else if (winAddr>= 0xd8 && winAddr <= 0xdb || winAddr==0xdd)
				return (mode == MODE_PEEK) ? portModule.peekRegister(winAddr) : portModule.readRegister(winAddr);
			else if (winAddr <= 0x4  ||  winAddr == 0x32  ||  winAddr == 0x33
					 ||  winAddr >= 0x248  &&  winAddr < 0x24f  ||
					 winAddr >= 0x250  &&  winAddr < 0x270)
				return portModule.readRegister(winAddr);
			else if (winAddr == 0x8)
				return  ((host.getInterrupts().isLineSet(0xfff2)) ? 2 : 0) +
						((host.getInterrupts().isLineSet(0xfff4)) ? 1 : 0) +
						(registers[0x8] & registers[0x9] & ~(registers[0xa] ^ 0x10));
			
			// Register 0x8 is built above, not here. Bits 1 and 0 mirror interrupt lines 0xfff2
			// and 0xfff4 and are added to the latched bits.
			switch (winAddr) {
			case 0xa:
			case 0xb:
			case 9:
			case 0xc:
			case 0xd:
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x13:
			case 0x1a:
			case 0x1b:
			case 0x1c:
			case 0x1d:
			case 0x1e:
			case 0x1f:
			case 0x30:
			case 0x110:
			case 0x113:
			case 0x114:
			case 0x115:
			case 0x116:
				return registers[winAddr];
			}
			
			// Other window addresses return their stored byte in silent and print modes. Peeks and
			// throw mode fail instead.
			switch (mode) {
			case MODE_SILENT:
				break;
			case MODE_PRINT:
				Cpu.logger.println("Read from unsimulated register location " + 
						Integer.toString(addr, 16));
				break;
			case MODE_THROW:
			case MODE_PEEK:
				throw new MemoryAccessException("Read of unsimulated register location " + 
						Integer.toString(addr, 16));
			default:
				throw new MemoryAccessException("Unknown memory error reporting mode");
			}
			return registers[winAddr];
		} else if (addr >= ramStart  &&  addr < ramEnd)
			return ram[addr - ramStart];
		else if (addr >= eepromStart  &&  addr < eepromEnd) {
			// The delay applies only when the second byte of a word is even, that is, when the
			// word started at an odd address.
			if (size == 2 && (addr & 0x01) != 0x01)
				clockTimer.addCycle();
			return eeprom[addr - eepromStart];
		} else if (addr >= flashStart  &&  addr <= flashEnd) {
			if (size == 2 && (addr & 0x01) != 0x01)
				clockTimer.addCycle();
			// Only 0x4000–0xffff reach this point. 0x4000–0x7fff is fixed to block 14 and
			// 0xc000–0xffff to block 15. 0x8000–0xbfff follows 0x30, where values 0x30–0x3f pick
			// blocks 0–15 (0x35 puts 0x8000 at flash 0x14000). Lower values read as invalid.
			switch (addr >> 14) {
			case 1:
				return flash[addr -0x4000 + 0x38000];
			case 2:
				int bank = registers[0x30] & 0x3f;
				if (bank >= 48)
					return flash[addr -0x8000 + (bank - 0x30) * 0x4000];
				break;
			default:
				return flash[addr -0xc000 + 0x3c000];
			}
		}
		switch (mode) {
		case MODE_SILENT:
			break;
		case MODE_PRINT:
			Cpu.logger.println("Invalid read of location " + Integer.toString(addr, 16));
			break;
		case MODE_THROW:
		case MODE_PEEK:
			throw new MemoryAccessException("Invalid read of location " + 
					Integer.toString(addr, 16));
		default:
			throw new MemoryAccessException("Unknown memory error reporting mode");
		}
		// In silent or print mode an invalid read yields 0xff.
		return 0xff;
	}
	
	
	public int peekRegister(int addr) {
		return registers[addr];
	}
	
	
	/* Memory */
	public Integer peek(int addr) {
		try {
			// Addresses 0xc0000–0xfffff index flash directly, so 0xd4000 is block 5. Other
			// addresses above 0xffff, and failed reads, give null. A size of 0 never triggers
			// access delays.
			if (addr >= 0x000c0000  &&  addr <= 0x000fffff)
				return new Integer(flash[addr - 0xc0000]);
			else if (addr > 0xffff)
				return null;
			else
				return new Integer(readMapped(addr, MODE_PEEK, 0));
		} catch(MemoryAccessException e) {
			return null;
		}
	}

	
	public int getErrorMode() {
		return errorMode;
	}
	
	
	/* Memory */
	public int readByte(int addr) throws MemoryAccessException {
		return readMapped(addr, errorMode, 1);
	}

	
	public int readWord(int addr) throws MemoryAccessException {
		// Big-endian: the byte at addr is the high byte.
		return (readMapped(addr, errorMode, 1) << 8) + readMapped(addr+1, errorMode, 2);
	}
	
	
	public int getBankSelect() {
		return registers[0x30];
	}
	
	
	public Cpu getHost() {
		return host;
	}
	
	
	/* Memory */
	public void poke(int addr, int val) throws MemoryAccessException {
		try {
			// MODE_POKE bypasses the write-once locks, stores EEPROM bytes directly instead of
			// latching them, and is the only way to write flash. Failures are then reported
			// according to errorMode.
			if (addr >= 0x000c0000  &&  addr <= 0x000fffff)
				flash[addr - 0x000c0000] = (short)(val & 0xff);
			else if (addr > 0xffff)
				throw new MemoryAccessException("Invalid Memory Address");
			else
				writeMapped(addr, val, MODE_POKE, 0);
		} catch(MemoryAccessException e) {
			switch(errorMode) {
			case(MODE_SILENT): break;
			case(MODE_PRINT):
				Cpu.logger.println(e.toString()); break;
			case(MODE_THROW): throw e;
			default:
				throw new MemoryAccessException("Unknown memory error reporting mode");
			}
		}
	}
		
		
	/* Memory */
	public void pokeWord(int addr, int val) throws MemoryAccessException {
		poke(addr, val >> 8); poke(addr + 1, val);
	}


	/* Memory */
	public void reset() {
		// Unlike the constructor, this clears 0x8, 0x9, 0xc, 0xd and the bank select, reloads
		// 0x114 from EEPROM byte 0xffd, and re-arms the write-once flags. recomputeMap must run
		// last.
		registers[0xa] = 0x10;
		registers[0xb] = 0x80;
		registers[0x10] = 0x09;
		registers[0x11] = 0x00;
		registers[0x12] = 0x01;
		registers[0x13] = 0x0d;
		registers[0x1f] = 0xf2;
		registers[0x1e] = 0x40;
		registers[0x8] = 0x00;
		registers[0x9] = 0x00;
		registers[0xc] = 0x90;
		registers[0xd] = 0x00;
		registers[0x30] = 0x00;
		registers[0x110] = 0x00;
		registers[0x113] = 0x00;
		registers[0x114] = eeprom[0xffd];
		registers[0x115] = 0xc0;
		registers[0x116] = 0x00;
		reg17Written = false;
		reg16Written = false;
		reg18Written = false;
		reg19Written = false;
		recomputeMap();
	}
	
	
	protected void writeMapped(int addr, int val, int mode, int size) 
			throws MemoryAccessException {
		try {
			if (addr >= windowStart  &&  addr <= windowEnd  &&  addr - windowStart <= 0x3ff) {
				int winAddr = addr - windowStart;
				if (winAddr >= 0x34 && winAddr <= 0x3f  ||
					 winAddr >= 0x240 && winAddr <= 0x245  ||
					 winAddr >= 0x40 && winAddr <= 0x7f) {
					clockTimer.writeRegister(winAddr, val);
					return;
				} else if (winAddr>= 0xc8 && winAddr <= 0xcf) {
					sci0.writeRegister(winAddr, val);
					return;
				} else if (winAddr>= 0xd0 && winAddr <= 0xd7) {
					sci1.writeRegister(winAddr, val);
					return;
				} else if (winAddr <= 0x4  ||  winAddr == 0x32  ||  
							winAddr == 0x33 
							||  winAddr >= 0xd8  &&  winAddr <= 0xdb ||
							winAddr == 0xdd
							||  winAddr >= 0x248  &&  winAddr < 0x24f ||
							winAddr >= 0x250  &&  winAddr < 0x270) {
					portModule.writeRegister(winAddr, val);
					return;
				} else if (winAddr >= 0x80 && winAddr <= 0x89  ||
						   winAddr == 0x8b || winAddr == 0x8d || 
						   winAddr >= 0x8f && winAddr <= 0x9f) {
					atd.writeRegister(winAddr, val);
					return;
				}
				
				switch (winAddr) {
				case 0xb:
					return;  // Writes are ignored.
				case 0x8:
					// Stored bits are masked by 0x9 and by 0xa. With 0xa at 0x10, the 0xa mask is
					// all ones.
					registers[0x8] = val & registers[0x9] & ~(registers[0xa] ^ 0x10);
					return;
				case 0x9:
					registers[0x9] = val & 0xff;
					return;
				case 0xa:
					registers[0xa] = val & 0xbc;
					return;
				case 0xc:
					registers[0xc] = val & 0x93;
					return;
				case 0xd:
					registers[winAddr] = val & 0x93;
					return;
				case 0x10:
					// Registers 0x10–0x13 can be written once by CPU writes, while poke can always
					// change them. Every write recomputes the map.
					if (!reg16Written || mode == MODE_POKE)
						registers[0x10] = val & 0xf9;
					reg16Written = true;
					recomputeMap();
					return;
				case 0x11:
					if (!reg17Written || mode == MODE_POKE)
						registers[0x11] = val & 0x78;
					reg17Written = true;
					recomputeMap();
					return;
				case 0x12:
					// After the first write, only bit 0 (the EEPROM enable) stays writable.
					if (!reg18Written || mode == MODE_POKE)
						registers[0x12] = val & 0xf9;
					else
						registers[0x12] = (registers[0x12] & 0xf8) | (val & 1);
					reg18Written = true;
					recomputeMap();
					return;
				case 0x13:
					if (!reg19Written || mode == MODE_POKE)
						registers[0x13] = val & 0x0f;
					reg19Written = true;
					recomputeMap();
					return;
				case 0x1e:
					registers[0x1e] = val & 0xc0;
					return;
				case 0x1f:
					registers[0x1f] = val & 0xfe;
					return;
				case 0x30:
					registers[0x30] = val & 0x3f;
					return;
				case 0x110:
					// Writing sets bit 7, which locks the register against CPU writes. 0x115
					// ignores writes until that bit is set.
					if ((registers[0x110] & 0x80) == 0  ||  mode == MODE_POKE)
						registers[0x110] = val & 0x7f | 0x80;
					return;
				case 0x113:
					registers[0x113] = val & 0xc0;
					syncInterrupt();
					return;
				case 0x114:
					// Bits 7 and 3 can only be cleared, and bits 4–6 never change. While bit 3 is
					// set, bits 0–2 are frozen; once it is clear, they take val's low bits.
					if ((registers[0x114] & 0x08) != 0)
						registers[0x114] &= val | 0x77;
					else {
						registers[0x114] &= val | 0x70;
						registers[0x114] |= val & 0x07;
					}
					return;
				case 0x116:
					val &= 0x65;
					registers[0x116] = val;
					// Only 0x05, 0x20, 0x40, 0x41 and 0x60 are commands. Any other value sets
					// error bit 0x10.
					if (val != 0x05 && val != 0x20 && val != 0x40 && val != 0x41
							&& val != 0x60)
						registers[0x115] |= 0x10;
					return;
				case 0x115:
					if ((registers[0x110] & 0x80) == 0)
						return;
					// While error bits 0x30 are set, writing 1s clears them and nothing starts.
					if ((registers[0x115] & 0x30) != 0) {
						registers[0x115] &= 0xcf | ~val;
						return;
					}
					if ((val & 0x80) == 0)
						return;
					// Erasing the whole EEPROM needs both 0x80 and 0x08 set in 0x114.
					if (registers[0x116] == 0x41 && (registers[0x114] & 0x88) != 0x88) {
						registers[0x115] |= 0x20;
						return;
					}
					// Starting clears the done bits and 0x04, drops the interrupt, and leaves
					// completion to advance. For example, 0x110 = 0xc4 gives cycleLength = divisor
					// × 5 × 8, so 0x40 completes after 4000 such lengths.
					registers[0x115] &= ~0xc4;
					syncInterrupt();
					double cycleLength = 
						getHost().getClockTimer().getCrystalPeriod() * ((registers[0x110] & 0x3f) + 1) *
						((((registers[0x110] & 0x40) != 0) ? 8 : 1));
					double busPeriod = getHost().getClockTimer().getBusPeriod();
					switch (registers[0x116]) {
					case 0x05:
						eepromDoneTime = clockTimer.getElapsedTime() + 2058 * busPeriod;
						break;
					case 0x20:
						eepromDoneTime = clockTimer.getElapsedTime() + 
										cycleLength * 9 + 25 * busPeriod;
						break;
					case 0x40:
						eepromDoneTime = clockTimer.getElapsedTime() + cycleLength * 4000;
						break;
					case 0x41:
						eepromDoneTime = clockTimer.getElapsedTime() + cycleLength * 20000;
						break;
					case 0x60:
						eepromDoneTime = clockTimer.getElapsedTime() + 
										cycleLength * 4009 + 25 * busPeriod;
						break;
					default:
						// An unknown command completes at once with error 0x10.
						registers[0x115] |= 0xd0;
						syncInterrupt();
					}
					return;
				}
				
				// Unclaimed window addresses still store the byte in silent, print and MODE_POKE
				// modes.
				switch (mode) {
				case MODE_POKE:
				case MODE_SILENT:
					break;
				case MODE_PRINT:
					Cpu.logger.println("Write to port address " + 
							Integer.toString(addr, 16) +
							" of " + Integer.toString(val & 0xff, 16));
					break;
				case MODE_THROW:
					throw new MemoryAccessException("Invalid write to port " + Integer.toString(addr, 16));
				default:
					throw new MemoryAccessException("Unknown memory error reporting mode");
				}
				registers[winAddr] = val & 0xff;
				return;
			} else if (addr >= ramStart  &&  addr < ramEnd) {
				ram[addr - ramStart] = val & 0xff;
				return;
			} else if (addr >= eepromStart  &&  addr < eepromEnd) {
				// CPU writes leave EEPROM unchanged. They latch the byte into pendingWord (even
				// address as high byte, odd as low) and record the word offset for advance to
				// apply.
				if (mode == MODE_POKE)
					eeprom[addr - eepromStart] = val & 0xff;
				else {
					eepromOffset = (addr & 0xfffe) - eepromStart;
					if ((addr & 0x01) != 0)
						pendingWord = (pendingWord & 0xff00) | (val & 0xff);
					else
						pendingWord = (pendingWord & 0x00ff) | ((val & 0xff) << 8);
				}
				return;
			} else if (addr >= flashStart  &&  addr <= flashEnd  &&  mode == MODE_POKE) {
				switch (addr >> 14) {
				case 1:
					flash[addr - 0x4000 + 0x38000] = (short)(val & 0xff);
					return;
				case 2:
					// A bank select below 0x30 drops the write silently.
					int bank = registers[0x30] & 0x3f;
					if (bank >= 48)
						flash[addr -0x8000 + (bank - 0x30) * 0x4000] = (short)(val & 0xff);
					return;
				default:
					flash[addr -0xc000 + 0x3c000] = (short)(val & 0xff);
				}
				return;
			}
		} catch(MemoryAccessException e) {
			// Reported as an invalid write below.
		}
		switch (mode) {
		case MODE_SILENT:
			break;
		case MODE_PRINT:
			Cpu.logger.println("Invalid write of location " + Integer.toString(addr, 16));
			break;
		case MODE_THROW:
		case MODE_POKE:
			throw new MemoryAccessException("Invalid write of location " + 
					Integer.toString(addr, 16));
		default:
			throw new MemoryAccessException("Unknown memory error reporting mode");
		}
	}
	
	
	public void setErrorMode(int value) {
		errorMode = value;
	}
	
	
	protected void recomputeMap() {
		// The window sits on a 0x800 boundary taken from 0x11 bits 3–6. RAM starts at 0x0000,
		// 0x4000, 0x8000 or 0xc000 from 0x10 bits 6–7, plus 0x1000 if bit 0 is set. A disabled
		// region uses start 1 and end 0 so that no address matches.
		windowStart = (registers[0x11] & 0x78) << 8;
		windowEnd = windowStart + 0x400;
		ramStart = ((registers[0x10] & 0xc0) << 8) + 
							(((registers[0x10] & 1) != 0) ? 0x1000 : 0);
		ramEnd = ramStart + 0x3000;
		if ((registers[0x12] & 1) != 0) {
			eepromStart = (registers[0x12] & 0xf0) << 8;
			eepromEnd = eepromStart + 0x1000;
		} else {
			eepromStart = 1;
			eepromEnd = 0;
		}
		if ((registers[0x13] & 1) != 0) {
			if ((registers[0x13] & 2) != 0)
				flashStart = 0x8000;
			else
				flashStart = 0x4000;
			// flashEnd is inclusive, unlike the other ends.
			flashEnd = 0xffff;
		} else {
			flashStart = 1;
			flashEnd = 0;
		}
		
	}
	
		
	/* Memory */
	public void writeByte(int addr, int val) throws MemoryAccessException {
		writeMapped(addr, val, errorMode, 1);
	}
	
	
	/* Memory */
	public void writeWord(int addr, int val) throws MemoryAccessException {
		writeMapped(addr, val>>8, errorMode, 1);
		writeMapped(addr+1, val, errorMode, 2);
	}

	
	public void setBankSelect(int val) {
		// This keeps 8 bits, but flash decoding uses only the low 6.
		registers[0x30] = val & 0xff;
	}
	
	
	public void attach(Cpu cpu) {
		// Must run before any access that reaches a device or the interrupt line. The constructor
		// touches only arrays.
		host = cpu;
		clockTimer = host.getClockTimer();
		sci0 = host.getSerial();
		sci1 = host.getSecondarySerial();
		portModule = host.getPortModule();
		atd = host.getAtd();
	}
	
	
	private void writeEepromWord(int offset, int val) {
		int protection = registers[0x114];
		// The word is stored even when error 0x20 is raised. That happens when 0x114 bit 7 is
		// clear, or when bit 3 is clear and the offset is at or past 0xe00 + low bits × 0x40 (low
		// bits 2 give 0xe80).
		if ((protection & 0x80) == 0 ||
					(protection & 0x08) == 0 &&
					offset >= 0xe00 + ((protection & 0x07) << 6))
			registers[0x115] |= 0x20;
		
		eeprom[offset] = (val >> 8) & 0xff;
		eeprom[offset + 1] = val & 0xff;
	}
}
