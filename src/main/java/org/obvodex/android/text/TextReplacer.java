package org.obvodex.android.text;

/**
 * Replaces plain occurrences of a text in a string, in place.
 */
public final class TextReplacer {
	/** The current text. */
	public String source;

	public TextReplacer(final String source) {
		this.source = source;
	}

	/**
	 * Replaces every occurrence of target in the current text.
	 */
	public final void replaceAll(final String target, final String replacement) {
		this.source = replace_internal(this.source, target, replacement, 0);
	}

	/**
	 * @return source with every occurrence of target found from fromIndex on replaced; the text
	 * before fromIndex stays as it is
	 */
	public static String replace_internal(final String source, final String target, final String replacement, final int fromIndex) {
		// An empty target would match at every index, so the text is returned unchanged.
		if (target.length() == 0) {
			return source;
		}
		final StringBuilder sb = new StringBuilder(source.length());
		int start = 0;
		// Searches the original text, not the output, so a replacement that holds the target is
		// not replaced again.
		for (int found = source.indexOf(target, fromIndex); found >= 0; found = source.indexOf(target, start)) {
			// The first copy starts at 0: with fromIndex 4, "ab-abab" keeps the "ab" at 3 and
			// gives "ab-ab+".
			sb.append(source, start, found).append(replacement);
			start = found + target.length();
		}
		return sb.append(source, start, source.length()).toString();
	}

	@Override
	public final String toString() {
		return this.source;
	}
}
