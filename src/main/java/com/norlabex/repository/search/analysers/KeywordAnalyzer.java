/*
 * Lucene analyzer that passes the text of every field to a KeywordTokenizer, whatever the field
 * name.
 */
package com.norlabex.repository.search.analysers;

import com.norlabex.repository.search.KeywordTokenizer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class KeywordAnalyzer extends Analyzer  {
    
    public KeywordAnalyzer() {

    }
    
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return new KeywordTokenizer(reader);
	}
}
