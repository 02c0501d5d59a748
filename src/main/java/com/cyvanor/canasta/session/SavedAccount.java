package com.cyvanor.canasta.session;

import com.cyvanor.canasta.GameStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * One stored login with profile data and friend and block id sets. writeTo always emits the newest
 * layout; readFrom reads whichever layout GameStorage.saveVersion says the data has.
 */
public class SavedAccount {
	public String login;
	public String password;
	String accountType;
	public String nickname="";
	public String locale="";
	public int rating;
	public int bonus=0;
	public int level=defaultLevel;
	public boolean notifyEnabled=true;
	public boolean hidden=true;
	public boolean muted=true;
	public String avatarUrl="";
	public int avatarVersion;
	public static int defaultLevel=5;
	public SortedSet<Integer> friendIds;
	SortedSet<Integer> blockedIds;
	
	public SavedAccount(DataInputStream s) throws Exception {
		friendIds=newIdSet();
		blockedIds=newIdSet();
		readFrom(s);
	}

	private SortedSet<Integer> readIdSet(DataInputStream s) throws Exception {
		int[] ids=GameStorage.readIntArray(s);
		SortedSet<Integer> res=newIdSet();
		for (int i:ids) res.add(i);
		return res;
	}
	
	/**
	 * Skip-list sets keep ids sorted and can be read and changed from several threads without an
	 * outer lock.
	 */
	private SortedSet<Integer> newIdSet() {
		return new ConcurrentSkipListSet<Integer>();
	}
	
	private void writeIdSet(Set<Integer> ids,DataOutputStream s) throws Exception {
		// Taking one array snapshot makes the written count equal the number of ids that follow,
		// even if the set changes meanwhile.
		Object[] ids2=ids.toArray();
		s.writeInt(ids2.length);
		for (Object i:ids2) s.writeInt((Integer)i);
	}
	
	public SavedAccount(String login, String password,String accountType) {
		this.login=login;
		this.password=password;
		this.accountType=accountType;
		friendIds=newIdSet();
		blockedIds=newIdSet();
	}
	
	/**
	 * Used by CredentialManager.addAccount to skip reordering and saving when nothing changed. The
	 * avatar fields are not compared.
	 */
	public boolean sameAs(SavedAccount a) {
		return 
				password.equals(a.password)
				&& login.equals(a.login)
				&& accountType.equals(a.accountType)
				&& nickname.equals(a.nickname)
				&& locale.equals(a.locale)
				&& rating==a.rating
				&& friendIds.equals(a.friendIds)
				&& blockedIds.equals(a.blockedIds)
				&& notifyEnabled==a.notifyEnabled
				&& bonus==a.bonus
				&& hidden==a.hidden
				&& muted==a.muted
				&& level==a.level
				;
	}
	
	// fields present depend on the version of the saved data
	void readFrom(DataInputStream s) throws Exception {
		// Login is lower-cased on load, so later matches by login see one form.
		login=s.readUTF().toLowerCase();
		password=s.readUTF();
		accountType=s.readUTF();
		nickname=s.readUTF();
		// Saves from version 16 to 30 hold an extra string here. It is read and dropped to keep
		// the stream aligned.
		if (GameStorage.saveVersion>=16 && GameStorage.saveVersion<31) s.readUTF();
		if (GameStorage.saveVersion>=23) notifyEnabled=s.readBoolean();
		// Before version 16 this slot held an int, which is skipped. In that case locale stays "".
		if (GameStorage.saveVersion>=16) locale=s.readUTF(); else s.readInt();
		rating=s.readInt();
		if (GameStorage.saveVersion>=26) {
			avatarUrl=s.readUTF();
			avatarVersion=s.readInt();
		}
		// Saves older than version 49 leave level at defaultLevel (5), bonus at 0, and hidden and
		// muted true.
		if (GameStorage.saveVersion>=49) {
			level=s.readInt();
			bonus=s.readInt();
			hidden=s.readBoolean();
			muted=s.readBoolean();
		}
		friendIds=readIdSet(s);
		blockedIds=readIdSet(s);
	}
	

	/**
	 * Field order must match the newest branch of readFrom.
	 */
	void writeTo(DataOutputStream s) throws Exception {
		s.writeUTF(login);
		s.writeUTF(password);
		s.writeUTF(accountType);
		s.writeUTF(nickname);
		s.writeBoolean(notifyEnabled);
		s.writeUTF(locale);
		s.writeInt(rating);
		s.writeUTF(avatarUrl);
		s.writeInt(avatarVersion);
		s.writeInt(this.level);
		s.writeInt(this.bonus);
		s.writeBoolean(this.hidden);
		s.writeBoolean(this.muted);
		writeIdSet(friendIds,s);
		writeIdSet(blockedIds,s);
	}
}
