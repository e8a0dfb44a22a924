/*
 * Contract for reducing a whole Properties object, or a single value against one, with a switch
 * for editing in place.
 */
package com.vellelia.oss.spring.beans.factory.config;

import java.util.Properties;

public interface PropertiesReducer {

  public final static String VALID_DELIMITERS = ",; ";
  public final static String NORMALIZED_DELIMITER = ",";

  public Properties reduce(Properties source);

  public String reduceValue(Properties source, String originalValue);

  public void setMutable(boolean mutable);

}
