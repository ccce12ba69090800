/*
 * Checks that StreamingWorkloadTest.parseArgs stores the -c list as the separate column names and
 * the -C value as table_count, both read back from static fields.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ParseArgsTest {
    @Test
    void columnsAndTableCountAreReadUnderTheirOwnOptions() {
        StreamingWorkloadTest.parseArgs(new String[] {
                "-d", "TESTDB", "-t", "ORDERS", "-c", "ID,NAME", "-D", "orders.txt", "-C", "3"});
        assertArrayEquals(new String[] {"ID", "NAME"}, StreamingWorkloadTest.columns);
        assertEquals(3, StreamingWorkloadTest.table_count);
    }
}
