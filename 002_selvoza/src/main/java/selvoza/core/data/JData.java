/*
 * Keeps a string-keyed map of primitive, character and string values in memory and writes it to
 * one binary file, by default app_data.dat in a per-user application folder. load reads the file
 * into the map, or starts an empty map when the file is missing or cannot be decoded. The save,
 * load(key), remove and clear methods then work on that map, and save() or saveAndClose writes it
 * back through the parent PApplet's saveStream. Every map operation except contains and isEmpty
 * goes through checkLoaded, so load must come first, and close drops the map again. The flash
 * methods wrap one load, one change or read, and one close in a single call, while the nested map
 * encodes itself as a header, the entries and a trailing checksum.
 */
package selvoza.core.data;

import static processing.core.PApplet.concat;
import static processing.core.PApplet.subset;

import selvoza.annotation.SelvozaClass;
import selvoza.compiler.JCaller;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.exception.SelvozaException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import processing.core.PApplet;

@SelvozaClass
public class JData {

	private static final String DEFAULT_NAME = "app_data.dat";

	private final String fileName;
	/**
	 * Starts true, so an object that was never changed closes without a warning; save(key, value)
	 * sets it false and a successful disk write sets it true again.
	 */
	private boolean saved = true;

	private final String applicationName;
	/**
	 * Null until load and again after close; checkLoaded tests this field to reject map access.
	 */
	private JDataHashMap dataMap;
	private PApplet parent;

	public JData(){ this(Selvoza.getParent()); }
	public JData(PApplet parent){
		this(parent, DEFAULT_NAME);
	}
	public JData(PApplet parent, String fileName){
		if(parent == null) Selvoza.exception("Null PApplet parent");
		this.parent = parent;
		// The folder under the app data directory is the sketch title with a dot in front.
		this.applicationName = "." + Selvoza.getTitle();
		// On Android the name is kept as given; elsewhere a name containing a path separator is
		// used as is and a bare name goes into getAppDataFolder, e.g. "scores.dat" becomes
		// <AppData>\.<title>\scores.dat on Windows.
		this.fileName = Selvoza.isAndroid() ? fileName : fileName.contains(File.separator) ? fileName : getAppDataFolder().getAbsolutePath() + File.separator + fileName;
	}

	public final File getAppDataFolder(){ return getAppDataFolder(applicationName); }

	/**
	 * Builds the path only and does not create the folder: Windows uses the AppData environment
	 * variable, every other system the user home plus /Library/Application Support, and appName is
	 * appended to either.
	 */
	public final static File getAppDataFolder(String appName){
		String workingDirectory; 
		String OS = System.getProperty("os.name").toUpperCase();
		if (OS.contains("WIN")) {
			workingDirectory = System.getenv("AppData");
		}
		else{
			workingDirectory = System.getProperty("user.home");
			workingDirectory += "/Library/Application Support";
		}

		return new File( workingDirectory + File.separator + appName );
	}

	public final void load(){
		// Replaces any map already held, so unsaved changes in it are dropped.
		if(checkFile()) dataMap = serializeDataIn();
		else dataMap = new JDataHashMap();
	}

	public final void save(){ saveOnDisk(); }	

	public final void close(){ 
		// Unsaved changes are only warned about, not written; after this every call guarded by
		// checkLoaded fails until load is called again.
		if(!isSaved()) Selvoza.warning("you have closed JData with some modification not saved");
		dataMap = null; 
	}

	public final void saveAndClose(){ 
		// Writing first means close sees saved as true unless the write failed, so the warning
		// appears only on a failed write.
		saveOnDisk();
		close();
	}


	/**
	 * saved is set before writing, so a change made while writing marks the data unsaved again;
	 * a failed write marks it unsaved.
	 */
	private final synchronized void saveOnDisk(){
		checkLoaded();
		saved = true;
		if(!serializeDataOut(dataMap)) saved = false;
	}

	public final void save(String key, Number value){ saveOnMap(key, value); }	
	public final void save(String key, Character value){ saveOnMap(key, value); }	
	public final void save(String key, String value){ saveOnMap(key, value); }	
	public final void save(String key, Boolean value){ saveOnMap(key, value); }

	public final void save(String key, JVar value){ saveOnMap(key, value); }	

	private final void saveOnMap(String key, Object value){
		checkLoaded();
		saved = false;
		// A null value deletes the key, so the map holds no null values and load(key) falls back
		// to its default for that key.
		if(value != null){
			dataMap.put(key, value);
		} else{
			dataMap.remove(key);
		}
	}

	public final JVar load(String key){
		return load(key, null);
	}

