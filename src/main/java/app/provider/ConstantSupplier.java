package app.provider;

import app.check.Preconditions;

import app.resource.Resource;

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
      return (Class<T>) this.value.getClass();
   }

   @Override
   public final T get() {
      return this.value;
   }
}
