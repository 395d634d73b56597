package com.ixlelin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides methods to access EmmoExpress resources as values:
 * as simple types (numbers, enums, integers or strings) or as more complex
 * types (structs and arrays). These are described by resource schemas
 * (see {@link ResourceSchema}).
 */
public abstract class ResourceValue
{
	private String mType;
	private String mName;		// or null for non-resources
	private ResourceSchema mSchema;

	/**
	 * The class of numeric types.
	 *
	 */
	private static class Num extends ResourceValue
	{
		private double mMin, mMax, mStep, mScale, mScaledMin, mScaledStep;
		private long mMaxOrdinal, mValue, mOrd;
		private int mSize, mAlign;
		private boolean mIsUns;
		
		public void addData(IDataBuffer buf)
		{
			buf.alignTo(mAlign);
			switch (mSize)
			    {
				case 1:
					buf.addInt8((int)mValue);
					break;
				case 2:
					buf.addInt16((int)mValue);
					break;
				case 4:
					buf.addInt32(mValue);
					break;
			    }
		}

		@Override
		public ResourceValue assignNum(double v)
		{
			if (v < mMin) v = mMin;
			else if (v > mMax) v = mMax;
			mOrd = Math.round((v - mMin) / mStep);
			mValue = Math.round(mScaledMin + mOrd * mScaledStep);
			return this;
		}

		@Override
		public ResourceValue assignNum(String v)
		{
			return assignNum(Double.parseDouble(v));
		}

		public ResourceValue assignInt(long v)
		{
			// The argument is the raw scaled integer read from the buffer, so it is divided back
			// by the scale first. With scale 10, a raw 15 becomes 1.5 and then goes through the
			// same clamp and snap as any other number.
			return assignNum(v / mScale);
		}

		@Override
		public ResourceValue assignNum(long v)
		{
			// The argument here is an ordinal, not a number. It is clamped to 0..mMaxOrdinal and
			// kept, and the stored value is rebuilt from the scaled min and step.
			if (v < 0) v = 0;
			else if (v > mMaxOrdinal) v = mMaxOrdinal;
			mOrd = v;
			mValue = Math.round(mScaledMin + v * mScaledStep);
			return this;
		}

		@Override
		public ResourceValue copyFrom(ResourceValue src)
		{
			return assignNum(src.toDouble());
		}

		@Override
		public double numMax()
		{
			return mMax;
		}

		@Override
		public double numMin()
		{
			return mMin;
		}

		@Override
		public long numMaxOrdinal()
		{
			return mMaxOrdinal;
		}

		@Override
		public double numStep()
		{
			return mStep;
		}

		@Override
		public double toDouble()
		{
			return mValue / mScale;
		}

		@Override
		public long toLong()
		{
			return mOrd;
		}

		@Override
		public String toString()
		{
			// A scale of 1 means no fractional digits, so the value prints as an integer rather
			// than as "3.0".
			if (mScale == 1.0) return Long.toString((long) toDouble());
			else return Double.toString(toDouble());
		}

		@Override
		protected void init()
		{
			double[] p = schema().getNumberParams(typeof());
			mMin = p[0]; mMax = p[1]; mStep = p[2];
			// The scale is 10 raised to the schema's decimal-digit count, and every stored value
			// is a scaled integer. For example, min 0, max 2.5, step 0.5 and 1 digit give scale
			// 10, scaled min 0, scaled step 5, and 5 as the highest ordinal.
			mScale = (long)Math.pow(10.0,p[3]);
			mScaledMin = Math.round(mMin * mScale);
			mScaledStep = Math.round(mStep * mScale);
			mMaxOrdinal = Math.round((mMax - mMin)/mStep);
			assignNum(mMin);
			String r = schema().getNumberRep(typeof());
			mSize = schema().getStdTypeSize(r);
			mAlign = schema().getStdTypeAlign(r);
			mIsUns = (r.charAt(0) == 'u');
		}
		