	public final JVar load(String key, Object defaultValue){
		return loadFromMap(key, defaultValue);		
	}

	private final JVar loadFromMap(String key, Object defaultValue){
		checkLoaded();
		Object result = dataMap.get(key);
		// A missing key gives a JVar of defaultValue, which is null when called through load(key).
		if(result == null) return new JVar(defaultValue);
		return new JVar(result);
	}

	public final void flashSave(String key, Number value){
		// Each flash call reads the whole file, changes one entry and rewrites the whole file;
		// because load replaces the map, changes this object had not yet saved are lost.
		load();
		save(key, value);
		saveAndClose();		
	}	

	public final void flashSave(String key, String value){
		load();
		save(key, value);
		saveAndClose();		
	}	

	public final void flashSave(String key, Boolean value){
		load();
		save(key, value);
		saveAndClose();		
	}	

	public final JVar flashLoad(String key){
		return flashLoad(key, null);
	}	

	public final JVar flashLoad(String key, Object defaultValue){
		load();
		JVar res = load(key, defaultValue);
		// Closes without writing, so a flash read leaves the file untouched.
		close();
		return res;
	}	

	public final void remove(String key){
		checkLoaded();
		dataMap.remove(key);
	}

	public final void clear(){
		checkLoaded();
		dataMap.clear();
	}	

	public final boolean isEmpty(){
		// Also true when nothing is loaded, so it cannot tell an empty file from an unloaded
		// object.
		if(dataMap == null || dataMap.isEmpty()) return true;
		return false;
	}

	public final boolean contains(String variable){ return dataMap.containsKey(variable); }

	public final void flashRemove(String key){
		load();
		remove(key);
		saveAndClose();
	}

	public final void flashClear(){
		load();
		clear();
		saveAndClose();
	}

	public final boolean isLoaded(){ return dataMap != null; }
	public final boolean isSaved(){ return saved; }

	private final void checkLoaded(){
		if(dataMap == null) Selvoza.exception("You have no data loaded, call load() first on you JData object");
	}

	private boolean serializeDataOut(JDataHashMap map){
		try{
			// The whole map is encoded into one array before saveStream, so the file is written in
			// a single call, which tells whether it succeeded.
			byte [] data = dataMap.toBytes();
			// saveStream's boolean result is returned; an exception is printed and reported as
			// false.
			return getParent().saveStream(fileName, new ByteArrayInputStream(data));
		}catch(Exception e){
			e.printStackTrace();
		}		
		return false;
	}
	
	private JDataHashMap serializeDataIn(){
		try{
			byte [] data = getParent().loadBytes(fileName);		
			// fromBytes throws on a wrong id, version or checksum, and the catch below turns that
			// into an empty map, which the next save writes over the file.
			return JDataHashMap.fromBytes(data);
		}catch(Exception e){
			e.printStackTrace();
		}
		return new JDataHashMap();				
	}	

	public final PApplet getParent(){ return parent; }

	private final boolean checkFile(){
		if(Selvoza.isAndroid()){
			// The file is looked up through the sketch's context with getContext and
			// getFileStreamPath, both called by name through JCaller; a null result counts as
			// missing.
			File file = (File) JCaller.call(JCaller.call(getParent(), "getContext"), "getFileStreamPath", fileName);
			if(file != null && file.exists()){ return true; }
			else return false;
		}
		else{
			return (new File(fileName)).exists(); 
		}
	}

	/**
	 * Integers are big-endian, the ByteBuffer default. The file is a 4-byte id, a 4-byte version,
	 * a 4-byte entry count, the entries, then a 4-byte bytesHashCode of everything before it.
	 */
	private static class JDataHashMap extends HashMap<String, Object>{

		private static final long serialVersionUID = -4217918906457626067L;

		private static final int JDATA_ID = 495839285;
		private static final int VERSION_CODE = 0x00000002;

		/**
		 * One of these tags is written before each value; getType and serialize test the same
		 * classes in the same order and fromBytes switches on the tags, so all three must change
		 * together.
		 */
		private static final byte NULL = 0, BOOLEAN = 1, BYTE = 2, CHAR = 3, SHORT = 4,
							INT = 5, LONG = 6, FLOAT = 7, DOUBLE = 8,  STRING = 9;

		/**
		 * BOOLEAN_SIZE to INTEGER_SIZE are the byte widths fromBytes reads for those types.
		 */
		private static final byte NULL_SIZE = 0, BOOLEAN_SIZE = 1, BYTE_SIZE = 1, 
				CHAR_SIZE = 2, SHORT_SIZE = 2, INTEGER_SIZE = 4, LONG_SIZE = 5, FLOAT_SIZE = 6, DOUBLE_SIZE = 7, STRING_SIZE = 8;

