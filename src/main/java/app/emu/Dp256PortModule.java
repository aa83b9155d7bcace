package app.emu;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class Dp256PortModule implements PortModule
{
 /** Value being read from Port A */
 private int portAInput = 0;
 /** Value written to Port A */
 private  int portAWriteLatch = 0;
 /** Value being read from Port B */
 private int portBInput = 0;
 /** Value written to Port B */
 private int portBWriteLatch = 0;
 /** Value being read from Port K */
 private int portKInput = 0;
 /** Value written to Port K */
 private int portKWriteLatch = 0;
 /** Value being read from Port H */
 private int portHInput = 0;
 /** Last seen state of Port H pins, after polarity */
 private int portHState = 0;
 /** Value being read from Port J */
 private int portJInput = 0;
 /** Last seen state of Port J pins, after polarity */
 private int portJState = 0;
 /** Value being read from the PTIM pins */
 private int portGInput = 0;
 /** Value being read from the PTIP pins */
 private int portFInput = 0;
 /** Last seen state of PTIP pins, after polarity */
 private int portPState = 0;
 /** Value being read from the PTIS pins */
 private int portIInput = 0;
 /** Pins currently set on Port A. bit set to 1 if pin is logic 1, 0 if pin is logic 0 */
 private  int portAPins = 0;
 /** Pins currently set on Port B. bit set to 1 if pin is logic 1, 0 if pin is logic 0 */
 private int portBPins = 0;
 /** Pin Data Direction Register for Port A. bit set to 1 if pin is output, 0 if input */
 private int ddrA = 0;
 /** Pin Data Direction Register for Port B. bit set to 1 if pin is output, 0 if input */
 private int ddrB = 0;
 /** Pins currently set on Port K. bit set to 1 if pin is logic 1, 0 if pin is logic 0 */
 private int portKPins = 0;
 /** Pin Data Direction Register for Port K. bit set to 1 if pin is output, 0 if input */
 private int ddrK = 0;
 /** Write latch for PTIS */
 private  int ptisWriteMask = 0;
 /** Pins currently set on PTIS. Bit Set to 1 if has logic level 1, 0 if has level 0.*/
 private int ptisPins = 0;
 /** Pin DDR for PTIS. Bit set to 1 for output, 0 for input.*/
 private int ptisDdr = 0;
 // registers 587-590, only stored
 private int pwmControl = 0;
 private int pwmPeriod = 0;
 private int pwmDuty = 0;
 private int pwmCounter = 0;
 /** Write latch for PTIM */
 private int ptimWriteMask = 0;
 /** Pins currently set on PTIM. bit set to 1 if pin is logic 1, 0 if pin is logic 0 */
 private int ptimPins = 0;
 /** Pin Data Direction Register for PTIM. bit set to 1 if pin is output, 0 if input */
 private int ptimDdr = 0;
 // registers 595-599, only stored
 private int sciControl = 0;
 private int sciStatus = 0;
 private int sciData = 0;
 private int spiControl = 0;
 private int spiData = 0;
 /** Write Mask for PTIP */
 private int ptipWriteMask = 0;
 /** Pins currently set on PTIP. Bit Set to 1 if has logic level 1, 0 if has level 0.*/
 private int ptipPins = 0;
 /** Pin DDR for PTIP. Bit set to 1 for output, 0 for input.*/
 private int ptipDdr = 0;
 // registers 603-604, only stored
 private int timerControl = 0;
 private int timerFlags = 0;
 /** Polarity applied to the PTIP pins before change detection */
 private int irqEnableA = 0;
 /** Interrupt enable mask for the PTIP change flags */
 private int irqEnableB = 0;
 /** Change flags for PTIP; a bit is set when the pin state falls. Writing 1 clears it */
 private int irqFlagsA = 0;
 /** Port H write latch */
 private int portHWriteLatch = 0;
 /** Pins currently set on Port PTH. bit set to 1 if pin is logic 1, 0 if pin is logic 0 */
 private int portHPins = 0;
 /** Pin Data Direction Register for Port H. bit set to 1 if pin is output, 0 if input */
 private int portHDdr = 0;
 // registers 611-612, only stored
 private int portMControl = 0;
 private int portNControl = 0;
 /** Polarity applied to the Port H pins before change detection */
 private int irqEnableH = 0;
 /** Interrupt enable mask for the Port H change flags */
 private int irqEnableH2 = 0;
 /* Interrupt flags register for port H, bit set when value changes */
 private int irqFlagsH = 0;
 /** Port J write latch */
 private int portJMask = 0;
 /** Pins currently set on Port PTJ. bit set to 1 if pin is logic 1, 0 if is logic 0 */
 private int portJPins = 0;
 /** Pin Data Direction Register for Port J. bit set to 1 if is output, 0 if input */
 private int portJDdr = 0;
 // registers 619-620, only stored
 private int portGControl = 0;
 private int portFControl = 0;
 /** Polarity applied to the Port J pins before change detection */
 private int irqEnableJ = 0;
 /** Interrupt enable mask for the Port J change flags */
 private int irqFlagsJ = 0;
 /** Interrupt flags register for port J, bit set when value changes */
 private int irqFlagsJ2 = 0;

 private boolean traceEnabled = false;
 
 private Cpu board;

 final private Object lock = new Object();
/** Refreshed whenever a port state changes */
 private PortsPanel listener = null;

 /** Serial shifter control register (register 216) */
 private int statusRegister = 0;
 /** Second serial shifter control register (register 217) */
 private int configRegister = 0;
 /** Baud register (register 218); sets cycleDivider */
 private int syncRegister = 0;
 /** Serial status register (register 219): 0x80 transfer done, 0x20 transmit empty */
 private int controlRegister = 0x20;
 /** Received data register*/
 private int dataRegister = 0;
 /** Data written for the next transfer*/
 private int scratchRegister = 0;
 /** Current stage of a transfer, 0 when idle*/
 private int cycleStage = 0;
 /** Shift register of the current transfer*/
 private int accumulator = 0;
 /** PTIS pins driven by the shifter*/
 private int outputMask = 0;
 /** Levels driven by the shifter on its PTIS pins*/
 private int inputLatch = 0;
 /** Status value seen at the last status read; a following data read
  clears the transfer-done flag only if it was set here*/
 private int debugSnapshot = 0;
 /** Number of port ticks between successive stages*/
 private int cycleDivider = 1;
 /** Counter of delays before progressing to next stage */
 private int cycleCounter = 0;
 /** Input bit sampled for the next shift*/
 private boolean carryFlag = false;
 private static final int SPI_ENABLE_BIT = 64;
 private static final int MASTER_BIT = 16;
 private static final int CLOCK_POLARITY_BIT = 8;
 private static final int CLOCK_PHASE_BIT = 4;
 private static final int SS_OUTPUT_BIT = 2;
 private static final int LSB_FIRST_BIT = 1;
 private static final int MODE_FAULT_BIT = 16;
 private static final int TRANSFER_DONE_BIT = 128;
 private static final int TX_EMPTY_BIT = 32;
 private static final int SS_PIN = 128;
 private static final int SCK_PIN = 64;
 private static final int MOSI_PIN = 32;
 private static final int MISO_PIN = 16;
 
 /** Refresh task */
 private Runnable refreshTask = new Runnable()
 { public final void run()
   { getListener().refresh(); } 
  };
 /** Updates interrupt flags */
 private void updateInterruptFlags()
 {
  /* issue a change to the INTs */
  InterruptController ic = board.getInterrupts();
  ic.setLine(0xFFCE,(irqFlagsJ & irqFlagsJ2) != 0);
  ic.setLine(0xFFCC,(irqEnableH2 & irqFlagsH) != 0);
  ic.setLine(0xFF8E,(irqEnableB & irqFlagsA) != 0);
  ic.setLine(0xFFD8,(statusRegister & controlRegister) != 0);
 }

 /** Handle port-state changes every clock tick */
 public void clockTick()
 {
  //handle input pins
  int x = (portJPins ^ irqEnableJ) & 0xC3;
  if (portJState != x)
  {  
   // A flag bit is set only on an input pin whose polarity-adjusted level goes from 1 to 0; e.g.
   // old 0x01, new 0x00, DDR 0 sets bit 0. Flags are only ORed in here and are cleared by writing
   // 1s to the flag register.
   irqFlagsJ2 |= (~x) & portJState & ~portJDdr;
   portJState = x;
   updateInterruptFlags();
  } 
  
  x = (portHPins ^ irqEnableH);
  if (portHState != x)
  {
   irqFlagsH |= ~x & portHState & ~portHDdr;
   portHState = x;
   updateInterruptFlags();
  }
  
  x = ptipPins ^ irqEnableA;
  if (portPState != x)
  {
   irqFlagsA |= ~x & portPState & ~ptipDdr;
   portPState = x;
   updateInterruptFlags();
  }

  
  // While cycleStage is nonzero the shifter advances one stage every cycleDivider ticks. A write
  // to 221 starts it at stage 1 with a count of 1, so the first stage runs on the next tick.
  if (cycleStage != 0)
  {
   cycleCounter--;
   if (cycleCounter == 0)
   {
    // Bit 0x4 of statusRegister picks the clock phase. When set, sampling is on odd stages 3-17
    // and shifting on even stages 4-18. When clear, sampling is on even stages 2-16 and shifting
    // on odd stages 3-17. Either way a byte takes 8 samples and 8 shifts.
    if ((statusRegister & 0x4) == 0x4)
    {
     switch (cycleStage)
     {
      // This drops SS (bit 7) and loads the byte. Transmit-empty is set at once so the next byte
      // can be queued while this one shifts.
      case 1:
       /* drive bit 7 low and load the shift register */
       inputLatch = inputLatch & (~0x80);
       accumulator = scratchRegister;
       controlRegister |= 0x20;
       updateInterruptFlags();
       break;
      case 3:  case 5:  case 7:
      case 9:  case 11: case 13:
      case 15: case 17:
       //the input bit is sampled in this stage
       carryFlag = (ptisPins & 0x10) != 0;
       break;
      case 4:  case 6:  case 8:
      case 10: case 12: case 14:
      case 16:
       //shifting is done in this stage
       if ((statusRegister & 0x1) == 1)
       /* LSB first */
       {
        // LSB first shifts right, and the sampled bit enters at bit 7; e.g. 0x01 with carry set
        // becomes 0x80. MSB first shifts left, the bit enters at bit 0 and the result is cut to 8
        // bits; e.g. 0x81 becomes 0x03.
        accumulator = accumulator >> 1;
        if (carryFlag)
         accumulator += 0x80;
       }
       else
       /* MSB first */
       {
        accumulator = accumulator << 1;
        if (carryFlag)
         accumulator++;
        accumulator &= 0xff;
       }
       break;

      case 18:
       // last shift; the byte is stored as received data
       /* LSB first */
       if ((statusRegister & 0x1) == 1)
       {
        accumulator = accumulator >> 1;
        if (carryFlag)
         accumulator += 0x80;
       }
       else
       /* MSB first */
       {
        accumulator = accumulator << 1;
        if (carryFlag)
         accumulator++;
        accumulator &= 0xff;
       }
       // The completed byte becomes the received data, transfer-done (0x80) is set and SS is
       // raised.
       dataRegister = accumulator;
       controlRegister |= 0x80;
       inputLatch = inputLatch | 0x80;
       updateInterruptFlags();
       break;

      }
      // for cycles 2 to 17, toggle the clock to complete
      // the cycle
      if (cycleStage >= 2 && cycleStage <= 17)
       inputLatch ^= 0x40;

      // MOSI (0x20) rests high and is pulled low when the next outgoing bit is 0: bit 0 in
      // LSB-first mode, bit 7 in MSB-first mode.
      inputLatch = inputLatch | 0x20;

      // put the next data bit on the output
      if (cycleStage >= 2 && cycleStage <= 17)
      {
       if ((statusRegister & 0x01) == 1) {
        if ((accumulator & 0x1) == 0)
         inputLatch &= ~0x20;
       } else {
        if ((accumulator & 0x80) == 0)
         inputLatch &= ~0x20;
       }
      }

     }
     else
     {
      switch (cycleStage)
      {
       case 1:
        /* drive bit 7 low and load the shift register */
        inputLatch = inputLatch & (~0x80);
        accumulator = scratchRegister;
        controlRegister |= 0x20;
        updateInterruptFlags();
        break;

       case 2: case 4: case 6:
       case 8: case 10: case 12:
       case 14: case 16:
         //the input bit is sampled in this stage
         carryFlag = (ptisPins & 0x10) != 0;
         break;

       case 3: case 5: case 7:
       case 9: case 11: case 13:
       case 15:
         //shifting is done in this stage
         if ((statusRegister & 0x01) == 1)
          /* LSB first */
          {
           accumulator = accumulator >> 1;
           if (carryFlag)  {
            accumulator = accumulator + 0x80;
           }
          }
         else
          /* MSB first */
          {
           accumulator = accumulator << 1;
           if (carryFlag)  {
            accumulator++;
           }
           accumulator = accumulator & 0xFF;
          }
          break;

       case 17:
         if ((statusRegister & 0x01) == 1)
          /* LSB first */
         {
          accumulator = accumulator >> 1;
          if (carryFlag)  {
           accumulator += 0x80;
          }
         }
         else
          /* MSB first */
         {
          accumulator = accumulator << 1;
          if (carryFlag)  {
           accumulator++;
          }
          accumulator &= 0xFF;
         }
         dataRegister = accumulator;
         controlRegister |= 0x80;
         updateInterruptFlags();
         break;
       // In this phase SS is raised one stage after the byte completes.
       case 18: 
         inputLatch = inputLatch | 0x80;
         break;
      }
      if (cycleStage >= 2 && cycleStage <= 17)
       inputLatch ^= 0x40;

      inputLatch = inputLatch | 0x20;

      // put the next data bit on the output
      if (cycleStage < 17)
      {
       if ((statusRegister & 0x01) == 1) {
        if ((accumulator & 0x1) == 0)
         inputLatch &= ~0x20;
       } else {
        if ((accumulator & 0x80) == 0)
         inputLatch &= ~0x20;
       }
      } 
     }
     // Pins owned by the shifter (outputMask) take inputLatch; the others take the write latch or
     // the external input, chosen by DDR. The same formula is used wherever PTIS is recomputed and
     // must stay identical.
     int x1 = ptisPins;
     synchronized (lock)
     { ptisPins = (ptisWriteMask & ptisDdr & ~outputMask)
                        |(portIInput & ~ptisDdr & ~outputMask)
                        |(inputLatch & outputMask);}
     if (x1 != ptisPins)
      logPortChange("PTIS",ptisPins);
     // Reloads the counter so the next stage waits a full cycleDivider ticks.
     cycleCounter = cycleDivider;
     // Post-increment: the test sees the stage just run. After stage 19, a byte written to
     // register 221 during the transfer (transmit-empty clear) starts the next transfer at stage
     // 1; otherwise the shifter goes idle.
     if (cycleStage++ == 19) 
     {
      if ((controlRegister & 0x20) == 0) 
       cycleStage = 1;
      else
       cycleStage = 0;
     }
    }
   }
 }
 /** Flag Accessor */
 public boolean isTrace()
 { return traceEnabled; }
 public int getDdrA()
 { return ddrA; }
 public int getPortAInput()
 { return portAInput; }
 public int getPortAOutput()                        
 { return (ddrA & portAPins); }
 public int getDdrB()
 { return ddrB; }
 public int getPortBInput()         
 { return portBInput; }
 public int getPortBOutput()    
 { return (ddrB & portBPins); }
 public int getPortHDdr()						
 { return portHDdr; }
 public int getPortHInput()        
 { return portHInput; }
 public int getPortHOutput()    
 { return (portHDdr & portHWriteLatch); }
 public int getPortJDdr()						
 { return portJDdr; }
 public int getPortJInput()        
 { return portJInput; }
 public int getPortJOutput()     
 {	return (portJDdr & portJMask);	}
 public int getPortKDdr()						
 { return (ddrK); }
 public int getPortKInput()							
 { return (portKInput); }
 public int getPortKOutput()    
 {	return (ddrK & portKPins); }
 public int getPortSDdr()         
 { return ptisDdr | outputMask; }
 public int getPortSInput()         
 { return portIInput; }
 public int getPortSOutput()         
 { return (ptisDdr & ptisWriteMask & ~outputMask) | (outputMask & inputLatch); }
 public int getPortMDdr()   
 {	return ptimDdr; }
 public int getPortMInput()   
 {	return portGInput; }
 public int getPortMOutput()           
 { return   (ptimDdr & ptimWriteMask); }
 public int getPortQ()          
 { return 0; }
 public int getPortNull()
 { return 0; }
 public int getPortJ()	
 { return 0; }
 public int getPortPDdr()	
 {return ptipDdr;}
 public int getPortPInput()	
 { return portFInput; }
 public int getPortPOutput()	
 { return (ptipDdr & ptipWriteMask); }

 /** Reads a register by address; reading 219 then 221 clears the transfer-done flag */
 public int readRegister(int adr)
 {switch (adr) {
   case 0:	return portAPins;
   case 1:	return portBPins;
   case 2:	return ddrA;
   case 3:	return ddrB;
   case 50: 	return portKPins;
   case 51:	return ddrK;
   case 216: return statusRegister;
   case 217: return configRegister;
   case 218: return syncRegister;
   case 219:
     // This remembers the status seen by this read. A later read of 221 clears transfer-done only
     // if it was set here, so the flag is cleared by a status read followed by a data read, once
     // per status read.
     debugSnapshot = controlRegister;
     return controlRegister;
   case 221:
     if ((debugSnapshot & 0x80) != 0)
     {
      controlRegister &= ~0x80;
      debugSnapshot = 0;
      updateInterruptFlags();
     }
     return dataRegister;
   // Both addresses return the pin levels, not the write latch; the same holds for PTIM, PTIP,
   // Port H and Port J.
   case 584:	return ptisPins;
   case 585:	return ptisPins;
   case 586:	return ptisDdr;
   case 587:	return pwmControl;
   case 588:	return pwmPeriod;
   case 589:	return pwmDuty;
   case 590:	return pwmCounter;
   case 592: return ptimPins;
   case 593:	return ptimPins;
   case 594:	return ptimDdr;
   case 595:	return sciControl;
   case 596:	return sciStatus;
   case 597:	return sciData;
   case 598:	return spiControl;
   case 599:	return spiData;
   case 600: return ptipPins;
   case 601: return ptipPins;
   case 602: return ptipDdr;
   case 603: return timerControl;
   case 604: return timerFlags;
   case 605: return irqEnableA;
   case 606: return irqEnableB;
   case 607: return irqFlagsA;
   case 608: return portHPins;
   case 609: return portHPins;
   case 610: return portHDdr;
   case 611: return portMControl;
   case 612: return portNControl;
   case 613: return irqEnableH;
   case 614: return irqEnableH2;
   case 615: return irqFlagsH;
   case 616: return portJPins;
   case 617: return portJPins;
   case 618: return portJDdr;
   case 619: return portGControl;
   case 620: return portFControl;
   case 621: return irqEnableJ;
   case 622: return irqFlagsJ;
   case 623: return irqFlagsJ2;
   // Unmapped addresses read as 0.
   default: return 0;
  } 
 }

 /** Returns the board these ports belong to */
 public Cpu getBoard()
 { return board; }

 /** Returns current register listener */
 public PortsPanel getListener()
 { return listener; }

 /** Refreshes the listener and, when tracing, logs changes in ports */
 private void logPortChange(String port, int l) 
 { 
  // The listener is refreshed on the Swing event thread; from any other thread, invokeAndWait
  // blocks until the refresh has run. A failure or an interrupt there is ignored and the caller
  // goes on. A listener must be set.
  if (EventQueue.isDispatchThread())
  { getListener().refresh(); }
  else 
  {
   try
   { SwingUtilities.invokeAndWait(refreshTask); }
   catch (InvocationTargetException ite) {}
   catch (InterruptedException ie) {}
  }
  // A trace line holds the port, the cycle count and the value in decimal and hex; e.g. 165 logs
  // as "165,a5".
  if (traceEnabled)
   Cpu.logger.println(port + "," + board.getClockTimer().getElapsedTime() + "," +
                   Integer.toString(l) + "," + Integer.toString(l,16));
 }
 /** Resets the port registers (not the external inputs)
  and refreshes the listener
 */
 public void reset()
 {
  // Reset member fields
  portBPins = portBInput;
  ddrA = 0;
  portAPins = portAInput;
  ddrB = 0;
  ddrK = 0;
  portKPins = portKInput;
  portKWriteLatch = 0;
  ptisWriteMask = 0;
  ptisPins = portIInput;
  ptisDdr = 0;
  pwmControl = 0;
  pwmPeriod = 0;
  pwmDuty = 0;
  pwmCounter = 0;
  ptimWriteMask = 0;
  ptimPins = portGInput;
  ptimDdr = 0;
  sciControl = 0;
  sciStatus = 0;
  sciData = 0;
  spiControl = 0;
  spiData = 0;
  ptipWriteMask = 0;
  ptipPins = portFInput;
  ptipDdr = 0;
  timerControl = 0;
  timerFlags = 0;
  irqEnableA = 0;
  irqEnableB = 0;
  irqFlagsA = 0;
  portHWriteLatch = 0;
  portHPins = portHInput;
  portHDdr = 0;
  portMControl = 0;
  portNControl = 0;
  irqEnableH = 0;
  irqEnableH2 = 0;
  irqFlagsH = 0;
  portJMask = 0;
  portJPins = portJInput;
  portJDdr = 0;
  portGControl = 0;
  portFControl = 0;
  irqEnableJ = 0;
  irqFlagsJ = 0;
  irqFlagsJ2 = 0;
  portAWriteLatch = 0;
  portBWriteLatch = 0;
  portJState = 0;
  portHState = 0;
  portPState = 0;
  statusRegister = 0;
  configRegister = 0;
  syncRegister = 0;
  controlRegister = 0x20;
  dataRegister = 0;
  scratchRegister = 0;
  accumulator = 0;
  cycleStage = 0;
  cycleCounter = 0;
  cycleDivider = 1;
  outputMask = 0;
  inputLatch = 0;
  debugSnapshot = 0;
  getListener().refresh();
 }

 /** Enables/disables debug tracing */
 public void setTrace(boolean isSet)
 { traceEnabled = isSet; }
 /** Sets the state of input pins of Port A.
  @param l a bit set to 1 if the corresponding pin
   has logic level 1, 0 otherwise. Bit 0 is the lsb
*/
 public void setPortAInput(int l)
 {portAInput = l;
  synchronized (lock)
  {portAPins = (portAPins & ddrA) | (l & ~ddrA);}
 }
 public void setPortBInput(int l)
 { portBInput = l;
  synchronized (lock)
  {portBPins = (portBPins & ddrB) | (l & ~ddrB);}
 }
 public void setPortHInput(int l)
 { portHInput = l;
  // Port H output bits come from its write latch rather than from the previous pin levels.
  synchronized (lock)
  {portHPins = (portHWriteLatch & portHDdr) | (l & ~portHDdr);}
 }
 public void setPortJInput(int l)
 { portJInput = l;
  synchronized (lock)
  {	portJPins = (portJMask & portJDdr) | (l & ~portJDdr);}
 }
 public void setPortKInput(int l)
 { portKInput = l;
   synchronized (lock)
   {portKPins = (portKPins & ddrK) | (l & ~ddrK); }
 }
 public void setPortMInput(int l)
 { portGInput = l;
  synchronized (lock)
  { ptimPins = (ptimWriteMask & ptimDdr)|(l & ~ptimDdr);}
 }
 public void setPortSInput(int l)
 { portIInput = l;
  // Pins owned by the shifter ignore the external level.
  synchronized (lock)
  { ptisPins = (ptisWriteMask & ptisDdr & ~outputMask)
                      |(l & ~ptisDdr & ~outputMask)
		      |(inputLatch & outputMask);}
 }

 /** Sets the state of input pins of Port P.
  @param l a bit set to 1 if the corresponding pin
   has logic level 1, 0 otherwise. Bit 0 is the lsb
 */
 public void setPortPInput(int l)
 { portFInput = l;
  synchronized (lock)
  {ptipPins = (ptipWriteMask & ptipDdr) | (l & ~ptipDdr);}
 }
 /** Ignored. */
 public void writeReserved(int l)
 {
 }
 /** Reads a serial register without side effects. */
 public int peekRegister(int adr)
 {
  switch (adr)
  { case 216:
     return statusRegister;
    case 217:
     return configRegister;
    case 218:
        return syncRegister;
    case 219:
    	return controlRegister;
    case 221:
        return dataRegister;
    default: return 0;
  }
 }
/** Writes a port register and updates the pins it affects. */
 public void writeRegister(int adr, int val)
 {
  int x;
  switch (adr)
  {
   case 0: 
     synchronized (lock) 
     { x = portAPins;
       portAWriteLatch = val;
       // The latch keeps every bit written, input bits included, so a later DDR write that turns a
       // pin to output drives the last written value.
       portAPins = (val & ddrA)|(portAPins & ~ddrA);
     }  
     if (x != portAPins)
    logPortChange("PORTA",(portAPins & ddrA));
    return;

   case 1:
     synchronized (lock) 
     { x = portBPins;
       portBWriteLatch = val;
       portBPins = (val & ddrB)|(portBPins & ~ddrB);}
     if (x!=portBPins)
      logPortChange("PORTB",(portBPins & ddrB));
     return;

   case 2:
     synchronized (lock) 
     { x = ddrA;
       ddrA = val;
       // On a DDR change, output bits come from the latch and input bits from the external input.
       portAPins = (portAWriteLatch & ddrA) | (portAInput & ~ddrA);
     }
     if (x != ddrA)
       logPortChange("PORTA",(portAPins & ddrA)); 
     return;

   case 3:
     synchronized (lock) 
     { x = ddrB;
       ddrB = val;
       portBPins = (portBWriteLatch & ddrB) | (portBInput & ~ddrB);
     } 
     if (x != ddrB)
       logPortChange("PORTD",(portBPins & ddrB));
     return;

   case 50:
     synchronized (lock) 
     { x = portKPins;
       portKWriteLatch = val;
       portKPins = (portKWriteLatch & ddrK) | (portKPins & ~ddrK);
     }  
     if (x != portKPins)
       logPortChange("PORTK", (portKPins & ddrK));
    return;

   case 51:
    synchronized (lock) 
    { x = ddrK;
    ddrK = val;
    portKPins = (portKWriteLatch & ddrK) | (portKInput & ~ddrK);
    } 
    if (x!= ddrK)
    logPortChange("PORTK",(portKPins & ddrK));
    return;

   case 216:
    statusRegister = val;
        outputMask = 0;
        // outputMask lists the PTIS pins the shifter drives. MOSI (0x20) is driven once enabled
        // (0x40), SCK (0x40) when also master (0x10), and SS (0x80) only with SS output (0x02) and
        // bit 0x10 of configRegister as well.
        if ((statusRegister & 0x40) == 0x40)
        { outputMask = (outputMask | 0x20); }
        if ((statusRegister & 0x50) == 0x50)
        { outputMask = (outputMask | 0x40); }
        if (((statusRegister & 0x52) == 0x52) && ((configRegister & 0x10) != 0))
        { outputMask = (outputMask | 0x80); }
        // Idle levels keep SS and MOSI high. SCK is high when bit 0x08 (clock polarity) is set,
        // giving 0xE0; otherwise it is low, giving 0xA0.
        inputLatch = ((statusRegister & 0x08) != 0) ? 0xE0 : 0xA0;						 
        x = ptisPins;
        synchronized (lock)
        { ptisPins = (ptisWriteMask & ptisDdr & ~outputMask)
                            |(portIInput & ~ptisDdr & ~outputMask)
                            |(inputLatch & outputMask);}
        if (x != ptisPins)
            logPortChange("PTIS",ptisPins);
        updateInterruptFlags();
        return;

   case 217:
        configRegister = val;

        // Only the SS pin depends on configRegister, so only that bit of outputMask is recomputed.
        if (((statusRegister & 0x52) == 0x52) && ((configRegister & 0x10) != 0))
        { outputMask = (outputMask | 0x80); }
        else
        { outputMask = (outputMask &  ~0x80); }
        x = ptisPins;
        synchronized (lock)
        { ptisPins = (ptisWriteMask & ptisDdr & ~outputMask)
                            |(portIInput & ~ptisDdr & ~outputMask)
                            |(inputLatch & outputMask);}
        if (x != ptisPins)
            logPortChange("PTIS",ptisPins);

        return;
   case 218:
        syncRegister = val;
        // Ticks per stage = (bits 6-4 + 1) * 2^(bits 2-0), from 1 to 1024; e.g. 0x23 gives 3 * 8 =
        // 24.
        cycleDivider = (((val >> 4) & 7) + 1) * (1 << (val & 7));
        return;

   case 221:
   { 
      // starts a transfer when the transmitter is empty and enabled
      if (((controlRegister & 0x20) != 0) && ((statusRegister & 0x40) != 0)) 
      { scratchRegister = val;
        controlRegister = controlRegister & (~0x20);
        updateInterruptFlags();
        if (cycleStage == 0) 
        { cycleStage = 1;
          cycleCounter = 1;
        }
      }
      return;
   }
   case 584:
     synchronized (lock) 
     { x = ptisPins;
       ptisWriteMask = val; 
       ptisPins = (ptisWriteMask & ptisDdr & ~outputMask)
                  |(portIInput & ~ptisDdr & ~outputMask)
                  |(inputLatch & outputMask);
     }
     if (x != ptisPins)
       logPortChange("PTIS",ptisPins);
     return;

   case 586:
     synchronized (lock) 
     { x = ptisDdr;
       ptisDdr = val;
       ptisPins = (ptisWriteMask & ptisDdr & ~outputMask)
                   |(portIInput & ~ptisDdr & ~outputMask)
                   |(inputLatch & outputMask);
     }
     if (x != ptisDdr)
       logPortChange("PTIS",ptisPins);
     return;

   case 587:
     pwmControl = val; 
     return;

   case 588:
    pwmPeriod = val; 
    return;

   case 589:
    pwmDuty = val; 
    return;

   case 590:
    pwmCounter = val;
    return;

   case 592:
     synchronized (lock) 
     { x = ptimPins;
       ptimWriteMask = val;
       ptimPins = (ptimWriteMask & ptimDdr)
	        |(portGInput & ~ptimDdr);
     }
     if (x != ptimPins)
       logPortChange("PTIM",ptimPins);
     return;

   case 594:
     synchronized (lock) 
     { x = ptimDdr;
       ptimDdr = val;
       ptimPins = (ptimWriteMask & ptimDdr)
               |(portGInput & ~ptimDdr);}
     if (x != ptimDdr)
       logPortChange("PTIM",ptimPins);
     return;

   case 595:
    sciControl = val; 
    return;
   case 596:
    sciStatus = val; 
    return;
   case 597:
    sciData = val; 
    return;

   case 598:
    spiControl = val; 
    return;

   case 599:
    // Only the low 7 bits are stored.
    spiData = (val & 0x7F); 
    return;

   case 600:
     synchronized (lock) 
     { x = ptipPins;
       ptipWriteMask = val;
       ptipPins = (ptipWriteMask & ptipDdr) |(portFInput & ~ptipDdr);
     }
     if (x != ptipPins)
      logPortChange("PTIP",ptipPins);
     return;

   case 602:
     synchronized (lock) 
     { x = ptipDdr;
       ptipDdr = val;
       ptipPins = (ptipWriteMask & ptipDdr)
                 |(portFInput & ~ptipDdr);
     }
     if (x != ptipDdr)
      logPortChange("PTIP",ptipPins);
     return;

   case 603:
     timerControl = val;
     return;

   case 604:
     timerFlags = val;
     return;

   case 605:
     irqEnableA = val;
     updateInterruptFlags();
     return;

   case 606:
     irqEnableB = val;
     updateInterruptFlags();
     return;

   case 607:
     // Write-1-to-clear: bits set in val clear the matching flags, and 0 bits leave them.
     irqFlagsA = irqFlagsA & ~val;
     updateInterruptFlags();
     return;

   case 608:
     synchronized (lock) 
     { x = portHPins;
       portHWriteLatch = val;
       portHPins = (portHWriteLatch & portHDdr)
                 |(portHInput & ~portHDdr);
     }
     if (x != portHPins) {
      logPortChange("PTIH",portHPins);
     }
     return;

   case 610:
     synchronized (lock) 
     { x = portHDdr;
       portHDdr = val;
       portHPins = (portHWriteLatch & portHDdr)
                  |(portHInput & ~portHDdr);
     }
     if (x != portHDdr) {
      logPortChange("PTIH",portHPins);
     }
     return;

   case 611:
    portMControl = val; 
    return;

   case 612:
    portNControl = val; 
    return;
 
   case 613:
    irqEnableH = val;
    updateInterruptFlags();
    return;

   case 614:
    irqEnableH2 = val;
    updateInterruptFlags();
    return;

   case 615:
    irqFlagsH = irqFlagsH & ~val;
    updateInterruptFlags();
    return;

   case 616:
     synchronized (lock) 
     { x = portJPins;
       // Port J has only bits 0xC3; other bits are dropped from the latch and the DDR.
       portJMask = val & 0xC3;
       portJPins = (portJMask & portJDdr)
               |(portJInput & ~portJDdr);
     }
     
     if (x != portJPins) 
     {
      logPortChange("PTIJ",portJPins);
     }
     return;

   case 618:
     synchronized (lock) 
     { x = portJDdr;
       portJDdr = val & 0xC3;
       portJPins = (portJMask & portJDdr)
                    |(portJInput & ~portJDdr);
     }
     
     if (x != portJDdr) 
     {
      logPortChange("PTIJ",portJPins);
     }
     return;

   case 619:
    portGControl = val & 0xC3;
    return;

   case 620:
    portFControl = val & 0xC3;
    return;

   case 621:
    irqEnableJ = val & 0xC3;
    updateInterruptFlags();
    return;
	
   case 622:
    irqFlagsJ = val & 0xC3;
    updateInterruptFlags();
    return;
	
   case 623:
    // The same write-1-to-clear, limited to the Port J bits 0xC3.
    irqFlagsJ2 = (~val & irqFlagsJ2) & 0xC3;
    updateInterruptFlags();
    return;
	
   default: return;
  }
 }
 /** Sets the board these ports belong to */
 public void setBoard(Cpu t)
 { board = t; }
 /** Assigns listener that will take care of event-handling
 */
public void setListener(PortsPanel l)
{ listener = l; }
}
