/*
 * Builds text for a method call from its name and arguments, and one line per frame of the current
 * thread's stack, without returning or storing either result.
 */
package com.drataza.downloader;

/**
 * Debug tracing helpers. The trace text is built but never output.
 */
public final class DebugTrace {

    public static final void traceCall(String method, Object... argNames) {
        String fname = method + "(";
        for (int i = 0; i < argNames.length; i++) {
            // Each argument, the last included, gets a trailing comma and space, so traceCall("f",
            // "a") builds "f(a, )".
            fname = fname + argNames[i] + ", ";
        }
        fname = fname + ")";
    }

    public static final void logStackTrace(String label) {
        StackTraceElement[] element = Thread.currentThread().getStackTrace();
        for (StackTraceElement st : element) {
            // One string is built per frame.
            new StringBuilder("STACK @ ").append(label).append(" | ").append(st.getClassName()).append(".").append(st.getMethodName()).toString();
        }
    }
}
