/*
 * Integer constants 0 to 3 for the HART connection stages, in order.
 */
package cn.ixnorex.hhc;

class HartStatus {
	final public static int OFFLINE = 0;
	final public static int SCANNING = 1;
	final public static int SCAN_FINISHED = 2;
	final public static int ONLINE = 3;
}
