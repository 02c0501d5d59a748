// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.invitation.Invitation): an invitation
// received from another user, with its parameters. Written from this project's callers; only the members
// they call.
package sfs2x.client.entities.invitation;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.User;

/**
 * A class here; the library's Invitation is an interface that also gives the invitee and
 * getSecondsForAnswer.
 */
public class Invitation {
	private final int id;
	private final User inviter;
	private final ISFSObject params;

	public Invitation(int id, User inviter, ISFSObject params) {
		this.id = id;
		this.inviter = inviter;
		this.params = params;
	}

	public int getId() {
		return id;
	}

	public User getInviter() {
		return inviter;
	}

	public ISFSObject getParams() {
		return params;
	}
}
