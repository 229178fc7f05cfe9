/*
 * Starts ShutdownHookMain in a separate JVM on this classpath and sends its output to a temporary
 * log. It waits for READY, terminates the child, then reads the log. The test passes only if "stop
 * kfk consumer" appears and "stop kfk producer" appears after it.
 */
package com.priberix.dmg.sdk4.kafka;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** At JVM exit the SDK's shutdown hook stops consumers before producers. */
public class ShutdownHookTest {

    @Test
    public void consumersStopBeforeProducersAtExit() throws Exception {
        File log = File.createTempFile("shutdown-hook", ".log");
        log.deleteOnExit();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Stderr is merged into stdout, so log lines written to either stream land in the same
        // file in order.
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                ShutdownHookMain.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        try {
            long deadline = System.currentTimeMillis() + 60_000;
            while (!read(log).contains(ShutdownHookMain.READY)) {
                // Fails as soon as the child has exited, or 60 seconds have passed, without
                // printing READY; the log text becomes the assertion message.
                assertTrue("child ended or hung early:\n" + read(log),
                        child.isAlive() && System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
            // the consumer's thread keeps the JVM up after main returned: stop it as a service is stopped (SIGTERM)
            child.destroy();
            assertTrue("child did not exit", child.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // Kills a child left running when an assertion above failed.
            child.destroyForcibly();
        }
        String out = read(log);
        int consumerStop = out.indexOf("stop kfk consumer");
        int producerStop = out.indexOf("stop kfk producer");
        // indexOf finds first occurrences. Requiring producerStop > consumerStop also rules out a
        // missing producer line, which would give -1.
        assertTrue(out, consumerStop >= 0 && producerStop > consumerStop);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
