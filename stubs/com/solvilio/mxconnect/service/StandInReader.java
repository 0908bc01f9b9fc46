package com.solvilio.mxconnect.service;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the barcode reader behind MX Connect, for the tests and the start only. It keeps
 * its settings, answers the commands framed as DataManSystem lays them out (GET and SET of a
 * setting it holds, CONFIG.SAVE; anything else is an error status) and, told to scan, sends a
 * read result.
 */
public class StandInReader {

    interface Link {
        void send(byte[] bytes);
    }

    /**
     * The settings as set; a GET of one that is not here answers an error status.
     */
    public final Map<String, byte[]> settings = new HashMap<>();
    /**
     * The settings as of the last CONFIG.SAVE.
     */
    public final Map<String, byte[]> savedSettings = new HashMap<>();

    private final Link link;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    StandInReader(Link link) {
        this.link = link;
        settings.put("FORMAT.MODE", "0".getBytes(StandardCharsets.UTF_8));
        settings.put("FORMAT.SCRIPT", new byte[0]);
    }

    public String getSetting(String name) {
        return settings.containsKey(name) ? new String(settings.get(name), StandardCharsets.UTF_8) : null;
    }

    public void setSetting(String name, String value) {
        settings.put(name, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a good read of the given string.
     */
    public void scan(String readString) {
        send("S 1", readString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes the bytes as they come and answers each command once all of it is here.
     */
    void receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        while (true) {
            byte[] all = received.toByteArray();
            int end = 0;
            while (end < all.length && all[end] != '\n') {
                end++;
            }
            if (end == all.length) {
                return;
            }
            String[] words = new String(all, 0, end, StandardCharsets.UTF_8).split(" ");
            boolean withData = "D".equals(words[0]);
            int dataEnd = end + 1 + (withData ? Integer.parseInt(words[words.length - 1]) : 0);
            if (all.length < dataEnd) {
                return;
            }
            received.reset();
            received.write(all, dataEnd, all.length - dataEnd);
            answer(words[1], Arrays.copyOfRange(words, 2, words.length),
                    withData ? Arrays.copyOfRange(all, end + 1, dataEnd) : null);
        }
    }

    private void answer(String id, String[] command, byte[] data) {
        String name = command.length > 1 ? command[1] : "";
        byte[] payload = new byte[0];
        int status = 0;
        if ("GET".equals(command[0]) && settings.containsKey(name)) {
            payload = settings.get(name);
        } else if ("SET".equals(command[0]) && settings.containsKey(name) && command.length > 2) {
            settings.put(name, data != null ? data : command[2].getBytes(StandardCharsets.UTF_8));
        } else if ("CONFIG.SAVE".equals(command[0])) {
            savedSettings.clear();
            savedSettings.putAll(settings);
        } else {
            status = 1;
        }
        send("R " + id + " " + status, payload);
    }

    private void send(String header, byte[] body) {
        byte[] head = (header + " " + body.length + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] message = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, message, head.length, body.length);
        link.send(message);
    }
}
