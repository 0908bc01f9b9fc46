/*
 * Drives a ReaderDevice connected to the companion through its DataManSystem. Commands get
 * answers, a script goes out as UTF-8 and reads back byte for byte, and the logger writes under
 * its tag. A scan reaches the listener as a good read, and disconnect ends with the Disconnected
 * state. A failing command, or one whose data never arrives in full, answers with an error once
 * its timeout passes.
 */
package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvilio.dataformattinglib.util.DataFormattingUtils;
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.mxconnect.service.StandInReader;
import com.solvilio.mxkeyboard.Host;
import com.solvilio.usb.CatLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReaderDeviceTest {

    /**
     * Turns the callback form of sendCommand into a blocking call: the callback fills the cell and
     * the main looper is pumped until it does, failing after Host.idleUntil's 10 s.
     */
    private static DmccResponse send(DataManSystem dms, String command, byte[] data, int timeoutMs, boolean binary) {
        DmccResponse[] response = {null};
        dms.sendCommand(command, data, timeoutMs, binary, (system, answer) -> response[0] = answer);
        Host.idleUntil(() -> response[0] != null);
        return response[0];
    }

    @Test
    public void commandsReadsAndLogsPassThroughTheCompanion() throws Exception {
        StandInReader reader = Host.installCompanion(2).getReader();
        ReaderDevice device = Host.connectedDevice();
        DataManSystem dms = device.getDataManSystem();
        // The tag "reader" is the one the ShadowLog check below searches.
        dms.setLogger(new CatLogger("reader", true));
        List<String> events = new ArrayList<>();
        // The listener records each connection state as text and each first result as "goodRead
        // readString"; the assertions at the end read this list.
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            public void onConnectionStateChanged(ReaderDevice readerDevice) {
                events.add(readerDevice.getConnectionState().toString());
            }

            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults results) {
                events.add(results.getResultAt(0).isGoodRead() + " " + results.getResultAt(0).getReadString());
            }

            public void onAvailabilityChanged(ReaderDevice readerDevice) {
            }
        });

        DmccResponse mode = send(dms, "GET FORMAT.MODE", null, 1000, false);
        assertNull(mode.getError());
        assertEquals("0", mode.getPayLoad());

        boolean[] sent = {false};
        // The sync send blocks, so it runs on its own thread while the main looper is pumped. An
        // AssertionError thrown there does not fail the test by itself, but sent[0] then stays
        // false.
        Thread sync = new Thread(() -> {
            try {
                sent[0] = DataFormattingUtils.sendJavascriptToReaderSync(dms, "output.content = \"ä\";");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        sync.start();
        Host.idleUntil(() -> !sync.isAlive());
        assertTrue(sent[0]);
        // The non-ASCII "ä" shows the script travels as UTF-8 bytes, read back with the binary
        // flag set.
        assertArrayEquals("output.content = \"ä\";".getBytes(StandardCharsets.UTF_8),
                send(dms, "GET FORMAT.SCRIPT", null, 1000, true).getBinaryData());
        assertTrue(ShadowLog.getLogsForTag("reader").stream().anyMatch(log -> log.msg.contains("bytes were written")));

        reader.scan("0815");
        Host.idleUntil(() -> events.contains("true 0815"));

        device.disconnect();
        assertFalse(dms.isConnected());
        // The last state change after disconnect has to be Disconnected.
        assertEquals("Disconnected", events.get(events.size() - 1));
    }

    @Test
    public void failedCommandsAnswerWithAnError() {
        Host.installCompanion(2);
        DataManSystem dms = Host.connectedDevice().getDataManSystem();

        assertTrue(send(dms, "GET NO.SUCH.SETTING", null, 1000, false).getError() != null);

        // Fewer bytes than the command counts: the reader waits for the rest and never answers.
        DmccResponse[] response = {null};
        // The command announces 10 bytes, but only the 3 bytes of "abc" follow.
        dms.sendCommand("SET FORMAT.SCRIPT 10", "abc".getBytes(), 1000, false, (system, answer) -> response[0] = answer);
        // 999 ms stays just short of the 1000 ms timeout, so no answer has arrived yet; the next 1
        // ms reaches it and the callback gets an error response.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(response[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(response[0].getError() != null);
    }
}
