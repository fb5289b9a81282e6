package org.obvodex.android.util;

public abstract class XmlUtils {
	
	/**
	 * Returns an open XML Tag corresponding to the given parameters
	 * 
	 * @param name
	 * The tag name
	 * @param level
	 * The tag level (used to determine the number of tabs to add before the tag)
	 * @return
	 * The XML tag
	 */
	public static String openTag(final String name, final int level) {
		final StringBuilder sb = new StringBuilder(20);
		
		appendIndent(level, sb);
		// The name is inserted as given, with no escaping.
		sb.append("<" + name + ">");
		
		return sb.toString();
	}
	
	/**
	 * Returns an XML formated tag + value (or an empty tag if the value is {@code null} or empty)
	 * 
	 * @param name
	 * The tag name
	 * @param level
	 * The tag level (used to determine the number of tabs to add before the tag)
	 * @param value
	 * The value to be inserted between the opening and closing tags, with {@code &}, {@code <} and
	 * {@code >} escaped
	 * @return
	 * The XML formated tag + value (or an empty tag if the value is {@code null} or empty)
	 */
	public static String element(final String name, final int level, final Object value) {
		final StringBuilder sb = new StringBuilder(20);
		
		// A null value, or one whose toString is empty, produces a self-closing tag.
		if ((value == null) || (value.toString().length() == 0)) {
			appendIndent(level, sb);
			sb.append("<").append(name).append(" />");
		}
		else {
			sb.append(openTag(name, level));
			// The value's markup characters are escaped so that the file stays well-formed.
			sb.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			// Level 0 puts the closing tag on the same line as the value, with no indent.
			sb.append(closeTag(name, 0));
		}

		return sb.toString();
	}
	
	/**
	 * One tab per level, and none when level is 0 or negative.
	 */
	private static void appendIndent(final int level, final StringBuilder sb) {
		for (int i = 0; i < level; i++) {sb.append("\t");}
	}
	
	/**
	 * Returns a close XML Tag corresponding to the given parameters
	 * 
	 * @param name
	 * The tag name
	 * @param level
	 * The tag level (used to determine the number of tabs to add before the tag)
	 * @return
	 * The XML tag
	 */
	public static String closeTag(final String name, final int level) {
		final StringBuilder sb = new StringBuilder(20);
		
		appendIndent(level, sb);
		sb.append("</" + name + ">");
		
		return sb.toString();
	}
}
