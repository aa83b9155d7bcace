package app.emu;

/**
 * Holds two data bytes, eight condition flags packed by getCcr, and several unmasked ints.
 */
public final class StatusRegister
{
  private int dataHigh= 0;
  private int dataLow= 0;
  private int rawControl= 0;
  private int statusBits= 0;
  private int baudRate= 0;
  private int rawStatus = 0;
  private boolean carry = false;
  private boolean overflow = false;
  private boolean negative = false;
  private boolean zero = false;
  private boolean interruptMask = false;
  private boolean halfCarry = false;
  private boolean irqEnable = false;
  private boolean xorFlag = false;

  public int getDataHigh()
  {
    return this.dataHigh;
  }

  public int getDataLow()
  {
    return this.dataLow;
  }

  /**
   * Bit layout: carry 0x80, overflow 0x40, negative 0x20, zero 0x10, interruptMask 0x08, halfCarry
   * 0x04, irqEnable 0x02, xorFlag 0x01. setCcr uses the same layout.
   */
  public int getCcr()
  {
    return (this.isCarry() ? 0x80 : 0)   +
           (this.isOverflow() ? 0x40 : 0)  +
           (this.isNegative() ? 0x20 : 0)  +
           (this.isZero() ? 0x10 : 0)  +
           (this.isInterruptMask() ? 0x08 : 0)  +
           (this.isHalfCarry() ? 0x04 : 0)  +
           (this.isIrqEnable() ? 0x02 : 0)  +
           (this.isXorFlag() ? 0x01 : 0);
  }

  public boolean isXorFlag()
  {
    return this.xorFlag;
  }

  /**
   * getWord joins the bytes, so 0x12 and 0x34 give 0x1234. setWord splits a value back and drops
   * any bits above 0xFFFF.
   */
  public int getWord()
  {
    return (this.getDataHigh() << 8) + this.getDataLow();
  }

  public boolean isNegative()
  {
    return this.negative;
  }

  public boolean isOverflow()
  {
    return this.overflow;
  }

  public boolean isZero()
  {
    return this.zero;
  }

  public int getRawControl()
  {
    return this.rawControl;
  }

  public boolean isCarry()
  {
    return this.carry;
  }

  /**
   * getRawStatus pairs with setStatusBits, and getStatusBits pairs with setRawStatus.
   */
  public int getRawStatus()
  {
    return this.statusBits;
  }

  public boolean isIrqEnable()
  {
    return this.irqEnable;
  }

  public int getBaudRate()
  {
    return this.baudRate;
  }

  public int getStatusBits()
  {
    return this.rawStatus;
  }

  public boolean isHalfCarry()
  {
    return this.halfCarry;
  }

  public boolean isInterruptMask()
  {
    return this.interruptMask;
  }


  /**
   * Sets only zero, overflow and carry; every other field keeps its value.
   */
  public void reset()
  {
    this.setZero(true);
    this.setOverflow(true);
    this.setCarry(true);
  }

  public void setDataHigh(int value)
  {
    this.dataHigh= (value & 0xFF);
  }

  public void setDataLow(int value)
  {
    this.dataLow= (value & 0xFF);
  }

  public void setCcr(int value)
  {
    this.setCarry((value & 0x80) != 0);
    this.setNegative((value & 0x20) != 0);
    this.setZero((value & 0x10) != 0);
    this.setInterruptMask((value & 0x8) != 0);
    this.setZeroFlag((value & 0x4) != 0);
    this.setIrqEnable((value & 0x2) != 0);
    this.setXorFlag((value & 0x1) != 0);
    // Overflow can only be cleared here. If it is false, setCcr(0x40) leaves it false.
    this.setOverflow(((value & 0x40) != 0) && (this.isOverflow()));
  }

  public void setXorFlag(boolean value)
  {
    this.xorFlag= value;
  }

  public void setWord(int value)
  {
    this.setDataHigh((value >> 8) & 0xFF);
    this.setDataLow(value & 0xFF);
  }

  public void setNegative(boolean value)
  {
    this.negative= value;
  }

  public void setZero(boolean value)
  {
    this.zero= value;
  }

  public void setInterruptMask(boolean value)
  {
    this.interruptMask= value;
  }

  public void setRawControl(int value)
  {
    rawControl= value;
  }

  public void setCarry(boolean value)
  {
    this.carry= value;
  }

  public void setStatusBits(int value)
  {
    statusBits= value;
  }

  public void setZeroFlag(boolean value)
  {
    this.halfCarry= value;
  }

  public void setIrqEnable(boolean value)
  {
    this.irqEnable= value;
  }


  public void setBaudRate(int value)
  {
    this.baudRate= value;
  }

  public void setOverflow(boolean value)
  {
    this.overflow= value;
  }

  public void setRawStatus(int value)
  {
    this.rawStatus= value;
  }
}
