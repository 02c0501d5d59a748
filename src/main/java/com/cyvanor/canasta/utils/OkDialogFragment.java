/*
 * Dialog with one OK button that shows the screen manager's what's-new text in a scrollable
 * TextView. Tapping OK plays a click and closes the dialog.
 */
package com.cyvanor.canasta.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

public class OkDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ok, container, false);

        TextView textView = view.findViewById(R.id.text);
        textView.setMovementMethod(new ScrollingMovementMethod());

        // The text is left-aligned and vertically centred only when GameStorage.saveVersion is 0
        // or more; otherwise the layout's gravity stays.
        if (GameStorage.saveVersion >= 0) {
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        String whatsNew = ((MainActivity) getActivity()).screenManager.getWhatsNewText();
        // With no text available, the layout's own text is shown.
        if (whatsNew != null) {
            textView.setText(whatsNew);
        }

        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        activity.soundManager.playSound(R.raw.click);

        switch (v.getId()) {
            // Only the OK button closes the dialog; any other view only plays the click sound.
            case R.id.button_ok:
                closeDialog();
                break;
        }
    }
}
