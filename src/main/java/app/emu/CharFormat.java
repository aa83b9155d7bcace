package app.emu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Number and text formatting shared by the views. Hex is upper case and carries no "$".
 */
public final class CharFormat {
	private static final String[] SI_SUFFIX = { "n", "u", "m", "", "k", "M" };

	private CharFormat() {
	}

	/**
	 * Hex, zero-padded to at least the given number of digits, never cut.
	 */
	public static String format(int value, int digits) {
		String s = Integer.toHexString(value).toUpperCase();
		while (s.length() < digits) s = "0" + s;
		return s;
	}

	/** The low 8 bits as two hex digits. */
	public static String formatByte(int value) {
		return format(value & 0xFF, 2);
	}

	/** A byte as two hex digits, "--" where there is none. */
	public static String formatByte(Integer value) {
		return value == null ? "--" : formatByte(value.intValue());
	}

	/** The low 16 bits as four hex digits. */
	public static String formatWord(int value) {
		return format(value & 0xFFFF, 4);
	}

	/** A linear address as five hex digits. */
	public static String formatAddress(int value) {
		return format(value, 5);
	}

	public static int toSignedByte(int value) {
		return (byte) value;
	}

	public static int toSignedWord(int value) {
		return (short) value;
	}

	/** The whole stream as text, line ends kept; a read error ends the text early. */
	public static String readText(InputStream in) {
		StringBuffer text = new StringBuffer();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
		}
		return text.toString();
	}

	/**
	 * A decimal number with the given count of significant digits (all of them for 0 or less),
	 * trailing zeros dropped. With exp it reads like "1.25e-7", else with an SI suffix from n to M
	 * ("4M", "1.23457m"), falling back to the exp form outside that range.
	 */
	public static String formatDecimal(double value, int digits, boolean exp) {
		if (value == 0) return "0";
		BigDecimal number = BigDecimal.valueOf(value);
		if (digits > 0) number = number.round(new MathContext(digits));
		int power = number.precision() - number.scale() - 1;
		int group = Math.floorDiv(power, 3);
		if (!exp && group >= -3 && group <= 2) {
			return plain(number.movePointLeft(3 * group)) + SI_SUFFIX[group + 3];
		}
		return plain(number.movePointLeft(power)) + "e" + power;
	}

	private static String plain(BigDecimal number) {
		return number.stripTrailingZeros().toPlainString();
	}
}