		public void scanData(IDataBuffer buf, int maxSize)
		{
			buf.alignTo(mAlign);
			switch (mSize)
		    {
			case 1:
				assignInt(mIsUns ? buf.scanUns8() : buf.scanInt8());
				break;
			case 2:
				assignInt(mIsUns ? buf.scanUns16() : buf.scanInt16());
				break;
			case 4:
				assignInt(mIsUns ? buf.scanUns32() : buf.scanInt32());
				break;
		    }
		}
	}

	/**
	 * The class of enumerated types.
	 *
	 */
	private static class Enum extends ResourceValue
	{
		private Map<String,Integer> mEnumVals;
		private String mValue;
		private String[] mDecoder;

		public void addData(IDataBuffer buf)
		{
			buf.addInt8((int)toLong());
		}

		@Override
		public ResourceValue assignEnum(String v)
		{
			mValue = v;
			return this;
		}

		@Override
		public ResourceValue assignEnum(long valind)
		{
			int vi;
			if (valind >= mDecoder.length) vi = mDecoder.length - 1;
			else if (valind < 0L) vi = 0;
			else vi = (int) valind;
			// For an enum with no values, vi is -1 and the value stays unchanged; so it does for
			// a value that no name maps to.
			if (vi < 0 || mDecoder[vi] == null) return this;
			// A long selects the name the schema maps to that value, the inverse of toLong.
			// Values outside the range are clamped to the lowest or highest one.
			return assignEnum(mDecoder[vi]);
		}

		@Override
		public ResourceValue copyFrom(ResourceValue src)
		{
			mValue = src.toString();
			return this;
		}

		@Override
		public String[] enumValues()
		{
			return mEnumVals.keySet().toArray(new String[0]);
		}

		@Override
		protected void init()
		{
			mEnumVals = schema().getEnumVals(typeof());
			mDecoder = new String[mEnumVals.isEmpty() ? 0 : Collections.max(mEnumVals.values()) + 1];
			mValue = null;
			for (String v : mEnumVals.keySet())
			    {
				// The first key in iteration order becomes the default value. The decoder is
				// indexed by the value the schema maps each name to.
				if (mValue == null) mValue = v;
				mDecoder[mEnumVals.get(v)] = v;
			    }
		}
		
		public void scanData(IDataBuffer buf, int maxSize)
		{
			int vi = buf.scanInt8();
			// The byte read is the value the schema maps a name to, as addData writes it.
			if (vi < 0 || vi >= mDecoder.length || mDecoder[vi] == null)
			    {
				fail("enum value out of range");
				return;
			    }
			mValue = mDecoder[vi];
		}
		
		@Override
		public String toString()
		{
			return mValue;
		}

		@Override
		public long toLong()
		{
			// This returns the value the schema maps the current name to, not the name's position.
			// It is also what addData writes as a single byte.
			return mEnumVals.get(mValue).intValue();
		}
	}

	/**
	 * The class of basic integer types.
	 *
	 */
	private static class Int extends ResourceValue
	{
		private static final HashMap<String,Long> sMaxTab = new HashMap<String,Long>();
		private static final HashMap<String,Long> sMinTab = new HashMap<String,Long>();
		static
		    {
			sMaxTab.put("i1",0x7fL);
			sMaxTab.put("i2",0x7fffL);
			sMaxTab.put("i4",0x7fffffffL);
			sMaxTab.put("u1",0xffL);
			sMaxTab.put("u2",0xffffL);
			sMaxTab.put("u4",0xffffffffL);
			sMinTab.put("i1",-0x80L);
			sMinTab.put("i2",-0x8000L);
			sMinTab.put("i4",-0x80000000L);
			sMinTab.put("u1",0L);
			sMinTab.put("u2",0L);
			sMinTab.put("u4",0L);
		    }
			
		private int mSize, mAlign;
		private long mValue;
		private boolean mIsUns;

		public void addData(IDataBuffer buf)
		{
			buf.alignTo(mAlign);
			switch (mSize)
			    {
				case 1:
					buf.addInt8((int)mValue);
					break;
				case 2:
					buf.addInt16((int)mValue);
					break;
				case 4:
					buf.addInt32(mValue);
					break;
			    }
		}

