/*
 * Drives the login screen through three states: the saved-accounts list, the Login/Register
 * buttons alone, and a form showing email, password and possibly nickname. showLoginButtons enters
 * the buttons state and sets buttonsOnly. A first tap on Login or Register reveals the fields, and
 * a later tap validates them and calls serverConnection. handleBack walks the states in reverse
 * and falls back to the main menu. Other code reaches the live instance through the "LOGIN SCREEN"
 * tag in the static helpers.
 */
package com.cyvanor.canasta.chat;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

/**
 * Login screen with a saved-accounts list and a form. buttonsOnly is true when the form shows only
 * the Login and Register buttons with all fields hidden. It is false once fields are shown, and
 * then the next tap submits.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, BackHandler {
    private View rootView;

    private boolean buttonsOnly;
    /**
     * While only the buttons show, a true value makes the next Login tap ask sessionStore for
     * saved credentials instead of opening the form.
     */
    private boolean askSavedCredentials = true;

    private boolean isEmailValid() {
        String email = getEmail();
        if (email == null || email.length() < 5 || !email.contains("@") || !email.contains(".")) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
                activity.screenManager.sendCommand(ScreenCommand.DIALOG_ERROR, String.format(getString(R.string.InvalidEmail), email));
            return false;
        }
        return true;
    }

    /**
     * Newlines become spaces and the result is trimmed and lowercased, so stray whitespace or
     * capitals do not affect validation or login.
     */
    private String getEmail() {
        return ((EditText) rootView.findViewById(R.id.edit_email)).getText().toString().replace('\n', ' ')
                .trim().toLowerCase();
    }

    private String getNickname() {
        return ((EditText) rootView.findViewById(R.id.edit_nickname)).getText().toString().replace('\n', ' ')
                .trim();
    }

    private String getPassword() {
        return ((EditText) rootView.findViewById(R.id.edit_password)).getText().toString().replace('\n', ' ')
                .trim();
    }

    /**
     * Requires at least one character after trimming.
     */
    private boolean isNicknameValid() {
        String nickname = getNickname();
        if (nickname == null || nickname.length() < 1) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
                activity.screenManager.sendCommand(ScreenCommand.DIALOG_ERROR,
                        String.format(getString(R.string.NicknameTooShort), nickname));
            return false;
        }
        return true;
    }

    /**
     * Always true, so submitting depends only on the field checks before it.
     */
    private boolean canSubmit() {
        return true;
    }

    /**
     * Does nothing when no fragment is registered under the "LOGIN SCREEN" tag.
     */
    public static void showPasswordScreen(MainActivity activity) {
        LoginFragment f = (LoginFragment) activity.screenManager.findFragment("LOGIN SCREEN");
        if (f != null)
            f.showPasswordForm();
    }

    /**
     * A null argument leaves that field's current text unchanged.
     */
    public static void prefillFields(MainActivity activity, String nickname, String email, String password) {
        LoginFragment f = (LoginFragment) activity.screenManager.findFragment("LOGIN SCREEN");
        if (f != null) {
            if (nickname != null)
                ((EditText) f.rootView.findViewById(R.id.edit_nickname)).setText(nickname);
            if (email != null)
                ((EditText) f.rootView.findViewById(R.id.edit_email)).setText(email);
            if (password != null)
                ((EditText) f.rootView.findViewById(R.id.edit_password)).setText(password);
        }
    }

    /**
     * Hides the accounts list, all fields, Recover, the hint and the legal text, leaving only
     * Login and Register.
     */
    private void showLoginButtons() {
        rootView.findViewById(R.id.accounts_list).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_login).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_register).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
        rootView.findViewById(R.id.hint_old_account).setVisibility(View.GONE);
        rootView.findViewById(R.id.legal_text).setVisibility(View.GONE);
        setEmailVisible(false);
        setNicknameVisible(false);
        setPasswordVisible(false);

        buttonsOnly = true;
    }

    private void setEmailVisible(boolean visible) {
        rootView.findViewById(R.id.title_email).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.edit_email).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setNicknameVisible(boolean visible) {
        rootView.findViewById(R.id.title_nickname).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.edit_nickname).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setPasswordVisible(boolean visible) {
        rootView.findViewById(R.id.title_password).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.edit_password).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across recreations; it is detached from its old parent first because a
        // view can have only one parent.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.login_screen, container, false);

        MainActivity activity = (MainActivity) getActivity();
        ((ListView) rootView.findViewById(R.id.accounts_list)).setAdapter(
                new AccountAdapter(activity, activity.serverConnection.sessionStore.accounts, this));

        rootView.findViewById(R.id.button_login).setOnClickListener(this);
        rootView.findViewById(R.id.button_register).setOnClickListener(this);
        rootView.findViewById(R.id.button_recover).setOnClickListener(this);
        // The Register label is formatted into the legal text, which is then parsed as HTML so its
        // links can be tapped.
        String text = getString(R.string.LegalText, getString(R.string.Register), "http://cardgames.example/terms.html",
                "http://cardgames.example/policy.html");
        Spanned htmlText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            htmlText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        else
            htmlText = Html.fromHtml(text);
        ((TextView) rootView.findViewById(R.id.legal_text)).setText(htmlText);
        ((TextView) rootView.findViewById(R.id.legal_text)).setMovementMethod(LinkMovementMethod.getInstance());
        rootView.setOnClickListener(this);

        // With no saved accounts, the screen starts in the buttons state instead of the list.
        if (activity.serverConnection.sessionStore.getAccountCount() == 0)
            showLoginButtons();

        return rootView;
    }

    /**
     * The last list row acts as the switch to the buttons (see onClick), so fewer than two rows
     * means no saved account is left to pick.
     */
    public void refreshAccounts() {
        ListView lv = (ListView) rootView.findViewById(R.id.accounts_list);
        ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
        if (lv.getAdapter().getCount() < 2)
            showLoginButtons();
    }

    /**
     * Resets askSavedCredentials so a later return to the buttons state asks for saved credentials
     * again.
     */
    public void showPasswordForm() {
        askSavedCredentials = true;
        setEmailVisible(true);
        setPasswordVisible(true);
        rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_recover).setVisibility(View.VISIBLE);

        buttonsOnly = false;
    }

    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        activity.soundManager.playSound(R.raw.click);
        if (v == rootView)
            handleBack();

        // Row buttons sit directly inside a list row, so the parent's position identifies the
        // account; for other views the position is not used.
        ListView lv = rootView.findViewById(R.id.accounts_list);
        int position = lv.getPositionForView((View) v.getParent());
        if (v.getId() == R.id.button_login_with_account) {
            // The last row opens the buttons state; any other row logs in with the saved account
            // at that position.
            if (position == lv.getAdapter().getCount() - 1)
                showLoginButtons();
            else
                activity.serverConnection.loginWithAccount(position);
        }
        if (v.getId() == R.id.button_delete)
            activity.screenManager.sendCommand(ScreenCommand.DIALOG_DELETE_ACCOUNT, activity.serverConnection.sessionStore.getAccount(position));
        if (v.getId() == R.id.button_login) {
            if (buttonsOnly) {
                // While only the buttons show, Login alternates: requestCredentials on the first
                // tap, then the email and password form on the next. showPasswordForm sets
                // askSavedCredentials back to true.
                if (askSavedCredentials) {
                    activity.serverConnection.sessionStore.requestCredentials();
                    askSavedCredentials = false;
                }
                else
                    showPasswordForm();
            }
            else if (isEmailValid() && canSubmit())
                activity.serverConnection.loginWithPassword(getEmail(), getPassword());
        }
        // A first tap reveals the full registration form and the hint. Later taps validate the
        // email and nickname and register, with all spaces removed from the email.
        if (v.getId() == R.id.button_register)
            if (buttonsOnly) {
                activity.serverConnection.sessionStore.requestHint();
                setEmailVisible(true);
                setNicknameVisible(true);
                setPasswordVisible(true);
                rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
                rootView.findViewById(R.id.hint_old_account).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.legal_text).setVisibility(View.VISIBLE);

                buttonsOnly = false;
            }
            else if (isEmailValid() && isNicknameValid() && canSubmit())
                activity.serverConnection.register(getEmail().replaceAll(" ", ""), getNickname(), getPassword());
        if (v.getId() == R.id.button_recover)
            if (isEmailValid())
                activity.serverConnection.recoverPassword(getEmail());
    }

    /**
     * Steps back one state at a time: from the form to the buttons, then from the buttons to the
     * list when at least two rows exist, otherwise to the menu. It always consumes the back press.
     */
    @Override
    public boolean handleBack() {
        if (rootView.findViewById(R.id.accounts_list).getVisibility() == View.GONE) {
            if (!buttonsOnly) {
                showLoginButtons();
                return true;
            }
            else if (((ListView)rootView.findViewById(R.id.accounts_list)).getCount() >= 2) {
                rootView.findViewById(R.id.accounts_list).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
                rootView.findViewById(R.id.hint_old_account).setVisibility(View.GONE);
                rootView.findViewById(R.id.legal_text).setVisibility(View.GONE);
                return true;
            }
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.showScreen(ScreenCommand.MENU);
        return true;
    }
}
