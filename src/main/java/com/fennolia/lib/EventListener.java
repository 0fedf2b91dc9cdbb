package com.fennolia.lib;

/**
 * Hears when the user's pro status, or whether pro can be bought, changes; called on the main
 * thread.
 */
public interface EventListener {
    void onProStatusChanged();

    void onProAvailabilityChanged();
}
