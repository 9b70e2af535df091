/*
 * Encodes sets of integer offsets as run-length data, then decodes that data into ranges and SQL
 * filters. The data is a width byte followed by big-endian integers of that width. The integers
 * alternate between a run to include and a gap to skip, starting at offset 0. parse keeps the raw
 * bytes for toBlob and turns the include runs into Range objects for getSQLCondition.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.utilities.QLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ParsedRLE {
    
    private static final String TAG = "ParsedRLE";
    
    /**
     * Half-open span [mStart, mStart + mLen) of included offsets.
     */
    private static class Range {
        int mStart;
        int mLen;
        
        Range(int start, int len) {
            mStart = start;
            mLen = len;
        }
    }
    private ArrayList<Range> list = new ArrayList<Range>();
    
    /**
     * Width byte alone, which parse decodes to no ranges.
     */
    private byte[] byteArray = {4};

    private ParsedRLE(){}
    
    /**
     * Example: {3,4,5,8} writes 0, 3, 3, 2, 1 after the width byte, giving ranges [3,6) and [8,9).
     */
    public static ParsedRLE fromIntArray(int[] array) throws IOException {
        if (array != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            dos.write(new byte[]{4});
            int res = 0;
            
            // A first value above 0 needs a leading empty include run so the gap up to it falls in
            // a skip slot; its Range(0, 0) gives a clause matching nothing.
            if (array[0] != 0) {
                dos.writeInt(0);
                dos.writeInt(array[0]);
            } 
            
            for (int i = 1; i < array.length; i++) {
                // res counts the values beyond the first that extend the current consecutive run.
                if (array[i] == array[i - 1] + 1) {
                    res++;
                    continue;
                }
                dos.writeInt(res + 1);
                dos.writeInt(array[i] - array[i - 1] - 1);
                res = 0;
            }
            
            // The loop only writes a run when a later value breaks it, so the final run is closed
            // here.
            dos.writeInt(res + 1);
            return parse(baos.toByteArray());
        } else {
            return getEmpty();
        }
    }
    
    /**
     * This method creates one RLE for the file with given size 
     * 
     * @param fileSize of the file
     * @return parsed RLE (with single sequence)
     * @throws IOException if writing to the buffer fails
     */
    public static ParsedRLE fromOffsets(int fileSize) throws IOException {
        QLog.v(TAG, "fileSize: " + fileSize);
        
        // Sizes of zero or less give no ranges and a null SQL condition.
        if (fileSize > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            dos.write(new byte[]{4}); // 4 is data buf size (int)
            dos.writeInt(fileSize);
            
            return parse(baos.toByteArray());
        } else {
            return getEmpty();
        }
    }
    
    public static ParsedRLE parse(byte[] arr) {
        ParsedRLE list = getEmpty();
        list.byteArray = arr;
        
        if (arr == null || arr.length <= 1) {
            return list;
        }
        
        boolean write = true;
        int off = 0;
        // Each integer after the width byte uses arr[0] bytes, read big-endian to match
        // DataOutputStream.writeInt.
        int num = arr[0];
        for (int i = 1; i < arr.length;) {
            int qInt = 0;
            for (int j = 0; j < num; j++) {
                qInt = (qInt << 8) + (arr[i + j] & 0xFF);
            }
            // Only the 1st, 3rd, 5th and later odd-placed integers become ranges; the others just
            // move the offset past a gap.
            if (write) {
                list.list.add(new Range(off, qInt));
            }
            i += num;
            off += qInt;
            write = !write;
        }
        return list;
    }
    
    public static ParsedRLE getEmpty() {
        return new ParsedRLE();
    }
    
    public String getSQLCondition(String fieldName) {
        StringBuffer sqlCondition = new StringBuffer();
        for (Range r : list) {
            // add OR operator
            if (sqlCondition.length() > 0)
                sqlCondition.append(" OR ");
            
            // append OR-clause
            sqlCondition.append('(');
            sqlCondition.append(fieldName);
            sqlCondition.append(" >= ");
            sqlCondition.append(Integer.toString(r.mStart));
            sqlCondition.append(" AND ");
            sqlCondition.append(fieldName);
            sqlCondition.append(" < ");
            sqlCondition.append(Integer.toString(r.mStart + r.mLen));
            sqlCondition.append(')');
        }
        
        // No ranges gives null, not an empty string.
        if (sqlCondition.length() == 0) {
            return null;
        }
        
        QLog.v(TAG, "RLE SQL: " + sqlCondition);
        return sqlCondition.toString();
    }
    
    public BlobElement toBlob(int id) {
        return new BlobElement(id, byteArray);
    }
    
}
