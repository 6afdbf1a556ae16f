/*
 * Stand-in for the desugar runtime's ThrowableExtension (added by Android's desugar tool, not
 * served): printStackTrace hands on to Throwable.printStackTrace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
