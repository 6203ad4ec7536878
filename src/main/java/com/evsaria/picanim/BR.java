/*
 * Holds a single public int constant, _all, set to zero, and nothing else.
 */
package com.evsaria.picanim;

public class BR {
  public static final int _all = 0;
}
