/*
 * Keeps a static table from hash keys, built from a schema's integer hash, to wrappers holding a
 * ResourceSchema, and builds ResourceValues from those schemas, optionally filled from JSON. init
 * must run first: it stores the error reporter the other methods use and registers every readable
 * schema in a directory under a full and a short key. find returns the registered wrapper or
 * registers an empty placeholder that addSchema can later fill. toJSON and assignJSON convert
 * values to and from org.json objects.
 */
package com.ixlelin.framework;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchemaWrapper { 
	public static final int HASH_LENGTH = 16;
	/**
	 * Mask for the two low bits of the first hash element, which mkHashKey clears.
	 */
	public static final int ID_FMT_MASK = 3;
	public static final int SHORT_HASH_LENGTH = 6;
	
	/**
	 * The first wrapper stored for a key stays; the constructor never replaces an entry.
	 */
	private static final HashMap<String,SchemaWrapper> sSchemaTab = new HashMap<String,SchemaWrapper>();
	/**
	 * Set by the constructor to the first schema it sees named "System".
	 */
	private static ResourceSchema sSystemSchema;
	
	private static IErrorReporter sErrReporter;
	
	private final String mHashKey;
	
	/**
	 * A wrapper built for a key already in the table is returned to the caller but not stored.
	 */
	private SchemaWrapper(ResourceSchema schema, String hashKey)
	{
		mSchema = schema;
		mHashKey = hashKey;
		
		if (sSystemSchema == null && schema != null && schema.getName().equals("System"))
			sSystemSchema = schema;
		
		if (!sSchemaTab.containsKey(hashKey))
			sSchemaTab.put(hashKey,this);
	}
	
	private ResourceSchema mSchema;
	
	public static SchemaWrapper addSchema(ResourceSchema schema)
	{
		// Only the short key is used here, so this schema is not reachable through the full key
		// that find(ResourceValue) builds.
		String hashKey = mkHashKey(schema.getHash(), SHORT_HASH_LENGTH);
		
		SchemaWrapper sw = find(hashKey);
		
		// A placeholder left by find takes this schema, while a wrapper that already has a schema
		// keeps it.
		if (sw == null)
			sw = new SchemaWrapper(schema,hashKey);
		else if (sw.mSchema == null)
			sw.mSchema = schema;
		
		return sw;
	}
	
	/**
	 * Scalars need a String and numbers are parsed from it; arrays fill only the first min(val,
	 * JSON) elements; struct fields absent from the JSON keep their values; a parse error is
	 * reported and gives false.
	 */
	private boolean assignJSON(ResourceValue val, Object init) {
		try {
			if (val.isScalar() && !(init instanceof String))
				return false;
			
			if (val.isEnum()) {
				val.assignEnum((String)init);
				return true;
			}
			if (val.isInt()) {
				val.assignInt(Long.parseLong((String)init));
				return true;
			}
			if (val.isNum()) {
				val.assignNum(Double.parseDouble((String)init));
				return true;
			}
			if (val.isString()) {
				val.assignString((String)init);
				return true;
			}
				
			if (val.isArray() && init instanceof JSONArray) {
				JSONArray jarr = (JSONArray)init;
				for (int i = 0; i < val.length(); i++) {
					if (i < jarr.length()) {
						if (!assignJSON(val.index(i), jarr.get(i)))
							return false;
					}
				}
				return true;
			}
			
			if (val.isStruct() && init instanceof JSONObject) {
				JSONObject jobj = (JSONObject)init;
				for (String fld : val.fieldNames()) {
					if (jobj.has(fld)) {
						if (!assignJSON(val.select(fld), jobj.get(fld)))
							return false;
					}
				}
				return true;
			}
		} catch (Exception e) {
			sErrReporter.reportError(e, "fatal exception");
		}
		
		return false;
	}
	
	/**
	 * Reads the first 16 elements as ints, so the lookup uses the full-length key.
	 */
	public static SchemaWrapper find(ResourceValue hashValue)
	{
		int[] hash = new int[HASH_LENGTH];
		for (int i = 0; i < HASH_LENGTH; i++)
			hash[i] = hashValue.index(i).toInt();
		
		return find(hash); 
	}
	
	public static SchemaWrapper find(int[] hash)
	{
		return find(mkHashKey(hash));
	}
	
	/**
	 * Because the constructor stores the placeholder, later lookups of the same key return that
	 * same object.
	 */
	public static SchemaWrapper find(String hashKey)
	{
		// unknown keys get a placeholder wrapper without a schema
		if (sSchemaTab.containsKey(hashKey))
			return sSchemaTab.get(hashKey);
		else
			return new SchemaWrapper(null,hashKey);
	}
	
	public String getHashKey()
	{
		return mHashKey;
	}
	
	public String getName()
	{
		return String.format("%s - %s", (mSchema == null) ? "<Schema>" : mSchema.getName(),mHashKey);
	}
	
	public ResourceSchema getSchema()
	{
		return mSchema;
	}
	
	public static void init(String schemaDir, IErrorReporter errReporter)
	{
		sErrReporter = errReporter;
		
		// listFiles returns null for a missing or unreadable directory, which is reported.
		File[] files = new File(schemaDir).listFiles();
		if (files == null) {
			sErrReporter.reportError("can't read schema directory %s", schemaDir);
			return;
		}
		for (File f : files) {
			ResourceSchema schema = ResourceSchema.createSchemaFromFile(f.getAbsolutePath(), sErrReporter);
			// a file that is not a schema has been reported by the loader and is skipped
			if (schema == null) continue;
			
			int[] hash = schema.getHash();
			// Each schema goes in under both its 16-element and its 6-element key.
			for (int len : new int[] {HASH_LENGTH, SHORT_HASH_LENGTH}) {
				String hashKey = mkHashKey(hash,len);
				
				new SchemaWrapper(schema,hashKey);
			}
		}
		
		// Checked only after every file, since any file may hold the System schema.
		if (sSystemSchema == null)
			sErrReporter.reportError("can't find a System schema");
	}
	
	public ResourceValue mkBroadcastValue()
	{
		if (mSchema == null) return null;
		
		String resName = mSchema.getBroadcaster();
		
		return resName != null ? mkResourceValue(resName, null, 'r') : null;
	}

	public static String mkHashKey(int[] hash)
	{
		return mkHashKey(hash,hash.length);
	}
	
	/**
	 * With hash {7, 12, 5} and len 3, the first element becomes 7 & ~3 = 4, giving "4.12.5"; len
	 * must not exceed hash.length.
	 */
	public static String mkHashKey(int[] hash, int len)
	{
		StringBuilder sb = new StringBuilder();
		
		String sep = "";
		
		for (int i = 0; i < len; i++) {
			sb.append(sep);
			
			int b = hash[i];
			// the low bits of the first element hold the id format and are not part of the key
			if (i == 0) b &= ~ID_FMT_MASK;
	
			sb.append(b);
			
			sep = ".";
		}
		
		return sb.toString();
	}
	
	public ResourceValue mkIndicatorValue(String resName)
	{
		return mkResourceValue(resName, null, 'i');
	}
	
	public ResourceValue mkResourceValue(String resName)
	{
		return mkResourceValue(resName, null, 'r');
	}
	
	public ResourceValue mkResourceValue(String resName, Object initVal)
	{
		return mkResourceValue(resName, initVal, 'w');
	}
	
	public ResourceValue mkResourceValue(String resName, Object initVal, char mode)
	{
		// Gives null for a placeholder, an unknown resource, a mode letter missing from the access
		// string, or an initial value that cannot be assigned.
		if (mSchema == null || !(mSchema.hasResource(resName))) return null;
		
		String access = mSchema.getAccess(resName);
		if (access.indexOf(mode) == -1) return null;
		
		ResourceValue resVal = mSchema.newValue(resName);
		
		// Void values skip assignment, so an initial value given for them is ignored.
		if (!resVal.isVoid() && initVal != null && !assignJSON(resVal,initVal))
			return null;
		
		return resVal;
	}
	
	public static ResourceValue mkSystemResourceValue(String resName)
	{
		return sSystemSchema == null ? null : sSystemSchema.newValue(resName);
	}
	
	public static Object toJSON(ResourceValue value) {
		if (value.isEnum())
			return value.toString();
		
		if (value.isInt())
			return value.toLong();
		
		if (value.isNum())
			return value.toDouble();
		
		if (value.isString()) {
			// A string's toString is wrapped in quotes, which the JSON value leaves out.
			String s = value.toString();
			// For the text "abc", toString gives five characters and substring(1, 4) returns abc.
			return s.substring(1, s.length() - 1);
		}
		
		if (value.isArray()) {
			JSONArray arr = new JSONArray();
			for(int i = 0; i < value.length(); i++)
				arr.put(toJSON(value.index(i)));
			return arr;
		}
		
		if (value.isStruct()) {
			JSONObject obj = new JSONObject();
			for (String fld : value.fieldNames()) {
				try {
					obj.put(fld, toJSON(value.select(fld)));
				} catch (Exception e) {
					// One failing field makes the whole struct convert to null.
					sErrReporter.reportError(e, "fatal exception");
					return null;
				} 
			}
			return obj;
		}
		
		// Values of any other kind map to JSON null.
		return JSONObject.NULL;
	}
}
