/*
 * Builds a read-only three-element list; a null element throws NullPointerException.
 */
package base;

import java.util.List;

public final class Lists {
  public static List of(Object e1, Object e2, Object e3) {
    return ImmutableLists.unmodifiableCopy(new Object[] {e1, e2, e3});
  }
}
