package com.cyvanor.canasta.common;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.utils.ConsentDialog;

/**
 * Gates ad loading on consent. At most one banner and one interstitial callback wait here and are
 * loaded when the consent update finishes.
 */
public class ConsentManager {
	private ConsentListener listener;
	private boolean showFormOnLoad = false;
	private boolean consentSkipped = false;
	private boolean updateInProgress = false;
	public ConsentInformation consentInfo;
	public MainActivity activity;

	private AdBannerView pendingBanner;
	private InterstitialManager pendingInterstitial;

	public ConsentManager(MainActivity activity) {
		this.activity = activity;
	}

	private class ConsentListener extends ConsentFormListener implements ConsentInfoUpdateListener {
		@Override
		public void onFailedToUpdateConsentInfo(String errorMessage) {
			finishUpdate();
		}

		@Override
		public void onConsentInfoUpdated(ConsentStatus status) {
			if (status != ConsentStatus.UNKNOWN) {
				AdsHelper.setUserConsent(activity, status == ConsentStatus.PERSONALIZED);
			}
			// The form is shown only when checkConsent asked for it, isRequestLocationInEeaOrUnknown() is true and the status is
			// still UNKNOWN. Otherwise any waiting loads run.
			if (showFormOnLoad && consentInfo.isRequestLocationInEeaOrUnknown() && status == ConsentStatus.UNKNOWN) {
				showConsentForm();
			} else {
				finishUpdate();
			}
		}

		@Override
		public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
			if (status != ConsentStatus.UNKNOWN) {
				AdsHelper.setUserConsent(activity, status == ConsentStatus.PERSONALIZED);
			}
			finishUpdate();
		}

		@Override
		public void onConsentFormError(String errorDescription) {
			// After a form error, both checks return true from then on.
			consentSkipped = true;
			finishUpdate();
		}
	}

	private void finishUpdate() {
		updateInProgress = false;
		if (pendingBanner != null) {
			// The field is cleared before load, so a load that calls checkConsent again can queue
			// itself anew.
			AdBannerView banner = pendingBanner;
			pendingBanner = null;
			banner.load();
		}
		if (pendingInterstitial != null) {
			InterstitialManager interstitial = pendingInterstitial;
			pendingInterstitial = null;
			interstitial.load();
		}
	}

	public void showConsentForm() {
		activity.screenManager.showDialogFragment(new ConsentDialog(listener));
	}

	// Returns whether ads can be shown now
	public boolean checkConsent(AdBannerView banner) {
		// Ads may proceed once consent was skipped, or once info is loaded and is not both isRequestLocationInEeaOrUnknown() and
		// UNKNOWN.
		if (consentSkipped || consentInfo != null && !(consentInfo.isRequestLocationInEeaOrUnknown() && consentInfo.getConsentStatus() == ConsentStatus.UNKNOWN)) {
			return true;
		}
		// Only the latest banner is kept. An earlier one waiting here is replaced.
		pendingBanner = banner;
		if (updateInProgress) {
			return false;
		}
		updateInProgress = true;
		if (consentInfo == null) {
			showFormOnLoad = true;
			requestConsentInfo();
		} else {
			// Info is already loaded, so the form is shown directly, using the listener created by
			// requestConsentInfo.
			showConsentForm();
		}
		return false;
	}

	// Unlike checkConsent, never shows the form itself; the interstitial is loaded once the
	// consent update has finished.
	public boolean checkInterstitialConsent(InterstitialManager interstitial) {
		if (consentSkipped || consentInfo != null && !(consentInfo.isRequestLocationInEeaOrUnknown() && consentInfo.getConsentStatus() == ConsentStatus.UNKNOWN)) {
			return true;
		}
		pendingInterstitial = interstitial;
		if (updateInProgress) {
			return false;
		}
		// With the info already loaded no update runs here, so none is marked in progress; the
		// interstitial waits for the form that checkConsent or onInterstitialSkipped shows.
		updateInProgress = consentInfo == null;
		if (consentInfo == null) {
			showFormOnLoad = false;
			requestConsentInfo();
		}
		return false;
	}

	// An interstitial was due while the consent check still waits: ask the user now
	public void onInterstitialSkipped() {
		if (consentInfo != null)
			showConsentForm();
	}

	public void requestConsentInfo() {
		listener = new ConsentListener();
		consentInfo = ConsentInformation.getInstance(activity.getApplicationContext());
		consentInfo.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, listener);
	}

	public boolean isEeaConsentRequired() {
		// False once no-ads is owned.
		return activity.billingManager.isAdsEnabled() && consentInfo != null && consentInfo.isRequestLocationInEeaOrUnknown();
	}

	public boolean needsNonPersonalizedAds() {
		// Requires requestConsentInfo to have run; consentInfo is read without a null check.
		return consentInfo.isRequestLocationInEeaOrUnknown() && consentInfo.getConsentStatus() != ConsentStatus.PERSONALIZED;
	}
}
