/*
 * Static helpers for reading and writing UTF-8 text streams, formatting date text, building random
 * codes, null checks, Gson JSON conversion and SHA-256 hex digests. The only state they share is
 * one Random and one Gson instance.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public final class CommonUtils {

    private CommonUtils() {}

    /**
     * Reads line by line and appends '\n' after every line, so line endings become '\n' and a
     * trailing one is always added: "a\r\nb" yields "a\nb\n". An IOException is printed and ends
     * the read, returning what was gathered so far; empty input gives an empty string.
     */
    public static String convertInputStreamToString(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        String line = null;
        try {
            line = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        while (line != null) {
            stringBuilder.append(line);
            stringBuilder.append('\n');

            try {
                line = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                line = null;
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Closing the writer flushes it and also closes the given stream, so the stream cannot be
     * written to afterwards.
     */
    public static void writeStringToOutputStream(OutputStream outputStream, String string) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        writer.write(string);
        writer.close();
    }

    // Formats the current date; the argument is not used.
    public static String timeInMillisToDate(String str) {
        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return formatter.format(cal.getTime());
    }

    private static final String DICTIONARY = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    /**
     * Each character is drawn uniformly from the 36 digits and uppercase letters. Length 0 returns
     * an empty string, and a negative length makes the StringBuilder constructor throw.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(DICTIONARY.charAt(RANDOM.nextInt(DICTIONARY.length())));
        }
        return sb.toString();
    }

    /**
     * Returns the reference unchanged, so the check can wrap an expression inline.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * String.valueOf turns a null message into the text "null".
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    private static final Gson GSON = new Gson();

    public static <T> String listToJsonString(List<T> list) {
        Type type = new TypeToken<ArrayList<T>>() {}.getType();
        return GSON.toJson(list, type);
    }

    /**
     * Parses the text as a JSON array and converts each element to clazz one by one. An empty
     * array gives an empty list, and text whose top level is not an array makes getAsJsonArray
     * throw IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> listFromJsonString(String jsonString, Class<T> clazz
    ) {
        ArrayList<T> list = new ArrayList<>();
        for (JsonElement jsonElement : new JsonParser().parse(jsonString).getAsJsonArray()) {
            list.add(GSON.fromJson(jsonElement, clazz));
        }

        return list;
    }

    public static <T> String objectToJsonString(T object) {
        Type type = new TypeToken<T>() {}.getType();
        return GSON.toJson(object, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T objectFromJsonString(String jsonString, Class<T> clazz
    ) {
        return GSON.fromJson(jsonString, clazz);
    }

    /**
     * Hashes the UTF-8 bytes of text and returns 64 lowercase hex characters. StandardCharsets
     * exists only from KitKat, so older versions look the charset up by name. If SHA-256 is
     * unavailable, the exception is caught and encodedText is returned as initialized.
     */
    public static String sha256(String text) {
        String encodedText = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            byte[] result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                result = mDigest.digest(text.getBytes(StandardCharsets.UTF_8));
            } else {
                result = mDigest.digest(text.getBytes(Charset.forName("UTF-8")));
            }

            encodedText = bytesToHex(result);
        } catch (NoSuchAlgorithmException exception) {
        }

        return encodedText;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255, and a single digit gets a
            // leading zero so each byte takes two characters. Example: -1 gives "ff" and 10 gives
            // "0a".
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }

        return builder.toString();
    }
}
