package app.emu;

/**
 * The memory map of the MC9S12C128: 4K of RAM at 0x3000-0x3FFF and eight 16K flash pages
 * 0x38-0x3F (linear 0xE0000-0xFFFFF); otherwise as the C32.
 */
public class C128Memory extends C32Memory {

	public C128Memory() {
		super(0x1000, 0x38);
	}
}
