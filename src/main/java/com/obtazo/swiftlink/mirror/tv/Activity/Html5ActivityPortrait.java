/*
 * Portrait subclass of the HTML5 screen that overrides nothing and keeps all inherited behaviour.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

public class Html5ActivityPortrait extends Html5Activity {
}
