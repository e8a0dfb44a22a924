/*
 * Spring factory bean that computes one value from the raw string: each configured reducer
 * rewrites it in turn against properties, then ${...} placeholders are resolved from the same
 * properties, and the text comes back as is or split into a list. As a singleton this happens once
 * in afterPropertiesSet; otherwise it runs on every getObject call.
 */
package com.vellelia.oss.spring.beans.factory.config;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PropertyPlaceholderHelper;

public class ReducedValueFactoryBean implements FactoryBean<Object>, InitializingBean {

  private Properties properties;

  private String raw;

  private boolean asList = false;

  private Object result;

  private boolean singleton = true;

  private List<PropertiesReducer> reducers;

  /**
   * Placeholders take the ${name:default} form, and the true flag leaves unresolvable ones in the
   * text instead of failing.
   */
  private final PropertyPlaceholderHelper placeholderHelper = new PropertyPlaceholderHelper("${", "}", ":", true);

  /**
   * Splits on commas, trims pieces and drops empties, so "a, b,,c" becomes [a, b, c].
   */
  private final Splitter splitter = Splitter.on(CharMatcher.anyOf(",")).trimResults().omitEmptyStrings();

  @Override
  public Object getObject() throws Exception {
    if (singleton)
      return result;
    else
      return reduceValue();
  }

  private Object reduceValue() {

    String reduced = this.raw;

    if (!CollectionUtils.isEmpty(reducers))
      for (final PropertiesReducer reducer : reducers)
        reduced = reducer.reduceValue(properties, reduced);

    reduced = placeholderHelper.replacePlaceholders(reduced, properties);
    if (asList)
      return splitter.splitToList(reduced);
    else
      return reduced;
  }

  @Override
  public Class<?> getObjectType() {
    // The reported type follows asList at the moment of the call.
    return asList ? List.class : String.class;
  }

  @Override
  public boolean isSingleton() {
    return singleton;
  }

  public void setProperties(final Properties properties) {
    this.properties = properties;
  }

  public void setRaw(final String raw) {
    this.raw = raw;
  }

  public void setAsList(final boolean asList) {
    this.asList = asList;
  }

  public void setSingleton(final boolean singleton) {
    this.singleton = singleton;
  }

  public void setReducers(final List<PropertiesReducer> reducers) {
    this.reducers = reducers;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    if (singleton)
      result = reduceValue();
  }

}
