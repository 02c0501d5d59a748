/*
 * Feeds a chat list view from the activity's server connection in one of three modes. setSource
 * must run before the list is drawn: it picks the mode, copies the hidden-id set and takes a
 * snapshot of either the chat items or the sorted partner ids. refresh re-copies that snapshot for
 * the current mode. getCount, getItem and getItemId read the snapshot, and in room mode they go
 * through the index map built by rebuildVisibleIndexes. getView binds each row and asks for older
 * room history near the top. Row taps come back to onClick, which opens a private chat or records
 * the tapped message so refresh can keep it visible.
 */
package com.cyvanor.canasta.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.session.NotificationItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Has three modes chosen by setSource. All-chats mode (roomName null and partnerId 0) lists the
 * ids of chat partners. Room mode (roomName set) shows a room log in which each sender in
 * hiddenSenderIds keeps only one visible message. Private mode (partnerId set) shows one private
 * chat.
 */
public class ChatAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Snapshot copy of the room log or private chat; null in all-chats mode. It is also the lock
     * object for the index map below.
     */
    private ArrayList<NotificationItem> chatItems;
    /**
     * Partner ids in display order; set only in all-chats mode and null otherwise.
     */
    private ArrayList<Integer> sortedIds;
    private boolean showingAllChats;
    private String roomName;
    private int partnerId;
    private MainActivity activity;
    /**
     * Built once from the device's default locale; getView uses the short form for today's
     * messages and the longer one otherwise.
     */
    private DateFormat timeFormat, dateTimeFormat;
    private HashMap<Integer, NotificationItem> shownMessageBySender;
    private Collection<Integer> hiddenSenderIds;
    /**
     * Maps a visible position to a raw index into chatItems. The array may be longer than
     * visibleCount, and slots past visibleCount hold stale values.
     */
    private int[] visibleIndexes;
    private int visibleCount;
    private TranslateActionCallback translateCallback;
    /**
     * Raw index into chatItems of the last tapped message row, or -1 after setSource.
     */
    private int tappedIndex;

    public ChatAdapter(MainActivity activity) {
        this.activity = activity;
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        shownMessageBySender = new HashMap<Integer, NotificationItem>();
        hiddenSenderIds = new HashSet<Integer>();
        // A failed lookup leaves translateCallback null, and getView then attaches no selection
        // menu.
        loadTranslateAction();
    }

    // For senders in hiddenSenderIds only the item recorded in shownMessageBySender stays visible
    private void rebuildVisibleIndexes() {
        // Needs chatItems to be non-null, so it is called only from the room-mode paths after
        // chatItems is assigned.
        synchronized (chatItems) {
            // With no hidden senders nothing is hidden. A null array makes getCount and getItemId fall
            // back to raw positions.
            if (hiddenSenderIds.isEmpty()) {
                visibleIndexes = null;
                return;
            }
            // The old array is reused while it is large enough, to avoid a new allocation on each
            // refresh.
            if (visibleIndexes == null || visibleIndexes.length < chatItems.size()) {
                visibleIndexes = new int[chatItems.size()];
            }
            // A local counter is used so the field keeps its old value until the loop has
            // finished.
            int visibleCount = 0;
            for (int i = 0; i < chatItems.size(); ++i) {
                if (hiddenSenderIds.contains(chatItems.get(i).senderId)) {
                    int senderId = chatItems.get(i).senderId;
                    // If the recorded item for this sender is no longer in the list, or none was
                    // recorded, the first match found here becomes the one shown. Example: senders
                    // [5, 7, 5] with hidden {5} and nothing recorded give visible indexes [0, 1]
                    // and visibleCount 2.
                    if (!chatItems.contains(shownMessageBySender.get(senderId))) {
                        shownMessageBySender.put(senderId, chatItems.get(i));
                    }
                    // Drops every later message from the same hidden sender. The check compares
                    // identity, so only the exact recorded object is shown.
                    if (shownMessageBySender.get(senderId) != chatItems.get(i)) {
                        continue;
                    }
                }
                visibleIndexes[visibleCount++] = i;
            }
            // Published only here, so getCount returns a whole count rather than a partial one.
            this.visibleCount = visibleCount;
        }
    }

    public void loadTranslateAction() {
        try {
            PackageManager packageManager = activity.getPackageManager();
            // A probe intent used only to find which installed activities can process plain
            // selected text.
            Intent testTranslateIntent = new Intent()
                    .setAction(Intent.ACTION_PROCESS_TEXT)
                    .setType("text/plain");
            List<ResolveInfo> handlers = packageManager
                    .queryIntentActivities(testTranslateIntent, 0);
            for (ResolveInfo r : handlers) {
                // Only the first handler whose package name contains the fixed translate package
                // string is used.
                if (r != null && r.activityInfo != null && r.activityInfo.packageName != null
                        && r.activityInfo.packageName.contains("com.google.android.apps.translate")) {
                    // The stored intent names the found activity explicitly and is marked
                    // read-only, so the handler gets the selected text without being able to
                    // change it.
                    translateCallback = new TranslateActionCallback(
                            r.loadLabel(packageManager).toString(),
                            new Intent()
                                    .setAction(Intent.ACTION_PROCESS_TEXT)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                                    .setClassName(r.activityInfo.packageName, r.activityInfo.name));
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void setSource(String roomName, int partnerId) {
        this.roomName = roomName;
        this.partnerId = partnerId;
        this.showingAllChats = roomName == null && partnerId == 0;
        // Clears any earlier tap, because that index referred to the previous source's list.
        tappedIndex = -1;
        // This is a copy of hiddenIds. refresh detects changes to that set by comparing its size
        // against the live list.
        hiddenSenderIds = new HashSet<Integer>(activity.serverConnection.loginData.hiddenIds);
        if (showingAllChats) {
            // The comparator below captures hiddenSenderIds and the connection and reads them
            // while sorting.
            chatItems = null;
            // Sort order: ids not in hiddenSenderIds first, then chats with unread messages, then
            // display name, then id. Example: hidden {3} and unread counts 3→2, 8→0, 9→1 sort as 9,
            // 8, 3.
            Comparator<Integer> comparator = (x, y) -> {
                if (hiddenSenderIds.contains(x) != hiddenSenderIds.contains(y)) {
                    return hiddenSenderIds.contains(x) ? 1 : -1;
                }
                // Both ids come from the map's own key set, so get finds an entry for each of
                // them.
                int unreadX = activity.serverConnection.privateChats.get(x).unreadCount;
                int unreadY = activity.serverConnection.privateChats.get(y).unreadCount;
                if (unreadX == 0 && unreadY > 0) {
                    return 1;
                }
                if (unreadX > 0 && unreadY == 0) {
                    return -1;
                }
                String nameX = activity.serverConnection.getDisplayName(x);
                String nameY = activity.serverConnection.getDisplayName(y);
                if (!nameX.equals(nameY)) {
                    return nameX.compareTo(nameY);
                }
                return x - y;
            };
            // The sort runs under the map's lock, so keys and unread counts cannot change while
            // the comparator is reading them.
            synchronized (activity.serverConnection.privateChats) {
                ArrayList<Integer> sortedIds = new ArrayList<Integer>(activity.serverConnection.privateChats.keySet());
                Collections.sort(sortedIds, comparator);
                this.sortedIds = sortedIds;
            }
        } else {
            sortedIds = null;
            if (roomName != null) {
                // The room log is copied, so later server changes appear only after refresh.
                chatItems = new ArrayList<>(activity.serverConnection.getChatLog(roomName).items);
                rebuildVisibleIndexes();
            } else {
                synchronized (activity.serverConnection.privateChats) {
                    // The chat entry is created first, because the next two lines read it and
                    // would fail on a partner with no chat yet.
                    activity.serverConnection.ensurePrivateChat(partnerId);
                    // Opening a private chat marks it read.
                    activity.serverConnection.privateChats.get(partnerId).unreadCount = 0;
                    chatItems = new ArrayList<>(activity.serverConnection.privateChats.get(partnerId).items);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void refresh() {
        // Mode is recomputed from roomName and partnerId, which only setSource changes.
        showingAllChats = roomName == null && partnerId == 0;
        if (!showingAllChats) {
            if (roomName != null) {
                chatItems = new ArrayList<>(activity.serverConnection.getChatLog(roomName).items);
                if (activity.serverConnection.loginData.hiddenIds.size() != hiddenSenderIds.size()) {
                    // Removes own id from the shared hidden set before it is copied, so self
                    // never counts as hidden.
                    activity.serverConnection.loginData.hiddenIds.remove(activity.serverConnection.getMyId());
                    // If the tapped message's sender has just become hidden, that message is pinned
                    // as the sender's visible one, so the tapped row stays on screen.
                    if (tappedIndex >= 0 && tappedIndex < chatItems.size()) {
                        int senderId = chatItems.get(tappedIndex).senderId;
                        if (activity.serverConnection.loginData.hiddenIds.contains(senderId) && !hiddenSenderIds.contains(senderId)) {
                            shownMessageBySender.put(senderId, chatItems.get(tappedIndex));
                        }
                    }
                    // The copy is taken after the own-id removal and after the pin above. The pin
                    // has to run first, because it needs the old set to tell which sender is newly
                    // hidden.
                    hiddenSenderIds = new HashSet<Integer>(activity.serverConnection.loginData.hiddenIds);
                }
                rebuildVisibleIndexes();
            } else {
                synchronized (activity.serverConnection.privateChats) {
                    if (activity.serverConnection.loginData.hiddenIds.size() != hiddenSenderIds.size()) {
                        hiddenSenderIds = new HashSet<Integer>(activity.serverConnection.loginData.hiddenIds);
                    }
                    // Keeps the open chat's unread count at zero as new messages arrive.
                    activity.serverConnection.privateChats.get(partnerId).unreadCount = 0;
                    chatItems = new ArrayList<>(activity.serverConnection.privateChats.get(partnerId).items);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (showingAllChats) {
            // sortedIds is null until setSource has chosen all-chats mode.
            return sortedIds != null ? sortedIds.size() : 0;
        } else if (chatItems == null) {
            return 0;
        }
        synchronized (chatItems) {
            // Filtering applies only in room mode and only while hidden senders exist.
            if (roomName != null && !hiddenSenderIds.isEmpty() && visibleIndexes != null) {
                return visibleCount;
            }
            return chatItems.size();
        }
    }

    @Override
    public Object getItem(int pos) {
        if (showingAllChats) {
            return sortedIds.get(pos);
        }
        synchronized (chatItems) {
            // Turns the visible position into a raw index. An index outside the list yields null,
            // and getView then hides the row.
            int itemId = (int) getItemId(pos);
            return itemId >= 0 && itemId < chatItems.size() ? chatItems.get(itemId) : null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Private chats and the partner list are never filtered, so position and id are the same.
        if (showingAllChats || roomName == null) {
            return position;
        }
        synchronized (chatItems) {
            if (chatItems == null) {
                return 0;
            } else if (hiddenSenderIds.isEmpty() || visibleIndexes == null
                    || position < 0 || position >= visibleCount) {
                return position;
            } else {
                return visibleIndexes[position];
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = li.inflate(R.layout.chat_item, parent, false);
            ((TextView) row.findViewById(R.id.name)).setTypeface(activity.screenManager.typeface);
            ((TextView) row.findViewById(R.id.time)).setTypeface(activity.screenManager.typeface);
            ((TextView) row.findViewById(R.id.text)).setTypeface(activity.screenManager.typeface);
            if (translateCallback != null) {
                ((TextView) row.findViewById(R.id.text)).setCustomSelectionActionModeCallback(translateCallback);
            }
        }
        // Clears a message position left over from a recycled row, so onClick on a partner or
        // system row does not read a stale tap.
        row.setTag(R.id.chat_id, null);
        // The check comes before the all-chats branch, so chatItems is never read while it is
        // null. The bound is max(10, min(size/5, 60)). Example: a 200-item log gives min(40, 60) =
        // 40 and then max(10, 40) = 40. A 20-item log gives 4, which is raised to 10.
        if (roomName != null && position < Math.max(10, Math.min(chatItems.size() / 5, 60))) {
            activity.serverConnection.requestRoomHistory(roomName);
        }
        if (showingAllChats) {
            row.setVisibility(View.VISIBLE);
            row.findViewById(R.id.message).setBackgroundResource(R.drawable.background_chat_list_item);
            LayoutParams layoutParams = (LayoutParams) row.findViewById(R.id.avatar).getLayoutParams();
            // New params are built for each bind, because RelativeLayout rules would otherwise
            // build up on a recycled row. Example: ALIGN_PARENT_RIGHT left over from a message row
            // would otherwise stay on this row.
            LayoutParams layoutParams2 = new LayoutParams(layoutParams.width, layoutParams.height);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            row.findViewById(R.id.avatar).setLayoutParams(layoutParams2);
            layoutParams = (LayoutParams) row.findViewById(R.id.message).getLayoutParams();
            layoutParams2 = new LayoutParams(layoutParams.width, layoutParams.height);
            layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
            layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
            row.findViewById(R.id.message).setLayoutParams(layoutParams2);
            row.findViewById(R.id.name).setVisibility(View.GONE);
            row.findViewById(R.id.time).setVisibility(View.GONE);
            row.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
            row.findViewById(R.id.message).setVisibility(View.VISIBLE);
            // In all-chats mode getItem returns the partner id from sortedIds.
            int id = (int) getItem(position);
            activity.serverConnection.gameTable.bind(id, row);
            ((TextView) row.findViewById(R.id.text)).setText(activity.serverConnection.getDisplayName(id) + (activity.serverConnection.privateChats.containsKey(id) && activity.serverConnection.privateChats.get(id).unreadCount > 0 ? ("(" + activity.serverConnection.privateChats.get(id).unreadCount + ")") : ""));
            row.setOnClickListener(this);
            return row;
        }
        NotificationItem item = (NotificationItem) getItem(position);
        if (item == null) {
            row.setVisibility(View.GONE);
            row.setTag(null);
            return row;
        }
        row.setVisibility(View.VISIBLE);
        // Sender 0 is a centered system message with no name, time or avatar.
        if (item.senderId != 0) {
            boolean fromMe = activity.serverConnection.isSelf(item.senderId);
            // The mirrored backgrounds flip with the layout direction.
            row.findViewById(R.id.message).setBackgroundResource(fromMe ? R.drawable.background_outgoing_message_auto_mirrored : R.drawable.background_incoming_message_auto_mirrored);
            LayoutParams layoutParams = (LayoutParams) row.findViewById(R.id.avatar).getLayoutParams();
            LayoutParams layoutParams2 = new LayoutParams(layoutParams.width, layoutParams.height);
            // avatar side depends on the sender and the layout direction
            boolean fromRight = !fromMe ^ (androidx.core.view.ViewCompat.getLayoutDirection(parent) == 0);
            if (fromRight) {
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            row.findViewById(R.id.avatar).setLayoutParams(layoutParams2);
            layoutParams = (LayoutParams) row.findViewById(R.id.message).getLayoutParams();
            layoutParams2 = new LayoutParams(layoutParams.width, layoutParams.height);
            layoutParams2.addRule(fromRight ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, R.id.avatar);
            row.findViewById(R.id.message).setLayoutParams(layoutParams2);
            row.findViewById(R.id.name).setVisibility(View.VISIBLE);
            row.findViewById(R.id.time).setVisibility(View.VISIBLE);
            row.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
            // A muted sender's row still shows the name, time and avatar, but the message text is
            // hidden.
            row.findViewById(R.id.message).setVisibility(activity.serverConnection.isMutedPlayer(item.senderId) ? View.GONE : View.VISIBLE);
            activity.serverConnection.gameTable.bind(item.senderId, row);
            // The tag stores the visible position. onClick converts it back to a raw index.
            row.setTag(R.id.chat_id, position);
            row.setOnClickListener(this);
            String timeStr;
            // isToday compares against the device's local date.
            if (DateUtils.isToday(item.timestamp)) {
                timeStr = timeFormat.format(new Date(item.timestamp));
            } else {
                timeStr = dateTimeFormat.format(new Date(item.timestamp));
            }
            ((TextView) row.findViewById(R.id.time)).setText(timeStr);
        } else {
            // System rows are not tappable, and the plain tag is cleared so onClick finds no user
            // id.
            row.setOnClickListener(null);
            row.setTag(null);
            LayoutParams layoutParams = (LayoutParams) row.findViewById(R.id.message).getLayoutParams();
            LayoutParams layoutParams2 = new LayoutParams(layoutParams.width, layoutParams.height);
            layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            row.findViewById(R.id.message).setLayoutParams(layoutParams2);
            row.findViewById(R.id.name).setVisibility(View.GONE);
            row.findViewById(R.id.time).setVisibility(View.GONE);
            row.findViewById(R.id.avatar).setVisibility(View.GONE);
            row.findViewById(R.id.message).setVisibility(View.VISIBLE);
            row.findViewById(R.id.message).setBackgroundResource(R.drawable.background_system_message_auto_mirrored);
        }
        ((TextView) row.findViewById(R.id.text)).setText(item.text);
        return row;
    }

    @Override
    public void onClick(View v) {
        if (showingAllChats) {
            ChatFragment chatFragment = (ChatFragment) activity.screenManager.findFragment("CHAT");
            // The partner id comes from the row's plain tag and is unboxed. The row's chat_id tag
            // was cleared in getView.
            int partnerId = (int) v.getTag();
            if (activity.serverConnection.privateChats.containsKey(partnerId)) {
                // The chat is marked read on tap as well as when switchTo opens it.
                activity.serverConnection.privateChats.get(partnerId).unreadCount = 0;
            }
            if (chatFragment != null) {
                chatFragment.switchTo(null, partnerId);
            }
        } else {
            Integer rowPosition = (Integer) v.getTag(R.id.chat_id);
            if (rowPosition != null) {
                // Stores the raw index, not the visible position, so refresh can find the same
                // message after the filter changes.
                tappedIndex = (int) getItemId(rowPosition);
            }
            Integer userId = (Integer) v.getTag();
            // No action is taken for your own rows or for a user id of -1.
            if (userId != null && !activity.serverConnection.isSelf(userId) && userId != -1) {
                activity.serverConnection.gameTable.onClick(v);
            }
        }
    }
}
