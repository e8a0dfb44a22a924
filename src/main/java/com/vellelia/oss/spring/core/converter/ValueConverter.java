/*
 * Adds a support test to Spring's Converter, so a caller can check a source before converting it.
 */
package com.vellelia.oss.spring.core.converter;

import org.springframework.core.convert.converter.Converter;

public interface ValueConverter<S, T> extends Converter<S, T> {
	public boolean isSupported(S source);
}
