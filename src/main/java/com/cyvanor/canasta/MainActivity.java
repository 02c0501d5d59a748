package com.cyvanor.canasta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cyvanor.canasta.common.AdsHelper;
import com.cyvanor.canasta.common.AssetLoader;
import com.cyvanor.canasta.common.BillingManager;
import com.cyvanor.canasta.common.ConsentManager;
import com.cyvanor.canasta.common.GameLoop;
import com.cyvanor.canasta.common.GameSurfaceView;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.common.ScreenManager;
import com.cyvanor.canasta.common.SoundManager;
import com.cyvanor.canasta.session.ServerConnection;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.EmulatorDetector;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity {

	public GameSurfaceView surfaceView;
	private FirebaseRemoteConfig remoteConfig;
	private long remoteConfigFetchTime;
	public AssetLoader assetLoader;
	public CardBitmapCache cardBitmapCache;
	public SoundManager soundManager;
	public GameStorage storage;
	public ScreenManager screenManager;
	public BillingManager billingManager;
	public ConsentManager consentManager;
	public GameLoop gameLoop;
	public ServerConnection serverConnection;
	public HandStats[] handStats;
	public HandStats friendlyHandStats[];
	public HandStats[] ratedHandStats;
	public CanastaGame game;
	public CanastaGame savedGame;            // game whose state is saved and loaded
	public boolean pointsTableShown = false;
	public boolean inGame = false;            // cleared when the menu restores the saved game
	public boolean onlineMenuShown = false;   // set once the online menu has been shown
	public int screenMode, defaultScreenMode; // the online menu restores the default mode after a game
	public boolean paused = false;            // true while the activity is paused
	public boolean closed = false;            // true once the activity is finishing or destroyed

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		screenManager.onActivityResult(requestCode, resultCode, data);
		serverConnection.sessionStore.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		soundManager.playSound(R.raw.click);

		FragmentManager fm = getSupportFragmentManager();
		Fragment topFragment = fm.findFragmentById(R.id.container);
		// The top fragment gets the back press first, but only if isAdded() is true and it is a
		// BackHandler that returns true. Otherwise the back stack is popped, and if it is empty
		// the app saves and finishes.
		if ((topFragment == null || !topFragment.isAdded() || !(topFragment instanceof BackHandler) || !((BackHandler)topFragment).handleBack())) {
			if (fm.getBackStackEntryCount() > 0)
				fm.T0();
			else {
				// State is saved and closed is set before finish(), so later callbacks see the
				// activity as closing.
				storage.save();
				closed = true;
				finish();
			}
		}
	}

	@SuppressLint("WrongViewCast")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Class.forName runs the class's static initializer here, on the main thread. Any failure
		// is ignored.
		try {
			// load the AsyncTask class early
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

		// saved instance state is deliberately not restored
		super.onCreate(null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// assign helper classes
		gameLoop = new GameLoop(this);
		screenManager = new ScreenManager(this);
		surfaceView = new GameSurfaceView(this);
		assetLoader = new AssetLoader(this);
		cardBitmapCache = new CardBitmapCache(this);
		soundManager = new SoundManager(this);
		billingManager = new BillingManager(this);
		consentManager = new ConsentManager(this);

		// HandStats, game, savedGame and serverConnection must exist before GameStorage is built.
		// Its constructor loads the save file into all of them.
		HandStats.createAll(this);
		game = new CanastaGame(this);
		savedGame = game;

		serverConnection = new ServerConnection(this);
		FirebaseApp.initializeApp(this);
		remoteConfig = FirebaseRemoteConfig.getInstance();
		Map<String, Object> defaultConfigMap = new HashMap<>();
		defaultConfigMap.put("adTimeout", 0);
		defaultConfigMap.put("adBannerIDs", "YOUR_AD_BANNER_UNIT_ID");
		defaultConfigMap.put("adInterstitialIDs", "YOUR_AD_INTERSTITIAL_UNIT_ID");
		defaultConfigMap.put("adBannerAccelerated", true);
		defaultConfigMap.put("adBannerReuse", true);
		defaultConfigMap.put("serverSSL", false);
		// Defaults are set before any fetch, so config reads return these values until fetched
		// values are activated.
		remoteConfig.p(defaultConfigMap);

		storage = new GameStorage(this);            // load saved game and game rules

		// fullscreen unless the stored setting turns it off
		int fullFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// Fullscreen is dropped when GameStorage.statusBarShown is set. This reads the loaded
		// value, so it must follow the GameStorage construction.
		if (GameStorage.statusBarShown)
			fullFlag = 0;
		getWindow().setFlags(fullFlag, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity);

		// attach global layout change listener
		findViewById(R.id.container).getViewTreeObserver().addOnGlobalLayoutListener(screenManager);

		// init ads
		MobileAds.initialize(getApplicationContext());
		AdsHelper.initAds();
		// The volume comes from the stored soundVolume, so this must also run after storage is
		// loaded.
		MobileAds.setAppVolume(SoundManager.toVolume(GameStorage.soundVolume));

		showScreen(ScreenCommand.MENU);

		// Remote config is fetched and consent is requested only when ads are enabled.
		if (billingManager.isAdsEnabled()) {
			getRemoteConfig();
			consentManager.requestConsentInfo();
		}

		EmulatorDetector.initDetection(this);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		View root = findViewById(R.id.container);
		if (null != root) {
			// API 16 renamed the listener removal method; older versions use the old name.
			if (Build.VERSION.SDK_INT >= 16) {
				root.getViewTreeObserver().
						removeOnGlobalLayoutListener(screenManager);
			} else {
				root.getViewTreeObserver().
						removeGlobalOnLayoutListener(screenManager);
			}
		}

		serverConnection.disconnectFromServer();
		screenManager.release();
		billingManager.destroy();
		soundManager.release();
		// Saving also writes serverConnection state, so it runs after the disconnect. closed and
		// the surfaceView reset come last.
		storage.save();
		closed = true;
		surfaceView = null;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// propagate event to settings screen, if open
		Fragment settings = getSupportFragmentManager().findFragmentByTag("Settings");
		// Assumes whatever is tagged "Settings" is a SettingsFragment; any other type throws
		// ClassCastException.
		if (settings != null) {
			((SettingsFragment) settings).updateStatusBarVisibility();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		paused = true;
		screenManager.pauseAdBanner();
		soundManager.pause();
		storage.save();
	}

	// shows a hint when RECORD_AUDIO was denied and the system will not ask again
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only a denied RECORD_AUDIO with no rationale shown, meaning the system will not ask
		// again, shows the screen. It stops after the first match.
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
					showScreen(ScreenCommand.SHOW_NEED_PERMISSION);
					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		screenManager.resumeAdBanner();
		soundManager.resume();
		billingManager.refreshPurchases();
		// Clears graceActive on every resume.
		if (game != null)
			game.graceActive = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void showScreen(ScreenCommand command) {
		// Id 0 is passed when the caller gives none.
		screenManager.sendCommand(command, 0);
	}

	public void showScreenWithId(ScreenCommand command, int id) { screenManager.sendCommand(command, id); }

	public void showScreenWithText(ScreenCommand command, String text) {
		screenManager.sendCommand(command, text);
	}

	public void vibrate() {
		// perform vibration if it is allowed
		if (GameStorage.vibrationEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null) {
				// API 26 and later need a VibrationEffect. Both paths vibrate for 150 ms.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					VibrationEffect vibrationEffect = VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE);
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();

					vibrator.vibrate(vibrationEffect, audioAttributes);
				} else {
					vibrator.vibrate(150);
				}
			}
		}
	}

	/**
	 * Returns Firebase Remote Config instance (auto-fetches results every 4 hours)
	 *
	 * @return Firebase instance
	 **/
	public FirebaseRemoteConfig getRemoteConfig() {

		// Fetches at most once per 4 hours: 4 * 3600 * 1000 = 14,400,000 ms. The first call always
		// fetches because the stored time starts at 0.
		if (System.currentTimeMillis() > remoteConfigFetchTime) {
			remoteConfig.fetch();
			remoteConfigFetchTime = System.currentTimeMillis() + 4 * 3600 * 1000;
		}
		remoteConfig.a();
		return remoteConfig;
	}

	public boolean isPaused() { return paused; }
}
