package app.emu;

/**
 * The memory map of the MC9S12C32: 2K of RAM at the top of its 16K block, two 16K flash pages
 * (0x3E at 0x4000, 0x3F at 0xC000, linear 0xF8000-0xFFFFF), no EEPROM and no SCI1. Everything
 * else is mapped as on the DP256.
 */
public class C32Memory implements Memory {
	private final Dp256Memory map;

	public C32Memory() {
		this(0x800, 0x3e);
	}

	/**
	 * @param ramSize bytes of RAM, ending at the top of its 16K block
	 * @param firstPage the lowest flash page; the highest is 0x3F
	 */
	protected C32Memory(int ramSize, int firstPage) {
		map = new SmallMap(ramSize, firstPage);
	}

	public void attach(Cpu cpu) {
		map.attach(cpu);
	}

	public void onStart() {
		map.onStart();
	}

	public void reset() {
		map.reset();
	}

	/** There is no EEPROM to program. */
	public void advance(double time) {
	}

	public void setErrorMode(int mode) {
		map.setErrorMode(mode);
	}

	public Integer peek(int addr) {
		return map.peek(addr);
	}

	public int peekRegister(int addr) {
		return map.peekRegister(addr);
	}

	public int getBankSelect() {
		return map.getBankSelect();
	}

	public void setBankSelect(int page) {
		map.setBankSelect(page);
	}

	public int readByte(int addr) throws MemoryAccessException {
		return map.readByte(addr);
	}

	public int readWord(int addr) throws MemoryAccessException {
		return map.readWord(addr);
	}

	public void writeByte(int addr, int val) throws MemoryAccessException {
		map.writeByte(addr, val);
	}

	public void writeWord(int addr, int val) throws MemoryAccessException {
		map.writeWord(addr, val);
	}

	public void poke(int addr, int val) throws MemoryAccessException {
		map.poke(addr, val);
	}

	/**
	 * The DP256 map cut down to this part: smaller RAM, fewer flash pages, and the EEPROM and SCI1
	 * registers left unclaimed.
	 */
	private static class SmallMap extends Dp256Memory {
		private final int ramSize;
		private final int firstPage;

		SmallMap(int ramSize, int firstPage) {
			this.ramSize = ramSize;
			this.firstPage = firstPage;
			recomputeMap();
		}

		protected void recomputeMap() {
			super.recomputeMap();
			ramStart = ((registers[0x10] & 0xc0) << 8) +
					(((registers[0x10] & 1) != 0) ? 0x4000 - ramSize : 0);
			ramEnd = ramStart + ramSize;
			eepromStart = 1;
			eepromEnd = 0;
		}

		/** True where this part has nothing: SCI1, EEPROM registers, missing flash pages */
		private boolean missing(int addr) {
			if (addr > 0xffff)
				return addr < 0x100000 - (0x40 - firstPage) * 0x4000;
			if (addr >= windowStart && addr < windowEnd) {
				int winAddr = addr - windowStart;
				return winAddr >= 0xd0 && winAddr <= 0xd7 || winAddr >= 0x110 && winAddr <= 0x116;
			}
			if (addr >= ramStart && addr < ramEnd)
				return false;
			return addr >= 0x8000 && addr <= 0xbfff && (registers[0x30] & 0x3f) < firstPage;
		}

		/** Reports an access to a missing location as the error mode says; a read gives 0xff. */
		private int refuse(String access, int addr, int mode) throws MemoryAccessException {
			String message = "Invalid " + access + " of location " + Integer.toString(addr, 16);
			if (mode == MODE_PRINT)
				Cpu.logger.println(message);
			else if (mode != MODE_SILENT)
				throw new MemoryAccessException(message);
			return 0xff;
		}

		protected int readMapped(int addr, int mode, int size) throws MemoryAccessException {
			return missing(addr) ? refuse("read", addr, mode) : super.readMapped(addr, mode, size);
		}

		protected void writeMapped(int addr, int val, int mode, int size)
				throws MemoryAccessException {
			if (missing(addr))
				refuse("write", addr, mode);
			else
				super.writeMapped(addr, val, mode, size);
		}

		public Integer peek(int addr) {
			return missing(addr) ? null : super.peek(addr);
		}

		/** A linear address outside this part's flash is refused as one past all flash. */
		public void poke(int addr, int val) throws MemoryAccessException {
			super.poke(addr > 0xffff && missing(addr) ? 0x100000 : addr, val);
		}
	}
}
