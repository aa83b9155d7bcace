package app.emu;

/**
 * Eight-input sampler that stores 16-bit results in eight slots. It drives interrupt line 0xFFD2,
 * which is asserted only while bits 0 and 1 of register 0x82 are both set.
 */
public final class AtdConverter
{
  private Cpu cpu= null;
  private int[] samples;    //-- input value of each of the 8 channels
  private int atdctl2;        //-- register 0x82
  private int atdctl3;      //-- register 0x83
  private int atdctl4;      //-- register 0x84
  private int atdctl5;         //-- register 0x85
  private int atdstat0;       //-- register 0x86
  private int atdstat1Seen;      //-- copy of register 0x8b taken when it is read
  private int atdstat1;      //-- register 0x8b, one bit per stored result
  private int counter;
  private int[] results;     //-- 16 bit results, registers 0x90-0x9f
  private int atddien; //-- register 0x8d
  private boolean running;   //-- true while results are being stored
  private long ticks = 0;         //-- ticks since the last stored result
  private int atdClocksPerResult;       //-- set from register 0x84
  private int busCyclesPerAtdClock;         //-- set from register 0x84
  //-- number of results per sequence, indexed by register 0x83 >> 3
  private static int[] sequenceLengths =
      {
    8, 1, 2, 3, 4, 5, 6, 7,
    8, 8, 8, 8, 8, 8, 8, 8
  };

  private int nextChannel;        //-- channel sampled next
  private int remaining;    //-- results left in the current sequence

  /**
   * Starting values must match reset(). The samples array is the only state that reset() leaves
   * alone.
   */
  public AtdConverter()
  {
    samples= new int[8];
    atdctl2= 0;
    atdctl3= 0x20;
    atdctl4= 5;
    atdctl5= 0;
    atdstat0= 0;
    atdstat1= 0;
    atdstat1Seen= 0;
    atddien =0;
    counter= 0;

    results= new int[8];
    for (int i= 0; i < 8; i++)
    {
      results[i]= 0;
    }

    atdClocksPerResult= 14;
    busCyclesPerAtdClock= 12;
    running= false;
    ticks= 0;
    remaining= 0;
    nextChannel= 0;
  }


  /**
   * Needs setCpu first, otherwise it throws NullPointerException.
   */
  private void updateInterrupt()
  {
    this.cpu.getInterrupts().setLine(0xFFD2, (this.atdctl2 & 0x3) == 3);
  }


