package com.norbevia.cm.diagnostics;

/**
 * Abstract report target class
 */
public abstract class AbstractReportTarget implements ReportTarget {
    /**
     * Create report target
     *
     * @param name report target name
     */
    public AbstractReportTarget(String name) {
        name_ = name;
    }

    /**
     * Create report target
     */
    public AbstractReportTarget() {
    }

    /**
     * Returns report target name
     *
     * @return name of this report target
     */
    public String getName() {
        return name_;
    }


    /**
     * Print message; does nothing by default
     *
     * @param msg message to print
     */
    public void print(String msg) {
    }

    /**
     * Close this report target
     */
    public void close() {
    }

    /**
     * The name defaults to an empty string rather than null, so getName on an unnamed target
     * returns "".
     */
    private String name_ = "";
}
