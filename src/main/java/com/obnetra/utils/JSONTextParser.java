/*
 * JSONTextParser extracts successive top-level JSON objects from arbitrary text. parse finds each
 * opening brace, asks find_closing_braket for its matching closing brace, and parses the span
 * between them. Parsing stops at the first span that is not valid JSON.
 */
package com.obnetra.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONTextParser {
	private static final Logger logger = LoggerFactory.getLogger("QikEngineService");
	
	/**
	 * Starts at the first '{' at or after from with depth 1 and scans forward, ignoring braces
	 * inside quoted strings and escaped quotes. It returns -1 if there is no '{'. Example: in
	 * "a{b{}}c" from 0, depth goes 2 at index 3, 1 at 4, 0 at 5, so it returns 5. Without a match,
	 * charAt reaches the end of the text and throws, which parse's outer catch absorbs.
	 */
	int find_closing_braket(String text, int from)
	{
		int deep = 1;
		int size = text.length();
		
		int index = text.indexOf('{', from);
		boolean in_string = false;
		boolean escaped = false;
		
		while(index >= 0 && index < size)
		{
			index++;
			
			// Braces inside JSON strings are skipped.
			char c = text.charAt(index);
			if (in_string)
			{
				if (escaped) escaped = false;
				else if (c == '\\') escaped = true;
				else if (c == '"') in_string = false;
				continue;
			}
			switch(c)
			{
			case '"':
				in_string = true;
				break;
			case '{':
				deep++;
				break;
			case '}':
				deep--;
				break;
			}
			
			if (deep == 0) 
				break;
		}
		
		return index;
	}
	
	/**
	 * find and parse all json messages in text
	 */
	public List<JSONObject> parse(String text)
	{
		logger.debug("Parse json: " + text);
		
		List<JSONObject> json_stack = new ArrayList<JSONObject>();
		
		try{
			int begin = 0;
			int end = 0;
			
			while(true)
			{
				begin = text.indexOf('{', begin);
				if (begin < 0) break;
				end = find_closing_braket(text, begin);
				if (end < 0) break;
				
				try{
					JSONObject json = new JSONObject(text.substring(begin, end+1));
					// Resumes searching after this object, so nested objects are not returned
					// separately.
					begin = end + 1;
					json_stack.add(json);
				}catch(JSONException e)
				{
					// oops wrong format, just break the loop
					logger.error("NOTIFICATION invalid json", e);
					// Everything after a malformed object is dropped, but objects already parsed
					// are kept.
					break;
				}
			}
		}catch(Throwable e)
		{
			logger.error("JSON parser error" + e.getMessage());
		}
		
		return json_stack;
	}
}
