package app.emu;

/**
 * Eight-input sampler that stores 16-bit results in eight slots. It drives interrupt line 0xFFD2,
 * which is asserted only while bits 0 and 1 of register 0x82 are both set.
 */
public final class AtdConverter
{
  private Cpu cpu= null;
  private int[] samples;    //-- input value of each of the 8 channels
  private int flags;        //-- register 0x82
  private int divider;      //-- register 0x83
  private int control;      //-- register 0x84
  private int mode;         //-- register 0x85
  private int status;       //-- register 0x86
  private int latched;      //-- copy of register 0x8b taken when it is read
  private int enabled;      //-- register 0x8b, one bit per stored result
  private int counter;
  private int[] buffer;     //-- 16 bit results, registers 0x90-0x9f
  private int compareValue; //-- register 0x8d
  private boolean running;   //-- true while results are being stored
  private long ticks = 0;         //-- ticks since the last stored result
  private int period;       //-- set from register 0x84
  private int span;         //-- set from register 0x84
  //-- number of results per sequence, indexed by register 0x83 >> 3
  private static int[] prescaleTable =
      {
    8, 1, 2, 3, 4, 5, 6, 7,
    8, 8, 8, 8, 8, 8, 8, 8
  };

  private int index;        //-- channel sampled next
  private int remaining;    //-- results left in the current sequence

  /**
   * Starting values must match reset(). The samples array is the only state that reset() leaves
   * alone.
   */
  public AtdConverter()
  {
    samples= new int[8];
    flags= 0;
    divider= 0x20;
    control= 5;
    mode= 0;
    status= 0;
    enabled= 0;
    latched= 0;
    compareValue =0;
    counter= 0;

    buffer= new int[8];
    for (int i= 0; i < 8; i++)
    {
      buffer[i]= 0;
    }

    period= 14;
    span= 12;
    running= false;
    ticks= 0;
    remaining= 0;
    index= 0;
  }


  /**
   * Needs setCpu first, otherwise it throws NullPointerException.
   */
  private void updateFlags()
  {
    this.cpu.getInterrupts().setLine(0xFFD2, (this.flags & 0x3) == 3);
  }


  /**
   * Does nothing unless running. One result is stored every period * span ticks; with the reset
   * values 14 * 12 that is every 168 ticks.
   */
  public void tick()
  {
    if (!this.running)
    {
      return;
    }

    this.ticks++;

    // a result is stored every period * span ticks
    if (this.ticks != this.period * this.span)
    {
      return;
    }

    int i;
    this.ticks= 0;

    // The slot is the low 3 bits of status and wraps from 7 to 0, so a sequence longer than 8
    // overwrites slot 0.
    i= this.status & 0x7;
    int sample= samples[index];

    // With control bit 7 set, a sample of 0x3FF becomes 0xFF, then 0xFF00 when mode bit 7 is
    // clear, and 0x7F00 if mode bit 6 also flips bit 15. With bit 7 clear it becomes 0xFFC0. When
    // mode bit 7 is set, no left shift is applied.
    if ((control & 0x80) != 0)
    {
      sample= (sample >> 2);

      if ((mode & 0x80) == 0)
      {
        sample= sample << 8;

        if ((mode & 0x40) != 0)
        {
          sample= sample ^ 0x8000;
        }
      }
    }
    else
    {
      if ((mode & 0x80) == 0)
      {
        sample= sample << 6;

        if ((mode & 0x40) != 0)
        {
          sample= sample ^ 0x8000;
        }
      }
    }

    buffer[i]= sample;
    // Status bits 3 to 7 are kept; only the slot field advances.
    this.status= this.status & 0xF8 | (i + 1 & 0x7);

    // -- move to the next channel
    if ((this.mode & 0x10) != 0)
    {
      index= index + 1 & 0x7;
    }

    // If the slot's enabled bit is still set from an earlier result, status bit 0x10 is set.
    i= 1 << i;
    if ((i & this.enabled) != 0)
    {
      this.status |= 0x10;
    }

    this.enabled |= i;

    this.remaining -= 1;

    // -- sequence complete
    if (this.remaining > 0)
    {
      return;
    }

    // End of sequence: status bit 7 and flags bit 0 are set, which may assert the interrupt line.
    this.status |= 0x80;
    this.flags |= 1;
    updateFlags();

    // -- restart or stop
    if ((this.mode & 0x20) == 0)
    {
      this.running= false;
    }
    else
    {
      if ((this.divider & 0x4) == 0)
      {
        this.status &= 0xFFFFFFF8;
      }

      remaining= prescaleTable[divider >> 3];
      index=  mode & 7;
    }
  }


