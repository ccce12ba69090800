/*
 * Generates Snowflake streaming-ingest load. It reads options from the command line and client
 * properties from a JSON profile, then loads a pipe-delimited text file into in-memory rows.
 * Worker threads each open their own client and channel and insert those rows over and over until
 * told to stop. A monitor thread prints, at a fixed interval, each worker's committed rows and
 * rate and their totals. After main fills the static settings and the row list, workers only read
 * them. parseArgs must run before initProfile and prepareData, and all three run before any worker
 * starts.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.snowflake.ingest.streaming.DropChannelRequest;
import net.snowflake.ingest.streaming.InsertValidationResponse;
import net.snowflake.ingest.streaming.OpenChannelRequest;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestChannel;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClient;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClientFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class StreamingWorkloadTest {
    /**
     * Used only by initProfile to parse the profile file.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String profile_path = "./profile.json";
    public static String database;
    public static String table;
    /**
     * The order here maps onto the field positions in each data line.
     */
    public static String []columns;
    public static String data_path;
    /**
     * When table_count is positive, this is the number of threads per table; otherwise it is the
     * total number of threads.
     */
    public static int max_threads = 1;
    /**
     * Seconds the monitor sleeps between reports.
     */
    public static int print_interval = 1;
    public static boolean enable_debug = false;
    /**
     * Zero or negative sends every thread to table itself; a positive value spreads threads over
     * tables named table_1 to table_N.
     */
    public static int table_count = 0;

    /**
     * Filled by initProfile and handed to every client builder.
     */
    public static Properties properties = new Properties();

    /**
     * Written only by prepareData, before the workers start; each worker then reads rows by index.
     */
    public static List<Map<String, Object>> datas = new ArrayList<>();

    /**
     * Each option found overwrites the matching static field. -h or a missing required option
     * prints help and exits with status 0, and a parse error exits with status 1. A non-numeric
     * value for -T, -i or -C throws NumberFormatException, which is not caught here.
     */
    static void parseArgs(String[] args) {
        Options options = new Options();
        options.addOption("h", false, "Lists short help");
        options.addOption("p", "profile", true, "profile path");
        options.addOption("d", "database", true, "database");
        options.addOption("t", "table", true, "table");
        options.addOption("C", "table-count", true, "table-count");
        options.addOption("c", "columns", true, "columns");
        options.addOption("D", "data", true, "data path, only support text file");
        options.addOption("T", "threads", true, "max threads");
        options.addOption("i", "print-interval", true, "print interval, unit is second");
        // The short name is "1", and the check below looks up the long name "debug".
        options.addOption("1", "debug", false, "enable debug");

        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(110);
        CommandLineParser parser = new PosixParser();
        CommandLine commandLine;
        try {
            commandLine = parser.parse(options, args);

            if (commandLine.hasOption('h')) {
                hf.printHelp("StreamingWorkloadTest", options, true);
                System.exit(0);
            }
            if (commandLine.hasOption('p')) {
                profile_path = commandLine.getOptionValue('p');
            }
            if (commandLine.hasOption('d')) {
                database = commandLine.getOptionValue('d');
            }
            if (commandLine.hasOption('t')) {
                table = commandLine.getOptionValue('t');
            }
            if (commandLine.hasOption('D')) {
                data_path = commandLine.getOptionValue('D');
            }
            if (commandLine.hasOption('T')) {
                max_threads = Integer.valueOf(commandLine.getOptionValue('T'));
            }
            if (commandLine.hasOption('c')) {
                // For example, "id,name,age" gives three columns.
                columns = commandLine.getOptionValue('c').split(",");
            }
            if (commandLine.hasOption('i')) {
                print_interval = Integer.valueOf(commandLine.getOptionValue('i'));
            }
            if (commandLine.hasOption("debug")) {
                enable_debug = true;
            }
            if (commandLine.hasOption('C')) {
                table_count = Integer.valueOf(commandLine.getOptionValue('C'));
            }

            // database, table, data and columns are all required.
            if (database == null || table == null || data_path == null || columns == null) {
                hf.printHelp("StreamingWorkloadTest", options, true);
                System.exit(0);
            }
        } catch (ParseException e) {
            hf.printHelp("ImpalaBench", options, true);
            System.exit(1);
        }
    }

    /**
     * Each top-level field of the JSON object becomes one property, stored as text through asText,
     * so a number 4 is stored as "4".
     */
    private static void initProfile() throws IOException {
        Iterator<Map.Entry<String, JsonNode>> propIt = mapper.readTree(new String(Files.readAllBytes(Paths.get(profile_path)))).fields();
        while (propIt.hasNext()) {
            Map.Entry<String, JsonNode> prop = propIt.next();
            properties.put(prop.getKey(), prop.getValue().asText());
        }
    }

    /**
     * Each line is split on "|" and field i is stored under columns[i]. Missing trailing fields
     * become null and extra fields are dropped, and all values stay strings. With columns
     * id,name,age, the line "7|bob" gives {id="7", name="bob", age=null}. String.split drops
     * trailing empty fields, so "7|bob||" gives the same row.
     */
    private static void prepareData() throws IOException {
        System.out.println("Start prepare data: " + data_path);
        BufferedReader reader = new BufferedReader(new FileReader(data_path));
        String line = reader.readLine();
        while (line != null) {
            String[] values = line.split("\\|");
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < columns.length; i++) {
                if (values.length <= i) {
                    row.put(columns[i], null);
                } else {
                    row.put(columns[i], values[i]);
                }
            }
            datas.add(row);
            line = reader.readLine();
        }
        reader.close();
        System.out.println("Data rows: " + datas.size());
    }

    public static void main(String[] args)  throws IOException {
        parseArgs(args);
        System.out.println("profile_path = " + profile_path);
        initProfile();

        List<StreamingWork> works = new ArrayList<>();

        // Handle Ctrl+C
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // All stop flags are set before any join, so the workers wind down together rather
                // than one after another. Joining keeps the JVM alive until every worker has run
                // close().
                System.out.println("Detected Ctrl+C, shutting down gracefully...");
                for (StreamingWork work : works) {
                    work.setStop();
                }

                for (StreamingWork work : works) {
                    try {
                        work.join();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        // Runs before any worker starts, so each thread sees the complete list once start() is
        // called.
        prepareData();

        // Init works
        if (table_count <= 0) {
            // Threads are numbered 1 to max_threads, and all of them write to the same table.
            for (int i = 0; i < max_threads; i++) {
                StreamingWork s = new StreamingWork(i + 1, table);
                s.start();
                works.add(s);
            }
        } else {
            // Tables are assigned round-robin. With table_count 2 and max_threads 3, six threads
            // go to table_1, table_2, table_1, table_2, table_1, table_2, so each table gets
            // max_threads workers.
            int total_threads = table_count * max_threads;
            int j = 0;
            for (int i = 0; i < total_threads; i++) {
                if (j == table_count) {
                    j = 0;
                }
                String tableName = String.format("%s_%d", table, j + 1);
                StreamingWork s = new StreamingWork(i + 1, tableName);
                s.start();
                works.add(s);
                j ++;
            }
        }

        // Loops with no exit condition. Totals count committed offsets, not rows that were only
        // submitted.
        Thread monitor = new Thread() {
            @Override
            public void run() {
                System.out.println("Start monitor thread...");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (true) {
                    try {
                        // print_interval is in seconds, so it is multiplied by 1000 to get the
                        // milliseconds sleep expects.
                        Thread.sleep(print_interval * 1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    double totalRps = 0.0;
                    long totalRows = 0;
                    Date now = new Date();
                    for (StreamingWork work : works) {
                        double rps = work.getRps();
                        long rows = work.getLoadedRows();
                        if (enable_debug) {
                            System.out.println(String.format("[%s][%s] %.3f rps, total rows: %d", formatter.format(now), work.getName(), rps, rows));
                        }
                        totalRps += rps;
                        totalRows += rows;
                    }
                    System.out.println(String.format("[%s][TOTAL] %.3f rps, total rows: %d", formatter.format(now), totalRps, totalRows));
                }
            }
        };
        monitor.start();

        // main blocks here for as long as the monitor runs; if interrupted, it logs the
        // interruption and waits again.
        while (true) {
            try {
                monitor.join();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each thread owns one client and one channel, both named after the thread, so channel names
     * differ between thread indexes.
     */
    public static class StreamingWork extends Thread {
        SnowflakeStreamingIngestClient client = null;
        SnowflakeStreamingIngestChannel channel = null;
        /**
         * Atomic so that a stop set from the shutdown-hook thread is seen by the worker loop.
         */
        AtomicBoolean stop = new AtomicBoolean(false);
        long startTime = 0;
        /**
         * Incremented before each insert and sent as the offset token, so the token of a row
         * equals the number of rows this worker has sent up to and including it.
         */
        long insertedCount = 0;
        String tableName;
        public StreamingWork(int idx, String tableName) {
            setName("StreamingWork-" + idx);
            this.tableName = tableName;
        }

        public void setStop() {
            stop.set(true);
        }

        @Override
        public void run() {
            try {
                createClient();
                createChannel();

                // Set only after the client and channel are open, so setup time is left out of the
                // rate.
                startTime = System.currentTimeMillis();
                while (!stop.get()) {
                    // Replays the whole dataset over and over. Checking stop on every row means a
                    // stop request takes effect within one insert.
                    for (int i = 0; i < datas.size(); i++) {
                        if (stop.get()) {
                            break;
                        }
                        // Row
                        Map<String, Object> row = datas.get(i);
                        insertedCount ++;
                        // Insert the data row by row. InsertValidationResponse
                        // shows the detail of the errors
                        InsertValidationResponse response = channel.insertRow(row, String.valueOf(insertedCount));

                        // if there are any insert errors, throw the first
                        // exception found
                        if (response.hasErrors()) {
                            // The first error ends the run loop; the finally block still closes
                            // and drops the channel.
                            throw response.getInsertErrors().get(0).getException();
                        }
                    }
                }
            } finally {
                try {
                    // Runs on both a normal stop and an exception. Any failure while closing is
                    // rethrown unchecked.
                    close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        public double getRps() {
            // Committed rows divided by the seconds since startTime. For example, 5000 committed
            // rows after 2500 ms gives 2000.0 rps.
            return getLoadedRows() * 1.0 / ((System.currentTimeMillis() - startTime) / 1000.0);
        }

        public long getLoadedRows() {
            // Returns 0 until the channel is open, and again once it is closed or invalid.
            // Otherwise it parses the latest committed offset token, which equals the number of
            // this worker's rows that have been committed.
            if (channel == null) {
                return 0;
            }
            if (channel.isClosed() || !channel.isValid()) {
                return 0;
            }
            String offset = channel.getLatestCommittedOffsetToken();
            if (offset == null) {
                return 0;
            }
            return Long.valueOf(offset);
        }

        private void createClient() {
            // The thread name is used as the client name, and every client gets the properties
            // loaded from the profile.
            client = SnowflakeStreamingIngestClientFactory.builder(getName())
                    .setProperties(properties).build();
        }

        /**
         * The channel is named "<thread name>-CHANNEL" in schema public of the chosen database and
         * table, and ABORT is set as its error option.
         */
        private void createChannel() {
            OpenChannelRequest request =
                    OpenChannelRequest.builder(getName() + "-CHANNEL")
                            .setDBName(database)
                            .setSchemaName("public")
                            .setTableName(tableName)
                            .setOnErrorOption(OpenChannelRequest.OnErrorOption.ABORT)
                            .build();

            channel = client.openChannel(request);
        }

        /**
         * First the channel is closed, then dropped, then the client is closed. The drop request
         * rebuilds the same name, database, schema and table that createChannel used.
         */
        private void close() throws Exception {
            if (channel != null) {
                if (!channel.isClosed()) {
                    System.out.println(getName() + ": Closing streaming channel: " + channel.getName());
                    // get() blocks until the close future completes, so the drop below comes after
                    // the channel has finished closing.
                    channel.close().get();
                }
            }

            System.out.println(getName() + ": Drop streaming channel: " + getName() + "-CHANNEL");
            if (client != null) {
                DropChannelRequest request =
                        DropChannelRequest.builder(getName() + "-CHANNEL")
                                .setDBName(database)
                                .setSchemaName("public")
                                .setTableName(tableName)
                                .build();
                client.dropChannel(request);
            }

            System.out.println(getName() + ": Closing streaming client...");
            if (client != null) {
                client.close();
            }
        }
    }
}
