/*
 * Property editor that turns text into a fastjson JSON value and sets null for everything it
 * cannot accept. Blank text, text that fails to parse, and parsed values that are still not JSON
 * after toJSON all end with setValue(null). A failure is logged as a warning and never surfaces as
 * an exception.
 */
package com.vellelia.oss.spring.beans.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.beans.PropertyEditorSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 针对JSON串的PropertyEditor.
 * <p>
 * 注在本编辑器中，无效的JSON串将被忽略为null.
 * </p>
 */
public class JsonPropertyEditor extends PropertyEditorSupport {
    private static final Logger log = LoggerFactory.getLogger(JsonPropertyEditor.class);

    public void setAsText(String text) throws IllegalArgumentException {
        Object value = null;
        if (StringUtils.hasText(text)) {
            try {
                value = JSON.parse(text);
                // Parsed values that are not already JSON are passed through toJSON once, and are
                // kept only if that gives a JSON instance.
                if (!(value instanceof JSON)) {
                    value = JSON.toJSON(value);
                }
                if (value instanceof JSON) {
                    setValue(value);
                    return;
                } else {
                    log.warn("\"{}\" is NOT valid JSON!", text);
                }
            } catch (JSONException e) {
                // The exception is passed as an extra argument after the placeholder argument, so
                // the stack trace is logged with the message.
                log.warn("\"{}\" is NOT valid JSON!", text, e);
            }
        }
        // 对于不可用的字符串一律不提供支持，所以这里明确地setValue一个null值
        setValue(null);
    }
}
