package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a model body stored with flag 0x40 (zlib data).
 */
final class Decompressor {
    private Decompressor() {
    }

    public static byte[] decompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // The buffer starts at twice the input size and grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] chunk = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // The inflater can give no output because it wants more input or a dictionary.
                // Then the body ended early, and without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated compressed body");
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e.getMessage());
        } finally {
            // Frees the inflater's native memory on every path, including errors.
            inflater.end();
        }
        return out.toByteArray();
    }
}
