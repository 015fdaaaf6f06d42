package com.zennolor.toughpad.android.contract;

/**
 * A service cannot throw a checked exception through a binder. It throws an IllegalStateException
 * instead, whose message crosses the binder and names the checked type: "&lt;class name&gt;: &lt;message&gt;".
 * The client side turns such an exception back into the checked type it names.
 */
public final class CheckedExceptionWrapper {
  private static final String SEPARATOR = ": ";

  private CheckedExceptionWrapper() {
  }

  /**
   * Service side: wraps a checked exception so that it can cross the binder.
   */
  public static IllegalStateException wrapException(Exception e) {
    return new IllegalStateException(e.getClass().getName() + SEPARATOR + e.getMessage());
  }

  /**
   * Throws a new {@code type} with the service's message when {@code e} names that type.
   * @return false when {@code e} names another type
   */
  public static <T extends Exception> boolean resolveException(IllegalStateException e, Class<T> type) throws T {
    String prefix = type.getName() + SEPARATOR;
    String message = e.getMessage();
    if (message == null || !message.startsWith(prefix)) {
      return false;
    }
    T resolved;
    try {
      resolved = type.getConstructor(String.class).newInstance(message.substring(prefix.length()));
    }
    catch (ReflectiveOperationException failure) {
      throw new RuntimeException(failure);
    }
    throw resolved;
  }

  /**
   * Like resolveException, but rethrows {@code e} when it names another type. It never returns
   * normally; the Object result only lets callers write {@code return (byte[]) ...}.
   */
  public static <T extends Exception> Object resolveExceptionAlways(IllegalStateException e, Class<T> type) throws T {
    resolveException(e, type);
    throw e;
  }
}
