/*
 * Holds one app's icon, label, package name and class name in package-private fields that the
 * adapter reads directly.
 */
package app.util;

import android.graphics.drawable.Drawable;

public class AppInfo {
   Drawable icon;
   String label;
   String packageName;
   String className;
}
