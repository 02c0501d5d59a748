/*
 * Edits the fields of one GameRules object through a page of spinners. onCreateView inflates the
 * layout once and keeps it in rootView. refreshSpinners fills each spinner and selects the entry
 * matching the current rule values, and onItemSelected writes a chosen position back into the same
 * object. The default-rules button resets the object and then refreshes the spinners so they show
 * the new values.
 */
package com.cyvanor.canasta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.cyvanor.canasta.utils.BaseFragment;

public class RulesFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Changes are written straight into this object, so when it is GameStorage.rules the live game
     * rules change immediately.
     */
    public GameRules rules;
    /**
     * Spinner position i stands for element i of its option array, so refreshSpinners and
     * onItemSelected must use the same array for each spinner.
     */
    public int[] playerOptions = {2, 4};
    public int[] canastaOptions = {1, 2};
    public int[] cardsDealtOptions = {11, 12, 13, 14, 15};
    public int[] cardsDrawnOptions = {1, 2};
    public int[] finalScoreOptions = {5000, 10000};

    public RulesFragment(GameRules rules) {
        this.rules = rules;
    }

    /**
     * Falls back to index 0 for a value not in the list; for example, a finalScore of 7500 makes
     * the spinner show 5000.
     */
    private int indexOfValue(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) return i;
        }
        return 0;
    }

    /**
     * Labels are plain decimal text, so {2, 4} becomes "2" and "4".
     */
    private String[] toStrings(int[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = "" + values[i];
        }
        return strings;
    }

    /**
     * This is an identity check: it is true only for the live GameStorage.rules object, not
     * for an equal copy.
     */
    private boolean isShowingGameRules() {
        return rules == GameStorage.rules;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view may still belong to an earlier container, and Android allows only one
        // parent per view, so it is detached before being returned again.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.rules_settings, container, false);
        // Index 0 of on_off is "on", so true maps to position 0 here, in refreshSpinners and in
        // onItemSelected.
        setSpinnerItems(R.id.always_frozen_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.can_add_to_canasta_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.jokers_canasta_spinner, getResources().getStringArray(R.array.on_off));

        rootView.findViewById(R.id.button_default_rules).setOnClickListener(this);

        // Must run after rootView is assigned, because every lookup in refreshSpinners goes
        // through it.
        refreshSpinners();

        return rootView;
    }

    public void refreshSpinners() {
        setSpinnerItems(R.id.players_spinner, toStrings(playerOptions));
        setSpinnerItems(R.id.canastas_spinner, toStrings(canastaOptions));
        setSpinnerItems(R.id.cards_dealt_spinner, toStrings(cardsDealtOptions));
        setSpinnerItems(R.id.cards_drawn_spinner, toStrings(cardsDrawnOptions));
        setSpinnerItems(R.id.final_score_spinner, toStrings(finalScoreOptions));

        ((Spinner) rootView.findViewById(R.id.players_spinner)).setSelection(indexOfValue(rules.playerCount, playerOptions));
        ((Spinner) rootView.findViewById(R.id.canastas_spinner)).setSelection(indexOfValue(rules.canastasNeeded, canastaOptions));
        ((Spinner) rootView.findViewById(R.id.cards_dealt_spinner)).setSelection(indexOfValue(rules.cardsDealt, cardsDealtOptions));
        ((Spinner) rootView.findViewById(R.id.cards_drawn_spinner)).setSelection(indexOfValue(rules.cardsDrawn, cardsDrawnOptions));
        ((Spinner) rootView.findViewById(R.id.final_score_spinner)).setSelection(indexOfValue(rules.finalScore, finalScoreOptions));
        ((Spinner) rootView.findViewById(R.id.always_frozen_spinner)).setSelection(rules.pileAlwaysFrozen? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.can_add_to_canasta_spinner)).setSelection(rules.canAddToCanasta? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.jokers_canasta_spinner)).setSelection(rules.jokersCanasta? 0 : 1);

        // The notice is shown only when the page is editing the live GameStorage.rules object.
        rootView.findViewById(R.id.rules_notice).setVisibility(isShowingGameRules()? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // getActivity returns null once the fragment is detached, so the click is ignored then.
        if (activity == null) return;
        activity.soundManager.playSound(R.raw.click);

        if (view.getId() == R.id.button_default_rules) {
            // resetToDefaults leaves partnerLevel and opponentsLevel unchanged, so only the
            // spinners on this page need refreshing.
            rules.resetToDefaults();
            refreshSpinners();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Exactly one of these id checks matches, and position indexes the array that filled that
        // spinner; for example, position 1 on the players spinner sets playerCount to 4.
        if (parent.getId() == R.id.players_spinner) {
            rules.playerCount = playerOptions[position];
        }
        if (parent.getId() == R.id.canastas_spinner) {
            rules.canastasNeeded = canastaOptions[position];
        }
        if (parent.getId() == R.id.cards_dealt_spinner) {
            rules.cardsDealt = cardsDealtOptions[position];
        }
        if (parent.getId() == R.id.cards_drawn_spinner) {
            rules.cardsDrawn = cardsDrawnOptions[position];
        }
        if (parent.getId() == R.id.final_score_spinner) {
            rules.finalScore = finalScoreOptions[position];
        }
        if (parent.getId() == R.id.always_frozen_spinner) {
            // Position 0 is "on", so it stores true and any other position stores false.
            rules.pileAlwaysFrozen = (position == 0);
        }
        if (parent.getId() == R.id.can_add_to_canasta_spinner) {
            rules.canAddToCanasta = (position == 0);
        }
        if (parent.getId() == R.id.jokers_canasta_spinner) {
            rules.jokersCanasta = (position == 0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
