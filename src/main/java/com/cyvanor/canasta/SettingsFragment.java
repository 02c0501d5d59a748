/*
 * Builds and runs the settings screen. One inflated view is kept in rootView and reused on later
 * onCreateView calls. populateSettings copies stored values from GameStorage and the activity's
 * serverConnection into spinners, seek bars, rating bars, the color grid and the avatar. The
 * listener callbacks write user changes straight back into those same stores. The isOnline flag is
 * read from the server connection when the view is first built. It decides which online section is
 * hidden and whether server-backed fields are filled. Back navigation swaps the container for the
 * menu layout.
 */
package com.cyvanor.canasta;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.common.SoundManager;
import com.cyvanor.canasta.chat.BanListener;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.cyvanor.canasta.utils.PointsCounterAdapter;
import com.cyvanor.canasta.utils.ColorSwatchAdapter;
import com.cyvanor.canasta.utils.DropdownThemeAdapter;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, OnItemSelectedListener, BackHandler, SeekBar.OnSeekBarChangeListener, OnItemClickListener, BanListener, RatingBar.OnRatingBarChangeListener {


    /**
     * Static, so it is shared by every instance. onCreateView sets it to true on each call, and
     * nothing in this class sets it back to false.
     */
    public static boolean isSettingsVisible = false;

    /**
     * Each row pairs a clickable title id with the id of the group that title shows or hides.
     * onCreateView collapses every group and registers the title clicks, and onClick matches a
     * clicked title against column 0 to toggle column 1.
     */
    public int[][]optionGroups = new int[][]
        {
            new int[] {R.id.rules_title, R.id.rules_group},
            new int[] {R.id.online_title, R.id.online_group},
            new int[] {R.id.change_password_title, R.id.change_password_group},
            new int[] {R.id.visuals_title, R.id.visuals_group},
            new int[] {R.id.speed_title, R.id.speed_group},
            new int[] {R.id.volume_title, R.id.volume_group},
        };

    /**
     * Reads the current-password field, turning line breaks into spaces and trimming the ends.
     * getNewPassword and getNickname apply the same cleanup to their own fields, so a field
     * holding only spaces or newlines yields an empty string.
     */
    private String getPassword()
    {
        EditText edit = rootView.findViewById(R.id.edit_password);
        String password = edit.getText().toString().replace('\n',' ').trim();
        return password;
    }

    private String getNewPassword()
    {
        EditText edit = rootView.findViewById(R.id.new_password);
        String password = edit.getText().toString().replace('\n',' ').trim();
        return password;
    }

    private String getNickname()
    {
        EditText edit = rootView.findViewById(R.id.edit_nickname);
        String nickname = edit.getText().toString().replace('\n',' ').trim();
        return nickname;
    }

    @Override
    @TargetApi(16)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = B();
        // A RulesFragment built from the shared GameStorage.rules is placed in rules_group only
        // when that slot holds no fragment yet. A fragment that is already attached, for example
        // one restored with the activity, is therefore kept rather than replaced.
        Fragment local = fm.findFragmentById(R.id.rules_group);
        if (local == null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.rules_group, new RulesFragment(GameStorage.rules));
            ft.g();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set on every call, including the early return that reuses the cached view.
        isSettingsVisible = true;

        // The view survives between calls. If it still sits in an old parent, it must be detached
        // first, because a view can have only one parent. This early return skips all listener
        // setup and populateSettings, so widgets keep their earlier state and isOnline is not
        // refreshed.
        if (rootView != null) {
            if (rootView.getParent() != null)
            {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        MainActivity activity = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.settings, container, false);

        // Every group starts collapsed. Each title gets this fragment as its click listener, and
        // onClick looks the title up in optionGroups.
        for (int[] optionGroup : optionGroups)
        {
            rootView.findViewById(optionGroup[0]).setOnClickListener(this);
            rootView.findViewById(optionGroup[1]).setVisibility(View.GONE);
        }

        // From API 24 on, the row holding the status-bar spinner (the spinner's parent) is hidden
        // while the activity is in multi-window mode. updateStatusBarVisibility repeats this check
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            ((View)rootView.findViewById(R.id.statusbar_spinner).getParent()).setVisibility(isInMultiWindow() ? View.GONE : View.VISIBLE);
        }

        rootView.findViewById(R.id.button_change_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_change_password).setOnClickListener(this);

        // Position 0 of each array is read as the "on", "show" or secure choice in onItemSelected
        // and populateSettings, so the order of entries in these resources matters.
        String[] strings = getResources().getStringArray(R.array.connection_modes);
        setSpinnerItems(R.id.connection_spinner, strings);

        strings = getResources().getStringArray(R.array.show_hide);
        setSpinnerItems(R.id.online_status_spinner, strings);

        strings = getResources().getStringArray(R.array.chat_modes);
        setSpinnerItems(R.id.chats_status_spinner, strings);

        strings = getResources().getStringArray(R.array.pm_modes);
        setSpinnerItems(R.id.pm_status_spinner, strings);

        // The invitations spinner reuses the pm_modes entries, and its position is passed directly
        // to setAccessLevel.
        strings = getResources().getStringArray(R.array.pm_modes);
        setSpinnerItems(R.id.invitations_status_spinner, strings);

        strings = getResources().getStringArray(R.array.on_off);
        setSpinnerItems(R.id.load_avatars_spinner, strings);

        strings = getResources().getStringArray(R.array.show_hide);
        setSpinnerItems(R.id.statusbar_spinner, strings);

        strings = getResources().getStringArray(R.array.meld_modes);
        setSpinnerItems(R.id.comp_melds_spinner, strings);

        // One adapter instance backs both score spinners. Their positions are the stored
        // ourScoreColor and theirScoreColor indexes, which onItemSelected keeps apart.
        PointsCounterAdapter adapter = new PointsCounterAdapter(activity);
        ((Spinner)rootView.findViewById(R.id.our_score_spinner)).setOnItemSelectedListener(this);
        ((Spinner)rootView.findViewById(R.id.our_score_spinner)).setAdapter(adapter);
        ((Spinner)rootView.findViewById(R.id.their_score_spinner)).setOnItemSelectedListener(this);
        ((Spinner)rootView.findViewById(R.id.their_score_spinner)).setAdapter(adapter);

        strings = getResources().getStringArray(R.array.on_off);
        setSpinnerItems(R.id.vibration_spinner, strings);

        ((Spinner)rootView.findViewById(R.id.decks_spinner)).setOnItemSelectedListener(this);
        ((Spinner)rootView.findViewById(R.id.decks_spinner)).setAdapter(new DropdownThemeAdapter(activity));

        ((GridView)rootView.findViewById(R.id.colors_grid)).setAdapter(new ColorSwatchAdapter(getActivity()));

        // A tap on the avatar opens the avatar chooser through onClick.
        rootView.findViewById(R.id.avatar).setOnClickListener(this);

        // Captured only when the view is first built. onItemSelected can clear it after a
        // connection-mode change, but nothing in this class sets it back to true.
        isOnline = activity.serverConnection.isLoggedIn();

        // When logged in, online_settings_off is hidden; otherwise online_settings_on is hidden.
        // Exactly one of the two sections stays visible.
        rootView.findViewById(isOnline ? R.id.online_settings_off : R.id.online_settings_on ).setVisibility(View.GONE);

        // On API 11 and up, the vibration row is hidden when the vibrator service is missing or
        // reports no hardware. Below that level the row stays shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator())
            {
                rootView.findViewById(R.id.vibration_item).setVisibility(View.GONE);
            }
        }

        rootView.findViewById(R.id.button_ads_settings).setOnClickListener(this);
        // The ads-settings button is visible only when the consent manager reports that EEA
        // consent is required.
        rootView.findViewById(R.id.button_ads_settings).setVisibility(activity.consentManager.isEeaConsentRequired() ? View.VISIBLE : View.GONE);

        ((RatingBar)rootView.findViewById(R.id.partner_level)).setOnRatingBarChangeListener(this);
        ((RatingBar)rootView.findViewById(R.id.opponents_level)).setOnRatingBarChangeListener(this);

        // Runs after every adapter is attached, so the selections it sets index into filled lists.
        populateSettings();

        activity.screenManager.updateBackground();

        // On API 16 and up, these calls run inside a try block. Any Throwable is caught and
        // ignored, so the view is still returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            e.c.a.a.c.a multiWindowSdk = new e.c.a.a.c.a();
            try {
                Context context = activity.getApplicationContext();
                multiWindowSdk.c(context);
                if (multiWindowSdk.e(1))
                {
                    e.c.a.a.c.b multiWindowActivity = new e.c.a.a.c.b(activity);
                    multiWindowActivity.f(new e.c.a.a.c.b.b_2() {});
                }
            }
            catch(Throwable e)
            {

            }
        }

        return rootView;
    }

    /**
     * True when the server connection reported a login at first build. It gates the avatar,
     * nickname and privacy fields in populateSettings and the avatar refresh in onBanUpdated.
     */
    private boolean isOnline;

    @Override
    public void onBanUpdated(int userId) {

        // Returns early once the fragment is detached. Otherwise the avatar is reloaded from
        // cardBitmapCache only when online and the update concerns this user's own id; other ids
        // are ignored.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
        {
            return;
        }

        if (isOnline)
        {
            int myId = activity.serverConnection.getMyId();
            if (userId == myId) {
                ((ImageView) rootView.findViewById(R.id.avatar)).setImageBitmap(activity.cardBitmapCache.getBitmap(activity.serverConnection.getAvatar(activity.serverConnection.getMyId())));
            }
        }
    }

    /**
     * Expects rootView to have been built already by onCreateView.
     */
    public void setAvatarBitmap(Bitmap bitmap)
    {
        ((ImageView) rootView.findViewById(R.id.avatar)).setImageBitmap(bitmap);
    }

    /**
     * Applies the same rule as onCreateView, but without the API check, because isInMultiWindow
     * handles older levels itself.
     */
    public void updateStatusBarVisibility()
    {
        ((View)rootView.findViewById(R.id.statusbar_spinner).getParent()).setVisibility(isInMultiWindow() ? View.GONE : View.VISIBLE);
    }

    @TargetApi(24)
    private boolean isInMultiWindow()
    {
        // On API 24 and up, the activity answers directly. On API 16–23, the answer comes from the
        // e.c.a.a.c calls, and any Throwable there leaves the result false. Below API 16 the
        // result is always false.
        boolean inMultiWindow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            inMultiWindow = getActivity().isInMultiWindowMode();
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                e.c.a.a.c.a multiWindowSdk = new e.c.a.a.c.a();
                try {
                    multiWindowSdk.c(getActivity().getApplicationContext());
                    if (multiWindowSdk.e(1)) {
                        e.c.a.a.c.b multiWindowActivity = new e.c.a.a.c.b(getActivity());
                        inMultiWindow = multiWindowActivity.e();
                    }
                } catch (Throwable e1) {

                }
            }
        }

        return inMultiWindow;
    }

    /**
     * Values held in GameStorage are applied first because they need no activity. For boolean
     * settings, true maps to spinner position 0 and false to position 1.
     */
    public void populateSettings()
    {
        ((RatingBar)rootView.findViewById(R.id.partner_level)).setRating(GameStorage.rules.partnerLevel);
        ((RatingBar)rootView.findViewById(R.id.opponents_level)).setRating(GameStorage.rules.opponentsLevel);

        ((Spinner)rootView.findViewById(R.id.our_score_spinner)).setSelection(GameStorage.ourScoreColor);
        ((Spinner)rootView.findViewById(R.id.their_score_spinner)).setSelection(GameStorage.theirScoreColor);
        ((Spinner)rootView.findViewById(R.id.comp_melds_spinner)).setSelection(GameStorage.computerMeldsAtOnce ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.decks_spinner)).setSelection(GameStorage.deckStyle);

        ((Spinner)rootView.findViewById(R.id.statusbar_spinner)).setSelection(GameStorage.statusBarShown ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.vibration_spinner)).setSelection(GameStorage.vibrationEnabled ? 0 : 1);

        // Selects the grid cell whose color equals the stored background. If no cell matches, the
        // selection is left unchanged; if several match, the last one wins.
        for (int i = 0; i < ColorSwatchAdapter.colors.length; i++)
        {
            if (ColorSwatchAdapter.colors[i] == GameStorage.backgroundColor)
            {
                ((GridView)rootView.findViewById(R.id.colors_grid)).setSelection(i);
            }
        }
        ((GridView)rootView.findViewById(R.id.colors_grid)).setOnItemClickListener(this);

        // When the fragment is detached, this return also skips the connection spinner, the online
        // fields and the four seek bars, not only the server values.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
        {
            return;
        }
        ((Spinner)rootView.findViewById(R.id.connection_spinner)).setSelection(activity.serverConnection.useSecurePort ? 0 : 1);

        if (isOnline) {

            ((ImageView) rootView.findViewById(R.id.avatar)).setImageBitmap(activity.cardBitmapCache.getBitmap(activity.serverConnection.getAvatar(activity.serverConnection.getMyId())));
            ((EditText) rootView.findViewById(R.id.edit_nickname)).setText(activity.serverConnection.getDisplayName(activity.serverConnection.getMyId()));
            ((Spinner)rootView.findViewById(R.id.online_status_spinner)).setSelection(activity.serverConnection.isOnlineStatusOn() ? 0 : 1);
            ((Spinner)rootView.findViewById(R.id.chats_status_spinner)).setSelection(activity.serverConnection.chatMode);
            ((Spinner)rootView.findViewById(R.id.pm_status_spinner)).setSelection(activity.serverConnection.privacyLevel);
            ((Spinner)rootView.findViewById(R.id.invitations_status_spinner)).setSelection(activity.serverConnection.accessLevel);
            ((Spinner)rootView.findViewById(R.id.load_avatars_spinner)).setSelection(activity.serverConnection.loadPhotos ? 0 : 1);

            // With featuresEnabled false, the rows holding the chat and private-message spinners
            // are hidden, even though their selections were just set.
            if (!activity.serverConnection.featuresEnabled)
            {
                ((View)rootView.findViewById(R.id.chats_status_spinner).getParent()).setVisibility(View.GONE);
                ((View)rootView.findViewById(R.id.pm_status_spinner).getParent()).setVisibility(View.GONE);
            }
        }

        // Seek bars are set last, and each is set only when an activity is attached.
        initSeekBar(R.id.cards_speed, GameStorage.cardSpeed);
        initSeekBar(R.id.melding_speed, GameStorage.meldingSpeed);
        initSeekBar(R.id.sound_volume, GameStorage.soundVolume);
        initSeekBar(R.id.talk_volume, GameStorage.talkVolume);
    }

    /**
     * The progress is set before the listener is attached, so the initial value never reaches
     * onProgressChanged. The value label is filled with the same number, for example "50" for
     * progress 50.
     */
    private void initSeekBar(int layoutId, int progress)
    {
        ((SeekBar)rootView.findViewById(layoutId).findViewById(R.id.seekbar)).setProgress(progress);
        ((SeekBar)rootView.findViewById(layoutId).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView)rootView.findViewById(layoutId).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Every click plays the click sound first. The id checks below are independent ifs, and
        // only the matching branch acts.
        activity.soundManager.playSound(R.raw.click);

        // handle options expand/collapse
        for (int[] optionGroup : optionGroups)
        {
            if (v.getId() == optionGroup[0]) {
                // A group that is currently GONE gets expanded; any other state collapses it. The
                // title's background and arrow icon swap to match. The group is looked up through
                // the activity's view tree rather than rootView.
                boolean needToExpand = getActivity().findViewById(optionGroup[1]).getVisibility() == View.GONE;
                v.setBackgroundResource(needToExpand ? R.drawable.options_group_open : R.drawable.options_group_closed);
                ((ImageView)v.findViewById(R.id.imageGroup)).setImageResource(needToExpand ? R.drawable.ic_keyboard_arrow_up_white_24px : R.drawable.ic_keyboard_arrow_down_white_24px);
                activity.findViewById(optionGroup[1]).setVisibility(needToExpand ? View.VISIBLE : View.GONE);
            }
        }

        if (v.getId() == R.id.avatar) {
            activity.showScreenWithId(ScreenCommand.CHOOSE_AVATARS, 0);
        }

        if (v.getId() == R.id.button_ads_settings) {
            activity.consentManager.showConsentForm();
        }

        // The nickname is sent only when validateNickname passes. A name that is empty after
        // trimming shows an error dialog and stops here.
        if (v.getId() == R.id.button_change_name)
        {
            if (!validateNickname())
            {
                return;
            }
            activity.serverConnection.changeNickname(getNickname());
        }

        // Both passwords go to the server without any local check, and the connecting screen is
        // shown right away.
        if (v.getId() == R.id.button_change_password)
        {
            activity.serverConnection.changePassword(getPassword(), getNewPassword());
            activity.showScreen(ScreenCommand.CONNECTING);
        }

    }

    private boolean validateNickname()
    {
        // Only an empty nickname fails. The error text is built by formatting the NicknameTooShort
        // string with the nickname.
        String nickname = getNickname();
        if (nickname == null || nickname.length() < 1)
        {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
            {
                activity.screenManager.sendCommand(ScreenCommand.DIALOG_ERROR, String.format(getString(R.string.NicknameTooShort), nickname));
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        MainActivity activity = (MainActivity) getActivity();
        // Positions past the end of the color list open the color picker. With N swatches,
        // position N opens the picker, while positions 0 to N-1 store that swatch as the
        // background and redraw it.
        if (parent.getId() == R.id.colors_grid && activity != null)
        {
            if (position >= ColorSwatchAdapter.colors.length) {
                activity.showScreen(ScreenCommand.PICK_COLOR);
            }
            else
            {
                GameStorage.backgroundColor = ColorSwatchAdapter.colors[position];
                activity.screenManager.updateBackground();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The GameStorage-only settings are handled before the activity check, so they still apply
        // when the fragment is detached. The server-backed settings follow that check.
        if (parent.getId() == R.id.comp_melds_spinner)
        {
            GameStorage.computerMeldsAtOnce = (position == 0);
        }
        if (parent.getId() == R.id.our_score_spinner)
        {
            GameStorage.ourScoreColor = position;
            if (GameStorage.ourScoreColor == GameStorage.theirScoreColor)
            {
                // Keeps the two score spinners on different entries by moving the other one
                // forward, wrapping within 0..2. For example, ourScoreColor=2 with theirScoreColor=2 gives
                // theirScoreColor=(2+1)%3=0. Any callback fired by setSelection finds the values already
                // different, so the adjustment stops there.
                GameStorage.theirScoreColor = (GameStorage.theirScoreColor + 1) % 3;
                ((Spinner)rootView.findViewById(R.id.their_score_spinner)).setSelection(GameStorage.theirScoreColor);
            }
        }
        if (parent.getId() == R.id.their_score_spinner)
        {
            GameStorage.theirScoreColor = position;
            if (GameStorage.ourScoreColor == GameStorage.theirScoreColor)
            {
                // This mirrors the adjustment above with the roles swapped. For example, picking
                // theirScoreColor=0 while ourScoreColor=0 moves ourScoreColor to 1.
                GameStorage.ourScoreColor = (GameStorage.ourScoreColor + 1) % 3;
                ((Spinner)rootView.findViewById(R.id.our_score_spinner)).setSelection(GameStorage.ourScoreColor);
            }
        }
        if (parent.getId() == R.id.decks_spinner)
        {
            GameStorage.deckStyle = position;
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
        {
            return;
        }

        // Acts only when the chosen mode differs from the current one, so a callback that repeats
        // the stored value does nothing. If online, it marks the screen offline, shows the offline
        // section instead of the online one, and disconnects smartFox.
        if (parent.getId() == R.id.connection_spinner && activity.serverConnection.useSecurePort != (position == 0)) {
            activity.serverConnection.useSecurePort = (position == 0);
            if (isOnline)
            {
                isOnline = false;
                rootView.findViewById(R.id.online_settings_off).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.online_settings_on).setVisibility(View.GONE);
                activity.serverConnection.smartFox.disconnect();
            }
        }
        if (parent.getId() == R.id.online_status_spinner)
        {
            activity.serverConnection.setOnlineStatus(position == 0);
        }

        if (parent.getId() == R.id.chats_status_spinner)
        {
            activity.serverConnection.setChatMode(position);
        }

        if (parent.getId() == R.id.pm_status_spinner)
        {
            activity.serverConnection.setPrivacyLevel(position);
        }

        if (parent.getId() == R.id.invitations_status_spinner)
        {
            activity.serverConnection.setAccessLevel(position);
        }

        if (parent.getId() == R.id.load_avatars_spinner)
        {
            activity.serverConnection.setLoadPhotos(position == 0);
        }
        if (parent.getId() == R.id.statusbar_spinner)
        {
            GameStorage.statusBarShown = (position == 0);
            // The mask limits the change to FLAG_FULLSCREEN. Hiding the status bar sets that flag,
            // and showing it clears the flag.
            getActivity().getWindow().setFlags(
                    GameStorage.statusBarShown ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (parent.getId() == R.id.vibration_spinner)
        {
            GameStorage.vibrationEnabled = (position == 0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public boolean handleBack()
    {
        // Replaces the container with a new MenuLayout and returns true, marking the back press as
        // handled.
        FragmentTransaction ft = K().beginTransaction();
        ft.replace(R.id.container, new MenuLayout());
        ft.f();

        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores changes made in code, such as setProgress. Only user drags are saved.
        if (!fromUser)
        {
            return;
        }
        // The seekbar's grandparent is the row whose id picks the setting, so each row must keep
        // that nesting. Sound volume is also passed to MobileAds.setAppVolume after
        // SoundManager.toVolume converts it.
        switch (((ViewGroup)seekBar.getParent().getParent()).getId())
        {
            case R.id.cards_speed:
                GameStorage.cardSpeed = progress;
                break;
            case R.id.melding_speed:
                GameStorage.meldingSpeed = progress;
                break;
            case R.id.sound_volume:
                GameStorage.soundVolume = progress;
                com.google.android.gms.ads.MobileAds.setAppVolume(SoundManager.toVolume(progress));
                break;
            case R.id.talk_volume:
                GameStorage.talkVolume = progress;
                break;
        }
        ((TextView)((ViewGroup)seekBar.getParent()).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A rating below 1 is pushed back up to 1. A user rating is truncated to an int with a
        // minimum of 1, so 2.5 is stored as 2. Any bar other than opponents_level updates the
        // partner level.
        if (rating < 1) {
            ratingBar.setRating(1);
        }
        if (fromUser)
        {
            if (ratingBar.getId() == R.id.opponents_level)
            {
                GameStorage.rules.opponentsLevel = Math.max(1, (int) rating);
            }
            else
            {
                GameStorage.rules.partnerLevel = Math.max(1, (int) rating);
            }
        }
    }

    /**
     * Needed only by the listener interface; values are already saved as the progress changes.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