		@Override
		public ResourceValue assignInt(long v)
		{
			if (v < intMin()) v = intMin();
			else if (v > intMax()) v = intMax();
			mValue = v;
			return this;
		}

		@Override
		public ResourceValue assignInt(String v)
		{
			return assignInt(Long.parseLong(v));
		}

		@Override
		public ResourceValue copyFrom(ResourceValue src)
		{
			mValue = src.toLong();
			return this;
		}

		@Override
		public long intMax()
		{
			// The type code itself, such as "u2", is the key into the range tables.
			return sMaxTab.get(typeof());
		}

		@Override
		public long intMin()
		{
			return sMinTab.get(typeof());
		}

		@Override
		public void scanData(IDataBuffer buf, int maxSize)
		{
			buf.alignTo(mAlign);
			switch (mSize)
		    {
			case 1:
				mValue = mIsUns ? buf.scanUns8() : buf.scanInt8();
				break;
			case 2:
				mValue = mIsUns ? buf.scanUns16() : buf.scanInt16();
				break;
			case 4:
				mValue = mIsUns ? buf.scanUns32() : buf.scanInt32();
				break;
		    }
		}

		@Override
		protected void init()
		{
			mValue = 0;
			// Standard integer codes starting with 'u' are unsigned and are read with the unsigned
			// scanners.
			mIsUns = (typeof().charAt(0) == 'u');
			mSize = schema().getStdTypeSize(typeof());
			mAlign = schema().getStdTypeAlign(typeof());
		}

		@Override
		public long toLong()
		{
			return mValue;
		}

		@Override
		public String toString()
		{
			return Long.toString(mValue);
		}

		public int toInt()
		{
			if (typeof().equalsIgnoreCase("u4"))
			    {
				// The u4 range does not fit in an int. After reporting, the value is still cast
				// and may come out negative.
				fail("int8, int16, int32, u8 or u16 type expected");
			    }
			return (int) mValue;
		}
	}

	/**
	 * The class of string types.
	 *
	 */
	private static class EmString extends ResourceValue
	{
		private int mLen;
		private String mValue;

		@Override
		public ResourceValue assignString(String v)
		{
			// Strings longer than the schema length are truncated, not rejected.
			if (v.length() > mLen) v = v.substring(0,mLen);
			mValue = v;
			return this;
		}

		@Override
		public int length()
		{
			return mValue.length();
		}

		public void addData(IDataBuffer buf)
		{
			int i;
			for (i = 0; i < mValue.length(); i++)
				buf.addInt8(mValue.charAt(i));
			// Each character is written as one byte, then zeros pad the field to mLen + 1 bytes,
			// so there is always at least one terminating zero. With mLen 4, "ab" is written as a,
			// b, 0, 0, 0.
			for (; i < mLen + 1; i++)
				buf.addInt8(0);
		}

		@Override
		public ResourceValue copyFrom(ResourceValue src)
		{
			String v = src.toString();
			// A string source's toString is wrapped in quotes, so the quotes are stripped before
			// assigning.
			if (src.isString())
				return assignString(v.substring(1,v.length() - 1));
			else return assignString(v);
		}

		@Override
		protected void init()
		{
			mLen = schema().getStringLen(typeof());
			mValue = "";
		}

		@Override
		public void scanData(IDataBuffer buf, int maxSize)
		{
			StringBuilder sb = new StringBuilder();
			// This always consumes the full mLen + 1 bytes and drops every zero byte, not only the
			// ones that follow the text.
			for (int i = 0; i < mLen + 1; i++)
			    {
				int c = buf.scanInt8();
				if (c != 0) sb.append((char)c);
			    }
			mValue = sb.toString();
		}
		
		@Override
		public String toString()
		{
			return new StringBuilder().append("\"").append(mValue).append("\"").toString();
		}

		@Override
		public int stringMaxLength()
		{
			return mLen;
		}
	}

	/**
	 * The class of binary types implemented as file.
	 *
	 */
	private static class EmFile extends ResourceValue
	{
		private int mMaxSize, mCnt;
		private final byte[] mBuf = new byte[240];
		private File mFile;
		private FileInputStream mIn;
		private FileOutputStream mOut;
		private boolean mIsEof;

