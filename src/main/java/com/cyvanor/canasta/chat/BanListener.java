/*
 * Callback for a change in a player's ban state, keyed by player id.
 */
package com.cyvanor.canasta.chat;

public interface BanListener {

  void onBanUpdated(int playerId);
}
