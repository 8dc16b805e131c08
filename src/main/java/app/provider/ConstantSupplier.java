/*
 * Wraps one non-null object as a Glide Resource: get returns it unchanged, recycle does nothing,
 * and getSize always reports 1 whatever the object is.
 */
package app.provider;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ConstantSupplier<T> implements Resource<T> {
   protected final T value;

   public ConstantSupplier(T value) {
      this.value = Preconditions.checkNotNull(value);
   }

   @Override
   public void recycle() {
   }

   @Override
   public final int getSize() {
      return 1;
   }

   @Override
   public Class<T> getResourceClass() {
      // Reports the value's runtime class, which may be a subclass of T.
      return (Class<T>) this.value.getClass();
   }

   @Override
   public final T get() {
      return this.value;
   }
}