		public void addData(IDataBuffer buf)
		{
			if (mIn != null)
			    {
				try
				    {
					for (int i = 0; i < mCnt; i++)
						buf.addInt8(mBuf[i]);
					// A chunk shorter than a full one marks end of file and closes the stream.
					// When read has returned -1, no bytes are added and the chunk still counts as
					// short.
					mIsEof = mCnt < mMaxSize;
					if (mIsEof)
					    {
						mIn.close();
						mIn = null;
						mCnt = 0;
					    }
				    } catch (Exception e)
				    {
					fail("fileFetch: " + e.getMessage());
				    }
			    }
		}

		@Override
		public void bindFile(File file)
		{
			mFile = file;
		}

		@Override
		public ResourceValue copyFrom(ResourceValue src)
		{
			return src;
		}

		@Override
		public boolean fileEof()
		{
			return mIsEof;
		}

		@Override
		public void fileFetch()
		{
			mIsEof = false;
			// With no file bound, the fetch is at end of file immediately.
			if (mFile != null)
			    {
				try
				    {
					mIn = new FileInputStream(mFile);
				    } catch (Exception e)
				    {
					fail("fileFetch: " + e.getMessage());
				    }
			    } else
			    {
				mIsEof = true;
			    }
		}

		@Override
		public void fileNext()
		{

			try
			    {
				// This reads at most one chunk. At end of stream read returns -1, which sizeof
				// reports as 0. Any exception, including one from having no open stream, is passed
				// to fail.
				mCnt = mIn.read(mBuf, 0, mMaxSize);
			    } catch (Exception e)
			    {
				fail("fileFetch: " + e.getMessage());
			    }
		}

		@Override
		public void fileStore()
		{
			mIsEof = false;
			if (mFile != null)
			    {
				try
				    {
					mOut = new FileOutputStream(mFile);
				    } catch (Exception e)
				    {
					fail("fileStore: " + e.getMessage());
				    }
			    }
		}

		@Override
		protected void init()
		{
			// The base resource size is used here because this class overrides sizeof to return
			// the current chunk count.
			int rs = super.sizeof();
			// A chunk is the largest whole number of resource-sized units that fits in the
			// 240-byte buffer. A size of 16 gives 240, and a size of 100 gives 200. A size of zero
			// throws ArithmeticException.
			mMaxSize = rs * (mBuf.length / rs);
		}
		
		public void scanData(IDataBuffer buf, int maxSize)
		{
			schema().getErrorReporter().pr("size = %d\n",maxSize);
			if (maxSize < 0 || maxSize > mBuf.length)
			    {
				fail("fileStore: size out of range");
				return;
			    }
			// A chunk shorter than a full one ends the store and closes the output. A file whose
			// length is an exact multiple of the chunk size therefore needs a final empty chunk to
			// be closed.
			mIsEof = (maxSize < mMaxSize);
			// When no output stream is open, the chunk's bytes are left unread in buf.
			if (mOut != null)
			    {
				for (int i = 0; i < maxSize; i++)
					mBuf[i] = (byte) buf.scanUns8();
				try
				    {
					mOut.write(mBuf, 0, maxSize);
					if (mIsEof)
					    {
						mOut.close();
						mOut = null;
					    }
				    } catch (Exception e)
				    {
					// A failed store is closed and ended, so no stream is left open.
					try
					    {
						mOut.close();
					    } catch (Exception ce)
					    {
					    }
					mOut = null;
					fail("fileStore: " + e.getMessage());
				    }
			    }
		}

		@Override
		public int sizeof()
		{
			return (mCnt < 0) ? 0 : mCnt;
		}

	}
    /**
     * The class of composite types.
     *
     */
	private static class Struct extends ResourceValue
	{
		private Map<String,ResourceValue> mFieldValues = new LinkedHashMap<String,ResourceValue>();
		private int mPackedSize;
		private int[] mFieldPack;
		
