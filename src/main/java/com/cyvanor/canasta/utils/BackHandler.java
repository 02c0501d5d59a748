package com.cyvanor.canasta.utils;

public interface BackHandler {
    /**
     * True when the press was handled; false lets MainActivity pop the back stack or finish.
     */
    public boolean handleBack();
}
