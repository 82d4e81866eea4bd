/*
 * Runs the CFDP client end to end as two separate JVM processes, entities 23 and 24, which find
 * each other's localhost UDP ports through a nodes file written before either starts. Tests drive
 * a node only by writing command lines to its standard input. They observe it only through its
 * combined output log and the files in its working directory. waitFor polls those logs until both
 * sides report the machine deallocated, and only then are the received bytes and status lines
 * checked; every test gets fresh processes and a fresh f1.
 */
package cfdp.client;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two client programs, nodes 23 and 24, each in its own directory, talking UDP on localhost.
 */
class TwoNodesTest {
    @TempDir
    Path root;
    Node n23;
    Node n24;
    /**
     * Filled from a fixed seed in start, so every test sends the same 100,000 bytes and the
     * receiver's copy can be compared byte for byte.
     */
    byte[] data = new byte[100_000];

    static class Node {
        final Process process;
        final Writer in;
        final Path dir;
        final Path log;

        /**
         * The child's working directory is its own node directory, so relative names such as f1
         * and active/ resolve there, and its standard error goes into the same log the tests read.
         * The constructor returns only once the log shows the main loop, or fails the test after
         * 20 seconds, so no command is written before the program is running.
         */
        Node(Path root, int id, Path nodes) throws Exception {
            dir = Files.createDirectories(root.resolve("n" + id));
            log = dir.resolve("log");
            // The child's classpath is just the two places this test loaded CFDP and the
            // commons-codec Hex class from, joined with the platform path separator.
            String cp = location(CFDP.class) + File.pathSeparator + location(Hex.class);
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                    "cfdp.client.CFDP", "-id", "" + id, "-nodes", nodes.toString());
            pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
            process = pb.start();
            in = new OutputStreamWriter(process.getOutputStream());
            waitFor(() -> Files.readString(log).contains("entering the main loop"), 20);
        }

        /**
         * Going through a URI turns escaped characters in the code source URL, such as spaces,
         * into a plain file path.
         */
        static String location(Class<?> c) throws Exception {
            return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        }

        void command(String line) throws IOException {
            // The flush is needed because OutputStreamWriter buffers; without it the child may
            // never see the line.
            in.write(line + "\n");
            in.flush();
        }

        String log() throws IOException {
            return Files.readString(log);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 100 ms up to seconds * 10 times, so 60 allows about 60 seconds, then checks once
     * more so a condition that turns true on the last poll still passes.
     */
    static void waitFor(Check check, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !check.ok(); i++)
            Thread.sleep(100);
        assertTrue(check.ok(), "timed out");
    }

    @BeforeEach
    void start() throws Exception {
        // Binding to port 0 lets the system pick a free port, and closing the socket at once
        // leaves that port for a child to bind.
        int[] ports = new int[2];
        for (int i = 0; i < 2; i++)
            try (DatagramSocket s = new DatagramSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        Path nodes = Files.writeString(root.resolve("nodes"),
                "23 host=localhost port=" + ports[0] + "\n24 host=localhost port=" + ports[1] + "\n");
        n23 = new Node(root, 23, nodes);
        n24 = new Node(root, 24, nodes);
        new Random(2).nextBytes(data);
        Files.write(n23.dir.resolve("f1"), data);
    }

    @AfterEach
    void stop() {
        // A field is still null when a Node constructor threw, for example when node 24 timed out
        // on start.
        for (Node n : new Node[] { n23, n24 })
            if (n != null)
                n.process.destroy();
    }

    private void putAndCheck(String command) throws Exception {
        n23.command(command);
        Path f1 = n24.dir.resolve("f1");
        // Both logs must show deallocation because sender and receiver finish at different
        // moments.
        waitFor(() -> n24.log().contains("<machine_deallocated>") && n23.log().contains("<machine_deallocated>"), 60);
        assertTrue(Arrays.equals(data, Files.readAllBytes(f1)));
        // The log is the failure message, so a failed run shows what the node printed.
        assertTrue(n24.log().contains("(successful)"), n24.log());
        assertTrue(n23.log().contains("(successful)"), n23.log());
    }

    @Test
    void class1PutDeliversAnIdenticalFile() throws Exception {
        putAndCheck("put -class1 f1 24");
        assertTrue(n24.log().contains("CLASS_1_RECEIVER (successful)"));
    }

    @Test
    void cancelFromTheSenderEndsBothSidesCancelled() throws Exception {
        n23.command("put f1 24");
        // Cancelling straight after the put means the transaction is still live on both sides when
        // the cancel lands.
        n23.command("cancel all");
        waitFor(() -> n24.log().contains("<machine_deallocated>") && n23.log().contains("<machine_deallocated>"), 60);
        assertTrue(n23.log().contains("CLASS_2_SENDER (cancelled)"), n23.log());
        assertTrue(n24.log().contains("CLASS_2_RECEIVER (cancelled)"), n24.log());
    }

    @Test
    void cancelFromTheReceiverKeepsThePartialFileUnderActive() throws Exception {
        // Three million bytes keep the transfer running long enough for node 24 to cancel after
        // its machine is allocated; the partial file must stay under active/ and never reach its
        // delivery name.
        Files.write(n23.dir.resolve("b1"), new byte[3_000_000]);
        n23.command("put b1 24");
        waitFor(() -> n24.log().contains("<machine_allocated>"), 20);
        n24.command("cancel all");
        waitFor(() -> n24.log().contains("<machine_deallocated>") && n23.log().contains("<machine_deallocated>"), 60);
        assertTrue(n23.log().contains("FIN: CANCEL_REQUEST_RECEIVED, DATA_INCOMPLETE, RETAINED_IN_FILESTORE"), n23.log());
        assertTrue(Files.exists(n24.dir.resolve("active/b1")));
        assertFalse(Files.exists(n24.dir.resolve("b1")));
    }

    @Test
    void class2PutDeliversAnIdenticalFile() throws Exception {
        putAndCheck("put f1 24");
        assertTrue(n24.log().contains("CLASS_2_RECEIVER (successful)"));
    }
}
