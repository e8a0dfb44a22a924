/*
 * Serializes an ItemMarkedArray by first unwrapping its marked items with resolveItems, then
 * passing the plain list back to the serializer with the same field name, type and features, so
 * the wrapping maps never reach the output. getAutowiredFor ties this serializer to the
 * ItemMarkedArray class.
 */
package com.vellelia.oss.fastjson.serializer;

import com.alibaba.fastjson.serializer.AutowiredObjectSerializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.vellelia.oss.fastjson.datatype.ItemMarkedArray;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;

public class ItemMarkedArraySerializer implements AutowiredObjectSerializer {

  @Override
  public void write(final JSONSerializer serializer, final Object object, final Object fieldName, final Type fieldType,
      final int fieldFeatures) throws IOException {

    if (object == null) {
      final SerializeWriter out = serializer.getWriter();
      // A null array prints as [] when WriteNullListAsEmpty is on, otherwise as null.
      if (out.isEnabled(SerializerFeature.WriteNullListAsEmpty)) {
        out.write("[]");
      } else {
        out.writeNull();
      }
      return;
    }

    serializer.writeWithFieldName(((ItemMarkedArray) object).resolveItems(), fieldName, fieldType, fieldFeatures);
  }

  @Override
  public Set<Type> getAutowiredFor() {
    return Collections.singleton(ItemMarkedArray.class);
  }
}
