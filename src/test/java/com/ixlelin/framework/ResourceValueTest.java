/*
 * Exercises ResourceValue on the sample schema: building typed values, clamping and snapping
 * numbers, encoding with addData into an array sized by sizeof and decoding with scanData,
 * reporting bad enum bytes, keeping packed bits, and streaming a file in chunks. The write and
 * read helpers form the round trip most tests use.
 */
package com.ixlelin.framework;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceValueTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final RecordingReporter mReporter = new RecordingReporter();
    private final ResourceSchema mSchema = ResourceSchema.createSchemaFromFile(ResourceSchemaTest.SAMPLE, mReporter);

    /**
     * Sizing by sizeof lets addData fill the array exactly, so the result can be compared byte for
     * byte.
     */
    private static byte[] write(ResourceValue value) {
        byte[] data = new byte[value.sizeof()];
        value.addData(new DataBuffer(data));
        return data;
    }

    /**
     * Decodes into a fresh value, limiting scanData to the array's length.
     */
    private ResourceValue read(String resource, byte[] data) {
        ResourceValue value = mSchema.newValue(resource);
        value.scanData(new DataBuffer(data), data.length);
        return value;
    }

    private static byte[] bytes(int... data) {
        byte[] res = new byte[data.length];
        for (int i = 0; i < data.length; i++) res[i] = (byte) data[i];
        return res;
    }

    @Test
    public void buildsTypedValues() {
        ResourceValue temp = mSchema.newValue("temperature");
        assertTrue(temp.isNum() && temp.isScalar());
        assertEquals("-40.0", temp.toString());
        // Ordinals count steps from the lower bound: (85 - -40) / 0.5 = 250, and 21.5 gives (21.5
        // + 40) / 0.5 = 123.
        assertEquals(250, temp.numMaxOrdinal());
        assertEquals("21.5", temp.assignNum("21.5").toString());
        assertEquals(123, temp.toLong());
        temp.reset();
        assertEquals("-40.0", temp.toString());

        ResourceValue mode = mSchema.newValue("mode");
        assertEquals("OFF", mode.toString());
        assertEquals("[OFF, ECO, FAST]", Arrays.toString(mode.enumValues()));
        assertEquals(2, mode.assignEnum("FAST").toLong());
        assertEquals("ECO", mode.assignEnum(1L).toString());

        ResourceValue label = mSchema.newValue("label").assignString("Den");
        assertEquals("\"Den\"", label.toString());
        assertEquals("\"Den\"", mSchema.newValue("label").copyFrom(label).toString());

        ResourceValue config = mSchema.newValue("config");
        assertEquals("[enabled, interval]", Arrays.toString(config.fieldNames()));
        // select gives the field's own value, so assigning to it changes config; enabled keeps its
        // default 0.
        config.select("interval").assignInt("500");
        assertEquals("{enabled:0,interval:500}", config.toString());

        ResourceValue samples = mSchema.newValue("samples");
        // samples has a fixed length of 2, and the untouched element reads 0.
        samples.index(1).assignInt(-3);
        assertEquals(2, samples.length());
        assertEquals("[0]=0 [1]=-3", samples.toString());

        assertTrue(ResourceValue.create("u2", mSchema).isInt());
        assertEquals("<void>", mSchema.newValue("reboot").toString());
        assertEquals("[]", mReporter.mErrors.toString());
    }

    @Test
    public void numberClampsSnapsAndKeepsItsOrdinal() {
        ResourceValue temp = mSchema.newValue("temperature");
        // 100 and -100 clamp to 85 and -40; 21.3 snaps to the nearest 0.5 step, 21.5.
        assertEquals(85.0, temp.assignNum(100.0).toDouble(), 0);
        assertEquals(-40.0, temp.assignNum(-100.0).toDouble(), 0);
        assertEquals(21.5, temp.assignNum(21.3).toDouble(), 0);
        // A long argument is an ordinal: -40 + 10 × 0.5 = -35.0, and toLong gives back 10.
        temp.assignNum(10L);
        assertEquals("-35.0", temp.toString());
        assertEquals(10, temp.toLong());
        assertEquals("3", ResourceValue.create("N:0,7,1,0/u1", mSchema).assignNum(3.0).toString());
    }

    @Test
    public void integerClampsToItsTypeRange() {
        ResourceValue uptime = mSchema.newValue("uptime");
        // uptime clamps to the unsigned 32-bit range: -1 becomes 0 and 2^33 becomes 0xFFFFFFFF.
        assertEquals(0, uptime.assignInt(-1).toLong());
        assertEquals(0xFFFFFFFFL, uptime.assignInt(1L << 33).toLong());
    }

    @Test
    public void stringIsCutToItsLength() {
        // An 11-character text is cut to the 8 characters label holds.
        assertEquals("\"Living r\"", mSchema.newValue("label").assignString("Living room").toString());
    }

    @Test
    public void enumByteOutOfRangeIsReported() {
        // mode has 3 values, so byte 5 is rejected: the value stays OFF and one error is reported.
        assertEquals("OFF", read("mode", bytes(5)).toString());
        assertEquals("[ResourceValue: enum value out of range]", mReporter.mErrors.toString());
    }

    @Test
    public void writesAndReadsBackBytes() {
        ResourceValue config = mSchema.newValue("config");
        config.select("enabled").assignInt(1);
        config.select("interval").assignInt(500);
        // enabled is in the first byte, the second is zero, and 500 (0x01F4) follows low byte
        // first.
        assertArrayEquals(bytes(0x01, 0x00, 0xF4, 0x01), write(config));
        assertEquals("{enabled:1,interval:500}", read("config", write(config)).toString());

        ResourceValue status = mSchema.newValue("status");
        status.select("mode").assignEnum("FAST");
        status.select("level").assignNum(3.0);
        // 0x0E is FAST's ordinal 2 plus level 3 shifted left two bits: 2 + 12 = 14.
        assertArrayEquals(bytes(0x0E), write(status));
        assertEquals("{mode:FAST,level:3}", read("status", bytes(0x0E)).toString());

        byte[] temp = write(mSchema.newValue("temperature").assignNum(-5.5));
        // 0xFFC9 read as a signed 16-bit number is -55.
        assertArrayEquals(bytes(0xC9, 0xFF), temp);
        assertEquals("-5.5", read("temperature", temp).toString());

        byte[] label = write(mSchema.newValue("label").assignString("Den"));
        // Three characters, then zeros up to the 9 bytes label takes.
        assertArrayEquals(bytes('D', 'e', 'n', 0, 0, 0, 0, 0, 0), label);
        assertEquals("\"Den\"", read("label", label).toString());

        byte[] uptime = write(mSchema.newValue("uptime").assignInt(4000000000L));
        // 4000000000 is 0xEE6B2800, above Java's int range but within 4 unsigned bytes.
        assertArrayEquals(bytes(0x00, 0x28, 0x6B, 0xEE), uptime);
        assertEquals(4000000000L, read("uptime", uptime).toLong());

        ResourceValue samples = mSchema.newValue("samples");
        samples.index(0).assignInt(-2);
        samples.index(1).assignInt(7);
        // Two 4-byte elements; -2 is FE FF FF FF.
        assertArrayEquals(bytes(0xFE, 0xFF, 0xFF, 0xFF, 7, 0, 0, 0), write(samples));
        assertEquals("[0]=-2 [1]=7", read("samples", write(samples)).toString());

        // Fan repeats the name SPARE at ordinals 1 and 2, and Vent holds that enum as a field of a
        // one-byte packed struct; the loop checks that a value set by that name reads back the
        // same, both as a plain enum and as a packed field.
        ResourceSchema spare = ResourceSchema.createSchemaFromString("{\"types\": {"
                + "\"Fan\": {\"values\": [\"OFF\", \"SPARE\", \"SPARE\", \"HIGH\"]},"
                + "\"Vent\": {\"pack\": 1, \"size\": 1, \"fields\": [{\"name\": \"fan\", \"type\": \"E:Fan\", \"pack\": 2}]}}}",
                mReporter);
        for (String type : new String[] {"E:Fan", "S:Vent"}) {
            ResourceValue fan = ResourceValue.create(type, spare);
            (fan.isEnum() ? fan : fan.select("fan")).assignEnum("SPARE");
            byte[] data = new byte[1];
            fan.addData(new DataBuffer(data));
            ResourceValue back = ResourceValue.create(type, spare);
            back.scanData(new DataBuffer(data), 1);
            assertEquals(fan.toString(), back.toString());
        }
    }

    @Test
    public void packedStructReadAndWrittenBackKeepsItsBits() {
        // Reading a packed byte and writing it back must give the same byte.
        assertArrayEquals(bytes(0x0E), write(read("status", bytes(0x0E))));
    }

    @Test
    public void sendsAndReceivesAFileInChunks() throws Exception {
        byte[] content = new byte[500];
        // Each byte depends on its index, so a chunk stored out of place changes the file.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i % 251);
        File src = mFolder.newFile();
        Files.write(src.toPath(), content);

        ResourceValue send = mSchema.newValue("firmware");
        send.bindFile(src);
        // fileFetch readies the bound file for sending; each fileNext loads the next chunk, which
        // write encodes, until fileEof. The 500 bytes go as 240 + 240 + 20.
        send.fileFetch();
        List<byte[]> chunks = new ArrayList<byte[]>();
        List<Integer> sizes = new ArrayList<Integer>();
        do {
            send.fileNext();
            byte[] chunk = write(send);
            chunks.add(chunk);
            sizes.add(chunk.length);
        } while (!send.fileEof());
        assertEquals(Arrays.asList(240, 240, 20), sizes);

        File dst = mFolder.newFile();
        ResourceValue receive = mSchema.newValue("firmware");
        receive.bindFile(dst);
        // fileStore readies the bound file for receiving; each scanData appends one chunk, and
        // after the last the file equals the source and fileEof holds.
        receive.fileStore();
        for (byte[] chunk : chunks) receive.scanData(new DataBuffer(chunk), chunk.length);
        assertArrayEquals(content, Files.readAllBytes(dst.toPath()));
        assertTrue(receive.fileEof());
    }
}
