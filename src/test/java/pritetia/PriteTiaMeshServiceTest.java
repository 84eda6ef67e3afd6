/*
 * Checks the mesh service against the tool at a fixed path and version. Construction must fail on
 * a wrong version or a missing binary. Convert and info must succeed on a real model and report
 * ErrorReadingFile on a text file. A timeout or a tool failure must give InternalError. Each test
 * gets a fresh temporary folder holding a copy of the model and a non-model file, plus a new
 * service.
 */
package pritetia;

import cad.CADData;
import cad.CADResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class PriteTiaMeshServiceTest {
    /**
     * These relative paths, like the model path in setUp, resolve against the working directory,
     * so the tests must run from the project root.
     */
    private static final String PRITETIA = "stubs/pritetia/pritetia";
    private static final String VERSION = "1.0.0";

    @TempDir
    Path dir;
    File model;
    File notModel;
    PriteTiaMeshService service;

    // The example's tetrahedron, with corners at the origin and on x = 1, y = 2, z = 3: volume 1, area 9.
    @BeforeEach
    void setUp() throws Exception {
        model = Files.copy(Path.of("example/tetrahedron.stl"), dir.resolve("model.stl")).toFile();
        notModel = Files.writeString(dir.resolve("notes.stl"), "not a model\n").toFile();
        service = new PriteTiaMeshService(ForkJoinPool.commonPool(), PRITETIA, VERSION);
    }

    @Test
    void startFailsOnWrongVersionOrMissingBinary() {
        assertThrows(RuntimeException.class, () -> new PriteTiaMeshService(ForkJoinPool.commonPool(), PRITETIA, "1.0"));
        assertThrows(RuntimeException.class, () -> new PriteTiaMeshService(ForkJoinPool.commonPool(), "no/such/pritetia", VERSION));
    }

    @Test
    void convertWritesModelOrReportsUnreadable() throws Exception {
        // The folder "new" does not exist yet, so an Ok result here also shows that missing parent
        // folders get created.
        File dst = dir.resolve("new/converted.stl").toFile();
        CADResult<File> result = service.convert(model, dst).get();
        assertEquals(CADResult.Status.Ok, result.status);
        assertEquals(dst, result.value);
        assertTrue(dst.length() > 84);

        result = service.convert(notModel, dst).get();
        assertEquals(CADResult.Status.ErrorReadingFile, result.status);
        assertNull(result.value);
    }

    @Test
    void infoReadsVolumeAreaBoxOrReportsUnreadable() throws Exception {
        CADResult<CADData> result = service.info(model).get();
        assertEquals(CADResult.Status.Ok, result.status);
        // The three right-angled faces have areas 1, 1.5 and 3. The slanted face has normal (6, 3,
        // 2) of length 7, which gives area 3.5. Together they make 9, and the volume is 1·2·3/6 =
        // 1.
        assertEquals(1.0, result.value.volume, 1e-9);
        assertEquals(9.0, result.value.area, 1e-9);
        // The box runs from the origin corner to the corners on the axes.
        assertArrayEquals(new double[]{0, 0, 0, 1, 2, 3}, result.value.boundingBox, 1e-9);

        result = service.info(notModel).get();
        assertEquals(CADResult.Status.ErrorReadingFile, result.status);
        assertNull(result.value);
        // Nothing is left beside the model.
        assertEquals(2, dir.toFile().list().length);
    }

    @Test
    void timeoutAndOtherExitCodesAreInternalErrors() throws Exception {
        // A 1 ms limit ends the run early, yet get() returns normally because the failure is
        // reported in the result.
        CADResult<CADData> late = service.info(model, 1L, TimeUnit.MILLISECONDS).get();
        assertEquals(CADResult.Status.InternalError, late.status);
        assertNotNull(late.error);

        // Writing onto a folder fails in the tool with an exit code of its own.
        CADResult<File> failed = service.convert(model, dir.toFile()).get();
        assertEquals(CADResult.Status.InternalError, failed.status);
        assertInstanceOf(PriteTiaError.class, failed.error);
    }
}
