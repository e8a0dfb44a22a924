/*
 * Converts text such as " <CODE>x+1</code> " into a Code holding "x+1"; the tag is
 * case-insensitive and surrounding whitespace is ignored, and non-matching text gives null.
 */
package com.vellelia.oss.spring.core.converter;

import com.vellelia.oss.fastjson.datatype.Code;

public class String2Code extends PatternedStringConverter<Code>{
	private static final String PATTERN_DEFAULT = "(?i)^\\s*<code>(.*)</code>\\s*$";
	
	public String2Code() {
		setPattern(PATTERN_DEFAULT);
	}
	
	@Override
	public Code convert(String source) {
		String code = getValueFromText(source);
		return code == null ? null : new Code(code);
	}

}
