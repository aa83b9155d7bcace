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
 private int portMInput = 0;
 /** Value being read from the PTIP pins */
 private int portPInput = 0;
 /** Last seen state of PTIP pins, after polarity */
 private int portPState = 0;
 /** Value being read from the PTIS pins */
 private int portSInput = 0;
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
 private  int portSWriteLatch = 0;
 /** Pins currently set on PTIS. Bit Set to 1 if has logic level 1, 0 if has level 0.*/
 private int portSPins = 0;
 /** Pin DDR for PTIS. Bit set to 1 for output, 0 for input.*/
 private int portSDdr = 0;
 // registers 587-590, only stored
 private int reducedDriveS = 0;
 private int pullEnableS = 0;
 private int polarityS = 0;
 private int wiredOrS = 0;
 /** Write latch for PTIM */
 private int portMWriteLatch = 0;
 /** Pins currently set on PTIM. bit set to 1 if pin is logic 1, 0 if pin is logic 0 */
 private int portMPins = 0;
 /** Pin Data Direction Register for PTIM. bit set to 1 if pin is output, 0 if input */
 private int portMDdr = 0;
 // registers 595-599, only stored
 private int reducedDriveM = 0;
 private int pullEnableM = 0;
 private int polarityM = 0;
 private int wiredOrM = 0;
 private int moduleRouting = 0;
 /** Write latch for PTIP */
 private int portPWriteLatch = 0;
 /** Pins currently set on PTIP. Bit Set to 1 if has logic level 1, 0 if has level 0.*/
 private int portPPins = 0;
 /** Pin DDR for PTIP. Bit set to 1 for output, 0 for input.*/
 private int portPDdr = 0;
 // registers 603-604, only stored
 private int reducedDriveP = 0;
 private int pullEnableP = 0;
 /** Polarity applied to the PTIP pins before change detection */
 private int polarityP = 0;
 /** Interrupt enable mask for the PTIP change flags */
 private int interruptEnableP = 0;
 /** Change flags for PTIP; a bit is set when the pin state falls. Writing 1 clears it */
 private int interruptFlagsP = 0;
 /** Port H write latch */
 private int portHWriteLatch = 0;
 /** Pins currently set on Port PTH. bit set to 1 if pin is logic 1, 0 if pin is logic 0 */
 private int portHPins = 0;
 /** Pin Data Direction Register for Port H. bit set to 1 if pin is output, 0 if input */
 private int portHDdr = 0;
 // registers 611-612, only stored
 private int reducedDriveH = 0;
 private int pullEnableH = 0;
 /** Polarity applied to the Port H pins before change detection */
 private int polarityH = 0;
 /** Interrupt enable mask for the Port H change flags */
 private int interruptEnableH = 0;
 /* Interrupt flags register for port H, bit set when value changes */
 private int interruptFlagsH = 0;
 /** Port J write latch */
 private int portJWriteLatch = 0;
 /** Pins currently set on Port PTJ. bit set to 1 if pin is logic 1, 0 if is logic 0 */
 private int portJPins = 0;
 /** Pin Data Direction Register for Port J. bit set to 1 if is output, 0 if input */
 private int portJDdr = 0;
 // registers 619-620, only stored
 private int reducedDriveJ = 0;
 private int pullEnableJ = 0;
 /** Polarity applied to the Port J pins before change detection */
 private int polarityJ = 0;
 /** Interrupt enable mask for the Port J change flags */
 private int interruptEnableJ = 0;
 /** Interrupt flags register for port J, bit set when value changes */
 private int interruptFlagsJ = 0;

 private boolean traceEnabled = false;
 
 private Cpu board;

 final private Object lock = new Object();
