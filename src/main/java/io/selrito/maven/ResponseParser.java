/*
 * Turns the JSON body of an upload response, given either as a string or as a UTF-8 file, into a
 * MyUpload that exposes the object's "id" value.
 */
package io.selrito.maven;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

abstract class ResponseParser {
	
	public static MyUpload toUpload(final File jsonFile) throws IOException, ParseException  {
		
		final String json = FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8);
		
		return toUpload(json);
	}
	
	public static MyUpload toUpload(final String json) throws ParseException {
		
		// The body must be a top-level JSON object whose "id" is a string. Other shapes throw
		// ClassCastException, and a missing "id" gives a getId of null.
		final JSONObject o = (JSONObject) new JSONParser().parse(json);
		
		final String uploadId = (String) o.get("id");
		
		return new MyUpload() {
			
			@Override
			public String getId() {
				return uploadId;
			}
		};
	}
	
	public interface MyUpload {
		
		String getId();
	}
}
