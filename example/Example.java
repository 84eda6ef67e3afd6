/*
 * Converts the model named by the first argument into the file named by the second, then asks for
 * the first model's volume, area and bounding box and prints them, or prints the error when no
 * value came back. Both calls run on a two-thread pool and are awaited with get(), so the
 * conversion finishes before the info call starts.
 */
import cad.CADData;
import cad.CADResult;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pritetia.PriteTiaMeshService;

/**
 * Converts a model with PriteTia, then prints what it reports of it:
 * java -cp "target/classes:target/lib/*" example/Example.java MODEL CONVERTED
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            PriteTiaMeshService service = new PriteTiaMeshService(executor, "stubs/pritetia/pritetia", "1.0.0");
            CADResult<File> converted = service.convert(new File(args[0]), new File(args[1])).get();
            System.out.println("convert: " + converted.status + " " + converted.value);
            CADResult<CADData> info = service.info(new File(args[0])).get();
            System.out.println("info: " + info.status);
            if (null != info.value) {
                System.out.println("volume: " + info.value.volume);
                System.out.println("area: " + info.value.area);
                System.out.println("bounding box: " + Arrays.toString(info.value.boundingBox));
            } else if (null != info.error) {
                System.out.println("error: " + info.error);
            }
        } finally {
            // Without shutdown, the pool's idle threads would keep the JVM running after main
            // returns.
            executor.shutdown();
        }
    }
}
