package com.cyvanor.canasta.utils;

public interface BackHandler {
    /**
     * Both implementations shown always return true.
     */
    public boolean handleBack();
}
