/*
 * Checks how fastjson writes ItemMarkedArray and the Code, RegExp and WrappedString types, once
 * through the global config and once through the SerializeConfig bean of json.xml.
 */
package com.vellelia.oss.fastjson.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.vellelia.oss.fastjson.datatype.Code;
import com.vellelia.oss.fastjson.datatype.ItemMarkedArray;
import com.vellelia.oss.fastjson.datatype.RegExp;
import com.vellelia.oss.fastjson.datatype.WrappedString;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class SerializersTest {

  @Test
  public void markedArrayAndWrappedStringsAreWrittenResolved() {
    // fastjson hands its services file to the first SerializeConfig that misses a class, so the
    // global config writes first; the configured one has ItemMarkedArraySerializer registered.
    final ItemMarkedArray array = new ItemMarkedArray(new ArrayList<Object>(Arrays.asList(JSON.parse("{\"s\":1}"), 2)));
    // The map {"s":1} is written as its value 1, so the array comes out resolved.
    assertEquals("[1,2]", JSON.toJSONString(array));

    try (GenericXmlApplicationContext ctx = new GenericXmlApplicationContext("classpath:json.xml")) {
      final String json = JSON.toJSONString(ctx.getBean("json"), ctx.getBean(SerializeConfig.class));
      assertTrue(json, json.contains("\"preload\":[3,2]"));
      // Through the configured SerializeConfig the tagged types come out as JSON strings wrapped
      // in <_wrap_> tags, and WrappedString's own quotes appear escaped inside.
      assertTrue(json, json.contains("\"code\":\"<_wrap_>f()</_wrap_>\""));
      assertTrue(json, json.contains("\"re\":\"<_wrap_>/ab/</_wrap_>\""));
      assertTrue(json, json.contains("\"ws\":\"<_wrap_>\\\"hi\\\"</_wrap_>\""));
    }
  }

  @Test
  public void wrappedStringsWriteTheirOwnJson() {
    // Without that config, Code and RegExp text is written bare and WrappedString quoted, and
    // RegExp("/ab") comes out as /ab/.
    assertEquals("[f(),/ab/,\"hi\"]",
        JSON.toJSONString(Arrays.asList(new Code("f()"), new RegExp("/ab"), new WrappedString("hi"))));
  }
}
