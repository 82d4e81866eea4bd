/*
 * Starts the harness as a separate JVM in console mode, pointed at a nodes file, and types
 * commands to it as a person would. The commands are malformed, incomplete or queries. The test
 * then checks that the output answers the queries and that the harness keeps running, and finally
 * that exit ends it with status 0.
 */
package cfdp.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The harness started with -console, as a person types to it. */
class ConsoleTest {
    @TempDir
    Path dir;

    @Test
    void badOrQueryCommandsLeaveItRunningAndEnableMessagesDoesNotExit() throws Exception {
        int port;
        // The socket is bound to port 0 only to learn a free port, then closed so the harness can
        // use it as node 23's port.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        Path nodes = Files.writeString(dir.resolve("nodes"), "23 host=localhost port=" + port + "\n");
        Path log = dir.resolve("log");
        // The classpath is made from the code locations of the harness and of commons-codec, as
        // this test JVM found them.
        String cp = new File(CFDP.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(Hex.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "cfdp.test.CFDP",
                "-id", "23", "-nodes", nodes.toString(), "-console")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (Writer in = new OutputStreamWriter(p.getOutputStream())) {
            // A command with no argument, one with a bad argument, a partial name and a question
            // all come before list, so list's output shows the harness survived them.
            in.write("set_trans_seq_num\nset_trans_seq_num x\nen\nenable_messages\nCancelling?\nlist\n");
            in.flush();
            // Polls every 100 ms, up to about 20 seconds, until list has answered or the process
            // has died.
            for (int i = 0; i < 200 && !Files.readString(log).contains("Transactions:") && p.isAlive(); i++)
                Thread.sleep(100);
            String out = Files.readString(log);
            assertTrue(out.contains("Transactions: []"), out);
            // "No" answers the question, and the absence of "Bye." shows nothing made it quit.
            assertTrue(out.contains("No\n") && !out.contains("Bye."), out);
            in.write("exit\n");
            in.flush();
            // The writer is still open here, so exit arrives on the same input.
            assertEquals(0, p.waitFor());
        } finally {
            // Kills the process if an assertion failed before exit took effect.
            p.destroy();
        }
    }
}
