/*
 * Declares error and message reporting with format arguments, plus a settable message prefix.
 */
package com.ixlelin.framework;

public interface IErrorReporter {
    void reportError(String msg, Object... args);
    void reportError(Throwable t, String msg, Object... args);
    void pr(String msg, Object... args);
    void setPrefix(String prefix);
}
