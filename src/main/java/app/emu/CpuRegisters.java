package app.emu;

/**
 * Holds the CPU registers: accumulators A and B (D joined), the eight CCR flags packed by getCcr,
 * and unmasked X, Y, SP and PC.
 */
public final class CpuRegisters
{
  private int a= 0;
  private int b= 0;
  private int pc= 0;
  private int sp= 0;
  private int x= 0;
  private int y = 0;
  private boolean stopDisable = false;
  private boolean xMask = false;
  private boolean halfCarry = false;
  private boolean interruptMask = false;
  private boolean negative = false;
  private boolean zero = false;
  private boolean overflow = false;
  private boolean carry = false;

  public int getA()
  {
    return this.a;
  }

  public int getB()
  {
    return this.b;
  }

  /**
   * Bit layout: S 0x80, X 0x40, H 0x20, I 0x10, N 0x08, Z 0x04, V 0x02, C 0x01. setCcr uses the
   * same layout.
   */
  public int getCcr()
  {
    return (this.isStopDisable() ? 0x80 : 0)   +
           (this.isXMask() ? 0x40 : 0)  +
           (this.isHalfCarry() ? 0x20 : 0)  +
           (this.isInterruptMask() ? 0x10 : 0)  +
           (this.isNegative() ? 0x08 : 0)  +
           (this.isZero() ? 0x04 : 0)  +
           (this.isOverflow() ? 0x02 : 0)  +
           (this.isCarry() ? 0x01 : 0);
  }

  public boolean isCarry()
  {
    return this.carry;
  }

  /**
   * getD joins the bytes, so 0x12 and 0x34 give 0x1234. setD splits a value back and drops
   * any bits above 0xFFFF.
   */
  public int getD()
  {
    return (this.getA() << 8) + this.getB();
  }

  public boolean isHalfCarry()
  {
    return this.halfCarry;
  }

  public boolean isXMask()
  {
    return this.xMask;
  }

  public boolean isInterruptMask()
  {
    return this.interruptMask;
  }

  public int getPc()
  {
    return this.pc;
  }

  public boolean isStopDisable()
  {
    return this.stopDisable;
  }

  public int getSp()
  {
    return this.sp;
  }

  public boolean isOverflow()
  {
    return this.overflow;
  }

  public int getX()
  {
    return this.x;
  }

  public int getY()
  {
    return this.y;
  }

  public boolean isZero()
  {
    return this.zero;
  }

  public boolean isNegative()
  {
    return this.negative;
  }


  /**
   * Sets only the I, X and S flags; every other field keeps its value.
   */
  public void reset()
  {
    this.setInterruptMask(true);
    this.setXMask(true);
    this.setStopDisable(true);
  }

  public void setA(int value)
  {
    this.a= (value & 0xFF);
  }

  public void setB(int value)
  {
    this.b= (value & 0xFF);
  }

  public void setCcr(int value)
  {
    this.setStopDisable((value & 0x80) != 0);
    this.setHalfCarry((value & 0x20) != 0);
    this.setInterruptMask((value & 0x10) != 0);
    this.setNegative((value & 0x8) != 0);
    this.setZero((value & 0x4) != 0);
    this.setOverflow((value & 0x2) != 0);
    this.setCarry((value & 0x1) != 0);
    // X can only be cleared here. If it is false, setCcr(0x40) leaves it false.
    this.setXMask(((value & 0x40) != 0) && (this.isXMask()));
  }

  public void setCarry(boolean value)
  {
    this.carry= value;
  }

  public void setD(int value)
  {
    this.setA((value >> 8) & 0xFF);
    this.setB(value & 0xFF);
  }

  public void setHalfCarry(boolean value)
  {
    this.halfCarry= value;
  }

  public void setInterruptMask(boolean value)
  {
    this.interruptMask= value;
  }

  public void setNegative(boolean value)
  {
    this.negative= value;
  }

  public void setPc(int value)
  {
    pc= value;
  }

  public void setStopDisable(boolean value)
  {
    this.stopDisable= value;
  }

  public void setSp(int value)
  {
    sp= value;
  }

  public void setZero(boolean value)
  {
    this.zero= value;
  }

  public void setOverflow(boolean value)
  {
    this.overflow= value;
  }


  public void setX(int value)
  {
    this.x= value;
  }

  public void setXMask(boolean value)
  {
    this.xMask= value;
  }

  public void setY(int value)
  {
    this.y= value;
  }
}
