/*
 * Tests the static schema registry behind SchemaWrapper, which all test methods share, so it is
 * filled once before them: first from an empty folder to capture the missing-System error, then
 * from the schema folder. Tests then look devices up by key, by hash and by a schemaHash value,
 * make values from strings and JSON, and decode a broadcast from an advertisement.
 */
package com.ixlelin.framework;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SchemaWrapperTest {

    private static final String THERMOSTAT_KEY = "92.17.203.64.9.150";

    private static final RecordingReporter sReporter = new RecordingReporter();
    private static String sErrorsWithoutSystem, sErrorsWithSchemas;

    @BeforeClass
    public static void initRegistry() throws Exception {
        // The System schema is kept once found, so the folder without one goes first.
        SchemaWrapper.init(Files.createTempDirectory("no-schemas").toString(), sReporter);
        // Errors are cleared between the two inits so each capture holds only its own messages.
        sErrorsWithoutSystem = sReporter.mErrors.toString();
        sReporter.mErrors.clear();
        SchemaWrapper.init("schemas", sReporter);
        sErrorsWithSchemas = sReporter.mErrors.toString();
    }

    @Test
    public void initRegistersEachSchemaUnderBothKeys() {
        assertEquals("[can't find a System schema]", sErrorsWithoutSystem);
        assertEquals("[]", sErrorsWithSchemas);
        // The key's first number is 92 although the array starts with 93, as in the advertisement
        // decoding; the name is the schema name, a dash and the key.
        SchemaWrapper device = SchemaWrapper.find(new int[] {93, 17, 203, 64, 9, 150});
        assertEquals("Thermostat - " + THERMOSTAT_KEY, device.getName());
        assertEquals(THERMOSTAT_KEY, device.getHashKey());
        int[] hash = device.getSchema().getHash();
        // A key made from the schema's full hash reaches the same schema.
        assertEquals("Thermostat", SchemaWrapper.find(SchemaWrapper.mkHashKey(hash)).getSchema().getName());

        ResourceValue schemaHash = SchemaWrapper.mkSystemResourceValue("schemaHash");
        byte[] data = new byte[hash.length];
        for (int i = 0; i < hash.length; i++) data[i] = (byte) hash[i];
        // Filled with the hash bytes, a schemaHash value resolves to the very same schema object.
        schemaHash.scanData(new DataBuffer(data), data.length);
        assertSame(device.getSchema(), SchemaWrapper.find(schemaHash).getSchema());
    }

    @Test
    public void unknownKeyGivesPlaceholderThatAddSchemaFills() {
        SchemaWrapper unknown = SchemaWrapper.find("4.8.12.16.20.24");
        // An unknown key yields a placeholder named "<Schema>" with no schema, which makes no
        // values.
        assertEquals("<Schema> - 4.8.12.16.20.24", unknown.getName());
        assertNull(unknown.getSchema());
        assertNull(unknown.mkResourceValue("mode"));
        ResourceSchema other = ResourceSchema.createSchemaFromString("{\"manifest\": {\"name\": \"Other\", "
                + "\"hash\": [7, 8, 12, 16, 20, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]}}", sReporter);
        // Hash byte 7 shows as 4 in the key, just as 93 showed as 92; addSchema returns the
        // existing placeholder and gives it the new name.
        assertSame(unknown, SchemaWrapper.addSchema(other));
        assertEquals("Other - 4.8.12.16.20.24", unknown.getName());
    }

    @Test
    public void makesValuesByName() throws Exception {
        SchemaWrapper device = SchemaWrapper.find(THERMOSTAT_KEY);
        assertEquals("\"Hall\"", device.mkResourceValue("label", "Hall").toString());
        // Fields given by name take their text values; fields left out keep their default 0.
        ResourceValue config = device.mkResourceValue("config", new JSONObject("{\"interval\": \"60\"}"));
        assertEquals("{enabled:0,interval:60}", config.toString());
        ResourceValue samples = device.mkResourceValue("samples", new JSONArray("[\"-1\", \"2\"]"), 'r');
        assertEquals("[-1,2]", SchemaWrapper.toJSON(samples).toString());
        // toJSON gives integers as Long, enum values as their names and numbers as Double.
        assertEquals(60L, ((JSONObject) SchemaWrapper.toJSON(config)).get("interval"));
        assertEquals("FAST", SchemaWrapper.toJSON(device.mkResourceValue("mode", "FAST")));
        assertEquals(-40.0, SchemaWrapper.toJSON(device.mkIndicatorValue("temperature")));
        assertNull(device.mkIndicatorValue("mode"));
        assertEquals("temperature", device.mkBroadcastValue().name());
        assertEquals(16, SchemaWrapper.mkSystemResourceValue("schemaHash").length());
        // A void resource accepts the string and ignores it.
        assertTrue(device.mkResourceValue("reboot", "ignored").isVoid());
    }

    @Test
    public void mkResourceValueRefusesWrongModeAndBadInitialValues() {
        SchemaWrapper device = SchemaWrapper.find(THERMOSTAT_KEY);
        // Each call gives null: uptime refuses the default mode, fan doesn't exist, an Integer is
        // refused for mode, and "x" isn't a number; the last one reports an error starting with
        // "fatal exception".
        assertNull(device.mkResourceValue("uptime", "5"));
        assertNull(device.mkResourceValue("fan", "5"));
        assertNull(device.mkResourceValue("mode", 2));
        assertNull(device.mkResourceValue("samples", new JSONArray("[\"x\"]"), 'r'));
        assertTrue(sReporter.mErrors.get(sReporter.mErrors.size() - 1).startsWith("fatal exception"));
    }

    @Test
    public void toJsonOfAStringRoundTrips() {
        SchemaWrapper device = SchemaWrapper.find(THERMOSTAT_KEY);
        Object json = SchemaWrapper.toJSON(device.mkResourceValue("label", "Hall"));
        assertEquals("Hall", json);
        // The bare text from toJSON recreates the quoted string value.
        assertEquals("\"Hall\"", device.mkResourceValue("label", json).toString());
    }

    @Test
    public void decodesBroadcastFromAdvertisement() {
        // Address format, so the extra bytes begin after 21 bytes with C9 FF, the encoding of -5.5
        // seen in ResourceValueTest.
        BleScanRecord rec = new BleScanRecord(BleScanRecordTest.advert(0x5C, 17, 203, 64, 9, 150,
                1, 2, 3, 4, 5, 6, 0xC9, 0xFF));
        ResourceValue broadcast = SchemaWrapper.find(rec.hashKey).mkBroadcastValue();
        broadcast.scanData(new DataBuffer(rec.extra), rec.extra.length);
        assertEquals(-5.5, SchemaWrapper.toJSON(broadcast));
    }
}
