package com.wooplr.spotlight.utils;

/**
 * Stand-in for the tip overlay's listener, which no registry serves: told the usage id of a tip
 * the user closed.
 */
public interface SpotlightListener {
    void onUserClicked(String usageId);
}
