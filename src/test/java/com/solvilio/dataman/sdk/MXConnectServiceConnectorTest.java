/*
 * Checks MXConnectServiceConnector against the companion installed at version 2. connect blocks on
 * its own thread while the main looper is pumped, write sends only the slice it is given, and a
 * timed read returns the reply and then 0. Interrupting a pending connect surfaces as an
 * InterruptedException.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvilio.mxkeyboard.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MXConnectServiceConnectorTest {

    private final MXConnectServiceConnector connector = new MXConnectServiceConnector(RuntimeEnvironment.getApplication(), false);

    /**
     * connect runs off the main thread because the binding only completes while the main looper is
     * pumped; failure[0] keeps any exception it throws.
     */
    private Thread connecting(Exception[] failure) {
        Thread connecting = new Thread(() -> {
            try {
                connector.connect(5000);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        connecting.start();
        return connecting;
    }

    private int readOnAThread(byte[] buffer, int timeoutMs) {
        // -2 marks a read that never returned, apart from the 0 and -1 a read can give.
        int[] count = {-2};
        Thread reading = new Thread(() -> count[0] = connector.read(buffer, 0, buffer.length, timeoutMs));
        // A daemon thread, so a read still blocked after the test cannot keep the JVM alive.
        reading.setDaemon(true);
        reading.start();
        Host.idleUntil(() -> !reading.isAlive());
        return count[0];
    }

    @Test
    public void sendsTheSliceItIsGivenAndEndsATimedRead() throws Exception {
        Host.installCompanion(2);
        Thread connecting = connecting(new Exception[1]);
        Host.idleUntil(() -> !connecting.isAlive());

        byte[] message = "C 1 GET NO.SUCH\nC 2 GET FORMAT.MODE\n".getBytes(StandardCharsets.UTF_8);
        // "C 1 GET NO.SUCH\n" is 16 bytes, so offset 16 skips it and only the command numbered 2
        // reaches the reader.
        connector.write(message, 16, message.length - 16);
        byte[] buffer = new byte[64];
        assertEquals("R 2 0 1\n0", new String(buffer, 0, readOnAThread(buffer, 1000), StandardCharsets.UTF_8));
        // Nothing more is pending, so the 100 ms read ends with a count of 0.
        assertEquals(0, readOnAThread(buffer, 100));
    }

    @Test
    public void anInterruptedConnectFails() throws Exception {
        Host.installCompanion(2);
        Exception[] failure = {null};
        Thread connecting = connecting(failure);
        // Spins until the thread sits in a timed wait inside connect(5000), so the interrupt lands
        // in that wait rather than before it.
        while (connecting.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        connecting.interrupt();
        connecting.join();
        assertTrue(failure[0] instanceof InterruptedException);
    }
}
