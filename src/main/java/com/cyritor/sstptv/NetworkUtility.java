package com.cyritor.sstptv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's network hardware addresses.
 */
public class NetworkUtility {

    /**
     * The MACs of the device's interfaces as "aa:bb:cc:dd:ee:ff". Where Android hides them, the
     * address it reports in their place, so there is always one.
     */
    public static String[] getMacAddresses(Context context) {
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                // Only six-byte addresses count. Interfaces without a hardware address return null
                // here.
                if (hw == null || hw.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    // %02x prints each byte as two lower-case digits, and a negative byte as
                    // unsigned, e.g. -1 gives "ff".
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                // An address shared by two interfaces is listed once, and the all-zero address is
                // skipped.
                if (!macs.contains(sb.toString()) && !sb.toString().equals("00:00:00:00:00:00")) {
                    macs.add(sb.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (macs.isEmpty()) {
            // There is always at least one entry, so callers may take index 0.
            macs.add("02:00:00:00:00:00");
        }
        return macs.toArray(new String[0]);
    }

    /**
     * Everything the stream holds; it is closed at the end.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 only at the end of the stream. Each pass copies up to 4096 bytes.
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        is.close();
        return out.toByteArray();
    }
}
