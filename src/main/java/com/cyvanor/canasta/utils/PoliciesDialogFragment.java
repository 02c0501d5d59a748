/*
 * Lists the consent manager's ad providers by name, with names starting with "Google" placed
 * first. Tapping a row opens that provider's privacy-policy address in another activity, and
 * tapping the root view removes the dialog through the screen manager. The sorted adProviders list
 * and the adapter's names share the same order, which is how a clicked position maps back to a
 * provider.
 */
package com.cyvanor.canasta.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.ads.consent.AdProvider;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoliciesDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
  private class ProviderComparator implements Comparator<AdProvider> {

    @Override
    public int compare(AdProvider o1, AdProvider o2) {
      // Names starting with "Google" are put ahead of the rest; the others compare without regard
      // to case.
      if (o1.getName().startsWith("Google")) return -1;
      if (o2.getName().startsWith("Google")) return 1;

      return o1.getName().compareToIgnoreCase(o2.getName());
    }
  }

  private View policiesView;

  /**
   * Kept after sorting, because onItemClick indexes it by the clicked row position.
   */
  private List<AdProvider> adProviders;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    policiesView = inflater.inflate(R.layout.policies_list, container, false);
    policiesView.setOnClickListener(this);

    MainActivity mainActivity = (MainActivity) getActivity();
    adProviders = mainActivity.consentManager.consentInfo.getAdProviders();
    // The sort must happen before the names are copied, so that row i and adProviders.get(i) refer
    // to the same provider.
    Collections.sort(adProviders, new ProviderComparator());

    String[] data = new String[adProviders.size()];

    for (int i = 0; i < data.length; ++i) {
      data[i] = adProviders.get(i).getName();
    }

    FontArrayAdapter adapter = new FontArrayAdapter(mainActivity, R.layout.chat_template_item, Arrays.asList(data));
    ((ListView)policiesView.findViewById(R.id.policies_list)).setAdapter(adapter);
    ((ListView)policiesView.findViewById(R.id.policies_list)).setOnItemClickListener(this);
    return policiesView;
  }

  @Override
  public void onClick(View v) {
    MainActivity mainActivity = (MainActivity) getActivity();
    if (mainActivity == null) {
      return;
    }

    mainActivity.soundManager.playSound(R.raw.click);

    // Clicks on anything except the root view only play the sound.
    if (v == policiesView) {
      mainActivity.screenManager.removeFragment(this);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    MainActivity mainActivity = (MainActivity) getActivity();
    if (mainActivity == null) {
      return;
    }

    // Opens the provider's getPrivacyPolicyUrlString() address in another activity. Failures such as no handler or a bad
    // address are swallowed and the dialog stays.
    try {
      Intent i = new Intent(Intent.ACTION_VIEW);
      Uri uri = Uri.parse(adProviders.get(position).getPrivacyPolicyUrlString());
      i.setData(uri);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      mainActivity.startActivity(i);
    } catch (Exception e) {
      // Ignoring failures to open the link
    }
  }
}
