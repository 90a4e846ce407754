/*
 * Holds a single static int constant, `_all`, fixed at zero.
 */
package com.talnodex.yuelai;

public class BR {

  public static final int _all = 0;
}
