/*
 * Converts text such as "<regExp>a+b</regExp>" into a RegExp of the inner text; the tag is
 * case-insensitive and surrounding whitespace is ignored.
 */
package com.vellelia.oss.spring.core.converter;

import com.vellelia.oss.fastjson.datatype.RegExp;

import org.springframework.util.StringUtils;

public class String2RegExp extends PatternedStringConverter<RegExp>{
	private static final String PATTERN_DEFAULT = "(?i)^\\s*<regExp>(.*)</regExp>\\s*$";
	
	public String2RegExp() {
		setPattern(PATTERN_DEFAULT);
	}
	
	@Override
	public RegExp convert(String source) {
		String regExp = getValueFromText(source);
		// Blank contents such as "<regExp>  </regExp>" give null, where String2Code would keep the
		// empty text.
		return StringUtils.hasText(regExp) ? new RegExp(regExp) : null;
	}
}
