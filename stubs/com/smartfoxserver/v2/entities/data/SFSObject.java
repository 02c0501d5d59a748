// Stand-in for the SmartFox 2X data API (com.smartfoxserver.v2.entities.data.SFSObject): a keyed bag of
// typed values held in insertion order. Written from this project's callers; only the members they call.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SFSObject implements ISFSObject {
	private final Map<String, Object> data = new LinkedHashMap<>();

	public Object get(String key) {
		return data.get(key);
	}

	public boolean containsKey(String key) {
		return data.containsKey(key);
	}

	public Integer getInt(String key) {
		return (Integer) data.get(key);
	}

	public Long getLong(String key) {
		return (Long) data.get(key);
	}

	public Boolean getBool(String key) {
		return (Boolean) data.get(key);
	}

	public String getUtfString(String key) {
		return (String) data.get(key);
	}

	public byte[] getByteArray(String key) {
		return (byte[]) data.get(key);
	}

	@SuppressWarnings("unchecked")
	public Collection<Integer> getIntArray(String key) {
		return (Collection<Integer>) data.get(key);
	}

	public ISFSObject getSFSObject(String key) {
		return (ISFSObject) data.get(key);
	}

	public ISFSArray getSFSArray(String key) {
		return (ISFSArray) data.get(key);
	}

	public void putInt(String key, int value) {
		data.put(key, value);
	}

	public void putLong(String key, long value) {
		data.put(key, value);
	}

	public void putBool(String key, boolean value) {
		data.put(key, value);
	}

	public void putUtfString(String key, String value) {
		// A null value is stored as it is; SmartFox's SFSObject rejects a null value and has
		// putNull for that.
		data.put(key, value);
	}

	public void putByteArray(String key, byte[] value) {
		data.put(key, value);
	}

	public void putIntArray(String key, Collection<Integer> value) {
		data.put(key, new ArrayList<>(value));
	}

	public void putSFSObject(String key, ISFSObject value) {
		data.put(key, value);
	}

	public void putSFSArray(String key, ISFSArray value) {
		data.put(key, value);
	}

	/** Stores a value of any of the types above under its own type. */
	public void put(String key, Object value) {
		data.put(key, value);
	}

	public Collection<String> getKeys() {
		return data.keySet();
	}
}
