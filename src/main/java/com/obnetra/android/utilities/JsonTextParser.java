/*
 * Splits a string holding several JSON objects written one after another into a list of
 * JSONObjects. A brace-counting scan finds where each object ends.
 */
package com.obnetra.android.utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTextParser
{
    private static final String DEFAULT_TAG = "JsonParser";
    private final String TAG;
    
    public JsonTextParser(String tag)
    {
        if (tag == null)
            TAG = DEFAULT_TAG;
        else
            TAG = tag;
    }
    
    public JsonTextParser()
    {
        this(null);
    }
    
    /**
     * Starts at the first '{' at or after pos with a balance of 1 and walks forward. It returns
     * the index where the balance reaches 0, or -1 when no '{' exists; for example, "{a{b}}"
     * returns 5. Braces inside string values are counted too.
     */
    int find_closing_braket(String s, int pos)
    {
        int balance = 1;
        int end_pos = s.length();
        int i = s.indexOf('{', pos);
        
        while ((i >= 0) && (i < end_pos))
        {
            // The pre-increment skips the brace already counted. If the text ends before the
            // balance reaches 0, charAt throws, and the outer catch in parse logs it and returns
            // the objects found so far.
            switch (s.charAt(++i))
            {
                case '{':
                    balance++;
                    break;
                case '}':
                    balance--;
                    break;
            }
            if (balance == 0)
            {
                break;
            }
        }
        return i;
    }
    
    public List<JSONObject> parse(String str)
    {
        QLog.d(TAG, "Parse json: " + str);
        List<JSONObject> objects = new ArrayList<JSONObject>();
        int pos = 0;
        try
        {
            while (true)
            {
                int last_pos = find_closing_braket(str, pos);
                if (last_pos < 0)
                    break;
                try
                {
                    // The slice begins at pos, not at the brace, so any text between objects
                    // becomes part of the next slice. The first slice that fails to parse ends the
                    // loop, and earlier objects are kept.
                    JSONObject object = new JSONObject(str.substring(pos, last_pos + 1));
                    objects.add(object);
                    pos = last_pos + 1;
                }
                catch (JSONException e)
                {
                    QLog.w(TAG, "NOTIFICATION invalid json", e);
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            QLog.w(TAG, "JSON parser error" + t.getMessage());
        }
        return objects;
    }
    
}
