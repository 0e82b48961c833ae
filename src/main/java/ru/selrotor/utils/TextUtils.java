package ru.selrotor.utils;

/**
 * Text helpers for the notes' HTML messages.
 */
public class TextUtils {

	/** Names of the ISO-8859-1 entities, for the characters 0xA0..0xFF in order. */
	private static final String[] LATIN1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo"
			+ " not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14"
			+ " frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc"
			+ " Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave"
			+ " Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave"
			+ " eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide"
			+ " oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");

	/**
	 * Decodes the HTML 3.2 entities (quot, amp, lt, gt, the ISO-8859-1 names, and numeric
	 * ones). Unknown entities stay as they are.
	 */
	public static String unescapeHtml3(String html) {
		if (html == null || html.indexOf('&') < 0)
			return html;
		StringBuilder sb = new StringBuilder(html.length());
		int i = 0;
		while (i < html.length()) {
			char ch = html.charAt(i);
			int semi = ch == '&' ? html.indexOf(';', i + 1) : -1;
			if (semi > i + 1 && semi - i <= 10) {
				String decoded = decodeEntity(html.substring(i + 1, semi));
				if (decoded != null) {
					sb.append(decoded);
					i = semi + 1;
					continue;
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}

	private static String decodeEntity(String name) {
		if (name.charAt(0) == '#') {
			try {
				boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
				int code = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		if (name.equals("quot")) return "\"";
		if (name.equals("amp")) return "&";
		if (name.equals("lt")) return "<";
		if (name.equals("gt")) return ">";
		for (int k = 0; k < LATIN1.length; k++)
			if (LATIN1[k].equals(name))
				return String.valueOf((char) (0xA0 + k));
		return null;
	}

	/**
	 * Search text for a message: lower case, every tag blanked with spaces and "&nbsp;" made 6
	 * spaces, so that each char sits at the same index as in the HTML it came from. The entities
	 * &amp;gt; &amp;lt; &amp;amp; stay; the search pads them the same way on both sides.
	 */
	public static String prepareForSearch(String html) {
		if (html == null)
			return "";
		char[] out = new char[html.length()];
		boolean inTag = false;
		for (int i = 0; i < out.length; i++) {
			char ch = html.charAt(i);
			if (ch == '<')
				inTag = true;
			if (inTag) {
				out[i] = ' ';
				if (ch == '>')
					inTag = false;
			} else if (html.startsWith("&nbsp;", i)) {
				for (int k = 0; k < 6; k++)
					out[i + k] = ' ';
				i += 5;
			} else {
				out[i] = Character.toLowerCase(ch);
			}
		}
		return new String(out);
	}

	/** One plain line for calendar cells and widget rows: no tags, entities decoded, spaces collapsed. */
	public static String prepareForCalendar(String html) {
		if (html == null)
			return "";
		String text = html.replaceAll("<[^>]*>", " ");
		text = unescapeHtml3(text).replace('\u00A0', ' ');
		return text.replaceAll("\\s+", " ").trim();
	}
}
