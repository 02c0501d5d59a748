/*
 * Lets an admin type a one-line message and send it through the activity's server connection,
 * either privately to a user id or to a room. onCreateView builds the input, finds the target room
 * when no user id was given, and wires up the send button and the keyboard action. Both paths end
 * in sendMessage, which sends the text and then closes the dialog. sendMessage reads dialogView,
 * so it only works after onCreateView has run.
 */
package com.cyvanor.canasta.chat;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BaseDialogFragment;

import sfs2x.client.entities.Room;

/**
 * Dialog for an admin message, sent either to a user id or to a room found when the view is
 * created.
 */
public class AdminMessageDialog extends BaseDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener
{
    /**
     * Zero selects a room message and only a positive value goes to a user, so a negative id sends
     * nothing because no room is looked up for it.
     */
    private int userId;
    /**
     * Stays null when a user id was given or no room could be found; sendMessage then sends
     * nothing.
     */
    private Room targetRoom;
    private View dialogView;

    public AdminMessageDialog(int userId)
    {
        this.userId = userId;
        // A retained instance keeps userId and targetRoom across configuration changes.
        setRetainInstance(true);
    }

    /**
     * A positive user id sends to that user, and otherwise targetRoom is used. Empty text sends nothing,
     * but the dialog closes in every case.
     */
    private void sendMessage()
    {
        // Without an activity there is no connection, so this returns before the dialog is closed.
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;

        String message = ((EditText) dialogView.findViewById(R.id.edit_text)).getText().toString();

        if (message != null && message.length() > 0)
        {
            if (userId > 0)
                activity.serverConnection.adminSendMessage(userId, message);
            else
            if (targetRoom != null)
                activity.serverConnection.adminSendRoomMessage(targetRoom, message);
        }

        closeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        dialogView = layoutInflater.inflate(R.layout.dialog_admin_message, viewGroup, false);
        EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

        editText.setOnEditorActionListener(this);
        // Single-line mode stops Enter from inserting a newline, so the keyboard offers the Send
        // action, while five lines with horizontal scrolling off let long text wrap in view.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(true);
        editText.setLines(5);
        editText.setHorizontallyScrolling(false);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);

        // Without a user id the message goes to the open chat room, the current room or the lobby chat
        if (userId == 0)
        {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
            {
                ChatFragment chatFragment = (ChatFragment)activity.screenManager.findFragment("CHAT");
                // The chat screen's room comes first, then the current room, and last the room
                // named "Chat"; that last lookup may also find nothing.
                if (chatFragment != null && chatFragment.roomName != null)
                    targetRoom = activity.serverConnection.smartFox.getRoomByName(chatFragment.roomName);
                else
                    targetRoom = activity.serverConnection.currentRoom != null ? activity.serverConnection.currentRoom : activity.serverConnection.smartFox.getRoomByName("Chat");
            }
            if (targetRoom != null)
            {
                // The hint names the chosen room, e.g. "Message to Chat", so the admin sees where
                // the text goes.
                editText.setText("");
                editText.setHint("Message to " + targetRoom.getName());
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            dialogView.findViewById(R.id.edit_text).requestFocus();
        }

        (dialogView.findViewById(R.id.button_send)).setOnClickListener(this);

        return dialogView;
    }

    @Override
    public void onClick(View v)
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;

        activity.soundManager.playSound(R.raw.click);

        if (v.getId() == R.id.button_send)
            sendMessage();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        // Handles the keyboard Send action and a hardware Enter key-down; returning true consumes
        // the event, and anything else falls through to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
            sendMessage();
            return true;
        }
        return false;
    }
}
