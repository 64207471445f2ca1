/*
 * Holds the single active pairing credential and checks incoming ones against it. Every method
 * locks the instance, so pairing and checking never interleave. Pairing one way blanks the other
 * field, and an empty field accepts nothing.
 */
package com.alleno.display;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Accepts one pairing credential at a time: either a random local key or a
 * server room, each pairing clearing the other.
 */
final class ConnectionOwner {
    private String localKey = "";
    private String serverRoom = "";

    synchronized String pairLocal() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        // Each of the 32 bytes becomes two lowercase hex digits, giving a 64-character key.
        for (byte value : bytes) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        localKey = key.toString();
        serverRoom = "";
        return localKey;
    }

    synchronized void pairServer(String room) {
        serverRoom = room;
        localKey = "";
    }

    synchronized boolean acceptsLocal(String key) {
        // Null is refused before getBytes, and MessageDigest.isEqual compares the bytes without
        // stopping at the first difference.
        return !localKey.isEmpty() && key != null && MessageDigest.isEqual(
                localKey.getBytes(StandardCharsets.US_ASCII),
                key.getBytes(StandardCharsets.US_ASCII));
    }

    synchronized boolean acceptsServer(String room) {
        return !serverRoom.isEmpty() && serverRoom.equals(room);
    }
}
