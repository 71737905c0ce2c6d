package cn.ixnorex.hhc;

/**
 * The normal range of a variable that supports a trend, filled in by HhcNative.getVarTrendRange.
 */
class MitVarTrendRange {
	/**
	 * Both stay 0 until the engine fills them in.
	 */
	public float lowerRange;
	public float upperRange;
}