  /**
   * channel must be 0 to 7, or ArrayIndexOutOfBoundsException is thrown.
   */
  public int readSample(int channel)
  {
    return this.samples[channel];
  }


  /**
   * Returns the same bytes as readRegister but never changes latched, status, enabled or flags.
   * Unknown registers read 0.
   */
  public int peekRegister(int register)
  {
    switch (register)
    {
      case 0x82:
        return this.flags;
      case 0x83:
        return this.divider;
      case 0x84:
        return this.control;
      case 0x85:
        return this.mode;
      case 0x86:
        return this.status;
      case 0x8B:
        return this.enabled;
      case 0x8D:
        return this.compareValue;
      // Bit n is set when samples[n] > 127 or when compareValue bit n is clear. For example, with
      // compareValue 0xFF and only samples 0 and 2 above 127, the result is 0x05.
      case 0x8F:
        return 0xFF & ((this.samples[0] > 127 ? 1 : 0) + (this.samples[1] > 127 ? 2 : 0) + (this.samples[2] > 127 ? 4 : 0) +
                       (this.samples[3] > 127 ? 8 : 0) + (this.samples[4] > 127 ? 16 : 0) + (this.samples[5] > 127 ? 32 : 0) + (this.samples[6] > 127 ? 64 : 0) + (this.samples[7] > 127 ? 128 : 0) |
                       ~this.compareValue );
      case 0x90:
        return this.buffer[0] >> 8;
      case 0x91:
        return this.buffer[0] & 0xFF;
      case 0x92:
        return this.buffer[1] >> 8;
      case 0x93:
        return this.buffer[1] & 0xFF;
      case 0x94:
        return this.buffer[2] >> 8;
      case 0x95:
        return this.buffer[2] & 0xFF;
      case 0x96:
        return this.buffer[3] >> 8;
      case 0x97:
        return this.buffer[3] & 0xFF;
      case 0x98:
        return this.buffer[4] >> 8;
      case 0x99:
        return this.buffer[4] & 0xFF;
      case 0x9A:
        return this.buffer[5] >> 8;
      case 0x9B:
        return this.buffer[5] & 0xFF;
      case 0x9C:
        return this.buffer[6] >> 8;
      case 0x9D:
        return this.buffer[6] & 0xFF;
      case 0x9E:
        return this.buffer[7] >> 8;
      case 0x9F:
        return this.buffer[7] & 0xFF;
    }
    return 0;
  }


  /**
   * Reading result bytes has side effects. Use peekRegister for display.
   */
  public int readRegister(int register)
  {
    switch (register)
    {
      case 0x82:
        return this.flags;
      case 0x83:
        return this.divider;
      case 0x84:
        return this.control;
      case 0x85:
        return this.mode;
      case 0x86:
        return this.status;
      // Latches enabled; the result-byte reads below use that copy.
      case 0x8B:
        this.latched= this.enabled;
        return this.enabled;
      case 0x8F:
        return 0xFF & ~this.compareValue | (this.samples[0] > 127 ? 1 : 0) + (this.samples[1] > 127 ? 2 : 0) + (this.samples[2] > 127 ? 4 : 0) +
               (this.samples[3] > 127 ? 8 : 0) + (this.samples[4] > 127 ? 16 : 0) + (this.samples[5] > 127 ? 32 : 0) + (this.samples[6] > 127 ? 64 : 0) + (this.samples[7] > 127 ? 128 : 0);
      case 0x90:
        // Every result byte follows this pattern; only the slot mask changes, from 254 for slot 0
        // to 127 for slot 7. With flags bit 6 set, the read clears status bit 7, the slot's
        // enabled bit, and flags bit 0 if flags bit 1 is set. Otherwise it clears the slot's
        // enabled bit, but only if that bit was set in the last latched copy of 0x8B.
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 254;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x1);
        }

