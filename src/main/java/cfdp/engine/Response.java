/*
 * Sixteen codes whose ordinal is the code value. get asserts 0 to 15 and indexes values(), so the
 * declaration order must not change.
 */
package cfdp.engine;

public enum Response {
  RESPONSE_RESERVED_0,
  RESPONSE_CANCEL,
  RESPONSE_SUSPEND,
  RESPONSE_IGNORE,
  RESPONSE_ABANDON,
  RESPONSE_RESERVED_5,
  RESPONSE_RESERVED_6,
  RESPONSE_RESERVED_7,
  RESPONSE_RESERVED_8,
  RESPONSE_RESERVED_9,
  RESPONSE_RESERVED_10,
  RESPONSE_RESERVED_11,
  RESPONSE_RESERVED_12,
  RESPONSE_RESERVED_13,
  RESPONSE_RESERVED_14,
  RESPONSE_RESERVED_15;

  static Response get(final int i) {
    assert i >= 0 && i < 16;
    return Response.values()[i];
  }
}
