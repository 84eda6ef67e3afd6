package com.stys.cubicprints.worker.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

public class ProcessHelper {
    /**
     * Runs the command when the supplier is called and waits at most the timeout. stdout goes to
     * a temp file and stderr is dropped, so neither can fill up. A command that can't be started
     * or passes its timeout throws an unchecked exception; a late process is ended.
     */
    public static Supplier<ProcessResult> getCommandAsFunction(String[] cmd, Long timeout, TimeUnit unit) {
        // Nothing starts until get() is called, so the supplier can be handed to an executor.
        return () -> {
            File stdout = null;
            Process process = null;
            try {
                stdout = File.createTempFile("process", ".out");
                process = new ProcessBuilder(cmd)
                        .redirectOutput(stdout)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                // timeout must not be null, since unboxing it for waitFor throws
                // NullPointerException.
                if (!process.waitFor(timeout, unit)) {
                    throw new RuntimeException(new TimeoutException(
                            String.format("%s passed its timeout of %d %s", cmd[0], timeout, unit)));
                }
                // exitValue() can't throw here because waitFor reported the process ended; stdout
                // is read before finally deletes the file.
                return new ProcessResult(process.exitValue(), Files.readString(stdout.toPath()));
            } catch(IOException | InterruptedException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (null != process) {
                    // This also ends the process when waiting was interrupted; on a finished
                    // process it has no effect.
                    process.destroyForcibly();
                }
                if (null != stdout) {
                    // The temp file goes on every path, timeouts and failed starts included.
                    stdout.delete();
                }
            }
        };
    }
}
