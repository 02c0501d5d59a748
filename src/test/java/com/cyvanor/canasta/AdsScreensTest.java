/*
 * Robolectric tests of the ad screens, run through AppDriver. They cover the banner on the game
 * table, interstitial load and show, consent in the EEA, and the paid no-ads item. Helpers find
 * the banner among the container's children and detect a showing dialog whose content is a
 * TextView reading "Ad". inEea() and setOwnedForTest must run before start() so the activity reads
 * them at setup; clearStatics in AppDriver resets the owned item after each test.
 */
package com.cyvanor.canasta;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.cyvanor.canasta.common.AdBannerView;
import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.ConsentDialog;
import com.cyvanor.canasta.utils.PoliciesDialogFragment;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsScreensTest extends AppDriver {

	/** The banner in the screen container, or null. */
	private AdBannerView banner() {
		ViewGroup container = activity.findViewById(R.id.container);
		// Only direct children are checked, not nested views.
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof AdBannerView)
				return (AdBannerView) container.getChildAt(i);
		return null;
	}

	/**
	 * True when any shown dialog is still showing and its first content child is a TextView whose
	 * text is exactly "Ad".
	 */
	private boolean interstitialShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View content = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
			if (d.isShowing() && content instanceof TextView && "Ad".contentEquals(((TextView) content).getText()))
				return true;
		}
		return false;
	}

	private void newGame() {
		activity.showScreen(ScreenCommand.NEW_GAME);
		// One frame lets the game loop apply the screen change.
		frame();
	}

	private void inEea() {
		ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setInEeaForTest(true);
	}

	@Test
	public void bannerShowsOnTheOfflineTableOnly() {
		start();
		newGame();
		// Children in the banner mean an ad view was added after the new game started.
		assertTrue(banner().getChildCount() > 0);
		back();
		frame();
		assertTrue(screen() instanceof MenuLayout);
		assertNull(banner());
	}

	@Test
	public void interstitialLoadsAndShows() {
		start();
		// Each command is followed by idle() so the load finishes before the show.
		activity.showScreen(ScreenCommand.LOAD_INTERSTITIAL);
		idle();
		activity.showScreen(ScreenCommand.SHOW_INTERSTITIAL);
		idle();
		assertTrue(interstitialShown());
	}

	@Test
	public void consentIsAskedWhereRequiredAndKept() {
		inEea();
		start();
		newGame();
		assertTrue(top() instanceof ConsentDialog);
		// Opens the policy list from the consent dialog. Its first entry is clicked and must start
		// an ACTION_VIEW activity; tapping the policies view then returns to the consent dialog.
		click(R.id.privacies_link);
		assertTrue(top() instanceof PoliciesDialogFragment);
		ListView policies = view(R.id.policies_list);
		assertEquals("Google", policies.getAdapter().getItem(0));
		policies.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		top().getView().performClick();
		idle();
		assertTrue(top() instanceof ConsentDialog);

		click(R.id.button_personalised);
		assertFalse(top() instanceof ConsentDialog);
		// The answer is stored, and after restart() on the same files no dialog appears for the
		// next game.
		assertEquals(ConsentStatus.PERSONALIZED, activity.consentManager.consentInfo.getConsentStatus());
		assertTrue(banner().getChildCount() > 0);

		back();
		frame();
		restart();
		newGame();
		assertFalse(top() instanceof ConsentDialog);
	}

	@Test
	public void interstitialWaitingForConsentShowsAfterTheAnswer() {
		inEea();
		start();
		activity.showScreen(ScreenCommand.LOAD_INTERSTITIAL);
		// No idle() between load and show, so the show request meets the pending consent question;
		// after the answer, a second show succeeds.
		activity.showScreen(ScreenCommand.SHOW_INTERSTITIAL);
		idle();
		assertTrue(top() instanceof ConsentDialog);
		click(R.id.button_nonpersonalised);
		activity.showScreen(ScreenCommand.SHOW_INTERSTITIAL);
		idle();
		assertTrue(interstitialShown());
	}

	@Test
	public void bannerAsksConsentWhileAnInterstitialLoadWaits() {
		inEea();
		start();
		// The load waits for consent; the banner asks it, and one answer serves both.
		activity.showScreen(ScreenCommand.LOAD_INTERSTITIAL);
		idle();
		newGame();
		assertTrue(top() instanceof ConsentDialog);
		click(R.id.button_nonpersonalised);
		assertTrue(banner().getChildCount() > 0);
		activity.showScreen(ScreenCommand.SHOW_INTERSTITIAL);
		idle();
		assertTrue(interstitialShown());
	}

	@Test
	public void buyIsAnsweredUnpaidAndAdsStayOn() {
		start();
		// Menu button 7 is Buy. Its first press leaves ads on; once the store reports the item as
		// owned, the same press turns them off.
		tapMenu(7);
		idle();
		assertTrue(activity.billingManager.isAdsEnabled());
		// the same flow reaches the store: once it says the item is owned, ads go
		BillingClient.setOwnedForTest("canasta.no_ads");
		tapMenu(7);
		idle();
		assertFalse(activity.billingManager.isAdsEnabled());
	}

	@Test
	public void ownedNoAdsTurnsOffBannerInterstitialAndConsent() {
		inEea();
		BillingClient.setOwnedForTest("canasta.no_ads");
		start();
		// Menu button 5 leads to a screen where the ads settings button is hidden when the item is
		// owned.
		tapMenu(5);
		assertEquals(View.GONE, activity.findViewById(R.id.button_ads_settings).getVisibility());
		back();
		newGame();
		assertNull(banner());
		assertFalse(top() instanceof ConsentDialog);
		activity.showScreen(ScreenCommand.LOAD_INTERSTITIAL);
		activity.showScreen(ScreenCommand.SHOW_INTERSTITIAL);
		idle();
		assertFalse(interstitialShown());
	}
}
