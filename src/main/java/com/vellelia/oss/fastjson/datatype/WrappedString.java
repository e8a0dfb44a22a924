/*
 * Holds one string for fastjson output, with subclasses overriding toJSONString to change how it
 * is rendered. Equality needs the same runtime class and an equal string, and the hash mixes in
 * the class's simple name, so a Code and a RegExp wrapping the same text are not equal.
 */
package com.vellelia.oss.fastjson.datatype;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import java.util.Objects;

public class WrappedString implements JSONAware {
  protected String string;

  public WrappedString(final String data) {
    this.string = data;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.getClass().getSimpleName(), string);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;

    if (o == null || this.getClass() != o.getClass())
      return false;

    final WrappedString other = (WrappedString) o;
    return Objects.equals(string, other.string);
  }

  /**
   * Renders the wrapped string as a quoted, escaped json string, or "null" when absent.
   */
  @Override
  public String toJSONString() {
    return JSON.toJSONString(string);
  }

}
