package com.vellelia.oss.spring.beans.factory.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.TypeConverter;

/**
 * A {@link org.springframework.beans.factory.config.MapFactoryBean} that also converts each key to
 * keyType and each value to valueType, when given, with the bean type converter.
 */
public class MapFactoryBean extends org.springframework.beans.factory.config.MapFactoryBean {

  private Class<?> keyType;

  private Class<?> valueType;

  @Override
  protected Map<Object, Object> createInstance() {
    final Map<Object, Object> result = super.createInstance();
    if (keyType == null && valueType == null)
      return result;

    // The map keeps its class; its entries are put back converted, in their order.
    final TypeConverter converter = getBeanTypeConverter();
    final Map<Object, Object> entries = new LinkedHashMap<>(result);
    result.clear();
    for (final Map.Entry<Object, Object> entry : entries.entrySet())
      result.put(converter.convertIfNecessary(entry.getKey(), keyType),
          converter.convertIfNecessary(entry.getValue(), valueType));

    return result;
  }

  public void setKeyType(final Class<?> keyType) {
    this.keyType = keyType;
  }

  public void setValueType(final Class<?> valueType) {
    this.valueType = valueType;
  }

}
