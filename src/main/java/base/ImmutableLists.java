/*
 * Copies an array into a new list and wraps it read-only, throwing NullPointerException at the
 * first null element.
 */
package base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {

  public static List unmodifiableCopy(Object[] source) {
    ArrayList buffer = new ArrayList(source.length);
    for (Object obj : source) {
      Objects.requireNonNull(obj);
      buffer.add(obj);
    }
    return Collections.unmodifiableList(buffer);
  }
}
