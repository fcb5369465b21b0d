/*
 * Sorts Float elements largest first by comparing the second argument to the first; calibration
 * uses it to pick the biggest deviations.
 */
package net.calmerex.bettersleep.sensor;

import java.util.Comparator;

final class DescendingFloatComparator implements Comparator {
    final CalibrationListener owner;

    DescendingFloatComparator(CalibrationListener listener) {
        owner = listener;
    }

    public final int compare(Object o1, Object o2) {
        Float f1 = (Float) o1;
        Float f2 = (Float) o2;
        return f2.compareTo(f1);
    }
}
