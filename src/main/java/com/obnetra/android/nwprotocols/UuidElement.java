/*
 * Wraps a java.util.UUID as a protocol element of type ELEMENT_TYPE_BYTE16, built from a UUID, two
 * 64-bit halves, 16 raw bytes or 32 hex digits. write emits a type byte, a two-byte name and the
 * 16 value bytes. toString yields the same hex form that the String constructor parses back.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Represents a UUID element.
 */
public class UuidElement extends Element {
 
	/**
	 * Only the first constructor can leave this null; hashCode and equals accept null, but write
	 * and toString need a value.
	 */
	protected UUID mValue;
	
	public UuidElement(int name, final UUID value) {
		super(Presentation.ELEMENT_TYPE_BYTE16, name);
		mValue = value;
	}
	
	public UuidElement(int name, long mostSignificantBits, long leastSignificantBits) {
		super(Presentation.ELEMENT_TYPE_BYTE16, name);
		mValue = new UUID(mostSignificantBits, leastSignificantBits);
	}

	public UuidElement(int name, byte[] uuidBytes) {
		super(Presentation.ELEMENT_TYPE_BYTE16, name);
		// Bytes 0-7 form the big-endian high half and bytes 8-15 the low half. Fewer than 16 bytes
		// throws ArrayIndexOutOfBoundsException, and extra bytes are ignored. Masking with 0xFFL
		// stops sign extension, so byte -16 adds 240 rather than setting every upper bit.
		long mostSigBits = 
	        (uuidBytes[0] & 0xFFL) << 56 | 
	        (uuidBytes[1] & 0xFFL) << 48 | 
	        (uuidBytes[2] & 0xFFL) << 40 | 
	        (uuidBytes[3] & 0xFFL) << 32 | 
	        (uuidBytes[4] & 0xFFL) << 24 | 
	        (uuidBytes[5] & 0xFFL) << 16 | 
	        (uuidBytes[6] & 0xFFL) << 8 | 
	        (uuidBytes[7] & 0xFFL);

		long leastSigBits = 
	        (uuidBytes[8] & 0xFFL) << 56 | 
	        (uuidBytes[9] & 0xFFL) << 48 | 
	        (uuidBytes[10] & 0xFFL) << 40 | 
	        (uuidBytes[11] & 0xFFL) << 32 | 
	        (uuidBytes[12] & 0xFFL) << 24 | 
	        (uuidBytes[13] & 0xFFL) << 16 | 
	        (uuidBytes[14] & 0xFFL) << 8 | 
	        (uuidBytes[15] & 0xFFL);
		
		mValue = new UUID(mostSigBits, leastSigBits);	
	}
	
	/*
	 * Parses a UUID given as 32 hex digits without dashes.
	 */
	public UuidElement(int name, String uuidString) throws IllegalArgumentException {
		super(Presentation.ELEMENT_TYPE_BYTE16, name);
		
		// UUID strings are 32 characters long.
		if (uuidString.length() != 32) {
			throw new IllegalArgumentException("Invalid UuidElement string: " + uuidString);
		}
		
		try {
			// Each group decodes into a long, so "ffffffff" stays 4294967295 and fills exactly 32
			// bits. A sign or any non-hex character throws NumberFormatException.
			long d0 = Long.decode("0x" + uuidString.substring(0, 8));
			long d1 = Long.decode("0x" + uuidString.substring(8, 16));
			long d2 = Long.decode("0x" + uuidString.substring(16, 24));
			long d3 = Long.decode("0x" + uuidString.substring(24, 32));
	
			long mostSigBits = (d0 << 32) | d1;
			long leastSigBits = (d2 << 32) | d3;
	
			mValue = new UUID(mostSigBits, leastSigBits);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid UidElement string: " + uuidString, e);
		}
	}
	
	public UUID getValue() {
		return mValue;
	}
	
	@Override
	public int getPayloadSize() {
		// 1 type byte, 2 name bytes and two 8-byte longs, matching what write emits.
		return 19;
	}

	@Override
	public void write(DataOutputStream os) throws IOException {
		os.write(getType());
		os.writeShort(getName());
		
		// Writing the bytes of the UUID in big-endian order. 
		os.writeLong(mValue.getMostSignificantBits());
		os.writeLong(mValue.getLeastSignificantBits());
	}
	
	@Override
	public String toString() {  
		// Emits the UUID as 32 zero-padded hex digits without dashes.
		
		long mostSigBits = mValue.getMostSignificantBits();
		long d0 = (mostSigBits >>> 32);
		long d1 =  mostSigBits & 0xFFFFFFFFL;

		long leastSigBits = mValue.getLeastSignificantBits();
		long d2 = (leastSigBits >>> 32);
		long d3 =  leastSigBits & 0xFFFFFFFFL;

		// OR-ing 0x100000000L forces a ninth digit, so substring(1) keeps exactly eight
		// zero-padded digits: 0xAB becomes "1000000ab", then "000000ab". The letters come out
		// lowercase.
		return
	  	Long.toHexString(d0 | 0x100000000L).substring(1) + Long.toHexString(d1 | 0x100000000L).substring(1) +
	  	Long.toHexString(d2 | 0x100000000L).substring(1) + Long.toHexString(d3 | 0x100000000L).substring(1);
	}
	
	@Override
	public int hashCode() {
		// With a value, the hash is 31 + super.hashCode() + the UUID's hash; with null it is just
		// 31.
		final int prime = 31;
	    int result = 0;	
		if (mValue != null) {
			result = super.hashCode() + mValue.hashCode();
		}

	    result = prime + result;
	    return result;
  	  }

  	  @Override
  	  public boolean equals(Object obj) {
  	    if (this == obj)
  	      return true;
  	    if (obj == null)
  	      return false;
  	    if (getClass() != obj.getClass())
  	      return false;
  	    UuidElement other = (UuidElement) obj;
  	    if (mType != other.mType)
  	        return false;
  	    if (mName != other.mName)
  	        return false;
  	    if (mValue != null) {
  	        if (mValue.equals(other.mValue) == false) {
  	          return false;
  	        }
  	    } else if (other.mValue != null) {
  	      return false;
  	    }
  	    return true;
  	  }
  
    public static void main(String[] args) {
        UUID uuid = UUID.randomUUID();
        // Prints a random UUID in dashed form, then in this element's form, which shows the same
        // hex digits without dashes.
        System.out.println("uuid=" + uuid.toString());
        UuidElement value = new UuidElement(1, uuid);
        System.out.println("value=" + value.toString());
    }  
}
