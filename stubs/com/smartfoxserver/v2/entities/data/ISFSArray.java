// Stand-in for the SmartFox 2X data API (com.smartfoxserver.v2.entities.data.ISFSArray): an ordered list of
// typed values. Written from this project's callers; only the members they call.
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {
	int size();
	ISFSObject getSFSObject(int index);
	void addSFSObject(ISFSObject value);
}
