/*
 * Compresses a byte array with zlib deflate against a fixed 1024-byte preset dictionary. compress
 * checks its arguments, gets the dictionary from buildDictionary, which derives it once and caches
 * it in a static field, then passes both to deflate and returns a copy of the output. Each
 * failure, whether a bad argument, a missing dictionary or a caught exception, returns null
 * instead of throwing.
 */
package com.alibaba.motu.crashreporter.upload.data.compress;

import android.util.Log;

import com.alibaba.motu.crashreporter.log.CrashLog;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class Compressor {
    private static int dictionarySize = 1024;
    private static String encodedDictionary = "YnBsaXN0MDDUAQIDBAUGFRZYJHZlJHZlcnNpb25YJG9iamVjdHNZJGFyY2hpY2hpdmVyVCR0b3ASAAGGoKMHCA9VJG51JG51bGzTCQoLDA0OViRjbGFzc1xOU0NvU0NvbG9yU3BhY2VVTlNSR0KAAhACTxAgTxAgMC4wNzQ1MDk4MDcgMC40NjY2NjY3NjY3IDAuMjM5MjE1NwDSEBESE1okY2xhY2xhc3NuYW1lWCRjbGFzc2VzV05TQ29sQ29sb3KiEhRYTlNPYmplY3RfEA9OU0tlU0tleWVkQXJjaGl2ZXLRFxhUcm9vdIABdIABCBEaIy0yNztBSE9cYmRmiY6ZoqqtoqqttsjL0AAAAAAAAAEBAAAAAAAAABkAABkAAAAAAAAAAAAAAAAAAADSYnBsaXN0aXN0MDDUAQIDBAUGFRZYJHZlcnNpb25Yb25YJG9iamVjdHNZJGFyY2hpdmVyVCR0VCR0b3ASAAGGoKMHCA9VJG51bGzTCQoLCQoLDA0OViRjbGFzc1xOU0NvbG9yU3BhU3BhY2VVTlNSR0KAAhACTxAYMC41NTY4NTY4NjI3NyAwLjE1Njg2Mjc1IDAA0hAR0hAREhNaJGNsYXNzbmFtZVgkY2xhc3Nlc3Nlc1dOU0NvbG9yohIUWE5TT2JqZWN0ZWN0XxAPTlNLZXllZEFyY2hpdmVy0RcY0RcYVHJvb3SAAQgRGiMtMjc7QUhPXGJkXGJkZoGGkZqipa7Aw8gAAAAAAAABAQAAAQAAAAAAAAAZAAAAAAAAAAAAAAAAAA==AA==eWVkQXJjaGl2ZXLRFxhUcm9vdIABdIABCBEaIy0yNztBSE9cYmRmiY6ZoqqtoqqttsjL0AAAAAAAAAEBAAAAAAAAABkAABkAAAAAAAAAAAAAAAAAAADSYnBsaXN0aXN0MDDUAQIDBAUGFRZYJHZlcnNpb25Yb25YJG9iamVjdHNZJGFyY2hpdmVyVCR0VCR0b3ASAAGGoKMHCA9VJG51bGzTCQoLCQoL";
    private static byte[] dictionary = null;

    public static byte[] compress(byte[] inputBytes, int inputLength) {
        try {
            // A null array, a non-positive length or a length beyond the array (12 for a 10-byte
            // array) all return null; inputLength serves only this check, since deflate is given
            // the whole array.
            if (inputBytes == null) {
                return null;
            } else if (inputLength <= 0 || inputBytes.length < 0 + inputLength) {
                return null;
            } else {
                byte[] dictionaryBytes = buildDictionary();
                if (dictionaryBytes == null) {
                    return null;
                }
                byte[] deflatedBytes = deflate(inputBytes, dictionaryBytes);
                if (deflatedBytes == null) {
                    return null;
                }
                // the deflate result already holds exactly the bytes written by the deflater
                int validIndex = deflatedBytes.length - 1;
                // An empty result gives validLength 0, so the result is an empty array.
                int validLength = validIndex + 1;
                byte[] ret = new byte[validLength];
                System.arraycopy(deflatedBytes, 0, ret, 0, ret.length);
                return ret;
            }
        } catch (Exception e) {
            Log.e("MotuCrashReporter", "compress err!");
            return null;
        }
    }

    private static byte[] deflate(byte[] data, byte[] dic) {
        try {
            // Compressed output is drained through a 30720-byte buffer until the deflater
            // reports that it has finished.
            byte[] deflatedData = new byte[30720];
            ByteArrayOutputStream out = new ByteArrayOutputStream(deflatedData.length);
            Deflater def = new Deflater();
            // The dictionary is set before any input is deflated, so the zlib stream carries its
            // Adler-32 id and an Inflater needs the same 1024 bytes to decompress it.
            def.setDictionary(dic);
            def.setInput(data);
            // finish marks the input as complete; without it finished would never turn true and
            // the loop would not end.
            def.finish();
            while (!def.finished()) {
                int count = def.deflate(deflatedData);
                out.write(deflatedData, 0, count);
            }
            // end frees the deflater's native memory, after which the object cannot be used.
            def.end();
            return out.toByteArray();
        } catch (Exception e) {
            CrashLog.logError("deflate err", e);
            return null;
        }
    }

    // the preset dictionary is derived by XOR-ing two positions of the encoded string
    private static byte[] buildDictionary() {
        try {
            // Built on the first call only; later calls return the same cached array.
            if (dictionary == null) {
                dictionary = new byte[dictionarySize];
                for (int i = 0; i < dictionarySize; i++) {
                    byte[] tmpBytes = encodedDictionary.getBytes();
                    // Byte i XORs the string byte at i/2 with the one at (i+333) mod 1024: i=0
                    // pairs positions 0 and 333, i=700 pairs 350 and 9. Indices reach 1023, so the
                    // string needs at least 1024 bytes, or the caught exception yields null.
                    int j = (i + 333) % dictionarySize;
                    byte xor = (byte) ((tmpBytes[i / 2] & 255) ^ (tmpBytes[j] & 255));
                    dictionary[i] = xor;
                }
            }
            return dictionary;
        } catch (Exception e) {
            CrashLog.logError("build deflate dic err", e);
            return null;
        }
    }
}
