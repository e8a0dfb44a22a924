/*
 * Checks the string converters to Code, WrappedString and RegExp: matching of the whole text
 * against their tag patterns, and what happens on blank content or an invalid pattern.
 */
package com.vellelia.oss.spring.core.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.vellelia.oss.fastjson.datatype.Code;
import com.vellelia.oss.fastjson.datatype.WrappedString;

import org.junit.Test;

public class ConvertersTest {

	@Test
	public void tagsMatchWholeTextIgnoringCase() {
		String2Code code = new String2Code();
		// Surrounding spaces and mixed-case tags still match.
		assertEquals(new Code("a+b"), code.convert(" <CODE>a+b</code> "));
		assertFalse(code.isSupported("<code>a\nb</code>"));
		assertFalse(code.isSupported("x <code>a</code>"));
		String2WrappedString wrapped = new String2WrappedString();
		assertEquals(new WrappedString("x"), wrapped.convert("<b>x</B>"));
		assertFalse(wrapped.isSupported("<b>x</i>"));
		// Blank content gives null.
		assertNull(new String2RegExp().convert("<regExp> </regExp>"));
	}

	@Test
	public void invalidPatternKeepsThePreviousOne() {
		String2Code code = new String2Code();
		code.setPattern("(");
		// "(" is not a valid regex, yet conversion still works.
		assertEquals(new Code("f"), code.convert("<code>f</code>"));
	}
}
