/*
 * Base for reducers that rewrite property values key by key: reduce takes either the configured
 * targets or every key of the source, and for each stores the value returned by the subclass's
 * three-argument reduceValue. The mutable flag picks whether results go into the given Properties
 * or into a clone. afterPropertiesSet builds the splitter from validDelimiters, so it is null
 * until then.
 */
package com.vellelia.oss.spring.beans.factory.config;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.CollectionUtils;

public abstract class AbstractPropertiesReducer implements PropertiesReducer, InitializingBean {

  private static Logger log = LoggerFactory.getLogger(AbstractPropertiesReducer.class);

  protected boolean mutable = true;

  /**
   * defaults to all keys of the source properties
   */
  protected Set<String> targets;

  protected String validDelimiters = VALID_DELIMITERS;

  protected Splitter splitter;

  protected Joiner normalizedJoiner = Joiner.on(NORMALIZED_DELIMITER);

  @Override
  public Properties reduce(final Properties source) {

    final Properties result = cloneWhenImmutable(source);
    final boolean logDebugEnabled = log.isDebugEnabled();

    if (result == null || result.isEmpty()) {
      if (logDebugEnabled)
        log.debug("null properties source provided!");
      return result;
    }

    // A null targets set means every source key, while an empty one reduces nothing. Each value is
    // read from source, and result, which already holds the reduced values of earlier keys, is
    // passed as context.
    final Set<?> keysToReduce = targets != null ? targets : source.keySet();
    for (final Object key : keysToReduce) {

      final String propertyValue = source.getProperty((String) key);
      result.put(key, reduceValue(result, propertyValue, (String) key));
      if (logDebugEnabled)
        log.debug("item \"{}\" reduced!", key);
    }

    log.info("properties reduced!");
    return result;
  }

  @Override
  public String reduceValue(final Properties source, final String originalValue) {
    // Only when targets is null or empty is the value reduced, with a null key; otherwise it is
    // returned unchanged.
    return CollectionUtils.isEmpty(targets) ? reduceValue(source, originalValue, null) : originalValue;
  }

  protected abstract String reduceValue(Properties source, String originalValue, String key);

  @Override
  public void setMutable(final boolean mutable) {
    this.mutable = mutable;
  }

  public void setTargets(final Set<String> targets) {
    this.targets = targets;
  }

  public void setValidDelimiters(final String validDelimiters) {
    this.validDelimiters = validDelimiters;
  }

  protected Properties cloneWhenImmutable(final Properties source) {

    final boolean logDebugEnabled = log.isDebugEnabled();

    if (source == null) {
      if (logDebugEnabled)
        log.debug("null properties source provided!");
      return null;
    }

    return mutable ? source : (Properties) source.clone();
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    splitter = Splitter.on(CharMatcher.anyOf(validDelimiters)).trimResults().omitEmptyStrings();
  }

}
