/*
 * Decodes one hex-given packet and round-trips resource values against the schema that packet
 * names, printing results to standard output and errors to standard error. SchemaWrapper.init must
 * load the schema folder before find can resolve the packet's hash key to a device. The broadcast
 * value is decoded from the record's extra bytes. Each later argument becomes a value, is encoded
 * into a buffer of its own size, then is decoded into a fresh value from the same schema, so both
 * the bytes and their reading are shown.
 */
package com.ixlelin.example;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixlelin.framework.BleScanRecord;
import com.ixlelin.framework.DataBuffer;
import com.ixlelin.framework.IErrorReporter;
import com.ixlelin.framework.ResourceValue;
import com.ixlelin.framework.SchemaWrapper;

/**
 * Usage: Example <schema folder> <advertising packet in hex> [<resource>=<value> ...]
 */
public class Example {

    /**
     * Error sink that prints each message, formatted with String.format, after the prefix last
     * set; pr prints without ending the line.
     */
    private static class StderrReporter implements IErrorReporter {
        private String mPrefix = "";

        public void reportError(String msg, Object... args) {
            System.err.println(mPrefix + String.format(msg, args));
        }

        public void reportError(Throwable t, String msg, Object... args) {
            System.err.println(mPrefix + String.format(msg, args) + ": " + t);
        }

        public void pr(String msg, Object... args) {
            System.err.print(mPrefix + String.format(msg, args));
        }

        public void setPrefix(String prefix) {
            mPrefix = prefix;
        }
    }

    /**
     * Two uppercase hex digits per byte; a negative byte such as -12 formats as F4, so {0x0E,
     * 0xF4} gives "0EF4".
     */
    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public static void main(String[] args) {
        SchemaWrapper.init(args[0], new StderrReporter());

        // Two hex digits per byte, so "0EF4" gives two bytes and an odd trailing digit is ignored;
        // each pair is parsed base 16 and narrowed, so F4 (244) is stored as -12.
        byte[] packet = new byte[args[1].length() / 2];
        for (int i = 0; i < packet.length; i++)
            packet[i] = (byte) Integer.parseInt(args[1].substring(2 * i, 2 * i + 2), 16);
        BleScanRecord rec = new BleScanRecord(packet);
        if (!rec.isValid) {
            System.out.println("not a device advertisement");
            System.exit(1);
        }

        SchemaWrapper device = SchemaWrapper.find(rec.hashKey);
        System.out.println("device " + rec.name + ", schema " + device.getName());
        ResourceValue broadcast = device.mkBroadcastValue();
        if (broadcast != null) {
            broadcast.scanData(new DataBuffer(rec.extra), rec.extra.length);
            System.out.println("broadcast " + broadcast.name() + " = " + SchemaWrapper.toJSON(broadcast));
        }

        for (int i = 2; i < args.length; i++) {
            // Splits at the first '=', so "a=b=c" gives resource "a" and text "b=c".
            String resource = args[i].substring(0, args[i].indexOf('='));
            String text = args[i].substring(resource.length() + 1);
            // Text opening with a brace is parsed as a JSON object, with a bracket as a JSON
            // array; anything else is passed on as a plain string.
            Object init = text.startsWith("{") ? new JSONObject(text)
                    : text.startsWith("[") ? new JSONArray(text) : text;
            ResourceValue value = device.mkResourceValue(resource, init);
            if (value == null) {
                System.out.println(resource + ": cannot write");
                continue;
            }
            byte[] data = new byte[value.sizeof()];
            value.addData(new DataBuffer(data));
            ResourceValue back = device.getSchema().newValue(resource);
            back.scanData(new DataBuffer(data), data.length);
            System.out.println(resource + ": " + hex(data) + " -> " + SchemaWrapper.toJSON(back));
        }
    }
}
