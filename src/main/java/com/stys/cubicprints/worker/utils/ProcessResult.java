/*
 * Holds a finished process's exit code and its captured standard output.
 */
package com.stys.cubicprints.worker.utils;

public class ProcessResult {
    public final int exitValue;
    public final String stdout;

    public ProcessResult(int exitValue, String stdout) {
        this.exitValue = exitValue;
        this.stdout = stdout;
    }
}
