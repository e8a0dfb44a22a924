package com.vellelia.oss.fastjson.datatype;

import org.springframework.util.StringUtils;

/**
 *
 * wrapper class for mongo shell's regexp object
 *
 */
public class RegExp extends WrappedString {

  public RegExp(final String exp) {
    super(normalize(exp));
  }

  @Override
  public String toJSONString() {
    return string == null ? "null" : string;
  }

  /**
   * Null or empty input becomes the text null; e.g. "ab" and "/ab" become "/ab/", while "/a/i" is kept.
   */
  private static String normalize(final String exp) {

    if (StringUtils.isEmpty(exp))
      return "null";

    // the first char must be a '/', then the closing one is checked as well
    if (exp.charAt(0) != '/')
      return normalize('/' + exp);

    // append a closing '/' when none follows the opening one
    if (exp.indexOf("/", 2) == -1)
      return exp + '/';

    return exp;
  }

}
