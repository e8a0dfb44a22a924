/*
 * Base for converters that accept a string only when all of it matches a regex, then take the
 * payload from a capture group. isSupported performs the whole-string match. getValueFromText
 * prefers a group named "data" and otherwise uses group 1. Subclasses install their pattern in the
 * constructor through setPattern.
 */
package com.vellelia.oss.spring.core.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PatternedStringConverter<T> implements ValueConverter<String, T> {
	private static final Logger log = LoggerFactory.getLogger(PatternedStringConverter.class);
	
	protected Pattern pattern;
	
	@Override
	public boolean isSupported(String source) {
		// matches() requires the whole string to fit the pattern; a null pattern means nothing is
		// supported.
		return source != null && pattern != null && pattern.matcher(source).matches();
	}

	protected String getValueFromText(String source) {
		if (source == null) {
			return null;
		}
		
		// Assumes a pattern is set; isSupported is the check that tolerates a null pattern.
		Matcher matcher = pattern.matcher(source);
		if (matcher.matches()) {
			if (matcher.groupCount() >= 1) {
				try {
					// Pattern groups lacking a name "data" make group("data") throw, so
					// String2Code's pattern falls back to group 1.
					return matcher.group("data");
				} catch (Exception e) {
					// no usable 'data' group, fall back to the first group
					return matcher.group(1);
				}
			}
			// Reached only when the text matched but the pattern has no groups; the method then
			// returns null.
			log.warn("there's NO match group in the pattern: \"{}\".", pattern.pattern());
		}
		
		return null;
	}

	public void setPattern(String pattern) {
		try {
			// An invalid expression is logged and leaves the previous pattern in place.
			this.pattern = Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			log.error("\"{}\" is NOT valid java regular expression!", pattern);
		}
	}
}
