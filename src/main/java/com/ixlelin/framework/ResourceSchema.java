/*
 * Wraps a parsed JSON schema and answers queries about its manifest, types, resources and
 * attributes. Instances come from createSchemaFromString or createSchemaFromFile. Most accessors
 * walk a fixed key path such as "resources"/name/"attributes" or "types"/name. On a JSON error
 * they report through the shared IErrorReporter and return null, 0, -1, false or 1 instead of
 * throwing. Type strings carry a two-character prefix that is stripped with substring(2) before
 * the lookup in "types". validateResource records the current element name, which prefixes later
 * failure messages, and newValue validates a resource before building its ResourceValue.
 */
package com.ixlelin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceSchema {

    // ***************************************************************************
    // Internal data store
    //

    // constants
    private static final String MANIFEST = "manifest"; 
    private static final String RESOURCE_NAMES = "resourceNames"; 
    private static final String RESOURCE_NAMES_APP = "resourceNamesApp"; 
    private static final String RESOURCE_NAMES_SYS = "resourceNamesSys"; 
    private static final String TYPES = "types"; 
    private static final String RESOURCES = "resources"; 
    private static final String ATTRIBUTES = "attributes"; 

    /**
     * Parsed document, set once at construction; every lookup reads from it.
     */
    private final JSONObject mJsonObj;
    private final IErrorReporter mReporter;
    /**
     * Name of the resource last passed to validateResource; null until then. It prefixes every
     * message from fail.
     */
    private String mElemName;

    //constructor
    ResourceSchema (JSONObject jobj, IErrorReporter reporter) {
        this.mJsonObj = jobj;
        this.mReporter = reporter;
    }


    /**
    createSchemaFromString initializes schema from given JSON object text 
    Error message: createSchemaFromString
     * @param s
     * @param errorReporter
     * @return ResourceSchema
    */
    public static ResourceSchema createSchemaFromString (String s, IErrorReporter errorReporter) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(s);
        } catch (JSONException je) {
            // A malformed JSON string is reported and yields null rather than a schema.
            errorReporter.reportError(je, "createSchemaFromString");
            return null;
        } catch (Exception e) {
            errorReporter.reportError(e, "createSchemaFromString");
        }
        return new ResourceSchema(jobj, errorReporter);
    }


    /**
    createSchemaFromFile initializes schema from json file specified by given name. 
    Error message: createSchemaFromFile
     * @param name
     * @param errorReporter
     * @return ResourceSchema
    */
    public static ResourceSchema createSchemaFromFile (String name, IErrorReporter errorReporter) {
        try {
            final File f = new File(name);
            final InputStream in = new FileInputStream(f);

            // Reads the whole file into a buffer sized to its length, then decodes it with the
            // platform default charset.
            byte[] buf = new byte[(int)f. length()];
            in.read(buf); in.close();

            // Parsing is delegated, so JSON errors are reported under the createSchemaFromString
            // label; I/O errors are reported here.
            return createSchemaFromString (new String(buf), errorReporter);

        } catch (Exception e) {
            errorReporter.reportError(e, "createSchemaFromFile");
            return null;
        }
    }

    /**
     * Messages take the form "<element>: <msg>", where element is mElemName.
     */
    private void fail(String msg) {
        mReporter.reportError("%s: %s", mElemName, msg);
    }

    public Object findDefault (String resource) {
        try {
            JSONObject resObj = mJsonObj.getJSONObject(RESOURCES).getJSONObject(resource);
            // mockDefault is optional: null when absent, and also null, with a report, when the
            // resource itself is missing.
            return (resObj.has("mockDefault") ? resObj.get("mockDefault") : null);
        } catch (Exception e) {
            fail("internal error: "+e.getMessage());
            return null;
        }
    }

    public String getAccess(String resourceName) {
        try {
            JSONObject r = mJsonObj.getJSONObject(RESOURCES).getJSONObject(resourceName);
            // The access string is what validateResource later searches for a requested mode.
            return r.getString("access");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
   }

    JSONObject getAttributes(String resourceName) {
        try {
            JSONObject r = mJsonObj.getJSONObject(RESOURCES).getJSONObject(resourceName);
            return r.getJSONObject(ATTRIBUTES);
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
   }

    public String getBroadcaster() {
        try {
            // broadcaster is optional and yields null silently when absent; a missing manifest is
            // reported.
            return (mJsonObj.getJSONObject(MANIFEST).has("broadcaster")) ?
                mJsonObj.getJSONObject(MANIFEST).getString("broadcaster") :  null;
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
   }

    /**
     * Returns the live object, not a copy, so any change made through it affects every later
     * lookup.
     */
    public JSONObject getJSON() {
        return mJsonObj;
    }

    public double[] getNumberParams (String discType) {
        // Expects a two-character prefix, a comma list, then "/" and a representation. For
        // example, "ab1.5,10/r" gives {1.5, 10.0}. A missing "/" throws here unreported.
        String[] params = discType.substring(2, discType.indexOf('/')).split(",");
        double[] res = new double[params.length];
        for (int i=0; i< params.length; ++i) res[i] = Double.parseDouble(params[i]);
        return res;
    }

    public Map<String,Integer> getEnumVals (String enumType) {
        try {
            // Maps each enum name to its position in "values", in order. For example, ["OFF","ON"]
            // gives OFF=0 and ON=1, and a repeated name keeps its last index.
            JSONObject enmObj = mJsonObj.getJSONObject(TYPES).getJSONObject(enumType.substring(2));
            JSONArray valArr = enmObj.getJSONArray("values");
            Map<String,Integer> res = new LinkedHashMap<String,Integer>();
            for (int i=0; i< valArr.length(); ++i) res.put(valArr.getString(i), i);
            return res;
        } catch (Exception e) {
            fail("internal error: "+e.getMessage());
            return null;
        }
   }

    public Map<String,String> getFields (String strType) {
        try {
            // Field names map to their type strings in declared order.
            JSONObject strObj = mJsonObj.getJSONObject(TYPES).getJSONObject(strType.substring(2));
            JSONArray fldArr = strObj.getJSONArray("fields");
            Map<String,String> res = new LinkedHashMap<String,String>();
            for (int i=0; i< fldArr.length(); ++i) {
                JSONObject fldObj = fldArr.getJSONObject(i);
                res.put(fldObj.getString("name"), fldObj.getString("type"));
            }
            return res;
        } catch (Exception e) {
            fail("internal error: "+e.getMessage());
            return null;
        }
   }

   /**
    * Collects each field's "pack" in order; if any one field lacks it, the whole call returns
    * null.
    */
   int[] getFieldPack (String strType ) {
        try {
            JSONObject strObj = mJsonObj.getJSONObject(TYPES).getJSONObject(strType.substring(2));
            JSONArray fldArr = strObj.getJSONArray("fields");
            int[] res = new int[fldArr.length()];
            for (int i=0; i< fldArr.length(); ++i) {
                JSONObject fldObj = fldArr.getJSONObject(i);
                res[i] = fldObj.getInt("pack");
            }
            return res;
        } catch (Exception e) {
            fail("internal error: "+e.getMessage());
            return null;
        }
   }

    /**
     * The number after the two-character prefix, minus one: "ab16" gives 15. Non-numeric text
     * throws unreported.
     */
    public int getStringLen (String labType) {
        return Integer.parseInt(labType.substring(2)) - 1;
    }

    public String getName() {
        try {
            return mJsonObj.getJSONObject(MANIFEST).getString("name");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
    }   

    public int getMaxSize() {
        try {
            // Returns 0 when the manifest or maxSize is missing.
            return mJsonObj.getJSONObject(MANIFEST).getInt("maxSize");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return 0;
       }
   }

    /**
     * Level 1 is the default when the manifest or protocolLevel is absent, and also after an
     * error.
     */
    public int getProtocolLevel() {
        if (mJsonObj.has(MANIFEST))
            try {
                JSONObject manifest = mJsonObj.getJSONObject(MANIFEST);
                if(manifest.has("protocolLevel" ) )
                    return manifest.getInt("protocolLevel");
                else
                    return 1;
            } catch (JSONException e) {
                fail("internal error: "+e.getMessage());
                return 1;
           }
        else
            return 1;
   }

    /**
     * Resource name to type, in resourceNames order; a name without a "resources" entry makes the
     * whole result null.
     */
    public Map<String,String> getResources () {
        try {
            Map<String,String> res = new LinkedHashMap<String,String>();
            JSONArray resArr = mJsonObj.getJSONArray(RESOURCE_NAMES);
            for (int i=0; i< resArr.length(); ++i) {
                String resName = resArr.getString(i);
                res.put(resName, mJsonObj.getJSONObject(RESOURCES).getJSONObject(resName).getString("type"));
            }
            return res;
        } catch (Exception e) {
            fail("internal error: "+e.getMessage());
            return null;
        }
   }

    /**
     * Unlike the other getters, a missing uiHint returns null without reporting anything.
     */
    public String getResourceUiHint(String resource){
        try {
            return mJsonObj.getJSONObject(RESOURCES).getJSONObject(resource).getJSONObject(ATTRIBUTES).getString("uiHint");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
    getApplicationResources returns names of application resources.
    */
    public String[] getApplicationResources() {
        return getResourceNameList(RESOURCE_NAMES_APP);
    }

    /**
    getSystemResources returns names of system resources.
    */
    public String[] getSystemResources() {
        return getResourceNameList(RESOURCE_NAMES_SYS);
    }

    IErrorReporter getErrorReporter() {
        return this.mReporter;
    }

    /**
     * The part after the first "/": "ab1,10/r" gives "r". A string without "/" throws unreported.
     */
    String getNumberRep (String discType) {
        return discType.split("/")[1];
    }

    int getResourceAlign(String resource) {
        try {
            return mJsonObj.getJSONObject(RESOURCES).getJSONObject(resource).getInt("align");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return 0;
       }
   }

    /**
     * Copies the named JSON string array; it is reported and returns null if the array is missing.
     */
    private String[] getResourceNameList (String arrName) {
        try {
            JSONArray resArr = mJsonObj.getJSONArray(arrName);
            String[] res = new String[resArr.length()];
            for (int i=0; i< resArr.length(); ++i) res[i] = resArr.getString(i);
            return res;
        } catch (Exception e) {
            fail("internal error: "+e.getMessage());
            return null;
        }
   }

    public String getResourceDescription(String resource) {
        try {
            return mJsonObj.getJSONObject(RESOURCES).getJSONObject(resource).getJSONObject(ATTRIBUTES).getString("description");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
   }
   /**
    * Only a missing "resources" object is reported; an absent name simply gives false.
    */
   public boolean hasResource(String resourceName){
       try {
            return mJsonObj.getJSONObject(RESOURCES).has(resourceName);
       } catch (JSONException e) {
          fail("internal error: "+e.getMessage());
          return false;
       }
   }

    int getResourceId(String resource) {
        try {
            return mJsonObj.getJSONObject(RESOURCES).getJSONObject(resource).getInt("id");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return 0;
       }
   }


    public String getResourceName(int resId) {
        try {
            // Positive ids are 1-based positions in resourceNames, so id 1 maps to index 0. Other
            // ids count past the cnt app names: with cnt = 3, id -1 maps to index 3 and id -2 to
            // index 4.
            if (resId > 0) return mJsonObj.getJSONArray(RESOURCE_NAMES).getString(resId-1);
            int cnt = mJsonObj.getJSONArray(RESOURCE_NAMES_APP).length();
            return mJsonObj.getJSONArray(RESOURCE_NAMES).getString(-resId - 1 + cnt);
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
   }

    int getResourceSize(String resource) {
        try {
            return mJsonObj.getJSONObject(RESOURCES).getJSONObject(resource).getInt("size");
        } catch (JSONException e) {
           fail("internal error: "+e.getMessage());
            return 0;
        }
    }

    /**
     * Standard types live under "std:"+type in "types"; for example, "u8" looks up "std:u8".
     */
    int getStdTypeAlign(String type) {
        try {
            return mJsonObj.getJSONObject(TYPES).getJSONObject("std:"+type).getInt("align");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return 0;
        }
    }

    int getStdTypeSize(String type) {
        try {
            return mJsonObj.getJSONObject(TYPES).getJSONObject("std:"+type).getInt("size");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return 0;
        }
    }

    /**
     * pack defaults to 0 both when the key is absent and after a reported error.
     */
    int getStructPack( String strType ) {
        int pack = 0;
        try {
            JSONObject str = mJsonObj.getJSONObject(TYPES).getJSONObject(strType.substring(2));
            if (str.has("pack" ) )
                pack = str.getInt("pack");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
        }
        return pack;
    }

    /**
     * -1 signals a reported lookup failure.
     */
    int getStructSize( String strType ) {
        int sz = -1;
        try {
            sz = mJsonObj.getJSONObject(TYPES).getJSONObject(strType.substring(2)).getInt("size");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
        }
        return sz;
    }

    void validateResource(String resourceName) {
        validateResource(resourceName, null);
   }

    /**
     * mElemName is set first, so this call's failures and later ones name this resource. A missing
     * resource is reported as "not found" and then as the lookup's internal error.
     */
    public void validateResource(String resourceName, String access) {
        mElemName= resourceName;
        try {
            if (!mJsonObj.getJSONObject(RESOURCES).has(mElemName)) fail("not found");

            JSONObject res = mJsonObj.getJSONObject(RESOURCES).getJSONObject(mElemName);
            if (res == JSONObject.NULL)  fail("not found");

            // The access check is a substring test, so "rw" satisfies "r"; a null access skips it.
            if (access != null && res.getString("access").indexOf(access) == -1) 
                fail("incompatible access mode");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
        }
   }

    /**
     * uuid, owner, description and version are read from the top-level "attributes" object, not
     * from the manifest.
     */
    public String getUUID() {
        try {
            return mJsonObj.getJSONObject(ATTRIBUTES).getString("uuid");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
   }

    public String getOwner() {
        try {
            return mJsonObj.getJSONObject(ATTRIBUTES).getString("owner");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
    }   

    public String getDescription() {
        try {
            return mJsonObj.getJSONObject(ATTRIBUTES).getString("description");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
    }   

    public String getVersion() {
        try {
            return mJsonObj.getJSONObject(ATTRIBUTES).getString("version");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
    }   

    public int[] getNumericalUUID() {
        try {
          // Exactly 16 entries are read; a shorter array throws, is reported and gives null.
          JSONArray uuidArr = mJsonObj.getJSONObject(MANIFEST).getJSONArray("uuid");
          int[] values = new int[16];
          for (int i=0; i<values.length; i++) values[i] = uuidArr.getInt(i);
          return values;
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
    }   

    public int[] getHash() {
        try {
          JSONArray hashArr = mJsonObj.getJSONObject(MANIFEST).getJSONArray("hash");
          // Same layout rule as the UUID: 16 integers from manifest "hash".
          int[] values = new int[16];
          for (int i=0; i<values.length; i++) values[i] = hashArr.getInt(i);
          return values;
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
    }   

    public int[] getBuildNumber() {
        try {
          JSONArray buildArr = mJsonObj.getJSONObject(MANIFEST).getJSONArray("build");
          // The build number is read as exactly 8 integers from manifest "build".
          int[] values = new int[8];
          for (int i=0; i<values.length; i++) values[i] = buildArr.getInt(i);
          return values;
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
       }
    }   

    /**
    newValue returns a new ResourceValue for the specified resource. 
     * @param resource
     * @return ResourceValue
    */
    public ResourceValue newValue (String resource) {
        // Validation failures are only reported, so a value is still created and its type may be
        // null.
        validateResource(resource);
        return ResourceValue.create (resource, typeof(resource), this);
    }




    /**
     * Returns the raw type string, prefix included, which the type getters above expect.
     */
    public String typeof(String resourceName) {
        try {
            JSONObject r = mJsonObj.getJSONObject(RESOURCES).getJSONObject(resourceName);
            return r.getString("type");
        } catch (JSONException e) {
            fail("internal error: "+e.getMessage());
            return null;
        }
    }


}
