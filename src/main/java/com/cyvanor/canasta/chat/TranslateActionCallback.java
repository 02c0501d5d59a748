/*
 * Adds one translate entry to the text-selection menu each time the menu is prepared. The entry
 * carries the label and explicit intent found by ChatAdapter. The entry is skipped when the menu
 * already has an item with the same label (ignoring case), an item whose intent uses the translate
 * action, or an item whose component package contains the translate package string. Because this
 * check runs again on every prepare, repeated prepares do not add duplicates. Returning false for
 * item clicks leaves the added item to its default handling, which starts the attached intent.
 */
package com.cyvanor.canasta.chat;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class TranslateActionCallback implements ActionMode.Callback {
    String label;
    Intent intent;

    TranslateActionCallback(String label, Intent intent) {
        this.label = label;
        this.intent = intent;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        addTranslateItem(menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    // Adds the translate entry unless the menu already offers one
    private void addTranslateItem(Menu menu) {
        boolean shouldAdd = true;
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle() != null && menu.getItem(i).getTitle().toString()
                    .equalsIgnoreCase(label)) {
                shouldAdd = false;
            } else if (menu.getItem(i).getIntent() != null) {
                if (Intent.ACTION_TRANSLATE.equals(menu.getItem(i).getIntent().getAction())) {
                    shouldAdd = false;
                }
                if (menu.getItem(i).getIntent().getComponent() != null
                        && menu.getItem(i).getIntent().getComponent().getPackageName() != null
                        && menu.getItem(i).getIntent().getComponent().getPackageName().contains("com.google.android.apps.translate")) {
                    shouldAdd = false;
                }
            }
        }
        if (shouldAdd) {
            // Order 100 places the entry after menu items with lower order values.
            menu.add(Menu.NONE, Menu.NONE, 100, label)
                    .setIntent(intent)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
