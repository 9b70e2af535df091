/*
 * Logs through QLog under a fixed tag, prefixing each message with two spaces per nesting level
 * and "[prefix] ". shift and unshift raise and lower the level between calls. unshift never lets
 * the level drop below zero, so extra unshifts are ignored; for example, at level 0, "x" logs as
 * "[p] x" for prefix "p".
 */
package com.obnetra.android.utilities.logging;

import com.obnetra.android.utilities.QLog;

public class QLogger {
    private String tag;
    private String prefix;
    private int indent;

    public QLogger(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
    }

    private String makeText(String t) {
        return indent() + "[" + prefix + "] " + t;
    }

    public void v(String t) {
        QLog.v(tag, makeText(t));
    }
    public void d(String t) {
        QLog.d(tag, makeText(t));
    }

    public void w(String t) {
        QLog.w(tag, makeText(t));
    }

    public void e(String t) {
        QLog.e(tag, makeText(t));
    }

    public void e(String t, Throwable e) {
        QLog.e(tag, makeText(t), e);
    }

    public void shift() {
        indent++;
    }

    public void unshift() {
        indent--;
        if (indent < 0) {
            indent = 0;
        }
    }

    private String indent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }
}
