/*
 * IOException that carries the ResourcePropertiesSource that failed, so a caller can retry the
 * load from changed locations.
 */
package com.vellelia.oss.spring.beans.factory.config;

import com.google.common.base.Function;

import java.io.IOException;
import java.util.Properties;

class PropertiesSourceNotReady extends IOException {

  private static final long serialVersionUID = 20140311L;

  private ReduciblePropertiesLoaderSupport.ResourcePropertiesSource resourcePropertiesSource;

  public PropertiesSourceNotReady(final Throwable cause,
      final ReduciblePropertiesLoaderSupport.ResourcePropertiesSource resourcePropertiesSource) {
    super(cause);
    this.resourcePropertiesSource = resourcePropertiesSource;
  }

  /**
   * Rewrites the source's locations through the given function, turns parametrized off and loads
   * again; a new failure propagates as IOException.
   */
  public Properties tryAgain(final Function<String, String> uriUpdater) throws IOException {
    resourcePropertiesSource.setLocations(uriUpdater.apply(resourcePropertiesSource.getLocations()));
    resourcePropertiesSource.setParametrized(false);
    return resourcePropertiesSource.getProperties();
  }

}