		private static final boolean deserializeBoolean(byte [] bytes){
			// Any nonzero byte reads as true.
			return bytes[0] != 0;
		}

		private static final byte deserializeByte(byte [] bytes){
			return bytes[0];
		}

		private static final char deserializeChar(byte [] bytes){
			return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getChar();
		}

		private static final short deserializeShort(byte [] bytes){
			return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();
		}

		private static final int deserializeInt(byte [] bytes){
			return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
		}

		private static final long deserializeLong(byte [] bytes){ 
			return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getLong();
		}

		private static final float deserializeFloat(byte [] bytes){ 
			return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getFloat();
		}

		private static final double deserializeDouble(byte [] bytes){
			return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getDouble();
		}

		private static final String deserializeString(byte [] bytes){
			return new String(bytes);
		}

		private static final byte[] serializeBoolean(boolean value){
			return new byte[]{ value ? (byte)1 : (byte)0 };
		}
		
		private static final byte[] serializeByte(byte value){
			return new byte[]{ value };
		}
		
		private static final byte[] serializeChar(char value){
			return ByteBuffer.allocate(CHAR_SIZE).putChar(value).array();
		}

		private static final byte[] serializeShort(short value){
			return ByteBuffer.allocate(SHORT_SIZE).putShort(value).array();			
		}
		
		private static final byte[] serializeInt(int value){
			return ByteBuffer.allocate(INTEGER_SIZE).putInt(value).array();
		}
		
		private static final byte[] serializeLong(long value){
			return ByteBuffer.allocate(8).putLong(value).array();
		}
		
		private static final byte[] serializeFloat(float value){
			return ByteBuffer.allocate(4).putFloat(value).array();
		}
		
		private static final byte[] serializeDouble(double value){
			return ByteBuffer.allocate(8).putDouble(value).array();
		}
		
		private static final byte[] serializeString(String value){
			// Both string directions use the platform default charset, so reading needs the same
			// default charset that was in effect when writing.
			return value.getBytes();
		}		

		private static final byte[] serialize(Object value){
			if(value == null){
				return new byte[0];
			}
			else if(value instanceof Boolean){
				return serializeBoolean( (Boolean) value );
			}
			else if(value instanceof Byte){
				return serializeByte( (Byte) value );
			}
			else if(value instanceof Character){
				return serializeChar( (Character) value );
			}
			else if(value instanceof Short){
				return serializeShort( (Short) value );
			}
			else if(value instanceof Integer){
				return serializeInt( (Integer) value );
			}
			else if(value instanceof Long){
				return serializeLong( (Long) value );
			}
			else if(value instanceof Float){
				return serializeFloat( (Float) value );
			}
			else if(value instanceof Double){
				return serializeDouble( (Double) value );
			}
			else {
				return serializeString( value.toString() );
			}
		}
		
		private static final byte getType(Object value){
			if(value == null){
				return NULL;
			}
			else if(value instanceof Boolean){
				return BOOLEAN;
			}
			else if(value instanceof Byte){
				return BYTE;
			}
			else if(value instanceof Character){
				return CHAR;
			}
			else if(value instanceof Short){
				return SHORT;
			}
			else if(value instanceof Integer){
				return INT;
			}
			else if(value instanceof Long){
				return LONG;
			}
			else if(value instanceof Float){
				return FLOAT;
			}
			else if(value instanceof Double){
				return DOUBLE;
			}
			else {
				return STRING;
			}
		}		
		
		/**
		 * This hash is not called.
		 */
		private static int hashCode(String str){
            int hash = 65599;
            int x = 0x0001000B;
            for (int i = 0; i < str.length(); i++) {
				hash = hash * x + str.charAt(i);
			}
            return hash;
		}
		
		/**
		 * Polynomial hash over signed bytes with wrapping int arithmetic; e.g. for {1, 2}:
		 * -275843*31+1 = -8551132, then -8551132*31+2 = -265085090.
		 */
		private static int bytesHashCode(byte [] bytes){
            int x = 31;
            int hashCode = -275843;
	        for (byte b : bytes) hashCode = hashCode * x + b;
	        return hashCode;
		}

		public byte[] toBytes() {
			byte[] data = new byte[0];
			data = concat(data, serializeInt(JDATA_ID));
			data = concat(data, serializeInt(VERSION_CODE));
			// The count comes before the entries so fromBytes knows how many to read.
			data = concat(data, serializeInt(keySet().size()));

			for(String k : keySet()){
				data = concat(data, entryToBytes(k));
			}
			
			// The checksum covers the header and every entry and is appended last, where
			// checkHashCode reads it.
			data = concat(data, serializeInt(bytesHashCode(data)));
			return data;
		}

