/*
 * Chains a list of reducers: reduce passes the whole Properties through each reducer in list
 * order, each output feeding the next, and reduceValue does the same for a single value. The
 * inherited per-key hook is not used here and throws if called.
 */
package com.vellelia.oss.spring.beans.factory.config;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 *
 * applies the configured reducers one after another
 *
 */
public class CompositePropertiesReducer extends AbstractPropertiesReducer {

  private static final Logger log = LoggerFactory.getLogger(CompositePropertiesReducer.class);

  private List<PropertiesReducer> propertiesReducers;

  public void setPropertiesReducers(final List<PropertiesReducer> propertiesReducers) {
    this.propertiesReducers = propertiesReducers;
  }

  @Override
  protected String reduceValue(final Properties source, final String originalValue, final String key) {
    throw new UnsupportedOperationException("this method is dangling!");
  }

  @Override
  public Properties reduce(final Properties source) {
    // Only this first clone follows this bean's mutable flag; each chained reducer then applies
    // its own flag to what it receives.
    Properties target = cloneWhenImmutable(source);
    final boolean logDebugEnabled = log.isDebugEnabled();

    if (target == null || target.isEmpty()) {
      if (logDebugEnabled)
        log.debug("null properties source provided!");
      return target;
    }

    if (CollectionUtils.isEmpty(propertiesReducers))
      return target;

    for (final PropertiesReducer reducer : propertiesReducers)
      target = reducer.reduce(target);

    log.info("properties reduced!");
    return target;
  }

  @Override
  public String reduceValue(final Properties source, final String originalValue) {

    // With no reducers or an empty source the value comes back unchanged; for reducers [a, b] the
    // result is b.reduceValue(source, a.reduceValue(source, v)).
    if (CollectionUtils.isEmpty(propertiesReducers) || CollectionUtils.isEmpty(source))
      return originalValue;

    String result = originalValue;
    for (final PropertiesReducer reducer : propertiesReducers)
      result = reducer.reduceValue(source, result);

    return result;
  }

}
