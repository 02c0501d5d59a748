/*
 * Keeps the list of saved game accounts, most recent first, and links login to the Google Play
 * Services credential store when that is available. requestCredentials asks the store for a saved
 * login. It then logs in directly, prefills the login form, or falls back to the password form
 * plus a hint picker. Resolution flows return through onActivityResult with request codes 1300 and
 * 1301. setPending remembers the password just typed, so that addAccount can store it through
 * saveCredential once the account is confirmed; the list is guarded by its own lock and persisted
 * through activity.storage.
 */
package com.cyvanor.canasta.session;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.chat.LoginFragment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class CredentialManager {
	private MainActivity activity;
	private String pendingId;
	private String pendingPassword;
	private Credential savedCredential;
	/**
	 * Stays null when Play Services is unavailable, and every store operation here checks it
	 * first.
	 */
	private CredentialsClient credentialsClient;
	public final ArrayList<SavedAccount> accounts;

	public CredentialManager(MainActivity activity) {
		this.activity=activity;
		accounts=new ArrayList<SavedAccount>();
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)==ConnectionResult.SUCCESS) {
			credentialsClient=Credentials.getClient(activity);
		}
	}
	
	public void addAccount(SavedAccount account) {
		// Accounts missing login, nickname or token are neither stored nor offered to the
		// credential store.
		if (account.login==null || account.nickname==null || account.token==null) return;
		saveCredential(account);
		synchronized(accounts) {
			int i=0;
			// Accounts are matched by login, so this method keeps at most one entry per login.
			while (i<accounts.size() && !accounts.get(i).login.equals(account.login)) {
				i++;
			}
			if (i<accounts.size()) {
				// An identical entry already at the front needs no change, so storage is not
				// rewritten.
				if (accounts.get(i).sameAs(account) && i==0) return;
				accounts.remove(i);
			}
			// The added or updated account moves to index 0, so the list runs from most recently
			// used.
			accounts.add(0, account);
		}
		activity.storage.save();
	}
	
	public void requestCredentials() {
		// requestHint also returns at once when there is no client, so only the password form
		// shows.
		if (credentialsClient==null) {
			LoginFragment.showPasswordScreen(activity);
			requestHint();
			return;
		}
		try {
			credentialsClient.disableAutoSignIn();
			CredentialRequest request = new CredentialRequest.Builder()
					.b(true)
					.build();
			credentialsClient.request(request).addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					Credential credential = task.getResult().getCredential();
					savedCredential=task.getResult().getCredential();
					if (credential.getPassword() != null) {
						// The id is lowercased and trimmed before login; readFrom in SavedAccount
						// also lowercases stored logins.
						activity.serverConnection.loginWithPassword(credential.getId().toLowerCase().trim(),credential.getPassword());
					} else {
						LoginFragment.prefillFields(activity,credential.getName(),credential.getId(),credential.getPassword());
						LoginFragment.showPasswordScreen(activity);
					}
				} else {
					Exception e = task.getException();
					if (e instanceof ResolvableApiException) {
						ResolvableApiException resolvable = (ResolvableApiException) e;
						try {
							// The user is asked to pick or confirm. The answer arrives in
							// onActivityResult with code 1300, so no fallback runs here.
							resolvable.startResolutionForResult(activity, 1300);
							return;
						} catch (Exception e2) {
						}
					}
					LoginFragment.showPasswordScreen(activity);
					requestHint();
				}
			});
		} catch (Exception e) {
		}
	}

	public void removeAccount(SavedAccount a) {
		synchronized(accounts) {
			accounts.remove(a);
		}
		activity.storage.save();
		// If the login screen is showing, it is refreshed so it no longer lists the removed
		// account.
		LoginFragment f=(LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");
		if (f!=null) f.refreshAccounts();
	}
	
	public void forgetCredential(String login) {
		if (credentialsClient==null) return;
		// Only the credential last read or saved in this session can be deleted, and only when its
		// id equals the login.
		if (savedCredential==null || savedCredential.getId()==null) return;
		if (savedCredential.getId().equals(login)) {
			credentialsClient.delete(savedCredential);
			savedCredential=null;
		}
	}

	public SavedAccount getAccount(int index) {
		return accounts.get(index);
	}

	public void loadAccounts(DataInputStream s) throws Exception {
		// Saves older than version 16 carry no account list, so nothing is read and the list stays
		// as it is.
		if (GameStorage.saveVersion<16) return;
		int count=s.readInt();
		for (int i=0;i<count;i++) {
			accounts.add(new SavedAccount(s));
		}
	}

	public void setPending(String id,String password) {
		// A new password always replaces the pending one. A null password keeps the old one for
		// the same id but drops it when the id changes. For example, setPending("a","pw") then
		// setPending("a",null) keeps "pw", while a following setPending("b",null) clears it.
		if (password!=null) pendingPassword=password;
		else if (pendingId==null || !id.equals(pendingId)) pendingPassword=null;
		pendingId=id;
	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1300) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					Credential credential =
							data.getParcelableExtra(Credential.EXTRA_KEY);
					// Kept so that forgetCredential can later delete it.
					savedCredential=credential;
					if (credential.getPassword() != null) {
						activity.serverConnection.loginWithPassword(credential.getId().toLowerCase().trim(),credential.getPassword());
					} else {
						LoginFragment.prefillFields(activity,credential.getName(),credential.getId(),credential.getPassword());
						LoginFragment.showPasswordScreen(activity);
					}
					// Returning here skips the fallback below, while an exception falls through to
					// it.
					return;
				} catch (Exception e) {}
			}
			// A cancelled or failed resolution falls back to the password form plus a hint
			// request.
			LoginFragment.showPasswordScreen(activity);
			requestHint();
		}
		// A hint picker result only fills the form fields and never logs in.
		if (requestCode == 1301) {
			if (resultCode == Activity.RESULT_OK) {
				if (resultCode == Activity.RESULT_OK) {
					try {
						Credential credential =
								data.getParcelableExtra(Credential.EXTRA_KEY);
						LoginFragment.prefillFields(activity,credential.getName(),credential.getId(),credential.getPassword());
					} catch (Exception e2) {						
					}
				}
			}
		}
	}

	public void saveAccounts(DataOutputStream s) throws Exception {
		synchronized(accounts) {
			// Writes the count first and then each account, the layout loadAccounts reads back.
			s.writeInt(accounts.size());
			for (SavedAccount a:accounts) {
				a.writeTo(s);
			}
		}
	}

	public void saveCredential(SavedAccount a) {
		try {
			// A credential is saved only for the login whose password was set with setPending;
			// otherwise nothing is sent to the store.
			if (credentialsClient!=null && pendingPassword!=null && pendingId!=null && a.login.equals(pendingId)) {
				Credential.Builder builder=new Credential.Builder(a.login);
				builder.b(a.nickname);
				if (pendingPassword!=null) builder.c(pendingPassword);
				savedCredential=builder.build();
				credentialsClient.save(savedCredential)
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful()) {
						Exception e=task.getException();
						if (e instanceof ResolvableApiException) {
							ResolvableApiException resolvable = (ResolvableApiException) e;
							try {
								// The 1302 resolution lets the user confirm the save, and a
								// failure to start it is ignored.
								resolvable.startResolutionForResult(activity, 1302);
							} catch (Exception e2) {
							}
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	public void requestHint() {
		if (credentialsClient==null) return;
		try {
		HintRequest hintRequest = new HintRequest.Builder()
				.setHintPickerConfig(new CredentialPickerConfig.Builder().b(true).build())
				.b(true)
				.build();
		PendingIntent intent = credentialsClient.getHintPickerIntent(hintRequest);
			// The picker's result comes back to onActivityResult with code 1301.
			activity.startIntentSenderForResult(intent.getIntentSender(), 1301, null, 0, 0, 0);
		} catch (Exception e2) {
		}
	}

	public int getAccountCount() {
		return accounts.size();
	}
}
