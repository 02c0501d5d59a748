// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.variables.BuddyVariable): a named value of a
// buddy. Written from this project's callers; only the members they call.
package sfs2x.client.entities.variables;

public class BuddyVariable extends Variable {
	public BuddyVariable(String name, Object value) {
		super(name, value);
	}
}
