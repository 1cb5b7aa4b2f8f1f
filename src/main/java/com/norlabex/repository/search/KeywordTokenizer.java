/*
 * Emits the whole reader content as one Lucene token, reading it in chunks of a fixed-size char
 * array, 256 by default.
 */
package com.norlabex.repository.search;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Tokenizer that returns the entire input as a single token
 * 
 */
public class KeywordTokenizer extends Tokenizer {
	private static final int DEFAULT_BUFFER_SIZE = 256;
	private boolean done;
	private final char[] buffer;
	
	public KeywordTokenizer(Reader input) {
		this(input, DEFAULT_BUFFER_SIZE);
	}
	
	public KeywordTokenizer(Reader input, int bufferSize) {
		super(input);
		this.buffer = new char[bufferSize];
		this.done = false;
	}
	
	/**
	 * On the first call this returns one token spanning offsets 0 to the text length, an empty
	 * token for empty input, and null on every later call. Because done is set before reading, a
	 * failed read also leaves later calls returning null.
	 */
	public Token next() throws IOException {
		if (!this.done) {
			this.done = true;
			StringBuilder buffer = new StringBuilder();
			while( true ) {
				int length = this.input.read(this.buffer);
				if (length == -1) break;
				buffer.append(this.buffer, 0, length);
			}
			String text = buffer.toString();
			return new Token(text, 0, text.length());
		}
		return null;
	}
}
