/*
 * A plain mutable holder for one menu item's fields, with no logic.
 */
package cn.ixnorex.hhc;

class DdMenuItem {
	public int id;
	public String label;
	public String help;
	public int type;
	public String value;
	public String unit;
	public int handling;
}
