/*
 * Spring factory bean serving the Properties built by the inherited createProperties.
 * afterPropertiesSet runs the superclass setup first; in singleton mode the properties are then
 * built once and reused, otherwise each getObject call builds a fresh set.
 */
package com.vellelia.oss.spring.beans.factory.config;

import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class ReduciblePropertiesFactoryBean extends ReduciblePropertiesLoaderSupport implements
    FactoryBean<Properties>, InitializingBean {

  private boolean singleton = true;

  private Properties singletonInstance;

  public void setSingleton(final boolean singleton) {
    this.singleton = singleton;
  }

  @Override
  public boolean isSingleton() {
    return this.singleton;
  }

  @Override
  public Properties getObject() throws Exception {
    if (this.singleton)
      return this.singletonInstance;
    else
      return this.createProperties();
  }

  @Override
  public Class<?> getObjectType() {
    return Properties.class;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    super.afterPropertiesSet();
    if (this.singleton)
      this.singletonInstance = this.createProperties();
  }

}
