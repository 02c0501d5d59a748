/*
 * Lists the quick chat templates sorted by text and sends the one the user taps. The base texts
 * come from the ChatTemplates string array, and extra texts are appended for each
 * StoreConfig.messageIds index the server connection reports as available. templateOrder runs
 * parallel to the displayed texts and maps each list position to a template number. Numbers below
 * 14 are base templates, and 14 plus k is extra template k. Tapping outside the list, or the back
 * key, closes the fragment.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.StoreConfig;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.cyvanor.canasta.utils.FontArrayAdapter;

import java.util.Arrays;

public class ChatTemplatesFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener,
        View.OnClickListener {
    private View rootView;
    /**
     * Stays index-aligned with the adapter's texts, because the sort moves both arrays together.
     */
    private int[] templateOrder;

    private void populateTemplates() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        String[] templates = getResources().getStringArray(R.array.ChatTemplates);
        System.arraycopy(getResources().getStringArray(R.array.ChatTemplates), 0, templates, 0, 14);

        // Starts as the identity mapping, so base template i has number i.
        templateOrder = new int[templates.length];
        for (int i = 0; i < templateOrder.length; i++)
            templateOrder[i] = i;

        for (int i = 0; i < StoreConfig.messageIds.length; i++)
            if (activity.serverConnection.hasExtraTemplate(i)) {
                templates = GameScreenFragment.appendString(templates, getString(StoreConfig.messageIds[i]));
                // Extra template i gets number i + 14, so onItemClick can tell it apart from a
                // base template and recover i by subtracting 14.
                templateOrder = GameScreenFragment.appendInt(templateOrder, i + 14);
            }

        // insertion sort of the texts, keeping the index array in step
        for (int i = 0; i < templates.length; i++) {
            int j = 0;
            while (j < i && templates[i].compareTo(templates[j]) >= 0)
                j++;
            String text = templates[i];
            System.arraycopy(templates, j, templates, j + 1, i - j);
            templates[j] = text;
            int order = templateOrder[i];
            System.arraycopy(templateOrder, j, templateOrder, j + 1, i - j);
            templateOrder[j] = order;
        }

        FontArrayAdapter adapter = new FontArrayAdapter(getActivity(), R.layout.chat_template_item, Arrays.asList(templates));
        ((ListView) rootView.findViewById(R.id.chat_templates)).setAdapter(adapter);
        ((ListView) rootView.findViewById(R.id.chat_templates)).setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_templates, container, false);

        // Clicks on the root, outside the list rows, reach onClick and close the fragment.
        rootView.setOnClickListener(this);
        populateTemplates();

        return rootView;
    }

    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        activity.soundManager.playSound(R.raw.click);
        if (v == rootView)
            handleBack();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        // Base templates are always sent. An extra one is sent only if the game allows its message
        // id, for example number 16 becomes sendTemplate(true, 2). The fragment closes whether or
        // not anything was sent.
        int sel = templateOrder[position];
        if (sel < 14 || activity.game.allowChatTemplate(StoreConfig.messageIds[sel - 14]))
            activity.serverConnection.sendTemplate(sel >= 14, sel >= 14 ? sel - 14 : sel);
        activity.screenManager.removeFragment(this);
    }

    @Override
    public boolean handleBack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.screenManager.removeFragment(this);
        return true;
    }
}
