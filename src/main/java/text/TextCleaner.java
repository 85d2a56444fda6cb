/*
 * Replaces a fixed set of named entities, then numeric ones in hex or decimal, then &amp; last,
 * and finally turns each whitespace run into one space and trims the ends.
 */
package text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cleans stream metadata (titles, artists): decodes HTML entities and collapses whitespace.
 */
public class TextCleaner {

	private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(?:[xX]([0-9a-fA-F]+)|([0-9]+));");

	public static String clean(String text) {
		String s = text.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ");
		Matcher m = NUMERIC_ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int code = m.group(1) != null ? Integer.parseInt(m.group(1), 16) : Integer.parseInt(m.group(2));
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		m.appendTail(sb);
		// Decoding &amp; last keeps "&amp;lt;" as the literal text "&lt;" rather than "<".
		return sb.toString().replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}
}
