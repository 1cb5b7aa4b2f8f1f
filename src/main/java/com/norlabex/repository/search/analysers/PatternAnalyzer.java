package com.norlabex.repository.search.analysers;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * Analyzer that splits the text at each match of a pattern; empty tokens and stop words are dropped,
 * and tokens are lower-cased when asked.
 */
public class PatternAnalyzer extends Analyzer {

	public static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

	private final Pattern pattern;
	private final boolean toLowerCase;
	private final Set stopWords;

	public PatternAnalyzer(Pattern pattern, boolean toLowerCase, Set stopWords) {
		this.pattern = pattern;
		this.toLowerCase = toLowerCase;
		this.stopWords = stopWords;
	}

	public TokenStream tokenStream(String fieldName, Reader reader) {
		return new PatternTokenizer(reader);
	}

	/**
	 * Reads the whole input on the first call, then hands out the text between the pattern's matches.
	 */
	private class PatternTokenizer extends TokenStream {
		private final Reader input;
		private String text;
		private Matcher matcher;
		private int position;

		PatternTokenizer(Reader input) {
			this.input = input;
		}

		public Token next() throws IOException {
			// The first call reads the whole reader into memory. Because text is never null
			// afterwards, later calls continue from position.
			if (text == null) {
				StringBuilder buffer = new StringBuilder();
				char[] chars = new char[256];
				int length;
				while ((length = input.read(chars)) != -1) {
					buffer.append(chars, 0, length);
				}
				text = buffer.toString();
				matcher = pattern.matcher(text);
			}
			// The loop runs up to and including text.length(), so the text after the last match
			// still becomes a token. Setting position to length + 1 ends it.
			while (position <= text.length()) {
				int start = position;
				int end;
				if (matcher.find()) {
					end = matcher.start();
					// An empty match has end() equal to start(). Stepping one past it keeps
					// position moving, so find cannot spin on the same spot.
					position = matcher.end() > end ? matcher.end() : end + 1;
				} else {
					end = text.length();
					position = end + 1;
				}
				String term = text.substring(start, end);
				if (toLowerCase) {
					term = term.toLowerCase();
				}
				// Stop words are looked up after lower-casing, so with toLowerCase set the set
				// must hold lower-case words. Empty pieces, as between two adjacent matches, are
				// dropped.
				if (term.length() > 0 && (stopWords == null || !stopWords.contains(term))) {
					// The offsets refer to the whole input text, and end is exclusive.
					return new Token(term, start, end);
				}
			}
			return null;
		}

		public void close() throws IOException {
			input.close();
		}
	}
}
