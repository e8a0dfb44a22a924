/*
 * Spring factory bean exposing the json built by the inherited mergeJson. As a singleton the json
 * is merged once in afterPropertiesSet and that same object is returned each time; otherwise every
 * getObject call merges again.
 */
package com.vellelia.oss.spring.beans.factory.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.oss.spring.core.io.support.JsonLoaderSupport;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class JsonFactoryBean extends JsonLoaderSupport implements FactoryBean<JSON>, InitializingBean {

  private boolean singleton = true;
  private JSON singletonInstance;

  @Override
  public JSON getObject() throws Exception {
    if (singleton)
      return singletonInstance;
    else
      return mergeJson();
  }

  @Override
  public Class<?> getObjectType() {
    // The declared type is JSONObject even though getObject is typed as JSON.
    return JSONObject.class;
  }

  @Override
  public boolean isSingleton() {
    return singleton;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    if (singleton)
      this.singletonInstance = mergeJson();

  }

  public void setSingleton(final boolean singleton) {
    this.singleton = singleton;
  }

}
