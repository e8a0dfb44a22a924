package com.vellelia.oss.fastjson.datatype;

/**
 *
 * A json representation of a JavaScript value, written out without quotes
 *
 */
public class Code extends WrappedString {

  public Code(final String code) {
    super(code);
  }

  /**
   * The text is emitted as is, without the quotes WrappedString adds.
   */
  @Override
  public String toJSONString() {
    return string;
  }

}
