package app.emu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The instruction line shown at the PC, as the simulator panel builds it, for each addressing
 * mode family.
 */
class DisassemblerTest {

	@Test
	void linesReadAsTheInstructionsForEachAddressingMode() throws Exception {
		Sim sim = new Sim(new Dp256Memory()).load(Sim.s1(0x2000,
				0xa7,					// inherent
				0x86, 0x55,				// immediate
				0xcc, 0x12, 0x34,
				0x96, 0x30,				// direct
				0xb6, 0x21, 0x00,		// extended
				0xa6, 0x04,				// indexed: 5-bit
				0xa6, 0xe9, 0xf0,		// 9-bit
				0xa6, 0xe2, 0x10, 0x00,	// 16-bit
				0xa6, 0xe3, 0x00, 0x10,	// 16-bit indirect
				0xa6, 0xe5,				// accumulator
				0xa6, 0xe7,				// accumulator D indirect
				0xa6, 0x3f,				// auto increment/decrement
				0x20, 0x10,				// relative
				0x18, 0x20, 0xff, 0x00,
				0x04, 0x30, 0xfd,		// loop primitive
				0xb7, 0x05,				// register pair
				0x4e, 0x30, 0x01, 0x02,	// bit test and branch
				0x18, 0x0b, 0x55, 0x21, 0x00,	// move
				0x4a, 0x80, 0x00, 0x38,	// call with page
				0x14, 0x10,				// immediate to the CCR
				0xa6, 0xdc),			// indexed from the PC
				Sim.s1(0x2100, 0xab, 0xcd), Sim.s1(0x2110, 0x21, 0x01), Sim.s1(0x3334, 0x22, 0x00));
		CpuRegisters r = sim.cpu.getRegisters();
		r.setA(0x12);
		r.setB(0x34);
		r.setX(0x2100);
		r.setY(0x2200);
		Disassembler d = new Disassembler();
		d.setMemory(sim.cpu.getBus());
		d.setRegisters(r);
		d.setPc(0x2000);
		String[] expected = {
				"2000  NOP",
				"2001  LDAA  #$55",
				"2003  LDD   #$1234",
				"2006  LDAA  $30 (=$00)",
				"2008  LDAA  $2100 (=$AB)",
				"200B  LDAA  $04,X (@$2104=$00)",
				"200D  LDAA  -$10,Y (@$21F0=$00)",
				"2010  LDAA  $1000,X (@$3100=$00)",
				"2014  LDAA  [$10,X] (@$2101=$CD)",
				"2018  LDAA  B,X (@$2134=$00)",
				"201A  LDAA  [D,X] (@$2200=$00)",
				"201C  LDAA  1,X- (@$2100=$AB)",
				"201E  BRA   $2030",
				"2020  LBRA  $1F24",
				"2024  DBNE  A $2024",
				"2027  TFR   A X",
				"2029  BRSET $30 (=$00) $01 $202F",
				"202D  MOVB  #$55 $2100",
				"2032  CALL  $8000 $38",
				"2036  ORCC  #$10",
				"2038  LDAA  -$04,PC (@$2036=$14)",
		};
		for (String line : expected)
			assertEquals(line, d.disassembleLine());
	}
}
