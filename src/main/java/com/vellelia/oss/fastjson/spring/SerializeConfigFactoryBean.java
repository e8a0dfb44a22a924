/*
 * Spring factory bean that builds a fastjson SerializeConfig and maps each configured class to its
 * serializer. AbstractFactoryBean calls createInstance to make the object, and with no map set a
 * plain new SerializeConfig comes back.
 */
package com.vellelia.oss.fastjson.spring;

import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.Map;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.CollectionUtils;

/**
 * builds a SerializeConfig with the configured serializers registered per class
 */
public class SerializeConfigFactoryBean extends AbstractFactoryBean<SerializeConfig> {

  /**
   * Keys are the classes to serialize and values the serializer put for each; a null or empty map
   * leaves the config as created.
   */
  private Map<Class<?>, ObjectSerializer> serializerMap;

  @Override
  public Class<?> getObjectType() {
    return SerializeConfig.class;
  }

  @Override
  protected SerializeConfig createInstance() throws Exception {

    final SerializeConfig serializeConfig = new SerializeConfig();
    if (!CollectionUtils.isEmpty(serializerMap))
      for (final Map.Entry<Class<?>, ObjectSerializer> entry : serializerMap.entrySet())
        serializeConfig.put(entry.getKey(), entry.getValue());

    return serializeConfig;
  }

  public void setSerializerMap(final Map<Class<?>, ObjectSerializer> serializerMap) {
    this.serializerMap = serializerMap;
  }

}
