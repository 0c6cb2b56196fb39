package ir.nornelor.goblin;

/** Older name of Z_Farsi.Convert. */
public class DariGlyphUtils {
	public static String reshapeText(String text) {
		return Z_Farsi.Convert(text);
	}
}
