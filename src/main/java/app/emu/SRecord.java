package app.emu;

/** An S-Record containing encoded data for loading into a processor. */
public class SRecord {
	private int recordType = -1;
	private int loadAddress;
	private int[] data;
	private int cursor = 2, checksum = 0;
	private String error;

	/** Constructs an SRecord from an encoded string.
	  *  @param line	 An encoded S-Record */
	public SRecord(String line) {
		// A line that does not start with 'S' leaves type -1, null data and no error.
		if (line.charAt(0) != 'S')
			return;
		try {
			int recordType = Character.digit(line.charAt(1), 10);
			// The count byte covers address, data and checksum, so subtracting 3 assumes a 2-byte
			// address.
			int dataLen = readByte(line) - 3;
			int addr = (readByte(line) << 8) + readByte(line);
			if (recordType == 2) {  // 3-byte addressing
				--dataLen;
				addr = (addr << 8) + readByte(line);
				// S2 addresses 0x300000–0x3fffff with low half in 0x8000–0xbfff map into the
				// 0xc0000 window, so 0x359123 becomes 0xd5123. Others keep only their low 16 bits.
				if (addr >= 0x00300000 && addr <= 0x003fffff)
					if ((addr & 0xffff) >= 0x8000 && (addr & 0xffff) < 0xc000)
						addr = (addr & 0x3fff) + ((addr & 0x000f0000) >> 2) + 0x000c0000;
					else
						addr &= 0xffff;
			}
			setAddress(addr);
			int[] data = new int[dataLen];
			for (int i = 0;  i < dataLen;  i++)
				data[i] = readByte(line);
			readByte(line);
			// The record is valid when the low byte of the sum of all bytes, checksum included, is
			// 0xff.
			if ((checksum & 0xff) == 0xff) {
				setRecordType(recordType);
				setData(data);
			} else
				error = "Invalid checksum";
		} catch (Exception e) {
			// A line that is too short, or a count below 3, ends here with type -1.
			error = e.toString();
		}
	}

	/** The address this record will be loaded to. */
	public int getAddress() {
		return loadAddress;
	}
	
	/** Error in reading record, or <tt>null</tt> if record OK. */
	public String getError() {
		return error;
	}
	
	/** Byte data to be loaded into memory. */
	public int[] getData() {
		return data;
	}

	/** Reads and decodes a byte from a hex-encoded load record. */
	private int readByte(String line) {
		char digit0 = line.charAt(cursor++);
		char digit1 = line.charAt(cursor++);
		// Non-hex digits give -1 without throwing, which normally makes the checksum fail.
		int value = 16 * Character.digit(digit0, 16) + Character.digit(digit1, 16);
		checksum += value;
		return value;
	}
	
	/** Type of record (0=header, 1=data, 9=end, etc..) */
	public int getRecordType() {
		return recordType;
	}

	/** The address this record will be loaded to. */
	private void setAddress(int addr) {
		loadAddress = addr;
	}

	/** Byte data to be loaded into memory. */
	private void setData(int[] data) {
		this.data = data;
	}

	/** Type of record (0=header, 1=data, 9=end, etc..) */
	private void setRecordType(int recordType) {
		this.recordType = recordType;
	}
}