		public void addData(IDataBuffer buf)
		{
			// In the unpacked layout, each field aligns and writes itself in field order.
			if (mPackedSize == 0)
			    {
				for (Map.Entry<String, ResourceValue> ent : mFieldValues.entrySet())
					ent.getValue().addData(buf);
				return;
			    }
			int rep = addPacked();
			if (mPackedSize == 1)
				buf.addInt8(rep);
			else if (mPackedSize == 2)
				buf.addInt16(rep);
			else buf.addInt32(rep);
		}
		
		private int addPacked()
		{
			int rep = 0;
			boolean doShift = false;
			ResourceValue[] fldVals = mFieldValues.values().toArray(new ResourceValue[0]);
			// Fields are folded from last to first, shifting left before each one after the first,
			// so the first field ends up in the lowest bits. For example, fields a (3 bits) and b
			// (5 bits) put a in bits 0-2 and b in bits 3-7.
			for (int idx = mFieldPack.length - 1; idx >= 0; idx--)
			    {
				ResourceValue fld = fldVals[idx];
				int pack = mFieldPack[idx];
				// Each field value is masked to its declared width, so bits above the width are
				// dropped silently. Int, string and file fields contribute 0.
				int mask = (1 << pack) - 1;
				long val = 0;
				if (fld.isEnum() || fld.isNum()) {val = fld.toLong();}
				else if (fld.isStruct()) {val = ((Struct)fld).addPacked();}
				else if (fld.isArray()) {val = ((Array)fld).addPacked(pack / fld.length());}
				if (doShift) rep <<= pack;
				rep |= (mask & val);
				doShift = true;
			    }
			return rep;
		}

		public ResourceValue copyFrom(ResourceValue src)
		{
			for (Map.Entry<String, ResourceValue> ent : mFieldValues.entrySet())
				ent.getValue().copyFrom(src.select(ent.getKey()));
			return this;
		}

		public String[] fieldNames()
		{
			return mFieldValues.keySet().toArray(new String[0]);
		}

		@Override
		protected void init()
		{
			// A struct built from the schema's field map keeps that map's order. On reset, put
			// replaces each field value under its existing key, so the order is kept.
			for (Map.Entry<String, String> ent : schema()
					.getFields(typeof()).entrySet())
				mFieldValues.put(ent.getKey(), create(ent.getValue(), schema()));
			// A nonzero mPackedSize means the whole struct travels as one 1-, 2- or 4-byte
			// integer. Zero means the fields are written one after another.
			mPackedSize = (schema().getStructPack(typeof()) > 0) ? schema()
					.getStructSize(typeof()) : 0;
			if (mPackedSize > 0) mFieldPack = schema().getFieldPack(typeof());
		}
		
		public void scanData(IDataBuffer buf, int maxSize)
		{
			if (mPackedSize == 0)
			    {
				for (Map.Entry<String, ResourceValue> ent : mFieldValues.entrySet())
					ent.getValue().scanData(buf, maxSize);
				return;
			    }
			// The packed word is read unsigned and then narrowed to int. Each field is masked as
			// it is extracted.
			int rep = (int) ((mPackedSize == 1) ? buf.scanUns8()
					: (mPackedSize == 2) ? buf.scanUns16()
							: buf.scanUns32());
			scanPacked(rep);
		}

		private void scanPacked(int rep)
		{
			int idx = 0;
			// This unpacks in field order, taking the low bits first, which mirrors the layout
			// built by addPacked.
			for (ResourceValue fld : mFieldValues.values())
			    {
				int pack = mFieldPack[idx++];
				int mask = (1 << pack) - 1;
				long val = rep & mask;
				rep >>= pack;
				if (fld.isEnum()) fld.assignEnum(val);
				else if (fld.isNum()) fld.assignNum(val);
				else if (fld.isStruct()) ((Struct)fld).scanPacked((int)val);
				else if (fld.isArray()) ((Array)fld).scanPacked((int)val, pack / fld.length());
			    }
		}

		public ResourceValue select(String fieldName)
		{
			ResourceValue val = mFieldValues.get(fieldName);
			if (val == null) fail("no such field: " + fieldName);
			return val;
		}
		
