/*
 * Shows one of three chat views: a room (roomName set), a private conversation (roomName null,
 * partnerId above 0), or the list of private conversations (roomName null, partnerId 0). switchTo
 * is the one place that changes the view. It saves the scroll state of the room being left,
 * resolves an empty room name, updates the tab labels and backgrounds, points ChatAdapter at the
 * new source and restores any saved scroll. The static refresh methods look up the fragment
 * registered as "CHAT" and pass updates to it. refreshKeepingPlace reloads the adapter without
 * moving the reader's place. The unsent draft is kept in serverConnection.lastMessage between
 * onPause and onCreateView.
 */
package com.cyvanor.canasta.chat;

import android.annotation.SuppressLint;

import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BaseFragment;

public class ChatFragment extends BaseFragment implements android.view.View.OnClickListener, android.widget.TextView.OnEditorActionListener, com.cyvanor.canasta.chat.BanListener, com.cyvanor.canasta.utils.BackHandler {
	/**
	 * With roomName null, 0 selects the conversation list and a positive value selects the partner
	 * of an open conversation.
	 */
	public int partnerId = 0;
	/**
	 * Null outside rooms. Otherwise the room name, used as the key for savedScrolls and for
	 * getChatLog.
	 */
	public java.lang.String roomName;
	private com.cyvanor.canasta.chat.ChatAdapter messageAdapter;
	static class ScrollState
	{
		public int position;
		public int offset;
	}	
	/**
	 * Keyed by room name. Holds entries only for rooms that were left while scrolled above the
	 * last message.
	 */
	private java.util.HashMap<java.lang.String,com.cyvanor.canasta.chat.ChatFragment.ScrollState>savedScrolls = new java.util.HashMap<java.lang.String,com.cyvanor.canasta.chat.ChatFragment.ScrollState>();
	private boolean embedded = false;
	/**
	 * receivedCount of the open room's chat log as of the last refresh or switch.
	 * refreshKeepingPlace compares against it to tell whether new messages arrived.
	 */
	private long lastReadCount;
	public android.view.View rootView;
	/**
	 * Index 0 is the room tab, 1 the common tab and 2 the private tab. switchTo's activeButton and
	 * onClick's switch cases use the same indexes.
	 */
	private int[]tabButtonIds = new int[]{com.cyvanor.canasta.R.id.button_room,com.cyvanor.canasta.R.id.button_common,com.cyvanor.canasta.R.id.button_private};
	/**
	 * Opens straight on a private conversation. onCreateView resets partnerId and passes this
	 * value to switchTo.
	 */
	public ChatFragment ( int partnerId ) {
		super();
		
		this.partnerId = partnerId;
	}

	/**
	 * An embedded fragment gets zero margins and a transparent background, and taps on its root do
	 * not close it.
	 */
	public ChatFragment ( boolean embedded ) {
		super();
		
		this.embedded = embedded;
	}

