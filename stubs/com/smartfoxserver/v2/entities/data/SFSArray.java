// Stand-in for the SmartFox 2X data API (com.smartfoxserver.v2.entities.data.SFSArray): an ordered list of
// typed values. Written from this project's callers; only the members they call.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

public class SFSArray implements ISFSArray {
	private final List<Object> data = new ArrayList<>();

	public int size() {
		return data.size();
	}

	public ISFSObject getSFSObject(int index) {
		return (ISFSObject) data.get(index);
	}

	public void addSFSObject(ISFSObject value) {
		data.add(value);
	}
}