		@Override
		public String toString()
		{
			String result = "{";
			boolean first = true;
			for (Map.Entry<String, ResourceValue> ent : mFieldValues.entrySet())
			    {
				// The output has the form {a:1,b:"x"}, with nested values formatted by their own
				// toString.
				if (!first) result += ","; else first = false;
				result += ent.getKey() + ":" + ent.getValue().toString();
			    }
			result += "}";
			return result;
		}
	}
	
    /**
     * The class of array types.
     *
     */
	private static class Array extends ResourceValue
	{
		private ResourceValue[] mValues;
		
		public void addData(IDataBuffer buf)
		{
			for (ResourceValue val : mValues) val.addData(buf);
		}
		
		// For use when array is contained in a packed struct
		private int addPacked(int pack)
		{
			int rep = 0;
			boolean doShift = false;
			for (int i = mValues.length - 1; i >= 0; i--)
			    {
				ResourceValue elem = mValues[i];
				int mask = (1 << pack) - 1;
				long val = 0;
				if (elem.isEnum() || elem.isNum()) {val = elem.toLong();}
				else if (elem.isStruct()) {val = ((Struct)elem).addPacked();}
				if (doShift) rep <<= pack;
				rep |= (mask & val);
				doShift = true;
			    }
			return rep;
		}
		
		public ResourceValue copyFrom(ResourceValue src)
		{
			for (int i = 0; i < mValues.length; i++)
				mValues[i].copyFrom(src.index(i));
			return this;
		}
		
		public ResourceValue index(int index)
		{
			if (index < 0 || index >= mValues.length) fail("index out of range");
			return mValues[index];
		}
		
		protected void init()
		{
			int sep = typeof().indexOf(':');
			// Array types have the form "A<dim>:<base>". For example, "A4:u1" yields 4 independent
			// u1 values.
			int dim = Integer.parseInt(typeof().substring(1,sep));
			String baseT = typeof().substring(sep+1);
			mValues = new ResourceValue[dim];
			for (int i = 0; i < mValues.length; i++)
				mValues[i] = create(baseT, schema());
		}

		public int length()
		{
			return mValues.length;
		}
		
		public void scanData(IDataBuffer buf, int maxSize)
		{
			for (ResourceValue val : mValues) val.scanData(buf, maxSize);
		}
		
		private void scanPacked(int rep, int pack)
		{
			int mask = (1 << pack) - 1;
			for (ResourceValue elem : mValues)
			    {
				long val = rep & mask;
				rep >>= pack;
				if (elem.isEnum()) elem.assignEnum(val);
				else if (elem.isNum()) elem.assignNum(val);
				else if (elem.isStruct()) ((Struct)elem).scanPacked((int)val);
			    }
		}
		
		public String toString()
		{
			String result = "";
			boolean first = true;
			for (int i = 0; i < mValues.length; i++)
			    {
				// The output has the form [0]=1 [1]=2.
				if (!first) result += " "; else first = false;
				result += "[" + i + "]=" + mValues[i].toString();
			    }
			return result;
		}
	}

    /**
     * The class of null types.
     * This class supports the "void" type
     *
     */
	private static class Void extends ResourceValue
	{
		public void addData(IDataBuffer buf)
		{
		}
		
		public ResourceValue copyFrom(ResourceValue src)
		{
			return this;
		}

		@Override
		protected void init()
		{
		}
		
		public void scanData(IDataBuffer buf, int maxSize)
		{
		}
		
		@Override
		public String toString()
		{
			return "<void>";
		}
	}
	
	/**
	 * Return a resource value representing an unnamed value with a given type.
	 *
	 * @param type		the desired type
	 * @param schema	the schema the type is related to, for any required search
	 * @return			the new ResourceValue object
	 */
	public static ResourceValue create(String type, ResourceSchema schema)
	{
		return create(null, type, schema);
	}
	
