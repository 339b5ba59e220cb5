package nz.telnevio.config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The text form of a config.
 *
 * <p>A flag byte (deflated or not), the body and a CRC-16, base62-encoded and prefixed
 * {@code TR2}. Everything that is not an ASCII letter or digit is stripped before the prefix
 * is looked for.
 */
final class ShareCode {
    /**
     * Searched for after cleaning, so text before the prefix is ignored.
     */
    static final String PREFIX = "TR2";

    /** The base62 alphabet. */
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "abcdefghijklmnopqrstuvwxyz";

    private static final int FLAG_DEFLATED = 1;

    private ShareCode() {
    }

    /** True when the text contains the prefix once cleaned, even if the code is damaged. */
    static boolean looksLike(String text) {
        return text != null && clean(text).contains(PREFIX);
    }

    static String encode(byte[] data) {
        byte[] packed = deflate(data);
        // Equal length keeps the raw body, so the flag is set only when deflating saves space.
        boolean deflated = packed.length < data.length;
        byte[] body = deflated ? packed : data;

        // One flag byte in front, two CRC bytes at the end.
        byte[] payload = new byte[body.length + 3];
        payload[0] = (byte) (deflated ? FLAG_DEFLATED : 0);
        System.arraycopy(body, 0, payload, 1, body.length);
        // The CRC covers the flag and the body, written high byte first.
        int crc = crc16(payload, payload.length - 2);
        payload[payload.length - 2] = (byte) (crc >> 8);
        payload[payload.length - 1] = (byte) crc;

        return PREFIX + toBase62(payload);
    }

    static byte[] decode(String code) {
        String body = clean(code);
        int start = body.indexOf(PREFIX);
        if (start < 0)
            throw new IllegalArgumentException("That isn't a Temple.nz config code.");

        byte[] payload = fromBase62(body.substring(start + PREFIX.length()));
        // Codes shorter than three bytes are rejected before the CRC bytes are read.
        if (payload.length < 3 || crc16(payload, payload.length - 2) != (((payload[payload.length - 2] & 0xFF) << 8)
                | (payload[payload.length - 1] & 0xFF)))
            throw new IllegalArgumentException("The code is damaged or incomplete. Copy the whole thing again.");

        byte[] data = Arrays.copyOfRange(payload, 1, payload.length - 2);
        // Only the low bit of the flag is read.
        if ((payload[0] & FLAG_DEFLATED) == 0)
            return data;
        try {
            return inflate(data);
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("The code is damaged or incomplete. Copy the whole thing again.");
        }
    }

    /** Strips everything that is not ASCII alphanumeric: spaces, newlines and clipboard artefacts. */
    private static String clean(String code) {
        StringBuilder out = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // isLetterOrDigit accepts other scripts, so the range check keeps input to the base62
            // alphabet.
            if (c < 128 && Character.isLetterOrDigit(c))
                out.append(c);
        }
        return out.toString();
    }

    /** Interprets {@code bytes} as one big-endian integer and writes it out in base62. */
    private static String toBase62(byte[] bytes) {
        // A leading 1 byte survives the conversion, so leading zero bytes are not lost.
        byte[] work = new byte[bytes.length + 1];
        // Without it, bytes {0, 5} would encode the number 5 and decode as {5}.
        work[0] = 1;
        System.arraycopy(bytes, 0, work, 1, bytes.length);

        StringBuilder out = new StringBuilder();
        int begin = 0;
        while (begin < work.length) {
            int remainder = 0;
            for (int i = begin; i < work.length; i++) {
                // At most 61 << 8 | 255 = 15871, so one int holds each long-division step.
                int acc = (remainder << 8) | (work[i] & 0xFF);
                work[i] = (byte) (acc / 62);
                remainder = acc % 62;
            }
            out.append(DIGITS.charAt(remainder));

            // Each pass divides the whole number by 62. The loop ends once the quotient reaches
            // zero.
            while (begin < work.length && work[begin] == 0)
                begin++;
        }
        // The digits come out least-significant first.
        return out.reverse().toString();
    }

    private static byte[] fromBase62(String digits) {
        // The cap bounds the quadratic conversion loop.
        if (digits.isEmpty() || digits.length() > 20_000)
            throw new IllegalArgumentException("The code is damaged or incomplete. Copy the whole thing again.");

        // digits.length() bytes always hold base62^length, so the result fits with room to spare.
        byte[] num = new byte[digits.length()];
        int size = 1;
        for (int d = 0; d < digits.length(); d++) {
            // Cleaned text holds only ASCII letters and digits, all in DIGITS, so this is never
            // -1.
            int digit = DIGITS.indexOf(digits.charAt(d));
            int carry = digit;
            for (int i = 0; i < size; i++) {
                int acc = (num[i] & 0xFF) * 62 + carry;
                num[i] = (byte) acc;
                carry = acc >>> 8;
            }
            while (carry > 0) {
                num[size++] = (byte) carry;
                carry >>>= 8;
            }
        }
        // Drop the zero padding, then drop the sentinel 1 that kept leading zero bytes.
        while (size > 1 && num[size - 1] == 0)
            size--;
        // A top byte other than the sentinel means the code did not come from encode.
        if (num[size - 1] != 1)
            throw new IllegalArgumentException("The code is damaged or incomplete. Copy the whole thing again.");

        // num is little-endian; this reverses it and leaves out the sentinel.
        byte[] bytes = new byte[size - 1];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = num[size - 2 - i];
        return bytes;
    }

    private static int crc16(byte[] bytes, int length) {
        // CRC-16 with polynomial 0x1021, initial value 0xFFFF, most significant bit first. encode
        // and decode must agree.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    static byte[] deflate(byte[] bytes) {
        // nowrap writes raw deflate with no zlib header, so inflate must also use nowrap.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        // Frees the native compressor memory.
        deflater.end();
        return out.toByteArray();
    }

    static byte[] inflate(byte[] bytes) throws DataFormatException {
        // A truncated stream stops producing output before finished(); treat that as damage.
        Inflater inflater = new Inflater(true);
        inflater.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("truncated");
                out.write(buffer, 0, count);
                // Caps the output at about 4 MB; it can pass the limit by at most one buffer
                // before it throws.
                if (out.size() > 4_000_000)
                    throw new DataFormatException("too large");
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
