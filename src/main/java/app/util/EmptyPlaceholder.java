package app.util;

/**
 * 空类，无任何属性、方法、注解，不调用任何 Android 依赖
 */
public class EmptyPlaceholder {
}