	/**
	 * Compares the device locale's display language with room names in the "Chats" group, ignoring
	 * case. Returns the first match, or "Chat" when there is no activity, no room list or no
	 * match.
	 */
	private java.lang.String findDisplayRoomName (  ) {
		java.lang.String languageName = java.util.Locale.getDefault().getDisplayLanguage();
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a != null) {
			java.util.List<sfs2x.client.entities.Room> roomList = a.serverConnection.smartFox.getRoomListFromGroup("Chats");
			if (roomList != null) {
				for (sfs2x.client.entities.Room r : roomList) {
					if (r.getName().equalsIgnoreCase(languageName)) {
						return r.getName();
					}
				}
			}
		}
		return "Chat";
	}

	private boolean isConnected() {
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		return (a != null && a.serverConnection.isLoggedIn());
	}

	/**
	 * Restores only when the saved position lies between 0 and count - 2. A position on the last
	 * row needs nothing, because the list is stacked from the bottom.
	 */
	private void restoreScrollPosition (  ) {
		if (this.roomName == null)
		{
			return;
		}
		com.cyvanor.canasta.chat.ChatFragment.ScrollState scroll = this.savedScrolls.get(this.roomName);
		if (scroll == null)
		{
			return;
		}
		android.widget.ListView lv = (android.widget.ListView)this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_messages);
		int count = this.messageAdapter.getCount();
		if ((count <= 0) || (scroll.position >= (count - 1)) || (scroll.position < 0))
		{
			return;
		}
		lv.setAdapter(this.messageAdapter);
		// setSelectionFromTop measures from inside the top padding, while getTop includes it, so
		// the padding is subtracted.
		lv.setSelectionFromTop(scroll.position, (scroll.offset - lv.getPaddingTop()));
	}

	/**
	 * Must run before roomName or the adapter source changes, because it reads the list of the
	 * room being left.
	 */
	private void saveScrollPosition (  ) {
		if (this.roomName == null)
		{
			return;
		}
		android.widget.ListView lv = (android.widget.ListView)this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_messages);
		int count = this.messageAdapter.getCount();
		// The old entry is always dropped, so a room left at its bottom, or with no messages,
		// keeps no stale position.
		this.savedScrolls.remove(this.roomName);
		if (count <= 0)
		{
			return;
		}
		com.cyvanor.canasta.chat.ChatFragment.ScrollState scroll = new com.cyvanor.canasta.chat.ChatFragment.ScrollState();
		scroll.position = lv.getLastVisiblePosition();
		// Example: with 50 messages and last visible position 30, {30, top of that row} is stored.
		// At position 49 nothing is stored.
		if (scroll.position < (this.messageAdapter.getCount() - 1) )
		{
			android.view.View v = lv.getChildAt((lv.getChildCount() - 1));
			scroll.offset = (v == null) ? 0 : v.getTop();
			this.savedScrolls.put(this.roomName, scroll);
		}
	}

	/**
	 * Empty input sends nothing. When a private message is refused by isChatAllowed, the typed
	 * text stays in the field.
	 */
	private void sendMessage (  ) {
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a == null)
		{
			return;
		}
		java.lang.String msg = ((android.widget.EditText)this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text)).getText().toString();
		if ((msg != null && msg.length() > 0)) {
			// Private messages need isChatAllowed(partnerId). Room messages are checked against the
			// round counters below.
			if ((((this.roomName == null) && !a.serverConnection.isChatAllowed(this.partnerId))))
			{
				return;
			}
			((android.widget.EditText)this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text)).setText("");
			if (this.roomName == null) {
				a.serverConnection.sendPrivateMessage(this.partnerId, msg);
			} 
			else {
				// Without a current room the message goes out with no round checks. Inside a room,
				// the first test passes for non-game rooms, friendly games, or roundCounter at or
				// above ratedChatUnlockAt. The second passes outside the "Rated_Games" group, or
				// at or above publicChatUnlockAt. A failed test opens a text dialog formatted with
				// a threshold and the current counter, and the field has already been cleared.
				if (a.serverConnection.currentRoom != null)
				{
					if (((!a.serverConnection.currentRoom.isGame() || a.serverConnection.isFriendlyGame()) || a.serverConnection.playerLimits.roundCounter >= a.serverConnection.playerLimits.ratedChatUnlockAt))
					{
						if ((!a.serverConnection.currentRoom.getGroupId().equals("Rated_Games") || (a.serverConnection.playerLimits.roundCounter >= a.serverConnection.playerLimits.publicChatUnlockAt)))
						{
							a.serverConnection.sendPublicMessage(this.roomName, msg);
						} 
						else if ((a.serverConnection.currentRoom.isGame()))
						{
							a.showScreenWithText(com.cyvanor.canasta.common.ScreenCommand.DIALOG_SHOW_TEXT, java.lang.String.format(a.getString(com.cyvanor.canasta.R.string.CantChatInRated), a.serverConnection.playerLimits.publicChatUnlockAt, a.serverConnection.playerLimits.roundCounter));
						} 
						else
						{
							a.showScreenWithText(com.cyvanor.canasta.common.ScreenCommand.DIALOG_SHOW_TEXT, java.lang.String.format(a.getString(com.cyvanor.canasta.R.string.CantChatInPublic), a.serverConnection.playerLimits.publicChatUnlockAt, a.serverConnection.playerLimits.roundCounter));
						}
					} 
					else if ((a.serverConnection.currentRoom.isGame()))
					{
						a.showScreenWithText(com.cyvanor.canasta.common.ScreenCommand.DIALOG_SHOW_TEXT, java.lang.String.format(a.getString(com.cyvanor.canasta.R.string.CantChatInRated), a.serverConnection.playerLimits.ratedChatUnlockAt, a.serverConnection.playerLimits.roundCounter));
					} 
					else
					{
						a.showScreenWithText(com.cyvanor.canasta.common.ScreenCommand.DIALOG_SHOW_TEXT, java.lang.String.format(a.getString(com.cyvanor.canasta.R.string.CantChatInPublic), a.serverConnection.playerLimits.publicChatUnlockAt, a.serverConnection.playerLimits.roundCounter));
					}
				}
				else
				{
					a.serverConnection.sendPublicMessage(this.roomName, msg);
				}
			}
			// Clears the draft kept by onPause, so a sent message is not restored the next time the
			// view is built.
			a.serverConnection.lastMessage = null;
		}
	}

	private void updateCommonButtonLabel (  ) {
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a == null || !isConnected())
		{
			return;
		}
		java.lang.String label = "";
		// Label priority: the open lobby room, then the saved chat room, then the room
		// matched to the device language.
		if (this.roomName != null && com.cyvanor.canasta.session.ServerConnection.isLobbyRoom(a.serverConnection.smartFox.getRoomByName(this.roomName)))
		{
			label = this.roomName;
		}
		else if (!a.serverConnection.loginData.chatRoom.isEmpty())
		{
			label = a.serverConnection.loginData.chatRoom;
		}
		else
		{
			label = findDisplayRoomName();
		}
		// "Chat" is the fallback room name, so the localized Common string is shown in its place.
		if ((label.equals("Chat")))
		{
			label = this.getString(R.string.Common);
		}
		((android.widget.TextView)this.rootView.findViewById(com.cyvanor.canasta.R.id.button_common)).setText(label);
	}

	@SuppressLint({"SetTextI18n",})
	private void updatePrivateButtonLabel (  ) {
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a == null)
		{
			return;
		}
		if ((this.roomName == null && this.partnerId > 0) )
		{
			((android.widget.TextView)this.rootView.findViewById(com.cyvanor.canasta.R.id.button_private)).setText(a.serverConnection.getDisplayName(this.partnerId));
		} 
		else
		{
			int count = 0;
			// The map's monitor is held while its keys are read. Example: unread counts 2 and 3
			// plus a muted player with 4 give "(5) " before the Private label.
			synchronized (a.serverConnection.privateChats) {
				for (int player : a.serverConnection.privateChats.keySet()) {
					if (!a.serverConnection.isMutedPlayer(player))
					{
						count += a.serverConnection.privateChats.get(player).unreadCount;
					}
				}
			}				
			((android.widget.TextView)this.rootView.findViewById(com.cyvanor.canasta.R.id.button_private)).setText(((count > 0) ? ("(" + count + ") ") : "")+this.getString(R.string.Private));
		}
	}

	/**
	 * Each static helper finds the fragment registered as "CHAT" and does nothing when chat is not
	 * showing.
	 */
	public static void refreshChat ( com.cyvanor.canasta.MainActivity a ) {
		com.cyvanor.canasta.chat.ChatFragment f = ((com.cyvanor.canasta.chat.ChatFragment)a.screenManager.findFragment("CHAT"));
		if (f != null) {
			f.refreshKeepingPlace();
		}
	}

	public static void refreshPrivateCount ( com.cyvanor.canasta.MainActivity a, int player ) {
		com.cyvanor.canasta.chat.ChatFragment f = ((com.cyvanor.canasta.chat.ChatFragment)a.screenManager.findFragment("CHAT"));
		if (f != null) {
			f.onPrivateCountChanged(player);
		}
	}

	public static void refreshRoomChat ( com.cyvanor.canasta.MainActivity a, java.lang.String roomName ) {
		com.cyvanor.canasta.chat.ChatFragment f = ((com.cyvanor.canasta.chat.ChatFragment)a.screenManager.findFragment("CHAT"));
		if (f != null) {
			f.refreshIfRoom(roomName);
		}
	}

	/**
	 * Before the reload it records the item id and top edge of the last visible row as an anchor.
	 * After the reload it scrolls back to that anchor only if the reader was above the last row,
	 * because a list at the bottom stays there through stack-from-bottom.
	 */
	private void refreshKeepingPlace (  ) {
		android.widget.ListView listview = (android.widget.ListView)this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_messages);
		int oldCount = this.messageAdapter.getCount();
		int anchorItemId = -1;
		int anchorOffset = 0;
		int scrollTo = 0;
		int lastVisible = 0;
		if (oldCount > 0) {
			lastVisible = listview.getLastVisiblePosition();
			if (lastVisible >= 0) {
				// The anchor depends on the adapter giving each message an id that stays the same
				// across refresh.
				anchorItemId = (int)listview.getItemIdAtPosition(lastVisible);
				android.view.View v = listview.getChildAt((listview.getChildCount() - 1));
				anchorOffset = (v != null) ? v.getTop() : 0;
			}
		}
		this.messageAdapter.refresh();
		boolean needScroll = ((oldCount > 0) && (lastVisible >= 0) && (lastVisible < (oldCount - 1)));
		if (needScroll) {
			com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
			// A change in the unread count means messages were appended, so the anchor moves down
			// by the number of added rows. For example, lastVisible 40 with 5 new rows gives 45.
			if (a != null && this.roomName != null && this.lastReadCount != (a.serverConnection.getChatLog(this.roomName)).receivedCount)
			{
				scrollTo = lastVisible + (this.messageAdapter.getCount() - oldCount);
			}
			else
			{
				// Starts at the old position, clipped to the new last row, and searches only when
				// the id found there is not the anchor.
				scrollTo = Math.min(lastVisible, (listview.getCount() - 1));
				if ((listview.getItemIdAtPosition(scrollTo) != anchorItemId))
				{
					// binary search for the position of the previously visible item id
					int d = (int)listview.getItemIdAtPosition(scrollTo);
					// The search assumes item ids rise by at least one per position. An item whose
					// id is d - anchorItemId below the probe id cannot lie fewer than that many rows
					// before it.
					int low;
					if (d > anchorItemId)
					{
						low = Math.max(0, (scrollTo - d) - anchorItemId);
					}
					else
					{
						low = scrollTo;
					}
					int high = listview.getCount() - 1;
					while (low < high) {
						scrollTo = (high + low) / 2;
						d = (int)listview.getItemIdAtPosition(scrollTo);
						// A hit sets low to high, which ends the loop. With no hit the loop stops
						// at the first position whose id is above the anchor.
						if (d == anchorItemId)
						{
							high = scrollTo;
							low = high;
						}
						else if (d < anchorItemId)
						{
							low = scrollTo + 1;
						}
						else
						{
							// The same lower bound applies again. Example: a probe at position 40
							// holding id 105, with anchor id 100, leaves low at no less than 35.
							low = Math.max(low, (scrollTo - d) + anchorItemId);
							high = scrollTo;
						}
					}
					scrollTo = high;
				}
			}
			if (scrollTo >= 0)
			{
				listview.setSelectionFromTop(scrollTo, (anchorOffset - listview.getPaddingTop()));
				listview.measure(android.view.View.MeasureSpec.makeMeasureSpec(listview.getWidth(),android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(listview.getHeight(),android.view.View.MeasureSpec.EXACTLY));
			}
		}
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a != null && this.roomName != null)
		{
			// Kept up to date so that the next refresh compares against the current log.
			this.lastReadCount = (a.serverConnection.getChatLog(this.roomName)).receivedCount;
		}
	}

	@Override
	public android.view.View onCreateView ( android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState ) {
		this.rootView = inflater.inflate(com.cyvanor.canasta.R.layout.chat, container, false);
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		this.messageAdapter = new com.cyvanor.canasta.chat.ChatAdapter(a);
		// Partner 0 picks the starting room. An empty name means the common room, which switchTo
		// resolves. Setting partnerId to 1 makes switchTo(null, 0) differ from the current state, so
		// its guard lets the private list open.
		if (this.partnerId == 0)
		{
			java.lang.String chatRoom = null;
			if (a.serverConnection.currentRoom != null && (a.serverConnection.chatMode == 0 || (a.serverConnection.currentRoom.isGame() && (a.serverConnection.chatMode != 2 || a.serverConnection.gameStarted)))) {				
				if ((a.serverConnection.playerLimits.roundCounter >= a.serverConnection.playerLimits.publicChatUnlockAt || a.serverConnection.currentRoom.isGame()))
				{
					chatRoom = a.serverConnection.currentRoom.getName();
				}
				else if ((a.serverConnection.currentRoom.getGroupId().equals("Rated_Games") && (a.serverConnection.playerLimits.roundCounter >= a.serverConnection.playerLimits.ratedChatUnlockAt)))
				{
					chatRoom = a.serverConnection.currentRoom.getName();
				}
				else if ((a.serverConnection.chatMode != 0 || (a.serverConnection.playerLimits.roundCounter < a.serverConnection.playerLimits.publicChatUnlockAt)))
				{
					this.partnerId = 1;
				} 
				else
				{
					chatRoom = "";
				}
			}		
			else if ((a.serverConnection.chatMode != 0 || (a.serverConnection.playerLimits.roundCounter < a.serverConnection.playerLimits.publicChatUnlockAt)))
			{
				this.partnerId = 1;
			} 
			else
			{
				chatRoom = "";
			}
			this.switchTo(chatRoom, 0);
		} 
		else
		{
			// The partner is reset so that switchTo(null, partner) passes its no-change guard.
			int partner = this.partnerId;
			this.partnerId = 0;
			this.switchTo(null, partner);
		}
		// An embedded view drops all margins. A standalone view with no current room halves its
		// top margin in portrait, or drops its top and bottom margins in landscape.
		if (this.embedded)
		{
			android.view.ViewGroup.MarginLayoutParams mp = (android.view.ViewGroup.MarginLayoutParams)this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_encompassing_layout).getLayoutParams();
			mp.setMargins(0, 0, 0, 0);
			this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_encompassing_layout).setLayoutParams(mp);
		} 
		else if (a.serverConnection.currentRoom == null) {
			android.view.ViewGroup.MarginLayoutParams mp = (android.view.ViewGroup.MarginLayoutParams)this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_encompassing_layout).getLayoutParams();
			if ((this.getResources().getDisplayMetrics().widthPixels < this.getResources().getDisplayMetrics().heightPixels))
			{
				mp.setMargins(0, (mp.topMargin / 2), 0, mp.bottomMargin);
			} 
			else
			{
				mp.setMargins(mp.leftMargin, 0, mp.rightMargin, 0);
			}
			this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_encompassing_layout).setLayoutParams(mp);
		}
		// Hides the whole tab row, which is the parent of the room button. This happens before
		// publicChatUnlockAt is reached, or at privacy level 2 when chatMode is non-zero or when
		// the player is offline with no room.
		if ((((a.serverConnection.privacyLevel == 2) && ((a.serverConnection.chatMode != 0) || ((a.serverConnection.currentRoom == null) && !this.isConnected()))) || (a.serverConnection.playerLimits.roundCounter < a.serverConnection.playerLimits.publicChatUnlockAt)))
		{
			((android.view.View)this.rootView.findViewById(com.cyvanor.canasta.R.id.button_room).getParent()).setVisibility(android.view.View.GONE);
		}
		// The room tab follows the same conditions onCreateView uses to open the current room.
		this.rootView.findViewById(com.cyvanor.canasta.R.id.button_room).setVisibility(((a.serverConnection.currentRoom != null && ((a.serverConnection.chatMode == 0 && (a.serverConnection.playerLimits.roundCounter >= a.serverConnection.playerLimits.publicChatUnlockAt)) || (a.serverConnection.currentRoom.isGame() && ((a.serverConnection.chatMode != 2) || a.serverConnection.gameStarted)))) ? android.view.View.VISIBLE : android.view.View.GONE));
		this.rootView.findViewById(com.cyvanor.canasta.R.id.button_common).setVisibility((((a.serverConnection.chatMode == 0) && (a.serverConnection.playerLimits.roundCounter >= a.serverConnection.playerLimits.publicChatUnlockAt)) ? android.view.View.VISIBLE : android.view.View.GONE));
		// The private tab is hidden at privacy level 2 and before publicChatUnlockAt is reached.
		this.rootView.findViewById(com.cyvanor.canasta.R.id.button_private).setVisibility((((a.serverConnection.privacyLevel == 2) || (a.serverConnection.playerLimits.roundCounter < a.serverConnection.playerLimits.publicChatUnlockAt)) ? android.view.View.GONE : android.view.View.VISIBLE));
		((android.widget.ListView)this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_messages)).setAdapter(messageAdapter);
		// Puts back the draft saved by onPause. sendMessage clears it after a send.
		if (a.serverConnection.lastMessage != null)
		{
			((android.widget.EditText)this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text)).setText(a.serverConnection.lastMessage);
		}
		((android.widget.EditText)this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text)).setOnEditorActionListener(this);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text).requestFocus();
		}
		this.rootView.findViewById(com.cyvanor.canasta.R.id.button_plus).setOnClickListener(this);
		this.rootView.findViewById(com.cyvanor.canasta.R.id.button_send).setOnClickListener(this);
		for ( int b = 0; b < 3; b++ ) {			this.rootView.findViewById(this.tabButtonIds[b]).setOnClickListener(this);
		}
		// A tap on a standalone root reaches onClick, which treats it as back.
		if (!this.embedded)
		{
			this.rootView.setOnClickListener(this);
		} 
		else
		{
			this.rootView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		}
		return this.rootView;
	}

	@Override
	public void onDestroy (  ) {
		super.onDestroy();
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a == null)
		{
			return;
		}

		a.serverConnection.leaveJoinedChats();
		this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text).clearFocus();
		if ((a.getCurrentFocus() != null))
		{
			((android.view.inputmethod.InputMethodManager)a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onPause (  ) {
		super.onPause();
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a != null)
		{
			// Keeps the unsent draft so onCreateView can put it back.
			a.serverConnection.lastMessage = ((android.widget.EditText)this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text)).getText().toString();
		}
	}

	@Override
	public void onBanUpdated ( int playerId ) {
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a == null)
		{
			return;
		}
		if ((this.rootView.findViewWithTag(playerId) != null))
		{
			messageAdapter.notifyDataSetChanged();
		}
		refreshAvatars();
	}

	public void switchTo ( java.lang.String roomName, int partnerId ) {
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		// Does nothing when the target is the room already shown, or when both are the private
		// view with the same partnerId. An empty name means the common room.
		if (a != null && (roomName == null || !roomName.equals(this.roomName)) && (roomName != null || this.roomName != null || this.partnerId != partnerId))
		{
			this.saveScrollPosition();
			// An empty name is resolved in this order. Offline, it becomes "Chat". Next comes the
			// saved login chat room, when that room exists and the "Chats" group still has
			// chatRoomCount rooms. Otherwise the room matching the device language is used and a
			// ChatLanguageFragment screen is added.
			if (roomName != null && roomName.isEmpty())
			{
				if ((!this.isConnected()))
				{
					roomName = "Chat";
				}
				else if ((!a.serverConnection.loginData.chatRoom.isEmpty() && ((a.serverConnection.smartFox.getRoomByName(a.serverConnection.loginData.chatRoom) != null) && (a.serverConnection.loginData.chatRoomCount == a.serverConnection.smartFox.getRoomListFromGroup("Chats").size()))))
				{
					roomName = a.serverConnection.loginData.chatRoom;
				}
				else
				{
					roomName = findDisplayRoomName();
					a.screenManager.addScreen(new com.cyvanor.canasta.chat.ChatLanguageFragment(this));
				}
			}
			this.roomName = roomName;
			this.partnerId = partnerId;
			this.updateCommonButtonLabel();
			this.updatePrivateButtonLabel();
			// Lobby rooms are prepared on the server connection before their messages are shown.
			if (roomName != null && com.cyvanor.canasta.session.ServerConnection.isLobbyRoom(a.serverConnection.smartFox.getRoomByName(roomName)))
			{
				a.serverConnection.prepareRoom(roomName);
			}
			android.widget.ListView chatListView = (android.widget.ListView)this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_messages);
			// Only the private conversation list (no room, partnerId 0) fills from the top.
			// Conversations and rooms stay anchored to the newest message.
			chatListView.setStackFromBottom(((roomName != null) || (partnerId != 0)));
			// Any non-lobby room, such as a game room, marks tab 0. A lobby room marks tab 1, and
			// the private view marks tab 2.
			int activeButton = 0;
			if (roomName == null)
			{
				activeButton = 2;
			}
			else if (com.cyvanor.canasta.session.ServerConnection.isLobbyRoom(a.serverConnection.smartFox.getRoomByName(roomName)))
			{
				activeButton = 1;
			}
			// The common tab uses the arrow drawables while connected. In each pair the light or
			// grey drawable marks the active tab.
			for ( int b = 0; b < 3; b++ ) {				if ((b == 1 && this.isConnected()))
				{
					this.rootView.findViewById(this.tabButtonIds[b]).setBackgroundResource(((b != activeButton)) ? com.cyvanor.canasta.R.drawable.chat_button_arrow : com.cyvanor.canasta.R.drawable.chat_button_arrow_light);
				} 
				else
				{
					this.rootView.findViewById(this.tabButtonIds[b]).setBackgroundResource(((b != activeButton)) ? com.cyvanor.canasta.R.drawable.chat_button_send : com.cyvanor.canasta.R.drawable.chat_button_send_grey);
				}
			}
			messageAdapter.setSource(roomName, partnerId);
			// Private views have no room log, so the count is 0.
			this.lastReadCount = (roomName == null) ? 0 : (a.serverConnection.getChatLog(roomName)).receivedCount;
			// The conversation list has no input row, since there is no one to send to.
			this.rootView.findViewById(com.cyvanor.canasta.R.id.chat_controls).setVisibility(((roomName != null) || (partnerId != 0)) ? android.view.View.VISIBLE : android.view.View.GONE);
			// The plus button, which opens chat templates, shows only in the current room during a
			// started game while templates are not blocked.
			this.rootView.findViewById(com.cyvanor.canasta.R.id.button_plus).setVisibility(((a.serverConnection.gameStarted && !a.serverConnection.isTemplateBlocked() && roomName != null && a.serverConnection.currentRoom != null && roomName.equals(a.serverConnection.currentRoom.getName())) ? android.view.View.VISIBLE : android.view.View.GONE));
			// chatMode 2 hides sending in rooms but keeps it for private conversations.
			this.rootView.findViewById(com.cyvanor.canasta.R.id.button_send).setVisibility((((a.serverConnection.chatMode != 2) || (partnerId != 0)) ? android.view.View.VISIBLE : android.view.View.GONE));
			this.rootView.findViewById(com.cyvanor.canasta.R.id.edit_text).setVisibility((((a.serverConnection.chatMode != 2) || (partnerId != 0)) ? android.view.View.VISIBLE : android.view.View.GONE));
			// Runs after setSource, so the message count checked is that of the new room.
			restoreScrollPosition();
		}
	}

	/**
	 * Only the private views react. The conversation list reloads its source, and an open
	 * conversation refreshes only when the change is for its own partner.
	 */
	public void onPrivateCountChanged ( int partnerId ) {
		this.updatePrivateButtonLabel();
		if (this.roomName == null) {
			if ((this.partnerId == 0)) {
				messageAdapter.setSource(null, this.partnerId);
			} 
			else if ((partnerId == this.partnerId))
			{
				this.refreshKeepingPlace();
			}
		}
	}

	@Override
	public void onClick ( android.view.View button ) {
		com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
		if (a == null)
		{
			return;
		}
		a.soundManager.playSound(com.cyvanor.canasta.R.raw.click);
		// Back handling does not return, so the button checks below still run for the root view.
		if ((button == this.rootView))
		{
			this.handleBack();
		}
		if ((button.getId() == com.cyvanor.canasta.R.id.button_plus))
		{
			a.showScreen(com.cyvanor.canasta.common.ScreenCommand.CHAT_TEMPLATES);
		}
		for ( int b = 0; b < 3; b++ ) {			if (button.getId() == this.tabButtonIds[b]) {
				java.lang.String room = "";
				switch (b) {
					case 0:
						// With no current room, continue skips switchTo and the room tab does
						// nothing.
						if (a.serverConnection.currentRoom != null)
						{
							room = a.serverConnection.currentRoom.getName();
						}
						else
						{
							continue;
						}
						break;
					case 1:
						// Opens the pending common room; an empty name is resolved by switchTo.
						// When connected and viewing a room other than the current room, only
						// the language choice (ChatLanguageFragment) is opened.
						if (((!this.isConnected() || this.roomName == null) || (a.serverConnection.currentRoom != null && a.serverConnection.currentRoom.getName().equals(this.roomName))))
						{
							room = a.serverConnection.loginData.chatRoom;
						}
						else
						{
							a.screenManager.addScreen(new com.cyvanor.canasta.chat.ChatLanguageFragment(this));
							continue;
						}
						break;
					// null opens the private conversation list.
					case 2:
						room = null;
						break;
				}
				this.switchTo(room, 0);
			}
		}
		if ((button.getId() == com.cyvanor.canasta.R.id.button_send))
		{
			this.sendMessage();
		}
	}

	@Override
	public boolean onEditorAction ( android.widget.TextView v, int actionId, android.view.KeyEvent event ) {
		// Enter counts only on key down, so key up does not send a second time.
		if ((actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND || (event != null && event.getAction() == android.view.KeyEvent.ACTION_DOWN && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)))
		{
			this.sendMessage();
			return true;
		} 
		return false;
	}

	@Override
	public boolean handleBack (  ) {
		if (this.roomName != null || this.partnerId == 0)
		{			
			com.cyvanor.canasta.MainActivity a = (com.cyvanor.canasta.MainActivity)this.getActivity();
			if (a != null)
			{
				a.screenManager.removeFragment(this);
			}
		}
		else
		{
			this.switchTo(null, 0);
		}
		return true;
	}

	/**
	 * roomName must not be null, because equals is called on it. Only a refresh for the room being
	 * shown is acted on.
	 */
	public void refreshIfRoom ( java.lang.String roomName ) {
		if ((this.roomName != null && roomName.equals(this.roomName)))
		{
			this.refreshKeepingPlace();
		}
	}
}
