package org.apache.curator.shaded.com.google.common.base;

/**
 * Stand-in for the Guava Objects that Apache Curator shades (the platform ships Curator; this project does not):
 * only the null-safe equality that the project calls.
 */
public final class Objects {

    private Objects() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
