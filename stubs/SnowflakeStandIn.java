// Stand-in for Snowflake's streaming ingest service (Snowpipe Streaming), so that StreamingWorkloadTest
// runs on a machine without a Snowflake account: the real SDK talks to it over http on loopback.
// Sign-in is not rebuilt: the JWT is accepted unchecked. The tables come from stubs/tables.json;
// blobs are written by the SDK to a local stage folder and committed when they are registered.
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnowflakeStandIn {
    private static final ObjectMapper mapper = new ObjectMapper();

    final JsonNode tables;
    final HttpServer server;
    final String stage;
    final Map<String, ObjectNode> channels = new HashMap<>();
    public final Map<String, Long> table_rows = new ConcurrentHashMap<>();

    public SnowflakeStandIn(String profile_path) throws Exception {
        tables = mapper.readTree(new File("stubs/tables.json"));
        stage = Files.createTempDirectory("standin-stage").toString();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ObjectNode profile = mapper.createObjectNode()
                .put("user", "STANDIN_USER")
                .put("role", "STANDIN_ROLE")
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("private_key", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()));
        mapper.writerWithDefaultPrettyPrinter().writeValue(new File(profile_path), profile);
        System.out.println("Snowflake stand-in on " + profile.get("url").asText() + ", profile written to " + profile_path);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = mapper.writeValueAsBytes(path.startsWith("/telemetry/")
                ? mapper.createObjectNode() : answer(path, mapper.readTree(exchange.getRequestBody())));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Snowflake matches unquoted names upper-cased, quoted names as they are
    private static String name(JsonNode node) {
        String name = node.asText();
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }

    private ObjectNode answer(String path, JsonNode request) {
        ObjectNode response = mapper.createObjectNode().put("status_code", 0).put("message", "Success");
        if (path.equals("/v1/streaming/client/configure/")) {
            response.put("prefix", "standin").put("deployment_id", 1).putObject("stage_location")
                    .put("locationType", "LOCAL_FS").put("location", stage).put("path", "")
                    .put("isClientSideEncrypted", false).putObject("creds");
            return response;
        }
        if (path.equals("/v1/streaming/channels/status/")) {
            ArrayNode statuses = response.putArray("channels");
            for (JsonNode c : request.get("channels")) {
                ObjectNode channel = channels.get(key(c, c.get("channel_name")));
                int status = status(channel, c);
                ObjectNode channel_status = statuses.addObject().put("status_code", status);
                if (status == 0) {
                    channel_status.put("persisted_client_sequencer", channel.get("client_sequencer").asLong())
                            .put("persisted_row_sequencer", channel.get("row_sequencer").asLong())
                            .set("persisted_offset_token", channel.get("offset_token"));
                }
            }
            return response;
        }
        if (path.equals("/v1/streaming/channels/write/blobs/")) {
            ArrayNode blobs = response.putArray("blobs");
            for (JsonNode blob : request.get("blobs")) {
                ArrayNode chunks = blobs.addObject().putArray("chunks");
                for (JsonNode chunk : blob.get("chunks")) {
                    ObjectNode chunk_status = chunks.addObject().put("database", chunk.get("database").asText())
                            .put("schema", chunk.get("schema").asText()).put("table", chunk.get("table").asText());
                    ArrayNode statuses = chunk_status.putArray("channels");
                    boolean committed = true;
                    for (JsonNode c : chunk.get("channels")) {
                        ObjectNode channel = channels.get(key(chunk, c.get("channel_name")));
                        int status = status(channel, c);
                        if (status == 0) {
                            channel.put("row_sequencer", c.get("row_sequencer").asLong()).set("offset_token", c.get("offset_token"));
                        }
                        committed &= status == 0;
                        statuses.addObject().put("status_code", status)
                                .put("channel", c.get("channel_name").asText()).set("client_sequencer", c.get("client_sequencer"));
                    }
                    String table = table(chunk);
                    // The row count is taken from the chunk's own metadata, and the blob in the
                    // stage folder is never read. A real Snowflake table would store the rows.
                    long rows = committed ? chunk.get("eps").get("rows").asLong() : 0;
                    table_rows.merge(table, rows, Long::sum);
                    System.out.println(table + ": " + rows + " rows added, " + table_rows.get(table) + " rows in all");
                }
            }
            return response;
        }
        // open and drop channel: the names come as the user typed them, later calls use the ones answered here
        response.put("database", name(request.get("database"))).put("schema", name(request.get("schema")))
                .put("table", name(request.get("table"))).put("channel", name(request.get("channel")));
        String table = table(response);
        if (!tables.has(table)) {
            return mapper.createObjectNode().put("status_code", 4).put("message", "The supplied table does not exist or is not authorized");
        }
        String key = key(response, response.get("channel"));
        if (path.equals("/v1/streaming/channels/drop/")) {
            channels.remove(key);
            return response;
        }
        ObjectNode channel = channels.get(key);
        if (channel == null) {
            channel = mapper.createObjectNode().put("client_sequencer", 0).put("row_sequencer", 0).putNull("offset_token");
            channels.put(key, channel);
        } else {
            channel.put("client_sequencer", channel.get("client_sequencer").asLong() + 1);
        }
        response.setAll(channel);
        response.put("encryption_key", Base64.getEncoder().encodeToString(table.getBytes())).put("encryption_key_id", 1);
        ArrayNode columns = response.putArray("table_columns");
        Iterator<Map.Entry<String, JsonNode>> it = tables.get(table).fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> column = it.next();
            ObjectNode c = columns.addObject().put("name", column.getKey()).put("nullable", true).put("ordinal", columns.size());
            // Only NUMBER is told apart here. Every other declared type is reported as a VARCHAR,
            // whereas a real table reports each column's own type.
            if (column.getValue().asText().equals("NUMBER")) {
                c.put("type", "NUMBER(38,0)").put("logical_type", "FIXED").put("physical_type", "SB16").put("precision", 38).put("scale", 0);
            } else {
                c.put("type", "VARCHAR(16777216)").put("logical_type", "TEXT").put("physical_type", "LOB")
                        .put("length", 16777216).put("byte_length", 16777216);
            }
        }
        return response;
    }

    // 19: no such channel; 20: the channel was reopened after this client sequencer was handed out
    private static int status(ObjectNode channel, JsonNode request) {
        if (channel == null) {
            return 19;
        }
        return channel.get("client_sequencer").asLong() == request.get("client_sequencer").asLong() ? 0 : 20;
    }

    private static String table(JsonNode node) {
        return node.get("database").asText() + "." + node.get("schema").asText() + "." + node.get("table").asText();
    }

    private static String key(JsonNode node, JsonNode channel) {
        return table(node) + "." + channel.asText();
    }

    public static void main(String[] args) throws Exception {
        new SnowflakeStandIn("profile.json");
    }
}
