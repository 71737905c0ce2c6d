package cn.ixnorex.hhc;

/**
 * Variable types of the engine; the engine returns a type as the ordinal, so the order is fixed.
 */
enum MitVarType {
	/**
	 * Ordinal 0. Adding or moving a constant shifts every type after it.
	 */
	INTEGER,
	UNSIGNED_INTEGER,
	FLOAT,
	DOUBLE,
	ENUMERATED,
	ASCII,
	PACKED_ASCII,
	PASSWORD,
	DATE
}
