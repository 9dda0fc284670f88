package com.lantatra.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts between JSON text and plain Java values: maps, lists, strings, numbers (Integer, or
 * Long when too big for an int, or Double), booleans and null.
 */
public class JSON {

  /**
   * Parses one JSON value, read as org.json reads it (an unquoted word is a string); text that it
   * can't read throws IllegalArgumentException.
   */
  public static Object parse(String json) {
    try {
      // nextValue reads a single value, so the result may be an object, an array or a bare string
      // or number, not only a map.
      return toJava(new JSONTokener(json).nextValue());
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid JSON: " + json, e);
    }
  }

  /**
   * Writes a map, with any nested maps and lists, as a JSON object.
   */
  public static String stringify(Map<String, Object> map) {
    return new JSONObject(map).toString();
  }

  /**
   * Replaces org.json containers with HashMap and ArrayList, at every depth, so callers only ever
   * see the plain Java types listed above.
   */
  private static Object toJava(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new HashMap<String, Object>();
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        map.put(key, toJava(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<Object>();
      for (int i = 0; i < array.length(); i++) {
        list.add(toJava(array.get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes Java null, so a key whose value is null stays in the map with a null
    // value.
    return value == JSONObject.NULL ? null : value;
  }
}
