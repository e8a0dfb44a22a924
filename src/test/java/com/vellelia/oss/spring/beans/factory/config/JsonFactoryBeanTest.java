/*
 * Checks the JSON beans defined in json.xml: resource JSON merging over local JSON, key-based
 * replacement in item-marked arrays, tagged strings turned into objects by the configured
 * converters, and the failure on a missing resource. One context serves every test and is closed
 * after the last.
 */
package com.vellelia.oss.spring.beans.factory.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.oss.fastjson.datatype.Code;
import com.vellelia.oss.fastjson.datatype.ItemMarkedArray;
import com.vellelia.oss.fastjson.datatype.RegExp;
import com.vellelia.oss.fastjson.datatype.WrappedString;

import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;

public class JsonFactoryBeanTest {

  private static final GenericXmlApplicationContext ctx = new GenericXmlApplicationContext("classpath:json.xml");

  @AfterClass
  public static void close() {
    ctx.close();
  }

  @Test
  public void resourcesMergeOverLocalJson() {
    final JSONObject json = ctx.getBean("json", JSONObject.class);
    assertEquals("{\"x\":1,\"y\":2}", json.getJSONObject("obj").toJSONString());
    assertEquals(Arrays.asList(1, 2, 3), json.getJSONArray("arr"));
    // of two types the later one wins; a null does not erase JSON
    assertEquals(Arrays.asList(2), json.get("m"));
    assertEquals(Arrays.asList(1), json.get("n"));
    // later items replace the earlier ones sharing a key
    final ItemMarkedArray preload = (ItemMarkedArray) json.get("preload");
    assertEquals(Arrays.asList(3, 2), preload.resolveItems());
    // and so do those of the arrays named by itemMarkedArrays
    assertEquals(Arrays.asList(3), ((ItemMarkedArray) json.get("libs")).resolveItems());
    // localOverride false: resources win
    assertEquals("b", json.get("v"));
    assertEquals(1, json.get("l"));
    // These three come back as objects because json.xml gives converters for this bean; localWins
    // has none and keeps the tagged text.
    assertEquals(new Code("f()"), json.get("code"));
    assertEquals(new RegExp("/ab/"), json.get("re"));
    assertEquals(new WrappedString("hi"), json.get("ws"));
  }

  @Test
  public void localJsonOverridesAndMergesAnew() {
    final JSONObject json = ctx.getBean("localWins", JSONObject.class);
    assertEquals("local", json.get("v"));
    // Its preload resolves to [1, 4], not to the [3, 2] of the json bean.
    assertEquals(Arrays.asList(1, 4), ((ItemMarkedArray) json.get("preload")).resolveItems());
    // no converters given
    assertEquals("<code>f()</code>", json.get("code"));
    // A second lookup returns a new object, so the merge is redone on each getBean.
    assertNotSame(json, ctx.getBean("localWins"));
  }

  @Test
  public void missingResourceFailsWithoutIgnore() {
    try {
      ctx.getBean("strict");
      // fail() is reached only when the bean is created without error.
      fail();
    } catch (final BeanCreationException e) {
      // getMostSpecificCause digs past the bean creation wrappers to the root
      // FileNotFoundException.
      assertTrue(e.getMostSpecificCause() instanceof FileNotFoundException);
    }
  }
}
