// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The wire format of the game's UDP packets, "TOKEN$CHECKSUM#DATA", with the checksum being the
 * lowercase hex MD5 of the UTF-8 data and the data made of fields joined by '|'.
 */
public final class Wire {

    public final String token;
    public final String data;
    public final String[] args;

    private Wire(String token, String data) {
        this.token = token;
        this.data = data;
        this.args = data.isEmpty() ? new String[0] : data.split("\\|", -1);
    }

    /** Null when the packet is malformed or its checksum is wrong. */
    public static Wire parse(byte[] bytes, int length) {
        String raw = new String(bytes, 0, length, StandardCharsets.UTF_8).trim();
        int dollar = raw.indexOf('$');
        int hash = raw.indexOf('#', Math.max(dollar, 0));
        if (dollar < 0 || hash < 0)
            return null;
        String data = raw.substring(hash + 1);
        if (!checksum(data).equals(raw.substring(dollar + 1, hash)))
            return null;
        return new Wire(raw.substring(0, dollar), data);
    }

    public String arg(int index) {
        return index < args.length ? args[index] : "";
    }

    public static byte[] build(String token, String data) {
        return (token + "$" + checksum(data) + "#" + data).getBytes(StandardCharsets.UTF_8);
    }

    public static String checksum(String data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
