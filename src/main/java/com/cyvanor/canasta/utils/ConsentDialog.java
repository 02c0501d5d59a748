/*
 * Non-cancellable ad consent dialog whose three clickable views report back through the
 * ConsentFormListener given at construction. Each choice button stores its status on the
 * activity's consent info, tells the listener, then closes the dialog. The privacy link opens the
 * policies dialog on top instead, or reports an error when there are no ad providers to list.
 */
package com.cyvanor.canasta.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

public class ConsentDialog extends BaseDialogFragment implements View.OnClickListener {

   /**
    * Notified for both consent choices and for the privacy-link case where no providers are
    * available.
    */
   private ConsentFormListener consentListener;

   public ConsentDialog (ConsentFormListener listener) {
      consentListener = listener;
   }

   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      setCancelable (false);        // the dialog can only be closed by choosing personalised or non-personalised ads
      View rootView = inflater.inflate (R.layout.dialog_consent, container, false);
      rootView.findViewById (R.id.privacies_link).setOnClickListener (this);
      rootView.findViewById (R.id.button_personalised).setOnClickListener (this);
      rootView.findViewById (R.id.button_nonpersonalised).setOnClickListener (this);
      return rootView;
   }

   @Override
   public void onClick (View view) {
      MainActivity activity;
      if ((activity = (MainActivity) getActivity()) == null)
         return;

      activity.soundManager.playSound(R.raw.click);
      switch (view.getId ()) {
         case R.id.privacies_link:
            // Without consent information, or when getAdProviders() is null or empty, the policies dialog is
            // not opened. The listener receives an error with a null message instead.
            if (activity.consentManager.consentInfo == null || activity.consentManager.consentInfo.getAdProviders() == null || activity.consentManager.consentInfo.getAdProviders().isEmpty()) {
               consentListener.onConsentFormError(null);
               break;
            }
            // closeDialog is not called here, so this dialog stays open underneath and the user
            // still has to pick one of the two options afterwards.
            activity.screenManager.showDialogFragment (new PoliciesDialogFragment());
            break;
         case R.id.button_personalised:
            // The status is set before the listener is told, so a listener that reads consentInfo
            // sees the new value. false tells it that the user did not ask for an ad-free option.
            activity.consentManager.consentInfo.setConsentStatus(ConsentStatus.PERSONALIZED);
            consentListener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false);
            closeDialog();
            break;
         case R.id.button_nonpersonalised:
            activity.consentManager.consentInfo.setConsentStatus (ConsentStatus.NON_PERSONALIZED);
            consentListener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
            closeDialog();
            break;
   }	}
}
