// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.managers): this user's buddy list.
// Written from this project's callers; only the members they call.
package sfs2x.client.entities.managers;

import java.util.ArrayList;
import java.util.List;

import sfs2x.client.entities.Buddy;

public class BuddyManager {
	private volatile List<Buddy> buddies = new ArrayList<>();

	/** A fresh list; callers may sort it. */
	public List<Buddy> getBuddyList() {
		return new ArrayList<>(buddies);
	}

	public Buddy getBuddyByName(String name) {
		for (Buddy b : buddies)
			if (b.getName().equals(name))
				return b;
		return null;
	}

	public void setBuddyList(List<Buddy> list) {
		buddies = new ArrayList<>(list);
	}
}
