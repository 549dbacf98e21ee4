/*
 * Holds one binding constant, _all, whose value is 0.
 */
package com.telnevel.aos;

public class BR {
  public static final int _all = 0;
}
