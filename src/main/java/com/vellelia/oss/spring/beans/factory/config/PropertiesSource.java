/*
 * Supplies a loaded Properties object and fails with IOException when it can't be read.
 */
package com.vellelia.oss.spring.beans.factory.config;

import java.io.IOException;
import java.util.Properties;

interface PropertiesSource {

  Properties getProperties() throws IOException;

}
