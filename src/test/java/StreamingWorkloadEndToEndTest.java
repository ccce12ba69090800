import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class StreamingWorkloadEndToEndTest {
    @Test
    @Timeout(60)
    void workersLoadEveryTableAndCloseOnCtrlC() throws Exception {
        File profile = File.createTempFile("profile", ".json");
        SnowflakeStandIn stand_in = new SnowflakeStandIn(profile.getPath());
        File output = File.createTempFile("workload", ".log");
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "StreamingWorkloadTest",
                "-p", profile.getPath(), "-d", "TESTDB", "-t", "ORDERS", "-c", "ID,NAME", "-D", "stubs/orders.txt",
                "-C", "2", "-T", "1", "-i", "1").redirectErrorStream(true).redirectOutput(output).start();
        // The count must start with a nonzero digit, so "total rows: 10" matches but "total rows:
        // 0" does not.
        Pattern loaded = Pattern.compile("\\[TOTAL\\] .* total rows: [1-9]");
        try {
            // The whole log is re-read on each pass, and only the 60 second timeout ends this wait
            // if no rows ever load.
            while (!loaded.matcher(new String(Files.readAllBytes(output.toPath()))).find()) {
                Thread.sleep(200);
            }
            process.destroy(); // SIGTERM, which runs the same shutdown hook as Ctrl+C
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
            stand_in.stop();
        }
        List<String> lines = Files.readAllLines(output.toPath());
        assertTrue(lines.contains("Data rows: 4"), String.join("\n", lines));
        // get returns null if a table never had a blob registered, and unboxing that null throws
        // instead of failing the assertion.
        assertTrue(stand_in.table_rows.get("TESTDB.PUBLIC.ORDERS_1") > 0);
        assertTrue(stand_in.table_rows.get("TESTDB.PUBLIC.ORDERS_2") > 0);
        // Expects exactly two closing lines, matching -C 2.
        assertEquals(2, lines.stream().filter(l -> l.endsWith(": Closing streaming client...")).count(), String.join("\n", lines));
    }
}
