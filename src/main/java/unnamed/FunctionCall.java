/*
 * Holds a call's name and its argument array. The array starts as a shared empty array, and
 * setArguments stores the given array by reference.
 */
package unnamed;

public final class FunctionCall {
  private static final Object[] EMPTY_ARGS = new Object[0];
  private final String name;
  private Object[] arguments;

  public FunctionCall(String name) {
    this.name = name;
    this.arguments = EMPTY_ARGS;
  }

  public final String getName() {
    return this.name;
  }

  public final void setArguments(Object[] arguments) {
    this.arguments = arguments;
  }

  public final Object[] getArguments() {
    return this.arguments;
  }

}
