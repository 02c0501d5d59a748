/*
 * Shows the help text with clickable links. The view tree is walked down through last children to
 * find the text view, whose text has its digits localised and gets the HelpLinks string appended.
 * Newlines become HTML line breaks before the text is parsed as HTML, and the screen container
 * gets a fixed background. Back returns to the menu.
 */
package com.cyvanor.canasta;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.cyvanor.canasta.utils.DigitLocalizer;

public class HelpFragment extends BaseFragment implements BackHandler {
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.help, container, false);
        View tv = v;

        // The deepest last child must be a TextView, or the cast below fails.
        while (tv instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) tv;
            tv = vg.getChildAt(vg.getChildCount() - 1);
        }
        TextView tvHelp = (TextView) tv;

        // Newlines are replaced after joining so both parts keep their breaks once parsed as HTML.
        String text = (DigitLocalizer.localizeDigits(tvHelp.getText().toString()) + "\n\n" + getString(R.string.HelpLinks, "http://cardgames.example/terms.html", "http://cardgames.example/policy.html")).replaceAll("\n", "<br/>");
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(text);
        }
        tvHelp.setText(spanned);
        // Without a link movement method the parsed links would not react to taps.
        tvHelp.setMovementMethod(LinkMovementMethod.getInstance());
        getActivity().findViewById(R.id.container).setBackgroundColor(0xFFE9E0AF);
        return v;
    }

    @Override
    public boolean handleBack() {
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.showScreen(ScreenCommand.MENU);
        }
        // Back is reported as handled even when the activity is gone.
        return true;
    }
}
