package com.ixlelin.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests' error sink: keeps each reported error as its formatted text.
 */
class RecordingReporter implements IErrorReporter {

    /**
     * Errors in report order. The Throwable form appends ": " and the throwable's text.
     */
    final List<String> mErrors = new ArrayList<String>();

    public void reportError(String msg, Object... args) {
        mErrors.add(String.format(msg, args));
    }

    public void reportError(Throwable t, String msg, Object... args) {
        mErrors.add(String.format(msg, args) + ": " + t);
    }

    /**
     * Progress output is dropped, so only errors can fail an assertion.
     */
    public void pr(String msg, Object... args) {
    }

    public void setPrefix(String prefix) {
    }
}
