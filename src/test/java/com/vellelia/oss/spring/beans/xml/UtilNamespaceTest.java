/*
 * Checks beans of util.xml built through the util namespace: Properties merged from several
 * sources, a single reduced and split value, a map with converted keys and values, and the JSON
 * property editor on the bean factory's converter; it also drives a reducer by hand.
 */
package com.vellelia.oss.spring.beans.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.oss.spring.beans.factory.config.AbstractPropertiesReducer;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;

public class UtilNamespaceTest {

  /**
   * One context serves every test and is closed in close.
   */
  private static final GenericXmlApplicationContext ctx = new GenericXmlApplicationContext("classpath:util.xml");

  /**
   * a reducer of the caller's own: rejoins the items of each value with a comma
   */
  public static class Normalizer extends AbstractPropertiesReducer {
    /**
     * Splits the value with the inherited splitter and rejoins it with normalizedJoiner, ignoring
     * source and key; in the test below "a;b" becomes "a,b".
     */
    @Override
    protected String reduceValue(final Properties source, final String value, final String key) {
      return normalizedJoiner.join(splitter.split(value));
    }
  }

  @AfterClass
  public static void close() {
    ctx.close();
  }

  @Test
  public void propertiesMergeSourcesInOrder() {
    final Properties props = ctx.getBean("props", Properties.class);
    assertEquals("m", props.getProperty("mixed"));
    // local-go-last: local props win over the mixin and the locations
    assertEquals("local", props.getProperty("shared"));
    // reverse: the first location wins
    assertEquals("a", props.getProperty("ab"));
    assertEquals("2", props.getProperty("b"));
    // parametrized: ${env} comes from an earlier source
    assertEquals("yes", props.getProperty("fromDev"));
    // the reducer's targets only
    assertEquals("x,y,z", props.getProperty("list"));
    assertEquals("dev", props.getProperty("env"));
    // by default the sources win over local props
    assertEquals("a", ctx.getBean("localFirst", Properties.class).getProperty("ab"));
  }

  @Test
  public void immutableReducerLeavesItsSourceAlone() throws Exception {
    // No container drives this reducer, so mutable is set and afterPropertiesSet is called by hand
    // before use, as a container would.
    final Normalizer reducer = new Normalizer();
    reducer.setMutable(false);
    reducer.afterPropertiesSet();
    final Properties source = new Properties();
    source.setProperty("k", "a;b");
    // With mutable false, reduce hands back a different Properties holding the result while source
    // still holds "a;b".
    assertEquals("a,b", reducer.reduce(source).getProperty("k"));
    assertEquals("a;b", source.getProperty("k"));
    // a lone value is reduced only when no targets are set
    reducer.setTargets(Collections.singleton("k"));
    assertEquals("a;b", reducer.reduceValue(source, "a;b"));
  }

  @Test
  public void missingLocationFailsWithoutIgnoreNotFound() {
    try {
      // fail() is reached only when the bean is created without error.
      ctx.getBean("strict");
      fail();
    } catch (final BeanCreationException e) {
      assertTrue(e.getMostSpecificCause() instanceof FileNotFoundException);
    }
  }

  @Test
  public void valueIsReducedResolvedAndSplit() {
    assertEquals(Arrays.asList("2", "dflt"), ctx.getBean("value"));
  }

  @Test
  public void mapConvertsKeysAndValues() {
    final Map<?, ?> map = ctx.getBean("map", Map.class);
    // The map keeps its TreeMap class, so its entries print in key order.
    assertTrue(map instanceof TreeMap);
    assertEquals("{1=10, 2=20, 3=30}", map.toString());
    // Lookups by the Integer keys 1 and 3 succeed and return Longs, so both keys and values were
    // converted.
    assertEquals(Long.valueOf(10), map.get(1));
    // a referenced value is converted too
    assertEquals(Long.valueOf(30), map.get(3));
  }

  @Test
  public void propertyEditorConvertsJsonText() {
    final TypeConverter converter = ctx.getBeanFactory().getTypeConverter();
    assertEquals(1, converter.convertIfNecessary("{\"a\":1}", JSONObject.class).get("a"));
    // Cut-off JSON and a bare number both give null rather than an exception or a non-object
    // value.
    assertNull(converter.convertIfNecessary("{\"a\":", JSONObject.class));
    assertNull(converter.convertIfNecessary("123", JSONObject.class));
  }
}
