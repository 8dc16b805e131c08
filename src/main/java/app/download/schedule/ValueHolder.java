/*
 * Mutable public box for a single value of type T, initially null.
 */
package app.download.schedule;

public class ValueHolder<T> {
	public T value;
	
	public ValueHolder() {
		value = null;
	}
}
