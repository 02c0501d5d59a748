/*
 * A cancellable, untitled dialog with two buttons: rules shows the HELP_RULES screen and strategy
 * adds a StrategyTipsFragment through the screen manager. After either, o2 is called; other clicks
 * do nothing.
 */
package com.cyvanor.canasta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BaseDialogFragment;

public class HelpSectionDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {

        View v = inf.inflate(R.layout.dialog_help_section, container, false);
        v.findViewById(R.id.button_rules).setOnClickListener(this);
        v.findViewById(R.id.button_strategy).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        MainActivity act = (MainActivity) getActivity();
        // A detached dialog ignores clicks.
        if (act == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.button_rules:
                act.showScreen(ScreenCommand.HELP_RULES);
                break;
            case R.id.button_strategy:
                act.screenManager.addScreen(new StrategyTipsFragment());
                break;
            // An unknown view id returns before o2, so the dialog stays as it is.
            default:
                return;
        }
        o2();
    }
}
