/*
 * An empty final class: no fields, methods or behavior of its own.
 */
package net.calmerex.bettersleep;

public final class Placeholder {
}
