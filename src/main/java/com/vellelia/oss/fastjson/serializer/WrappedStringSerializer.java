/*
 * Writes any WrappedString as a json string whose content is the wrapper's own toJSONString output
 * between <_wrap_> markers, and writes null for a null value. getInstance lazily creates one
 * shared instance and returns it.
 */
package com.vellelia.oss.fastjson.serializer;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.vellelia.oss.fastjson.datatype.WrappedString;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 *
 * writes a WrappedString object as its json form enclosed in wrap markup
 *
 */
public class WrappedStringSerializer implements ObjectSerializer {

  private static WrappedStringSerializer INSTANCE;

  @Override
  public void write(final JSONSerializer serializer, final Object object, final Object fieldName, final Type fieldType,
      final int fieldFeatures) throws IOException {

    final WrappedString wrappedString = (WrappedString) object;
    final SerializeWriter out = serializer.getWriter();

    if (wrappedString == null) {
      out.writeNull();
    } else {
      // writeString quotes and escapes the whole text, so a Code holding f() comes out as the json
      // string "<_wrap_>f()</_wrap_>" rather than as bare code.
      out.writeString("<_wrap_>" + wrappedString.toJSONString() + "</_wrap_>");
    }
  }

  public static WrappedStringSerializer getInstance() {
    if (INSTANCE == null)
      INSTANCE = new WrappedStringSerializer();
    return INSTANCE;
  }
}