		public static JDataHashMap fromBytes(byte [] bytes){

			JDataHashMap res = new JDataHashMap();

			// The three checks read fixed positions: the id at offset 0, the version at 4, the
			// checksum in the last 4 bytes.
			if(!isJData(bytes) || !checkVersion(bytes) || !checkHashCode(bytes))
				throw new SelvozaException("Data file not valid!");

			int entryCount = deserializeInt(subset(bytes, 8, INTEGER_SIZE));			
			// Entries start after the 12-byte header; lastEntry is the read offset, and each step
			// advances it by the bytes it consumed.
			int lastEntry = 12;

			for(int i = 0; i < entryCount; i++){
				// An entry that fails is printed and skipped, and the loop goes on from whatever
				// offset it had reached.
				try{
					int keyLen = deserializeInt(subset(bytes, lastEntry, INTEGER_SIZE));
					lastEntry += INTEGER_SIZE;
					
					String key = deserializeString(subset(bytes, lastEntry, keyLen));
					lastEntry += keyLen;
					
					byte type = bytes[lastEntry]; lastEntry++;
					Object value = null;

					// NULL has no case, so it reads as null and consumes no value bytes, matching
					// the empty array serialize writes for it.
					switch(type){
						case BOOLEAN:
							value = deserializeBoolean(subset(bytes, lastEntry, BOOLEAN_SIZE));
							lastEntry += BOOLEAN_SIZE;
							break;
						case BYTE:
							value = deserializeByte(subset(bytes, lastEntry, BYTE_SIZE));
							lastEntry += BYTE_SIZE;
							break;
						case CHAR:
							value = deserializeChar(subset(bytes, lastEntry, CHAR_SIZE));
							lastEntry += CHAR_SIZE;
							break;
						case SHORT:
							value = deserializeShort(subset(bytes, lastEntry, SHORT_SIZE));
							lastEntry += SHORT_SIZE;
							break;
						case INT:
							value = deserializeInt(subset(bytes, lastEntry, INTEGER_SIZE));
							lastEntry += INTEGER_SIZE;
							break;
						case LONG:
							value = deserializeLong(subset(bytes, lastEntry, 8));
							lastEntry += 8;
							break;
						case FLOAT:
							value = deserializeFloat(subset(bytes, lastEntry, 4));
							lastEntry += 4;
							break;
						case DOUBLE:
							value = deserializeDouble(subset(bytes, lastEntry, 8));
							lastEntry += 8;
							break;
						case STRING:
							// Only strings carry a 4-byte length before their bytes.
							int strSize = deserializeInt(subset(bytes, lastEntry, INTEGER_SIZE));
							lastEntry += INTEGER_SIZE;
							value = deserializeString(subset(bytes, lastEntry, strSize));
							lastEntry += strSize;
							break;
					}

					res.put(key, value);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return res;
		}

		private static boolean isJData(byte [] data){ 
			int code = deserializeInt(subset(data, 0, INTEGER_SIZE));
			return code == JDATA_ID; 
		}

		private static boolean checkVersion(byte [] data){ 
			int version = deserializeInt(subset(data, 4, INTEGER_SIZE));
			return version == VERSION_CODE; 
		}		

		private static boolean checkHashCode(byte [] bytes){ 
			int hashCode = deserializeInt(subset(bytes, bytes.length - INTEGER_SIZE, INTEGER_SIZE));
			return hashCode == bytesHashCode(subset(bytes, 0, bytes.length - INTEGER_SIZE));	
		}
		
		/**
		 * For key "ab" holding Integer 7 the entry is 00 00 00 02, 'a' 'b', tag 05, 00 00 00 07,
		 * eleven bytes; a String "hi" instead gives tag 09, then 00 00 00 02 and 'h' 'i'.
		 */
		private byte[] entryToBytes(String key){
			// lengths are byte counts, as read back by fromBytes
			byte [] keyLength = serializeInt( serializeString(key).length );
			byte [] keyBytes = concat( keyLength, serializeString(key) );
			byte [] dataType = new byte[]{ getType( get(key) ) };
			byte [] dataLength = dataType[0] == STRING ? serializeInt( serializeString(get(key).toString()).length ) : null;
			byte [] dataBytes = serialize(get(key));
			// The string length goes between the tag and the value bytes, where fromBytes reads
			// it.
			if(dataLength != null) dataType = concat(dataType, dataLength);
			dataBytes = concat(dataType, dataBytes);
			return concat(keyBytes, dataBytes);
		}
		
	}

}
