/*
 * Wraps a command-line mesh tool behind CADService. Each convert or info call builds an argument
 * array from normalized absolute paths and runs it through a ProcessHelper supplier on the
 * injected executor. The handle stage turns any execution failure or exit code into a CADResult
 * rather than a failed future, so callers check the status instead of catching. info also owns a
 * temporary directory for each call; the tool writes JSON into it, the JSON is parsed, and the
 * directory is removed.
 */
package pritetia;

import cad.CADData;
import cad.CADResult;
import cad.CADService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.stys.cubicprints.worker.utils.ProcessHelper;
import com.stys.cubicprints.worker.utils.ProcessResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an external PriteTia binary as a process for each request and maps its exit code to a
 * CADResult status; the constructor fails fast if the binary's version does not match.
 */
public class PriteTiaMeshService implements CADService {
    private static final Logger LOG = LoggerFactory.getLogger(PriteTiaMeshService.class);
    /**
     * Used by the two-argument convert and info overloads, giving each process run 60 seconds.
     */
    public static final Long DEFAULT_TIMEOUT = 60L;
    public static final TimeUnit DEFAULT_TIMEOUT_TIMEUNIT = TimeUnit.SECONDS;

    private Executor executor;
    /**
     * Path of the executable, placed as the first element of every command array.
     */
    private String pritetia;
    private String requiredVersion;

    public PriteTiaMeshService(Executor executor, String pritetiaPath, String version) {
        this.executor = executor;
        this.pritetia = pritetiaPath;
        this.requiredVersion = version;
        // Runs during construction, so an instance never exists with a missing or mismatched
        // binary; any failure is thrown from the constructor.
        checkPriteTiaVersion();
        LOG.debug("Started {}", PriteTiaMeshService.class.getSimpleName());
    }

    private void checkPriteTiaVersion() {
        String[] cmd = {pritetia, "--version"};
        try {
            // getCommandAsFunction returns a supplier, so calling get here runs the process
            // synchronously on the constructing thread, limited to one second.
            ProcessResult result = ProcessHelper.getCommandAsFunction(cmd, 1L, TimeUnit.SECONDS).get();
            // PriteTiaError is an Error, so it escapes the catch below unwrapped, while the
            // version-mismatch RuntimeException is wrapped a second time.
            if (0 != result.exitValue) {
                throw new PriteTiaError(String.format("PriteTia exit code: %d", result.exitValue));
            }
            // Only the first line of output is compared, after trimming both the whole output and
            // that line, and the match is exact and case-sensitive.
            String version = result.stdout.trim().split("\n")[0].trim();
            if (!version.equals(requiredVersion)) {
                LOG.error("Required PriteTia version is {} but found {}", requiredVersion, version);
                throw new RuntimeException("PriteTia version is not appropriate");
            }
            LOG.info("PriteTia version: {}", version);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void createParentDirectory(File file) {
        try {
            // forceMkdir creates every missing ancestor and succeeds if the directory already
            // exists; taking the absolute form first gives a bare relative file name a non-null
            // parent.
            FileUtils.forceMkdir(file.getAbsoluteFile().getParentFile());
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public CompletableFuture<CADResult<File>> convert(File model, File result) {
        return convert(model, result, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_TIMEUNIT);
    }

    @Override
    public CompletableFuture<CADResult<File>> convert(File src, File dst, Long timeout, TimeUnit unit) {
        // Runs before the future is created, so a directory failure is thrown straight to the
        // caller rather than reported as a CADResult.
        createParentDirectory(dst);
        String[] cmd = {pritetia,
                "--model-file", FilenameUtils.normalize(src.getAbsolutePath()),
                "--converted-file", FilenameUtils.normalize(dst.getAbsolutePath())
        };

        return CompletableFuture
                .supplyAsync(ProcessHelper.getCommandAsFunction(cmd, timeout, unit), executor)
                .handle((result, error) -> {
                    // An exception from the supplier arrives here wrapped in a
                    // CompletionException, which becomes the InternalError cause.
                    if (null != error) {
                        return new CADResult<>(CADResult.Status.InternalError, null, error);
                    }
                    switch (result.exitValue) {
                        case 0: return new CADResult<>(CADResult.Status.Ok, dst, null);
                        // Exit code 101 means the model could not be read.
                        case 101: return new CADResult<>(CADResult.Status.ErrorReadingFile, null, null);

                        // Any other exit code yields InternalError with a PriteTiaError whose
                        // message contains that code.
                        default:
                            return new CADResult<>(CADResult.Status.InternalError, null,
                                    new PriteTiaError(String.format("PriteTia exit code: %d", result.exitValue)));
                    }
                });
    }

    @Override
    public CompletableFuture<CADResult<CADData>> info(File model) {
        return info(model, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_TIMEUNIT);
    }

    @Override
    public CompletableFuture<CADResult<CADData>> info(File src, Long timeout, TimeUnit unit) {
        File info;
        try {
            // Creates a new temp directory beside the model for each call, so the source's parent
            // must be writable and concurrent calls do not share info.json. It is deleted once the
            // call completes.
            Path path = Files.createTempDirectory(src.getAbsoluteFile().getParentFile().toPath(), null);
            info = new File(path.toFile(), "info.json");
        } catch(Exception ex) {
            // A failure creating the temporary directory is thrown synchronously from info, not
            // reported through the returned future.
            throw new RuntimeException(ex);
        }

        // Requests volume, area and bounding box, with --info-file pointing the tool at the
        // temporary JSON path that is parsed on success.
        String[] cmd = {pritetia,
                "--model-file", FilenameUtils.normalize(src.getAbsolutePath()),
                "--volume",
                "--area",
                "--bbox",
                "--info-file", FilenameUtils.normalize(info.getAbsolutePath())
        };

        // The temporary directory is deleted quietly after the handle stage finishes, whatever the
        // status, and the returned future completes only after that deletion.
        return CompletableFuture
                .supplyAsync(ProcessHelper.getCommandAsFunction(cmd, timeout, unit), executor)
                .<CADResult<CADData>>handle((result, error) -> {
                    if (null != error) {
                        return new CADResult<>(CADResult.Status.InternalError, null, error);
                    }
                    switch (result.exitValue) {
                        case 0:
                            try(InputStream is = new FileInputStream(info)) {
                                ObjectMapper mapper = new ObjectMapper();
                                // Maps Java camel-case properties to snake_case JSON keys, so a
                                // property named fooBar is read from the key foo_bar.
                                mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
                                CADData data = mapper.readValue(is, CADData.class);
                                return new CADResult<>(CADResult.Status.Ok, data, null);
                            } catch(IOException ex) {
                                return new CADResult<>(CADResult.Status.InternalError, null, ex);
                            }

                        case 101:
                            return new CADResult<>(CADResult.Status.ErrorReadingFile, null, null);

                        default:
                            return new CADResult<>(CADResult.Status.InternalError, null,
                                    new PriteTiaError(String.format("PriteTia exit code: %d", result.exitValue)));
                    }
                })
                .whenComplete((data, error) -> FileUtils.deleteQuietly(info.getParentFile()));
    }
}
