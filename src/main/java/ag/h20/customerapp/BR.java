/*
 * Holds a single integer constant, _all, whose value is zero.
 */
package ag.h20.customerapp;

public class BR {
  public static final int _all = 0;
}
