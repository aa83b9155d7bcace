package app.emu;

/**
 * The port module of the C32 and C128 parts. It works as the DP256 module does, with these
 * differences: SPI0 sits on Port M (MISO PM2, SS PM3, MOSI PM4, SCK PM5) and Port S is plain I/O,
 * Port J has only PJ6 and PJ7, and there is no Port H or Port K.
 * <p>
 * The DP256 module drives SPI0 on its Port S registers, so this one keeps Port M in those
 * registers, with the bits moved to the Port S places, and Port S in the plain Port M registers.
 */
public class C32PortModule extends Dp256PortModule
{
 /** Port S bit for each Port M bit, bit 0 first */
 private static final int[] M_TO_S = { 0x01, 0x02, 0x10, 0x80, 0x20, 0x40, 0x04, 0x08 };
 /** The pins of Port J */
 private static final int PORT_J_PINS = 0xC0;

 /** Port M bits in the places the DP256 module uses on Port S */
 private static int toS(int m)
 {
  int s = 0;
  for (int i = 0; i < 8; i++)
   if ((m & (1 << i)) != 0)
    s |= M_TO_S[i];
  return s;
 }

 /** Port S places back to Port M bits */
 private static int toM(int s)
 {
  int m = 0;
  for (int i = 0; i < 8; i++)
   if ((s & M_TO_S[i]) != 0)
    m |= 1 << i;
  return m;
 }

 /** The register of the DP256 module that holds this one's register adr */
 private static int swapped(int adr)
 {
  if (adr >= 584 && adr <= 586)
   return adr + 8;
  if (adr >= 592 && adr <= 594)
   return adr - 8;
  return adr;
 }

 /** True for the Port H and Port K registers, which this part lacks */
 private static boolean absent(int adr)
 {
  return adr == 50 || adr == 51 || (adr >= 608 && adr <= 615);
 }

 public int readRegister(int adr)
 {
  if (absent(adr))
   return 0;
  int val = super.readRegister(swapped(adr));
  if (adr >= 592 && adr <= 594)
   return toM(val);
  if (adr >= 616 && adr <= 623)
   return val & PORT_J_PINS;
  return val;
 }

 public void writeRegister(int adr, int val)
 {
  if (absent(adr))
   return;
  if (adr >= 592 && adr <= 594)
   val = toS(val);
  else if (adr >= 616 && adr <= 623)
   val &= PORT_J_PINS;
  super.writeRegister(swapped(adr), val);
 }

 public int getPortHDdr()
 { return 0; }
 public int getPortHInput()
 { return 0; }
 public int getPortHOutput()
 { return 0; }
 public int getPortKDdr()
 { return 0; }
 public int getPortKInput()
 { return 0; }
 public int getPortKOutput()
 { return 0; }
 public void setPortHInput(int pins)
 {
 }
 public void setPortKInput(int pins)
 {
 }

 public int getPortJDdr()
 { return super.getPortJDdr() & PORT_J_PINS; }
 public int getPortJInput()
 { return super.getPortJInput() & PORT_J_PINS; }
 public int getPortJOutput()
 { return super.getPortJOutput() & PORT_J_PINS; }
 public void setPortJInput(int pins)
 { super.setPortJInput(pins & PORT_J_PINS); }

 /** Port S */
 public int getPortSDdr()
 { return super.getPortMDdr(); }
 public int getPortSInput()
 { return super.getPortMInput(); }
 public int getPortSOutput()
 { return super.getPortMOutput(); }
 public void setPortSInput(int pins)
 { super.setPortMInput(pins); }

 /** Port M */
 public int getPortMDdr()
 { return toM(super.getPortSDdr()); }
 public int getPortMInput()
 { return toM(super.getPortSInput()); }
 public int getPortMOutput()
 { return toM(super.getPortSOutput()); }
 public void setPortMInput(int pins)
 { super.setPortSInput(toS(pins)); }
}