/** Refreshed whenever a port state changes */
 private PortsPanel listener = null;

 /** Serial shifter control register (register 216) */
 private int spiControl1 = 0;
 /** Second serial shifter control register (register 217) */
 private int spiControl2 = 0;
 /** Baud register (register 218); sets cycleDivider */
 private int spiBaudRate = 0;
 /** Serial status register (register 219): 0x80 transfer done, 0x20 transmit empty */
 private int spiStatus = TX_EMPTY_BIT;
 /** Received data register*/
 private int spiData = 0;
 /** Data written for the next transfer*/
 private int spiTransmitData = 0;
 /** Current stage of a transfer, 0 when idle*/
 private int cycleStage = 0;
 /** Shift register of the current transfer*/
 private int shiftRegister = 0;
 /** PTIS pins driven by the shifter*/
 private int spiDrivenPins = 0;
 /** Levels driven by the shifter on its PTIS pins*/
 private int spiPinLevels = 0;
 /** Status value seen at the last status read; a following data read
  clears the transfer-done flag only if it was set here*/
 private int statusSeen = 0;
 /** Number of port ticks between successive stages*/
 private int cycleDivider = 1;
 /** Counter of delays before progressing to next stage */
 private int cycleCounter = 0;
 /** Input bit sampled for the next shift*/
 private boolean sampledBit = false;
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
 /** Updates the interrupt lines */
 private void updateInterruptLines()
 {
  /* issue a change to the INTs */
  InterruptController ic = board.getInterrupts();
  ic.setLine(0xFFCE,(interruptEnableJ & interruptFlagsJ) != 0);
  ic.setLine(0xFFCC,(interruptEnableH & interruptFlagsH) != 0);
  ic.setLine(0xFF8E,(interruptEnableP & interruptFlagsP) != 0);
  ic.setLine(0xFFD8,(spiControl1 & spiStatus) != 0);
 }

 /** Handle port-state changes every clock tick */
 public void clockTick()
 {
  //handle input pins
  int state = (portJPins ^ polarityJ) & 0xC3;
  if (portJState != state)
  {  
   // A flag bit is set only on an input pin whose polarity-adjusted level goes from 1 to 0; e.g.
   // old 0x01, new 0x00, DDR 0 sets bit 0. Flags are only ORed in here and are cleared by writing
   // 1s to the flag register.
   interruptFlagsJ |= (~state) & portJState & ~portJDdr;
   portJState = state;
   updateInterruptLines();
  } 
  
  state = (portHPins ^ polarityH);
  if (portHState != state)
  {
   interruptFlagsH |= ~state & portHState & ~portHDdr;
   portHState = state;
   updateInterruptLines();
  }
  
  state = portPPins ^ polarityP;
  if (portPState != state)
  {
   interruptFlagsP |= ~state & portPState & ~portPDdr;
   portPState = state;
   updateInterruptLines();
  }

  
  // While cycleStage is nonzero the shifter advances one stage every cycleDivider ticks. A write
  // to 221 starts it at stage 1 with a count of 1, so the first stage runs on the next tick.
  if (cycleStage != 0)
  {
   cycleCounter--;
   if (cycleCounter == 0)
   {
    // Bit 0x4 of spiControl1 picks the clock phase. When set, sampling is on odd stages 3-17
    // and shifting on even stages 4-18. When clear, sampling is on even stages 2-16 and shifting
    // on odd stages 3-17. Either way a byte takes 8 samples and 8 shifts.
    if ((spiControl1 & CLOCK_PHASE_BIT) == CLOCK_PHASE_BIT)
    {
     switch (cycleStage)
     {
      // This drops SS (bit 7) and loads the byte. Transmit-empty is set at once so the next byte
      // can be queued while this one shifts.
      case 1:
       /* drive bit 7 low and load the shift register */
       spiPinLevels = spiPinLevels & (~SS_PIN);
       shiftRegister = spiTransmitData;
       spiStatus |= TX_EMPTY_BIT;
       updateInterruptLines();
       break;
      case 3:  case 5:  case 7:
      case 9:  case 11: case 13:
      case 15: case 17:
       //the input bit is sampled in this stage
       sampledBit = (portSPins & MISO_PIN) != 0;
       break;
      case 4:  case 6:  case 8:
      case 10: case 12: case 14:
      case 16:
       //shifting is done in this stage
       if ((spiControl1 & LSB_FIRST_BIT) == LSB_FIRST_BIT)
       /* LSB first */
       {
        // LSB first shifts right, and the sampled bit enters at bit 7; e.g. 0x01 with carry set
        // becomes 0x80. MSB first shifts left, the bit enters at bit 0 and the result is cut to 8
        // bits; e.g. 0x81 becomes 0x03.
        shiftRegister = shiftRegister >> 1;
        if (sampledBit)
         shiftRegister += 0x80;
       }
       else
       /* MSB first */
       {
        shiftRegister = shiftRegister << 1;
        if (sampledBit)
         shiftRegister++;
        shiftRegister &= 0xff;
       }
       break;

      case 18:
       // last shift; the byte is stored as received data
       /* LSB first */
       if ((spiControl1 & LSB_FIRST_BIT) == LSB_FIRST_BIT)
       {
        shiftRegister = shiftRegister >> 1;
        if (sampledBit)
         shiftRegister += 0x80;
       }
       else
       /* MSB first */
       {
        shiftRegister = shiftRegister << 1;
        if (sampledBit)
         shiftRegister++;
        shiftRegister &= 0xff;
       }
       // The completed byte becomes the received data, transfer-done (0x80) is set and SS is
       // raised.
       spiData = shiftRegister;
       spiStatus |= TRANSFER_DONE_BIT;
       spiPinLevels = spiPinLevels | SS_PIN;
       updateInterruptLines();
       break;

      }
      // for cycles 2 to 17, toggle the clock to complete
      // the cycle
      if (cycleStage >= 2 && cycleStage <= 17)
       spiPinLevels ^= SCK_PIN;

      // MOSI (0x20) rests high and is pulled low when the next outgoing bit is 0: bit 0 in
      // LSB-first mode, bit 7 in MSB-first mode.
      spiPinLevels = spiPinLevels | MOSI_PIN;

      // put the next data bit on the output
      if (cycleStage >= 2 && cycleStage <= 17)
      {
       if ((spiControl1 & LSB_FIRST_BIT) == LSB_FIRST_BIT) {
        if ((shiftRegister & 0x1) == 0)
         spiPinLevels &= ~MOSI_PIN;
       } else {
        if ((shiftRegister & 0x80) == 0)
         spiPinLevels &= ~MOSI_PIN;
       }
      }

     }
     else
     {
      switch (cycleStage)
      {
       case 1:
        /* drive bit 7 low and load the shift register */
        spiPinLevels = spiPinLevels & (~SS_PIN);
        shiftRegister = spiTransmitData;
        spiStatus |= TX_EMPTY_BIT;
        updateInterruptLines();
        break;

       case 2: case 4: case 6:
       case 8: case 10: case 12:
       case 14: case 16:
         //the input bit is sampled in this stage
         sampledBit = (portSPins & MISO_PIN) != 0;
         break;

       case 3: case 5: case 7:
       case 9: case 11: case 13:
       case 15:
         //shifting is done in this stage
         if ((spiControl1 & LSB_FIRST_BIT) == LSB_FIRST_BIT)
          /* LSB first */
          {
           shiftRegister = shiftRegister >> 1;
           if (sampledBit)  {
            shiftRegister = shiftRegister + 0x80;
           }
          }
         else
          /* MSB first */
          {
           shiftRegister = shiftRegister << 1;
           if (sampledBit)  {
            shiftRegister++;
           }
           shiftRegister = shiftRegister & 0xFF;
          }
          break;

       case 17:
         if ((spiControl1 & LSB_FIRST_BIT) == LSB_FIRST_BIT)
          /* LSB first */
         {
          shiftRegister = shiftRegister >> 1;
          if (sampledBit)  {
           shiftRegister += 0x80;
          }
         }
         else
          /* MSB first */
         {
          shiftRegister = shiftRegister << 1;
          if (sampledBit)  {
           shiftRegister++;
          }
          shiftRegister &= 0xFF;
         }
         spiData = shiftRegister;
         spiStatus |= TRANSFER_DONE_BIT;
         updateInterruptLines();
         break;
       // In this phase SS is raised one stage after the byte completes.
       case 18: 
         spiPinLevels = spiPinLevels | SS_PIN;
         break;
      }
      if (cycleStage >= 2 && cycleStage <= 17)
       spiPinLevels ^= SCK_PIN;

      spiPinLevels = spiPinLevels | MOSI_PIN;

      // put the next data bit on the output
      if (cycleStage < 17)
      {
       if ((spiControl1 & LSB_FIRST_BIT) == LSB_FIRST_BIT) {
        if ((shiftRegister & 0x1) == 0)
         spiPinLevels &= ~MOSI_PIN;
       } else {
        if ((shiftRegister & 0x80) == 0)
         spiPinLevels &= ~MOSI_PIN;
       }
      } 
     }
     // Pins owned by the shifter (spiDrivenPins) take spiPinLevels; the others take the write latch or
     // the external input, chosen by DDR. The same formula is used wherever PTIS is recomputed and
     // must stay identical.
     int oldPins = portSPins;
     synchronized (lock)
     { portSPins = (portSWriteLatch & portSDdr & ~spiDrivenPins)
                        |(portSInput & ~portSDdr & ~spiDrivenPins)
                        |(spiPinLevels & spiDrivenPins);}
     if (oldPins != portSPins)
      logPortChange("PTIS",portSPins);
     // Reloads the counter so the next stage waits a full cycleDivider ticks.
     cycleCounter = cycleDivider;
     // Post-increment: the test sees the stage just run. After stage 19, a byte written to
     // register 221 during the transfer (transmit-empty clear) starts the next transfer at stage
     // 1; otherwise the shifter goes idle.
     if (cycleStage++ == 19) 
     {
      if ((spiStatus & TX_EMPTY_BIT) == 0) 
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
 {	return (portJDdr & portJWriteLatch);	}
 public int getPortKDdr()						
 { return (ddrK); }
 public int getPortKInput()							
 { return (portKInput); }
 public int getPortKOutput()    
 {	return (ddrK & portKPins); }
 public int getPortSDdr()         
 { return portSDdr | spiDrivenPins; }
 public int getPortSInput()         
 { return portSInput; }
 public int getPortSOutput()         
 { return (portSDdr & portSWriteLatch & ~spiDrivenPins) | (spiDrivenPins & spiPinLevels); }
 public int getPortMDdr()   
 {	return portMDdr; }
 public int getPortMInput()   
 {	return portMInput; }
 public int getPortMOutput()           
 { return   (portMDdr & portMWriteLatch); }
 public int getPortQ()          
 { return 0; }
 public int getPortNull()
 { return 0; }
 public int getPortJ()	
 { return 0; }
 public int getPortPDdr()	
 {return portPDdr;}
 public int getPortPInput()	
 { return portPInput; }
 public int getPortPOutput()	
 { return (portPDdr & portPWriteLatch); }

 /** Reads a register by address; reading 219 then 221 clears the transfer-done flag */
 public int readRegister(int adr)
 {switch (adr) {
   case 0:	return portAPins;
   case 1:	return portBPins;
   case 2:	return ddrA;
   case 3:	return ddrB;
   case 50: 	return portKPins;
   case 51:	return ddrK;
   case 216: return spiControl1;
   case 217: return spiControl2;
   case 218: return spiBaudRate;
   case 219:
     // This remembers the status seen by this read. A later read of 221 clears transfer-done only
     // if it was set here, so the flag is cleared by a status read followed by a data read, once
     // per status read.
     statusSeen = spiStatus;
     return spiStatus;
   case 221:
     if ((statusSeen & TRANSFER_DONE_BIT) != 0)
     {
      spiStatus &= ~TRANSFER_DONE_BIT;
      statusSeen = 0;
      updateInterruptLines();
     }
     return spiData;
   // Both addresses return the pin levels, not the write latch; the same holds for PTIM, PTIP,
   // Port H and Port J.
   case 584:	return portSPins;
   case 585:	return portSPins;
   case 586:	return portSDdr;
   case 587:	return reducedDriveS;
   case 588:	return pullEnableS;
   case 589:	return polarityS;
   case 590:	return wiredOrS;
   case 592: return portMPins;
   case 593:	return portMPins;
   case 594:	return portMDdr;
   case 595:	return reducedDriveM;
   case 596:	return pullEnableM;
   case 597:	return polarityM;
   case 598:	return wiredOrM;
   case 599:	return moduleRouting;
   case 600: return portPPins;
   case 601: return portPPins;
   case 602: return portPDdr;
   case 603: return reducedDriveP;
   case 604: return pullEnableP;
   case 605: return polarityP;
   case 606: return interruptEnableP;
   case 607: return interruptFlagsP;
   case 608: return portHPins;
   case 609: return portHPins;
   case 610: return portHDdr;
   case 611: return reducedDriveH;
   case 612: return pullEnableH;
   case 613: return polarityH;
   case 614: return interruptEnableH;
   case 615: return interruptFlagsH;
   case 616: return portJPins;
   case 617: return portJPins;
   case 618: return portJDdr;
   case 619: return reducedDriveJ;
   case 620: return pullEnableJ;
   case 621: return polarityJ;
   case 622: return interruptEnableJ;
   case 623: return interruptFlagsJ;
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
 private void logPortChange(String port, int value) 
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
  // A trace line holds the port, the elapsed time and the value in decimal and hex; e.g. 165 logs
  // as "165,a5".
  if (traceEnabled)
   Cpu.logger.println(port + "," + board.getClockTimer().getElapsedTime() + "," +
                   Integer.toString(value) + "," + Integer.toString(value,16));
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
  portSWriteLatch = 0;
  portSPins = portSInput;
  portSDdr = 0;
  reducedDriveS = 0;
  pullEnableS = 0;
  polarityS = 0;
  wiredOrS = 0;
  portMWriteLatch = 0;
  portMPins = portMInput;
  portMDdr = 0;
  reducedDriveM = 0;
  pullEnableM = 0;
  polarityM = 0;
  wiredOrM = 0;
  moduleRouting = 0;
  portPWriteLatch = 0;
  portPPins = portPInput;
  portPDdr = 0;
  reducedDriveP = 0;
  pullEnableP = 0;
  polarityP = 0;
  interruptEnableP = 0;
  interruptFlagsP = 0;
  portHWriteLatch = 0;
  portHPins = portHInput;
  portHDdr = 0;
  reducedDriveH = 0;
  pullEnableH = 0;
  polarityH = 0;
  interruptEnableH = 0;
  interruptFlagsH = 0;
  portJWriteLatch = 0;
  portJPins = portJInput;
  portJDdr = 0;
  reducedDriveJ = 0;
  pullEnableJ = 0;
  polarityJ = 0;
  interruptEnableJ = 0;
  interruptFlagsJ = 0;
  portAWriteLatch = 0;
  portBWriteLatch = 0;
  portJState = 0;
  portHState = 0;
  portPState = 0;
  spiControl1 = 0;
  spiControl2 = 0;
  spiBaudRate = 0;
  spiStatus = TX_EMPTY_BIT;
  spiData = 0;
  spiTransmitData = 0;
  shiftRegister = 0;
  cycleStage = 0;
  cycleCounter = 0;
  cycleDivider = 1;
  spiDrivenPins = 0;
  spiPinLevels = 0;
  statusSeen = 0;
  getListener().refresh();
 }

 /** Enables/disables debug tracing */
 public void setTrace(boolean isSet)
 { traceEnabled = isSet; }
 /** Sets the state of input pins of Port A.
  @param pins a bit set to 1 if the corresponding pin
   has logic level 1, 0 otherwise. Bit 0 is the lsb
*/
 public void setPortAInput(int pins)
 {portAInput = pins;
  synchronized (lock)
  {portAPins = (portAPins & ddrA) | (pins & ~ddrA);}
 }
 public void setPortBInput(int pins)
 { portBInput = pins;
  synchronized (lock)
  {portBPins = (portBPins & ddrB) | (pins & ~ddrB);}
 }
 public void setPortHInput(int pins)
 { portHInput = pins;
  // Port H output bits come from its write latch rather than from the previous pin levels.
  synchronized (lock)
  {portHPins = (portHWriteLatch & portHDdr) | (pins & ~portHDdr);}
 }
 public void setPortJInput(int pins)
 { portJInput = pins;
  synchronized (lock)
  {	portJPins = (portJWriteLatch & portJDdr) | (pins & ~portJDdr);}
 }
 public void setPortKInput(int pins)
 { portKInput = pins;
   synchronized (lock)
   {portKPins = (portKPins & ddrK) | (pins & ~ddrK); }
 }
 public void setPortMInput(int pins)
 { portMInput = pins;
  synchronized (lock)
  { portMPins = (portMWriteLatch & portMDdr)|(pins & ~portMDdr);}
 }
 public void setPortSInput(int pins)
 { portSInput = pins;
  // Pins owned by the shifter ignore the external level.
  synchronized (lock)
  { portSPins = (portSWriteLatch & portSDdr & ~spiDrivenPins)
                      |(pins & ~portSDdr & ~spiDrivenPins)
		      |(spiPinLevels & spiDrivenPins);}
 }

 /** Sets the state of input pins of Port P.
  @param pins a bit set to 1 if the corresponding pin
   has logic level 1, 0 otherwise. Bit 0 is the lsb
 */
 public void setPortPInput(int pins)
 { portPInput = pins;
  synchronized (lock)
  {portPPins = (portPWriteLatch & portPDdr) | (pins & ~portPDdr);}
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
     return spiControl1;
    case 217:
     return spiControl2;
    case 218:
        return spiBaudRate;
    case 219:
    	return spiStatus;
    case 221:
        return spiData;
    default: return 0;
  }
 }
/** Writes a port register and updates the pins it affects. */
 public void writeRegister(int adr, int val)
 {
  int previous;
  switch (adr)
  {
   case 0: 
     synchronized (lock) 
     { previous = portAPins;
       portAWriteLatch = val;
       // The latch keeps every bit written, input bits included, so a later DDR write that turns a
       // pin to output drives the last written value.
       portAPins = (val & ddrA)|(portAPins & ~ddrA);
     }  
     if (previous != portAPins)
    logPortChange("PORTA",(portAPins & ddrA));
    return;

   case 1:
     synchronized (lock) 
     { previous = portBPins;
       portBWriteLatch = val;
       portBPins = (val & ddrB)|(portBPins & ~ddrB);}
     if (previous!=portBPins)
      logPortChange("PORTB",(portBPins & ddrB));
     return;

   case 2:
     synchronized (lock) 
     { previous = ddrA;
       ddrA = val;
       // On a DDR change, output bits come from the latch and input bits from the external input.
       portAPins = (portAWriteLatch & ddrA) | (portAInput & ~ddrA);
     }
     if (previous != ddrA)
       logPortChange("PORTA",(portAPins & ddrA)); 
     return;

   case 3:
     synchronized (lock) 
     { previous = ddrB;
       ddrB = val;
       portBPins = (portBWriteLatch & ddrB) | (portBInput & ~ddrB);
     } 
     if (previous != ddrB)
       logPortChange("PORTD",(portBPins & ddrB));
     return;

   case 50:
     synchronized (lock) 
     { previous = portKPins;
       portKWriteLatch = val;
       portKPins = (portKWriteLatch & ddrK) | (portKPins & ~ddrK);
     }  
     if (previous != portKPins)
       logPortChange("PORTK", (portKPins & ddrK));
    return;

   case 51:
    synchronized (lock) 
    { previous = ddrK;
    ddrK = val;
    portKPins = (portKWriteLatch & ddrK) | (portKInput & ~ddrK);
    } 
    if (previous!= ddrK)
    logPortChange("PORTK",(portKPins & ddrK));
    return;

   case 216:
    spiControl1 = val;
        spiDrivenPins = 0;
        // spiDrivenPins lists the PTIS pins the shifter drives. MOSI (0x20) is driven once enabled
        // (0x40), SCK (0x40) when also master (0x10), and SS (0x80) only with SS output (0x02) and
        // bit 0x10 of spiControl2 as well.
        if ((spiControl1 & SPI_ENABLE_BIT) == SPI_ENABLE_BIT)
        { spiDrivenPins = (spiDrivenPins | MOSI_PIN); }
        if ((spiControl1 & 0x50) == 0x50)
        { spiDrivenPins = (spiDrivenPins | SCK_PIN); }
        if (((spiControl1 & 0x52) == 0x52) && ((spiControl2 & MODE_FAULT_BIT) != 0))
        { spiDrivenPins = (spiDrivenPins | SS_PIN); }
        // Idle levels keep SS and MOSI high. SCK is high when bit 0x08 (clock polarity) is set,
        // giving 0xE0; otherwise it is low, giving 0xA0.
        spiPinLevels = ((spiControl1 & CLOCK_POLARITY_BIT) != 0) ? 0xE0 : 0xA0;						 
        previous = portSPins;
        synchronized (lock)
        { portSPins = (portSWriteLatch & portSDdr & ~spiDrivenPins)
                            |(portSInput & ~portSDdr & ~spiDrivenPins)
                            |(spiPinLevels & spiDrivenPins);}
        if (previous != portSPins)
            logPortChange("PTIS",portSPins);
        updateInterruptLines();
        return;

   case 217:
        spiControl2 = val;

        // Only the SS pin depends on spiControl2, so only that bit of spiDrivenPins is recomputed.
        if (((spiControl1 & 0x52) == 0x52) && ((spiControl2 & MODE_FAULT_BIT) != 0))
        { spiDrivenPins = (spiDrivenPins | SS_PIN); }
        else
        { spiDrivenPins = (spiDrivenPins &  ~SS_PIN); }
        previous = portSPins;
        synchronized (lock)
        { portSPins = (portSWriteLatch & portSDdr & ~spiDrivenPins)
                            |(portSInput & ~portSDdr & ~spiDrivenPins)
                            |(spiPinLevels & spiDrivenPins);}
        if (previous != portSPins)
            logPortChange("PTIS",portSPins);

        return;
   case 218:
        spiBaudRate = val;
        // Ticks per stage = (bits 6-4 + 1) * 2^(bits 2-0), from 1 to 1024; e.g. 0x23 gives 3 * 8 =
        // 24.
        cycleDivider = (((val >> 4) & 7) + 1) * (1 << (val & 7));
        return;

   case 221:
   { 
      // starts a transfer when the transmitter is empty and enabled
      if (((spiStatus & TX_EMPTY_BIT) != 0) && ((spiControl1 & SPI_ENABLE_BIT) != 0)) 
      { spiTransmitData = val;
        spiStatus = spiStatus & (~TX_EMPTY_BIT);
        updateInterruptLines();
        if (cycleStage == 0) 
        { cycleStage = 1;
          cycleCounter = 1;
        }
      }
      return;
   }
   case 584:
     synchronized (lock) 
     { previous = portSPins;
       portSWriteLatch = val; 
       portSPins = (portSWriteLatch & portSDdr & ~spiDrivenPins)
                  |(portSInput & ~portSDdr & ~spiDrivenPins)
                  |(spiPinLevels & spiDrivenPins);
     }
     if (previous != portSPins)
       logPortChange("PTIS",portSPins);
     return;

   case 586:
     synchronized (lock) 
     { previous = portSDdr;
       portSDdr = val;
       portSPins = (portSWriteLatch & portSDdr & ~spiDrivenPins)
                   |(portSInput & ~portSDdr & ~spiDrivenPins)
                   |(spiPinLevels & spiDrivenPins);
     }
     if (previous != portSDdr)
       logPortChange("PTIS",portSPins);
     return;

   case 587:
     reducedDriveS = val; 
     return;

   case 588:
    pullEnableS = val; 
    return;

   case 589:
    polarityS = val; 
    return;

   case 590:
    wiredOrS = val;
    return;

   case 592:
     synchronized (lock) 
     { previous = portMPins;
       portMWriteLatch = val;
       portMPins = (portMWriteLatch & portMDdr)
	        |(portMInput & ~portMDdr);
     }
     if (previous != portMPins)
       logPortChange("PTIM",portMPins);
     return;

   case 594:
     synchronized (lock) 
     { previous = portMDdr;
       portMDdr = val;
       portMPins = (portMWriteLatch & portMDdr)
               |(portMInput & ~portMDdr);}
     if (previous != portMDdr)
       logPortChange("PTIM",portMPins);
     return;

   case 595:
    reducedDriveM = val; 
    return;
   case 596:
    pullEnableM = val; 
    return;
   case 597:
    polarityM = val; 
    return;

   case 598:
    wiredOrM = val; 
    return;

   case 599:
    // Only the low 7 bits are stored.
    moduleRouting = (val & 0x7F); 
    return;

   case 600:
     synchronized (lock) 
     { previous = portPPins;
       portPWriteLatch = val;
       portPPins = (portPWriteLatch & portPDdr) |(portPInput & ~portPDdr);
     }
     if (previous != portPPins)
      logPortChange("PTIP",portPPins);
     return;

   case 602:
     synchronized (lock) 
     { previous = portPDdr;
       portPDdr = val;
       portPPins = (portPWriteLatch & portPDdr)
                 |(portPInput & ~portPDdr);
     }
     if (previous != portPDdr)
      logPortChange("PTIP",portPPins);
     return;

   case 603:
     reducedDriveP = val;
     return;

   case 604:
     pullEnableP = val;
     return;

   case 605:
     polarityP = val;
     updateInterruptLines();
     return;

   case 606:
     interruptEnableP = val;
     updateInterruptLines();
     return;

   case 607:
     // Write-1-to-clear: bits set in val clear the matching flags, and 0 bits leave them.
     interruptFlagsP = interruptFlagsP & ~val;
     updateInterruptLines();
     return;

   case 608:
     synchronized (lock) 
     { previous = portHPins;
       portHWriteLatch = val;
       portHPins = (portHWriteLatch & portHDdr)
                 |(portHInput & ~portHDdr);
     }
     if (previous != portHPins) {
      logPortChange("PTIH",portHPins);
     }
     return;

   case 610:
     synchronized (lock) 
     { previous = portHDdr;
       portHDdr = val;
       portHPins = (portHWriteLatch & portHDdr)
                  |(portHInput & ~portHDdr);
     }
     if (previous != portHDdr) {
      logPortChange("PTIH",portHPins);
     }
     return;

   case 611:
    reducedDriveH = val; 
    return;

   case 612:
    pullEnableH = val; 
    return;
 
   case 613:
    polarityH = val;
    updateInterruptLines();
    return;

   case 614:
    interruptEnableH = val;
    updateInterruptLines();
    return;

   case 615:
    interruptFlagsH = interruptFlagsH & ~val;
    updateInterruptLines();
    return;

   case 616:
     synchronized (lock) 
     { previous = portJPins;
       // Port J has only bits 0xC3; other bits are dropped from the latch and the DDR.
       portJWriteLatch = val & 0xC3;
       portJPins = (portJWriteLatch & portJDdr)
               |(portJInput & ~portJDdr);
     }
     
     if (previous != portJPins) 
     {
      logPortChange("PTIJ",portJPins);
     }
     return;

   case 618:
     synchronized (lock) 
     { previous = portJDdr;
       portJDdr = val & 0xC3;
       portJPins = (portJWriteLatch & portJDdr)
                    |(portJInput & ~portJDdr);
     }
     
     if (previous != portJDdr) 
     {
      logPortChange("PTIJ",portJPins);
     }
     return;

   case 619:
    reducedDriveJ = val & 0xC3;
    return;

   case 620:
    pullEnableJ = val & 0xC3;
    return;

   case 621:
    polarityJ = val & 0xC3;
    updateInterruptLines();
    return;
	
   case 622:
    interruptEnableJ = val & 0xC3;
    updateInterruptLines();
    return;
	
   case 623:
    // The same write-1-to-clear, limited to the Port J bits 0xC3.
    interruptFlagsJ = (~val & interruptFlagsJ) & 0xC3;
    updateInterruptLines();
    return;
	
   default: return;
  }
 }
 /** Sets the board these ports belong to */
 public void setBoard(Cpu cpu)
 { board = cpu; }
 /** Assigns listener that will take care of event-handling
 */
public void setListener(PortsPanel l)
{ listener = l; }
}