  /**
   * Does nothing unless running. One result is stored every atdClocksPerResult * busCyclesPerAtdClock ticks; with the reset
   * values 14 * 12 that is every 168 ticks.
   */
  public void tick()
  {
    if (!this.running)
    {
      return;
    }

    this.ticks++;

    // a result is stored every atdClocksPerResult * busCyclesPerAtdClock ticks
    if (this.ticks != this.atdClocksPerResult * this.busCyclesPerAtdClock)
    {
      return;
    }

    int i;
    this.ticks= 0;

    // The slot is the low 3 bits of atdstat0 and wraps from 7 to 0, so a sequence longer than 8
    // overwrites slot 0.
    i= this.atdstat0 & 0x7;
    int sample= samples[nextChannel];

    // With atdctl4 bit 7 set, a sample of 0x3FF becomes 0xFF, then 0xFF00 when atdctl5 bit 7 is
    // clear, and 0x7F00 if atdctl5 bit 6 also flips bit 15. With bit 7 clear it becomes 0xFFC0. When
    // atdctl5 bit 7 is set, no left shift is applied.
    if ((atdctl4 & 0x80) != 0)
    {
      sample= (sample >> 2);

      if ((atdctl5 & 0x80) == 0)
      {
        sample= sample << 8;

        if ((atdctl5 & 0x40) != 0)
        {
          sample= sample ^ 0x8000;
        }
      }
    }
    else
    {
      if ((atdctl5 & 0x80) == 0)
      {
        sample= sample << 6;

        if ((atdctl5 & 0x40) != 0)
        {
          sample= sample ^ 0x8000;
        }
      }
    }

    results[i]= sample;
    // Atdstat0 bits 3 to 7 are kept; only the slot field advances.
    this.atdstat0= this.atdstat0 & 0xF8 | (i + 1 & 0x7);

    // -- move to the next channel
    if ((this.atdctl5 & 0x10) != 0)
    {
      nextChannel= nextChannel + 1 & 0x7;
    }

    // If the slot's atdstat1 bit is still set from an earlier result, atdstat0 bit 0x10 is set.
    i= 1 << i;
    if ((i & this.atdstat1) != 0)
    {
      this.atdstat0 |= 0x10;
    }

    this.atdstat1 |= i;

    this.remaining -= 1;

    // -- sequence complete
    if (this.remaining > 0)
    {
      return;
    }

    // End of sequence: atdstat0 bit 7 and atdctl2 bit 0 are set, which may assert the interrupt line.
    this.atdstat0 |= 0x80;
    this.atdctl2 |= 1;
    updateInterrupt();

    // -- restart or stop
    if ((this.atdctl5 & 0x20) == 0)
    {
      this.running= false;
    }
    else
    {
      if ((this.atdctl3 & 0x4) == 0)
      {
        this.atdstat0 &= 0xFFFFFFF8;
      }

      remaining= sequenceLengths[atdctl3 >> 3];
      nextChannel=  atdctl5 & 7;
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
   * Returns the same bytes as readRegister but never changes atdstat1Seen, atdstat0, atdstat1 or atdctl2.
   * Unknown registers read 0.
   */
  public int peekRegister(int register)
  {
    switch (register)
    {
      case 0x82:
        return this.atdctl2;
      case 0x83:
        return this.atdctl3;
      case 0x84:
        return this.atdctl4;
      case 0x85:
        return this.atdctl5;
      case 0x86:
        return this.atdstat0;
      case 0x8B:
        return this.atdstat1;
      case 0x8D:
        return this.atddien;
      // Bit n is set when samples[n] > 127 or when atddien bit n is clear. For example, with
      // atddien 0xFF and only samples 0 and 2 above 127, the result is 0x05.
      case 0x8F:
        return 0xFF & ((this.samples[0] > 127 ? 1 : 0) + (this.samples[1] > 127 ? 2 : 0) + (this.samples[2] > 127 ? 4 : 0) +
                       (this.samples[3] > 127 ? 8 : 0) + (this.samples[4] > 127 ? 16 : 0) + (this.samples[5] > 127 ? 32 : 0) + (this.samples[6] > 127 ? 64 : 0) + (this.samples[7] > 127 ? 128 : 0) |
                       ~this.atddien );
      case 0x90:
        return this.results[0] >> 8;
      case 0x91:
        return this.results[0] & 0xFF;
      case 0x92:
        return this.results[1] >> 8;
      case 0x93:
        return this.results[1] & 0xFF;
      case 0x94:
        return this.results[2] >> 8;
      case 0x95:
        return this.results[2] & 0xFF;
      case 0x96:
        return this.results[3] >> 8;
      case 0x97:
        return this.results[3] & 0xFF;
      case 0x98:
        return this.results[4] >> 8;
      case 0x99:
        return this.results[4] & 0xFF;
      case 0x9A:
        return this.results[5] >> 8;
      case 0x9B:
        return this.results[5] & 0xFF;
      case 0x9C:
        return this.results[6] >> 8;
      case 0x9D:
        return this.results[6] & 0xFF;
      case 0x9E:
        return this.results[7] >> 8;
      case 0x9F:
        return this.results[7] & 0xFF;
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
        return this.atdctl2;
      case 0x83:
        return this.atdctl3;
      case 0x84:
        return this.atdctl4;
      case 0x85:
        return this.atdctl5;
      case 0x86:
        return this.atdstat0;
      // Latches atdstat1; the result-byte reads below use that copy.
      case 0x8B:
        this.atdstat1Seen= this.atdstat1;
        return this.atdstat1;
      case 0x8F:
        return 0xFF & ~this.atddien | (this.samples[0] > 127 ? 1 : 0) + (this.samples[1] > 127 ? 2 : 0) + (this.samples[2] > 127 ? 4 : 0) +
               (this.samples[3] > 127 ? 8 : 0) + (this.samples[4] > 127 ? 16 : 0) + (this.samples[5] > 127 ? 32 : 0) + (this.samples[6] > 127 ? 64 : 0) + (this.samples[7] > 127 ? 128 : 0);
      case 0x90:
        // Every result byte follows this pattern; only the slot mask changes, from 254 for slot 0
        // to 127 for slot 7. With atdctl2 bit 6 set, the read clears atdstat0 bit 7, the slot's
        // atdstat1 bit, and atdctl2 bit 0 if atdctl2 bit 1 is set. Otherwise it clears the slot's
        // atdstat1 bit, but only if that bit was set in the last copy of 0x8B (atdstat1Seen).
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 254;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x1);
        }

        return this.results[0] >> 8;
      case 0x91:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 254;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x1);
        }

