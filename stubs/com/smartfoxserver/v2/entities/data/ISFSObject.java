// Stand-in for the SmartFox 2X data API (com.smartfoxserver.v2.entities.data.ISFSObject): a keyed bag of
// typed values. Written from this project's callers; only the members they call.
package com.smartfoxserver.v2.entities.data;

import java.util.Collection;

public interface ISFSObject {
	boolean containsKey(String key);
	Integer getInt(String key);
	Long getLong(String key);
	Boolean getBool(String key);
	String getUtfString(String key);
	byte[] getByteArray(String key);
	Collection<Integer> getIntArray(String key);
	ISFSObject getSFSObject(String key);
	ISFSArray getSFSArray(String key);
	void putInt(String key, int value);
	void putLong(String key, long value);
	void putBool(String key, boolean value);
	void putUtfString(String key, String value);
	void putByteArray(String key, byte[] value);
	void putIntArray(String key, Collection<Integer> value);
	void putSFSObject(String key, ISFSObject value);
	void putSFSArray(String key, ISFSArray value);
}