	/**
	 * Return a resource value with a given name and type
	 *
	 * @param name		the name (or null)
	 * @param type		the desired type
	 * @param schema	the schema the type is related to, for any required search
	 * @return			the new ResourceValue object
	 */
	static ResourceValue create(String name, String type, ResourceSchema schema)
	{
		ResourceValue val = null;
		// The type's first character selects the class. Any lowercase code is a standard integer
		// such as "u2" or "i4", except those starting with 'v', which are void.
		if (Character.isLowerCase(type.charAt(0))) val = type.startsWith("v") ? new Void() : new Int();
		else if (type.startsWith("N")) val = new Num(); 
		else if (type.startsWith("E")) val = new Enum(); 
		else if (type.startsWith("S")) val = new Struct();
		else if (type.startsWith("A")) val = new Array();
		else if (type.startsWith("C")) val = new EmString();
		else if (type.startsWith("B")) val = new EmFile();
		else schema.getErrorReporter().reportError("ResourceValue: unknown type %s ",type); 
		// Name, type and schema must be set before init, because every init reads typeof() and
		// schema().
		val.mName = name;
		val.mType = type;
		val.mSchema = schema;
		val.init();
		return val;
	}
	
	final void fail(String str)
	{
		// Every default implementation still returns a value after calling this, so callers
		// continue if reportError returns.
		schema().getErrorReporter().reportError("ResourceValue: %s",str);
	}
	