        return this.results[0] & 0xFF;
      case 0x92:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 253;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x2);
        }

        return this.results[1] >> 8;
      case 0x93:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 253;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x2);
        }

        return this.results[1] & 0xFF;
      case 0x94:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 251;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x4);
        }

        return this.results[2] >> 8;
      case 0x95:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 251;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x4);
        }

        return this.results[2] & 0xFF;
      case 0x96:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 247;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x8);
        }

        return this.results[3] >> 8;
      case 0x97:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 247;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x8);
        }

        return this.results[3] & 0xFF;
      case 0x98:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 239;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x10);
        }

        return this.results[4] >> 8;
      case 0x99:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 239;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x10);
        }

        return this.results[4] & 0xFF;
      case 0x9A:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 223;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x20);
        }

        return this.results[5] >> 8;
      case 0x9B:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 223;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x20);
        }

        return this.results[5] & 0xFF;
      case 0x9C:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 191;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x40);
        }

        return this.results[6] >> 8;
      case 0x9D:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 191;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x40);
        }

        return this.results[6] & 0xFF;
      case 0x9E:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 127;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x80);
        }

        return this.results[7] >> 8;
      case 0x9F:
        if ((this.atdctl2 & 0x40) != 0)
        {
          this.atdstat0 &= 127;
          this.atdstat1 &= 127;

          if ((this.atdctl2 & 0x2) != 0)
          {
            this.atdctl2 &= 254;
          }

          updateInterrupt();
        }
        else
        {
          this.atdstat1 &= ~(this.atdstat1Seen & 0x80);
        }

        return this.results[7] & 0xFF;
    }
    return 0;
  }


  /**
   * The input samples and the cpu link survive a reset.
   */
  public void reset()
  {
    this.atdctl2= 0;
    this.atdctl3= 32;
    this.atdctl4= 5;
    this.atdctl5= 0;
    this.atdstat0= 0;
    this.atdstat1= 0;
    this.atdstat1Seen= 0;
    this.atddien= 0;
    this.counter= 0;

    for (int i= 0; i < 8; i++)
    {
      this.results[i]= 0;
    }

    this.atdClocksPerResult= 14;
    this.busCyclesPerAtdClock= 12;
    this.running= false;
    this.ticks= 0;
    this.remaining= 0;
    this.nextChannel= 0;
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
      // Atdctl2 bit 0 cannot be written directly. It is set again only if bit 1 is written while
      // atdstat0 bit 7 is set.
      case 0x82:
        this.running= false;
        this.ticks= 0;
        atdctl2= value & 254;

        if (((atdctl2 & 2) != 0) && ((atdstat0 & 0x80) != 0))
        {
          atdctl2 |= 1;
        }

        updateInterrupt();
        return;
      case 0x83:
        this.running= false;
        this.ticks= 0;
        this.atdctl3= value & 0x7F;
        return;
      case 0x84:
        this.running= false;
        this.ticks= 0;
        this.atdctl4= value;
        // With atdctl4 5, as after reset, atdClocksPerResult is 10 + 2 + 2 = 14 and busCyclesPerAtdClock is 2 * 6 = 12. With
        // 0x7F they are 28 and 64, giving 1792 ticks per result.
        this.atdClocksPerResult= 10 + (1 << ((atdctl4 >> 5 & 0x3) + 1)) + (((atdctl4 & 0x80) != 0 ? 0 : 2));
        this.busCyclesPerAtdClock= (2 * ((atdctl4 & 0x1F) + 1));
        return;
      case 0x85:
        // The atdctl5 value is always stored, but sampling starts only if atdctl2 bit 7 is set.
        // Restarting while running also clears atdstat0 and atdstat1.
        this.atdctl5= value;

        if ((this.atdctl2 & 0x80) == 0)
        {
          return;
        }
        if (this.running)
        {
          this.atdstat0= 0;
          this.atdstat1= 0;
        }
        this.running= true;
        this.ticks= 0;
        this.atdctl2 &= 254;
        this.atdstat0 &= 7;

        if ((this.atdctl3 & 0x4) == 0)
        {
          this.atdstat0= 0;
        }

        updateInterrupt();

        // Atdctl3 is masked to 0x7F on write, so the index is 0 to 15. After reset, 0x20 >> 3
        // = 4 results per sequence; index 0 gives 8.
        this.remaining= sequenceLengths[atdctl3 >> 3];

        this.nextChannel= (atdctl5 & 7);
        return;
      case 0x86:
        // Writing 1 clears atdstat0 bits 7, 5 and 4 (mask 0xB0). Atdctl2 bit 0 is then recomputed from
        // atdstat0 bit 7.
        this.atdstat0 &= ~(value & 176);
        this.atdctl2= (this.atdctl2 & 0xFE | ((this.atdstat0 & 0x80) != 0 ? 1 : 0));

        updateInterrupt();
        return;
      case 0x8D:
        this.atddien= value;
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
