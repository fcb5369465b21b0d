/*
 * Exposes the app's layout resource ids as public constants, each taken from an R.layout field.
 */
package net.calmerex.bettersleep;

public final class LayoutIds {
    public static final int main = R.layout.main;
    public static final int configureLayout = R.layout.configure_layout;
    public static final int layoutWithLabel = R.layout.layout_with_label;
    public static final int layoutWithoutLabel = R.layout.layout_without_label;
}
