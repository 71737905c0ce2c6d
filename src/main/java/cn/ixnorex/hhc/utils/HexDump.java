package cn.ixnorex.hhc.utils;

public class HexDump {

	/**
	 * Four upper-case hex digits, e.g. 0x0403 gives "0403".
	 */
	public static String toHexString(short s) {
		// The mask gives the unsigned value 0 to 65535, so -1 prints as "FFFF".
		return String.format("%04X", s & 0xffff);
	}
}
