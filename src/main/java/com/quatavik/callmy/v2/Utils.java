package com.quatavik.callmy.v2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small static helpers shared by the network tasks.
 */
public class Utils {

    /**
     * Reads the whole stream as UTF-8 text and closes it. A null stream, as getErrorStream gives
     * when there is no body, reads as "".
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return bytes.toString("UTF-8");
    }
}