        return this.buffer[0] >> 8;
      case 0x91:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 254;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x1);
        }

        return this.buffer[0] & 0xFF;
      case 0x92:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 253;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x2);
        }

        return this.buffer[1] >> 8;
      case 0x93:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 253;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x2);
        }

        return this.buffer[1] & 0xFF;
      case 0x94:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 251;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x4);
        }

        return this.buffer[2] >> 8;
      case 0x95:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 251;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x4);
        }

        return this.buffer[2] & 0xFF;
      case 0x96:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 247;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x8);
        }

        return this.buffer[3] >> 8;
      case 0x97:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 247;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x8);
        }

        return this.buffer[3] & 0xFF;
      case 0x98:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 239;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x10);
        }

        return this.buffer[4] >> 8;
      case 0x99:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 239;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x10);
        }

        return this.buffer[4] & 0xFF;
      case 0x9A:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 223;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x20);
        }

        return this.buffer[5] >> 8;
      case 0x9B:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 223;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x20);
        }

        return this.buffer[5] & 0xFF;
      case 0x9C:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 191;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x40);
        }

        return this.buffer[6] >> 8;
      case 0x9D:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 191;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x40);
        }

        return this.buffer[6] & 0xFF;
      case 0x9E:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 127;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x80);
        }

        return this.buffer[7] >> 8;
      case 0x9F:
        if ((this.flags & 0x40) != 0)
        {
          this.status &= 127;
          this.enabled &= 127;

          if ((this.flags & 0x2) != 0)
          {
            this.flags &= 254;
          }

          updateFlags();
        }
        else
        {
          this.enabled &= ~(this.latched & 0x80);
        }

        return this.buffer[7] & 0xFF;
    }
    return 0;
  }


  /**
   * The input samples and the cpu link survive a reset.
   */
  public void reset()
  {
    this.flags= 0;
    this.divider= 32;
    this.control= 5;
    this.mode= 0;
    this.status= 0;
    this.enabled= 0;
    this.latched= 0;
    this.compareValue= 0;
    this.counter= 0;

    for (int i= 0; i < 8; i++)
    {
      this.buffer[i]= 0;
    }

    this.period= 14;
    this.span= 12;
    this.running= false;
    this.ticks= 0;
    this.remaining= 0;
    this.index= 0;
  }


  /**
   * Stored unmasked; values above 127 count as high in register 0x8F.
   */
  public void writeSample(int channel, int value)
  {
    this.samples[channel]= value;
  }


  /**
   * Writes to 0x82, 0x83 and 0x84 stop sampling and zero the tick count. Registers not listed are
   * ignored.
   */
  public void writeRegister(int register, int value)
  {
    switch (register)
    {
      // Flags bit 0 cannot be written directly. It is set again only if bit 1 is written while
      // status bit 7 is set.
      case 0x82:
        this.running= false;
        this.ticks= 0;
        flags= value & 254;

        if (((flags & 2) != 0) && ((status & 0x80) != 0))
        {
          flags |= 1;
        }

        updateFlags();
        return;
      case 0x83:
        this.running= false;
        this.ticks= 0;
        this.divider= value & 0x7F;
        return;
      case 0x84:
        this.running= false;
        this.ticks= 0;
        this.control= value;
        // With control 5, as after reset, period is 10 + 2 + 2 = 14 and span is 2 * 6 = 12. With
        // 0x7F they are 28 and 64, giving 1792 ticks per result.
        this.period= 10 + (1 << ((control >> 5 & 0x3) + 1)) + (((control & 0x80) != 0 ? 0 : 2));
        this.span= (2 * ((control & 0x1F) + 1));
        return;
      case 0x85:
        // The mode value is always stored, but sampling starts only if flags bit 7 is set.
        // Restarting while running also clears status and enabled.
        this.mode= value;

        if ((this.flags & 0x80) == 0)
        {
          return;
        }
        if (this.running)
        {
          this.status= 0;
          this.enabled= 0;
        }
        this.running= true;
        this.ticks= 0;
        this.flags &= 254;
        this.status &= 7;

        if ((this.divider & 0x4) == 0)
        {
          this.status= 0;
        }

        updateFlags();

        // The divider is masked to 0x7F on write, so the index is 0 to 15. After reset, 0x20 >> 3
        // = 4 results per sequence; index 0 gives 8.
        this.remaining= prescaleTable[divider >> 3];

        this.index= (mode & 7);
        return;
      case 0x86:
        // Writing 1 clears status bits 7, 5 and 4 (mask 0xB0). Flags bit 0 is then recomputed from
        // status bit 7.
        this.status &= ~(value & 176);
        this.flags= (this.flags & 0xFE | ((this.status & 0x80) != 0 ? 1 : 0));

        updateFlags();
        return;
      case 0x8D:
        this.compareValue= value;
    }
  }


  public Cpu getCpu()
  {
    return this.cpu;
  }


  public void setCpu(Cpu cpu)
  {
    this.cpu= cpu;
  }
}