	/**
	 * Append to a DataBuffer to represent the content of this ResourceValue.
	 *
	 * @param buf	the buffer to write into
	 */
	public abstract void addData(IDataBuffer buf);
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignNum(double v)
	{
		fail("number type expected");
		return this;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignNum(String v)
	{
		fail("number type expected");
		return this;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignNum(long v)
	{
		fail("Number type expected");
		return this;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignEnum(String v)
	{
		fail("enum type expected");
		return this;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignEnum(long v)
	{
		fail("Enum type expected");
		return this;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignInt(long v)
	{
		fail("int type expected");
		return this;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignInt(String v)
	{
		fail("int type expected");
		return this;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @param v	(ignored)
	 * @return	this
	 */
	public ResourceValue assignString(String v)
	{
		fail("string type expected");
		return this;
	}
	
	/**
	 * A default binding of a file to an inapplicable value.
	 *
	 * @param f	(ignored)
	 */
	public void bindFile(File f)
	{
		fail("file type expected");
	}
	
	/**
	 * Set the value of this ResourceValue from another one.
	 *
	 * @param src	the source ResourceValue
	 * @return		this ResourceValue
	 */
	public abstract ResourceValue copyFrom(ResourceValue src);
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	0
	 */
	public double numMax()
	{
		fail("number type expected");
		return 0;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	0
	 */
	public double numMin()
	{
		fail("number type expected");
		return 0;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	0
	 */
	public long numMaxOrdinal()
	{
		fail("number type expected");
		return 0;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	0
	 */
	public double numStep()
	{
		fail("number type expected");
		return 0;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	null
	 */
	public String[] enumValues()
	{
		fail("enum type expected");
		return null;
	}

	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	null
	 */
	public String[] fieldNames()
	{
		fail("struct type expected");
		return null;
	}

	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	null
	 */
	public ResourceValue index(int index)
	{
		fail("array type expected");
		return null;
	}
	
	/**
	 * Initialize the value. This can be called back to reset a ResourceValue to its defaults.
	 */
    protected abstract void init();
    

    /**
	 * A default setting of an inapplicable value.
	 *
	 * @return	0
	 */
	public int stringMaxLength()
	{
		fail("string type expected");
		return 0;
	}
	
	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	0
	 */
	public long intMax()
	{
		fail("int type expected");
		return 0;
	}

	/**
	 * A default setting of an inapplicable value.
	 *
	 * @return	0
	 */
	public long intMin()
	{
		fail("int type expected");
		return 0;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents an array.
	 *
	 * @return	true for an array/else false
	 */
	public final boolean isArray()
	{
    	return this instanceof Array;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents a file.
	 *
	 * @return	true for an file/else false
	 */
	public final boolean isFile()
	{
    	return this instanceof EmFile;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents a numeric type.
	 *
	 * @return	true for a Num/else false
	 */
	public final boolean isNum()
	{
    	return this instanceof Num;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents an enumerated type.
	 *
	 * @return	true for an enum/else false
	 */
	public final boolean isEnum()
	{
    	return this instanceof Enum;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents a basic integer type.
	 *
	 * @return	true for an Int/else false
	 */
	public final boolean isInt()
	{
    	return this instanceof Int;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents a string type.
	 *
	 * @return	true for a string value/else false
	 */
	public final boolean isString()
	{
    	return this instanceof EmString;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents an unstructured scalar type
	 * 
	 * @return	true for a number, enum, integer or string value/else false
	 */
	public final boolean isScalar()
	{
		return isNum() || isEnum() || isInt() || isString();
	}
	
	/**
	 * Return true if and only if this ResourceValue represents a struct type.
	 *
	 * @return	true for a struct/else false
	 */
	public final boolean isStruct()
	{
    	return this instanceof Struct;
	}
	
	/**
	 * Return true if and only if this ResourceValue represents a void type.
	 *
	 * @return	true for a void value/else false
	 */
	public final boolean isVoid()
	{
    	return this instanceof Void;
	}
	
	/**
	 * Return the length (number of elements), if this represents a string or an array.
	 *
	 * @return	the number of elements
	 */
	public int length()
	{
		fail("array type expected");
		return 0;
	}
	
	/**
	 * Re-initialize this ResourceValue to its default value.
	 *
     */
	public final void reset()
	{
		// This re-runs the type's init, which restores its default: the minimum for numbers, the
		// first name for enums, 0 for integers and an empty string for strings.
		init();
	}
	
	/**
	 * Return value = the value corresponding to a struct field.
	 *
	 * @return	the ResourceValue corresponding to the struct field named in fieldName
	 */
	public ResourceValue select(String fieldName)
	{
		fail("struct type expected");
		return null;
	}
	
	
	/**
	 * Return the value of this number type as a double.
	 *
	 * @return	the double value
	 */
	public double toDouble()
	{
		fail("number type expected");
		return 0;
	}
	
	/**
	 * Return the value of this integer type as an int.
	 *
	 * @return	the int value
	 */
	public int toInt()
	{
		fail("int type expected");
		return 0;
	}
	
	/**
	 * Return the value of this scalar type as a long.
	 *
	 * @return	the long value
	 */
	public long toLong()
	{
		fail("scalar type expected");
		return 0;
	}
	
	/**
	 * Read the content of this ResourceValue from a DataBuffer.
	 *
	 * @param buf		the buffer to read from
	 * @param maxSize	the size of the data
	 */
	public abstract void scanData(IDataBuffer buf, int maxSize);
	
    /**
     * Return the resource id corresponding to a name reference.
     *
     * @return	the resource id
     */
    public final int resourceId()
    {
    	return mSchema.getResourceId(mName);
    }
    
    /**
	 * Return the schema in which this ResourceValue was created.
	 *
	 * @return	the schema
	 */
	public final ResourceSchema schema()
	{
		return mSchema;
	}
	
	/**
	 * Return the size in bytes of this resource.
	 *
	 * @return	the size
	 */
	public int sizeof()
	{
		// The size is looked up by resource name, so a value created without a name passes null to
		// the schema.
		return mSchema.getResourceSize(mName);
	}
	
	/**
	 * Return the type of this ResourceValue.
	 *
	 * @return	the type
	 */
	final String typeof()
	{
		return mType;
	}
	
	/**
	 * Return the name of this ResourceValue.
	 *
	 * @return	the name
	 */
	public final String name()
	{
		return mName;
	}
	
    /**
	 * Return true if end of file.
	 *
	 * @return true if at end of file
	 */
	public boolean fileEof()
	{
		fail("file type expected");
		return false;
	}
	
    /**
	 * Prepare to read through a file.
	 *
	 */
	public void fileFetch()
	{
		fail("file type expected");
	}
	
    /**
	 * Read the next bytes of a file.
	 *
	 */
	public void fileNext()
	{
		fail("file type expected");
	}
	
    /**
	 * Prepare to store into a file.
	 *
	 */
	public void fileStore()
	{
		fail("file type expected");
	}
}
