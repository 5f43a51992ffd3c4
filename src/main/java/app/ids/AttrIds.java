/*
 * Holds fixed int ids for named attributes as compile-time constants, for code that looks
 * attributes up by id. The class is abstract and has no other members.
 */
package app.ids;

public abstract class  AttrIds
{
	public static final int alpha = 2130837504;
	public static final int font = 2130837509;
	public static final int fontProviderAuthority = 2130837510;
	public static final int fontProviderCerts = 2130837511;
	public static final int fontProviderFetchStrategy = 2130837513;
	public static final int fontProviderFetchTimeout = 2130837514;
	public static final int fontProviderPackage = 2130837515;
	public static final int fontProviderQuery = 2130837516;
	public static final int fontStyle = 2130837518;
	public static final int fontVariationSettings = 2130837519;
	public static final int fontWeight = 2130837520;
	public static final int keylines = 2130837523;
	public static final int layout_anchor = 2130837525;
	public static final int layout_anchorGravity = 2130837526;
	public static final int layout_behavior = 2130837527;
	public static final int layout_dodgeInsetEdges = 2130837528;
	public static final int layout_insetEdge = 2130837529;
	public static final int layout_keyline = 2130837530;
	public static final int statusBarBackground = 2130837535;
	public static final int ttcIndex = 2130837536;
	/**
	 * Declared last, although its value falls between alpha and font; declaration order has no
	 * effect on the values, which otherwise rise with gaps between them.
	 */
	public static final int coordinatorLayoutStyle = 2130837508;
}
