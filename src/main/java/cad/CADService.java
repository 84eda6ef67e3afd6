/*
 * Asynchronous conversion and reading of model facts, each returning a future result with a
 * status; the overloads add a timeout.
 */
package cad;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public interface CADService {
    CompletableFuture<CADResult<File>> convert(File model, File result);

    CompletableFuture<CADResult<File>> convert(File src, File dst, Long timeout, TimeUnit unit);

    CompletableFuture<CADResult<CADData>> info(File model);

    CompletableFuture<CADResult<CADData>> info(File src, Long timeout, TimeUnit unit);
}
