/*
 * Holds one saved login with its token and per-account preferences, such as rooms, bot level,
 * timer and hidden or muted player ids. It reads and writes these in a binary form. writeTo always
 * writes the full current layout, while readFrom chooses fields by GameStorage.saveVersion, so
 * older saves load with defaults for whatever they lack.
 */
package com.cyvanor.canasta.session;

import com.cyvanor.canasta.GameStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class SavedAccount {
	public String login;
	public String nickname;
	String token;
	public String roomName="";
	public String ratedRoomName="";
	public int rating;
	public int minRating=0;
	/**
	 * Takes the value of defaultBotsLevel at construction, so later changes to that static do not
	 * alter existing accounts.
	 */
	public int botsLevel=defaultBotsLevel;
	public boolean notifyEnabled=true;
	public boolean timerOn=true;
	public boolean observersAllowed=true;
	public String chatRoom="";
	public int chatRoomCount;
	public static int defaultBotsLevel=5;
	public SortedSet<Integer> hiddenIds;
	SortedSet<Integer> mutedIds;
	
	public SavedAccount(DataInputStream s) throws Exception {
		// The sets exist before readFrom runs, and readFrom replaces them with the stored ones.
		hiddenIds=newIdSet();
		mutedIds=newIdSet();
		readFrom(s);
	}

	private SortedSet<Integer> readIdSet(DataInputStream s) throws Exception {
		int[] ids=GameStorage.readIntArray(s);
		SortedSet<Integer> res=newIdSet();
		for (int i:ids) res.add(i);
		return res;
	}
	
	/**
	 * Sorted concurrent sets, so ids are iterated and written in ascending order.
	 */
	private SortedSet<Integer> newIdSet() {
		return new ConcurrentSkipListSet<Integer>();
	}
	
	private void writeIdSet(Set<Integer> ids,DataOutputStream s) throws Exception {
		Object[] ids2=ids.toArray();
		s.writeInt(ids2.length);
		for (Object i:ids2) s.writeInt((Integer)i);
	}
	
	public SavedAccount(String login, String nickname,String token) {
		this.login=login;
		this.nickname=nickname;
		this.token=token;
		hiddenIds=newIdSet();
		mutedIds=newIdSet();
	}
	
	/**
	 * chatRoom and chatRoomCount are not compared, so accounts that differ only there count as the
	 * same.
	 */
	public boolean sameAs(SavedAccount a) {
		return 
				nickname.equals(a.nickname)
				&& login.equals(a.login)
				&& token.equals(a.token)
				&& roomName.equals(a.roomName)
				&& ratedRoomName.equals(a.ratedRoomName)
				&& rating==a.rating
				&& hiddenIds.equals(a.hiddenIds)
				&& mutedIds.equals(a.mutedIds)
				&& notifyEnabled==a.notifyEnabled
				&& minRating==a.minRating
				&& timerOn==a.timerOn
				&& observersAllowed==a.observersAllowed
				&& botsLevel==a.botsLevel
				;
	}
	
	// fields present depend on the version of the saved data
	void readFrom(DataInputStream s) throws Exception {
		// Logins are lowercased on load.
		login=s.readUTF().toLowerCase();
		nickname=s.readUTF();
		token=s.readUTF();
		roomName=s.readUTF();
		// Versions 16 to 30 stored one more string here, which is read and discarded.
		if (GameStorage.saveVersion>=16 && GameStorage.saveVersion<31) s.readUTF();
		if (GameStorage.saveVersion>=23) notifyEnabled=s.readBoolean();
		// Before version 16 this slot held an int, which is skipped. In that case ratedRoomName stays "".
		if (GameStorage.saveVersion>=16) ratedRoomName=s.readUTF(); else s.readInt();
		rating=s.readInt();
		if (GameStorage.saveVersion>=26) {
			chatRoom=s.readUTF();
			chatRoomCount=s.readInt();
		}
		// Saves older than version 49 leave botsLevel at defaultBotsLevel (5), minRating at 0, and timerOn and
		// observersAllowed true.
		if (GameStorage.saveVersion>=49) {
			botsLevel=s.readInt();
			minRating=s.readInt();
			timerOn=s.readBoolean();
			observersAllowed=s.readBoolean();
		}
		hiddenIds=readIdSet(s);
		mutedIds=readIdSet(s);
	}
	

	/**
	 * Writes the fields in the order readFrom expects when saveVersion is 49 or more, with no
	 * discarded string slot.
	 */
	void writeTo(DataOutputStream s) throws Exception {
		s.writeUTF(login);
		s.writeUTF(nickname);
		s.writeUTF(token);
		s.writeUTF(roomName);
		s.writeBoolean(notifyEnabled);
		s.writeUTF(ratedRoomName);
		s.writeInt(rating);
		s.writeUTF(chatRoom);
		s.writeInt(chatRoomCount);
		s.writeInt(this.botsLevel);
		s.writeInt(this.minRating);
		s.writeBoolean(this.timerOn);
		s.writeBoolean(this.observersAllowed);
		writeIdSet(hiddenIds,s);
		writeIdSet(mutedIds,s);
	}
}
