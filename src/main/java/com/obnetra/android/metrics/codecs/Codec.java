package com.obnetra.android.metrics.codecs;

import com.obnetra.android.metrics.util.BiLogger;
import com.obnetra.android.metrics.util.BiUtil;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.logging.QLogger;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * A representation of a single codec
 * 
 * Specifically:
 * - The codec itself (as an integer)
 * - The implementation (software/hardware/platform)
 * - Whether it's an encoder or decoder
 */
public class Codec {
    
	private static final QLogger log = new BiLogger(Codec.class.getSimpleName());
    /**
     * The type ID of the codec
     */
    private int codecType;
    
    /**
     * The subtype of the codec
     */
    private int codecSubtype;
    
    /**
     * Whether this is an encoder (if FALSE, it's a decoder)
     */
    private boolean isEncoder;
    
    /**
     * Convenience constant for DECODERS
     */
    public static final boolean DECODER = false;
    
    /**
     * Convenience constant for ENCODERS
     */
    public static final boolean ENCODER = true;
    
    /**
     * An interface to wrap codec types
     */
    public interface Type {
        
        // codec types
        public static final int MPEG4 = 0;
        public static final int H263 = 1;
        public static final int H264 = 2;
        
        // codec subtype
        public static final int PLATFORM = 0;
        public static final int HARDWARE = 1;
        public static final int SOFTWARE = 2;
    }


    /**
     * An "enum" which represents the different types of valid codecs
     */
    private static HashMap<Integer, String> intToType = CollectionUtils.newMap();
    /**
     * Filled only by the static block below, which derives it from intToType, so the two maps stay
     * exact inverses while names are unique.
     */
    private static HashMap<String, Integer> typeToInt;
    
    /**
     * An "enum" which represents the different types of codec subtypes
     */
    private static HashMap<Integer, String> intToSubtype = CollectionUtils.newMap();
    private static HashMap<String, Integer> subtypeToInt;
    
    /**
     * A set of the known codec IDs
     */
    private static HashSet<Integer> knownCodecIds;
    
    /**
     * A set of the known codec names
     */
    private static HashSet<String> knownCodecNames;
    
    /**
     * A set of the known subtype IDs
     */
    private static HashSet<Integer> knownSubtypeIds;
    
    /**
     * A set of the known subtypes
     */
    private static HashSet<String> knownSubtypes;
    
    /*****************************************************************
     * 
     * Enum mappings
     *  
     *****************************************************************/
    static {
        // populate "enums"
        intToType.put(Type.MPEG4, "mpeg4");
        intToType.put(Type.H263, "h263");
        intToType.put(Type.H264, "h264");
        
        // set up reverse mapping
        typeToInt = CollectionUtils.newMap();
        // Reverse lookup is built after all forward entries exist; a codec type added after this
        // loop would have no name-to-ID entry.
        for (int i : intToType.keySet()) {
            typeToInt.put(intToType.get(i), i);
        }
        
        // populate subtypes
        intToSubtype.put(Type.PLATFORM, "pl");
        intToSubtype.put(Type.HARDWARE, "hw");
        intToSubtype.put(Type.SOFTWARE, "sw");
        
        // set up subtype reverse mapping
        subtypeToInt = CollectionUtils.newMap();
        for (int i : intToSubtype.keySet()) {
            subtypeToInt.put(intToSubtype.get(i), i);
        }
        
        // same for the set of codec IDs
        knownCodecIds = CollectionUtils.newSet();
        // The known-ID set is copied from the map keys, so it only tracks types registered above.
        knownCodecIds.addAll(intToType.keySet());
        
        // set for names
        knownCodecNames = CollectionUtils.newSet();
        knownCodecNames.addAll(typeToInt.keySet());
        
        // likewise for subtypes
        knownSubtypeIds = CollectionUtils.newSet();
        knownSubtypeIds.addAll(intToSubtype.keySet());
        
        knownSubtypes = CollectionUtils.newSet();
        knownSubtypes.addAll(subtypeToInt.keySet());
    }
    
    /**
     * Creates a new codec type
     * 
     * @param type used by the Encoding/Decoding classes to determine the codec type
     * @param subtype used by Android to determine the exact implementation of the codec
     * @param isEnc TRUE if it's an encoder
     */
    public Codec(int type, int subtype, boolean isEnc) {
        // Only the type is checked, and only with assertions enabled; an unknown subtype makes
        // toString print "null" in the last position.
        assert knownCodecIds.contains(type);
        this.codecType = type;
        this.codecSubtype = subtype;
        this.isEncoder = isEnc;
    }
    
    /**
     * Returns this codec as a string in the form type/enc-or-dec/subtype,
     * e.g. "h264/enc/hw".
     */
    @Override
    public String toString() {
        // Each part must match the names in the maps exactly, because fromString parses this same
        // "type/enc-or-dec/subtype" text.
        return intToType.get(codecType) + "/" + 
               (isEncoder ? "enc" : "dec") + "/" +
               intToSubtype.get(codecSubtype);
    }
    
    /**
     * Returns a new Codec based on the passed in string, as produced by toString.
     */
    public static Codec fromString(String str) {
        // A string that is not exactly three parts throws ArrayIndexOutOfBoundsException when
        // assertions are off, not a clean error.
        String[] parsed = str.split("/");
        assert(parsed.length == 3);
        String codec = parsed[0];
        String enc = parsed[1];
        String subtype = parsed[2];
        
        assert knownCodecNames.contains(codec);
        assert enc.equals("enc") || enc.equals("dec");
        assert knownSubtypes.contains(subtype);
        // An unknown name gives a null Integer here, and unboxing it throws NullPointerException.
        return new Codec(typeToInt.get(codec), 
                         subtypeToInt.get(subtype), 
                         "enc".equals(enc));
    }
    /**
     * Generates a JSONObject needed to represent this codec.  This is equivalent
     * to the JSON String which is generated by toJSONString
     * 
     * It should be in the following format:
     * <pre>{"terminal_id": ..., "codec_id": %d, "codec_name": %s, "is_encoder": %b}</pre>
     * 
     * @see toJSONString
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject obj = new JSONObject();
        
        obj.put("terminal_id", BiUtil.getTerminalId());
        log.v("The terminal ID is " + BiUtil.getTerminalId());
        // Only the numeric type is sent as codec_id; subtype and direction appear only inside
        // codec_name.
        obj.put("codec_id", codecType);
        obj.put("codec_name", this.toString());
        obj.put("is_encoder", isEncoder);
        
        return obj;
    }
    
    /**
     * Generates the JSON string needed to represent this codec.
     * 
     * It should be in the following format:
     * <pre>{"terminal_id": ..., "codec_id": %d, "codec_name": %s, "is_encoder": %b}</pre>
     * 
     * @see toJSONObject
     */
    public String toJSONString() {
        String str;
        // On any failure this returns "{}" rather than throwing, so callers cannot tell a failed
        // codec from an empty one.
        try {
            str = toJSONObject().toString();
        } catch (Exception e) {
            log.e("Failed to form JSON string", e);
            str = new JSONObject().toString();
        }
        return str;
    }
    
    public int getType() {
        return codecType;
    }
}
