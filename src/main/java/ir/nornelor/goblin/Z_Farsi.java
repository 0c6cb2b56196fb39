package ir.nornelor.goblin;

/** Persian text for display. Android shapes Persian itself, so the text is returned as given. */
public class Z_Farsi {
	public static String Convert(String text) {
		return text;
	}
}
