/*
 * Checks ResourceSchema against the sample thermostat file: manifest getters, resource lookups,
 * type details, access validation, and what a schema with only the required parts reports. Most
 * tests end by comparing the reporter's error list with "[]", so a stray parse or lookup error
 * fails them.
 */
package com.ixlelin.framework;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class ResourceSchemaTest {

    static final String SAMPLE = "schemas/Thermostat.json";

    private final RecordingReporter mReporter = new RecordingReporter();
    /**
     * JUnit 4 makes a new instance for every test method, so each test loads the schema afresh
     * into an empty reporter.
     */
    private final ResourceSchema mSchema = ResourceSchema.createSchemaFromFile(SAMPLE, mReporter);

    @Test
    public void loadsManifestAndAttributes() throws Exception {
        assertEquals("Thermostat", mSchema.getName());
        assertEquals(240, mSchema.getMaxSize());
        assertEquals(2, mSchema.getProtocolLevel());
        assertEquals("temperature", mSchema.getBroadcaster());
        assertEquals(240, mSchema.getHash()[15]);
        assertEquals(63, mSchema.getNumericalUUID()[0]);
        assertEquals(7, mSchema.getBuildNumber()[7]);
        assertEquals("3f1c2a9e-6b7d-4e21-9a0c-5d8e7f6a1b2c", mSchema.getUUID());
        assertEquals("ixlelin", mSchema.getOwner());
        assertEquals("Sample thermostat", mSchema.getDescription());
        assertEquals("1.2", mSchema.getVersion());
        // Parsing the same file's text must give the same schema as loading it by path.
        String text = new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");
        assertEquals("Thermostat", ResourceSchema.createSchemaFromString(text, mReporter).getName());
        assertEquals("[]", mReporter.mErrors.toString());
    }

    @Test
    public void answersResourceQueries() {
        assertEquals("C:9", mSchema.getResources().get("label"));
        assertEquals(9, mSchema.getApplicationResources().length);
        assertArrayEquals(new String[] {"schemaHash"}, mSchema.getSystemResources());
        // Non-negative indexes name application resources; -1 names the system resource
        // schemaHash.
        assertEquals("mode", mSchema.getResourceName(2));
        assertEquals("schemaHash", mSchema.getResourceName(-1));
        assertTrue(mSchema.hasResource("mode"));
        assertFalse(mSchema.hasResource("fan"));
        assertEquals("ri", mSchema.getAccess("temperature"));
        assertEquals("Heating mode", mSchema.getResourceDescription("mode"));
        assertEquals("gauge", mSchema.getResourceUiHint("temperature"));
        assertEquals("21.5", mSchema.findDefault("temperature"));
        assertEquals("{OFF=0, ECO=1, FAST=2}", mSchema.getEnumVals("E:Mode").toString());
        assertEquals("[enabled, interval]", mSchema.getFields("S:Config").keySet().toString());
        assertEquals("S:Status", mSchema.typeof("status"));
        // The first three entries match the clamp bounds and the 0.5 step seen in
        // ResourceValueTest.
        assertArrayEquals(new double[] {-40, 85, 0.5, 1},
                mSchema.getNumberParams(mSchema.typeof("temperature")), 0);
        // getResources gives label as "C:9", yet its string length is 8; ResourceValueTest writes
        // the label as 9 bytes.
        assertEquals(8, mSchema.getStringLen(mSchema.typeof("label")));
        assertEquals("[]", mReporter.mErrors.toString());
    }

    @Test
    public void validateResourceReportsMissingAndIncompatibleAccess() {
        // "w" suits mode but not uptime; an unknown name is reported as not found even with a null
        // mode, as the second error.
        mSchema.validateResource("mode", "w");
        assertEquals("[]", mReporter.mErrors.toString());
        mSchema.validateResource("uptime", "w");
        assertEquals(Arrays.asList("uptime: incompatible access mode"), mReporter.mErrors);
        mSchema.validateResource("fan", null);
        assertEquals("fan: not found", mReporter.mErrors.get(1));
    }

    @Test
    public void optionalPartsAreAbsentWithoutErrors() {
        ResourceSchema bare = ResourceSchema.createSchemaFromString(
                "{\"manifest\": {\"name\": \"Bare\"}, \"resources\": {\"r\": {\"attributes\": {}}}}", mReporter);
        // Without a protocol level the schema reports 1; the missing broadcaster, UI hint and
        // default read as null and add no error.
        assertEquals(1, bare.getProtocolLevel());
        assertNull(bare.getBroadcaster());
        assertNull(bare.getResourceUiHint("r"));
        assertNull(bare.findDefault("r"));
        assertEquals("[]", mReporter.mErrors.toString());
        // Text that isn't JSON yields null and exactly one reported error.
        assertNull(ResourceSchema.createSchemaFromString("not json", mReporter));
        assertEquals(1, mReporter.mErrors.size());
    }
}
