/*
 * An empty class with only a public no-argument constructor.
 */
package ag.h20.customerapp;

public class DataBindingInfo {

  public DataBindingInfo() {
  }
}
