/*
 * Unwraps any single tag pair into a WrappedString; for example, "<b>hi</b>" gives "hi", and
 * non-matching text gives null.
 */
package com.vellelia.oss.spring.core.converter;

import com.vellelia.oss.fastjson.datatype.WrappedString;

public class String2WrappedString extends PatternedStringConverter<WrappedString>{
	/**
	 * The backreference \1 makes the closing tag repeat the opening tag's name. Group 1 holds that
	 * name, which is why the named "data" group is needed for the payload.
	 */
	private static final String PATTERN_DEFAULT = "(?i)^\\s*<(\\w+)>(?<data>.*)</\\1>\\s*$";
	
	public String2WrappedString() {
		setPattern(PATTERN_DEFAULT);
	}
	
	@Override
	public WrappedString convert(String source) {
		String string = getValueFromText(source);
		return string == null ? null : new WrappedString(string);
	}

}
