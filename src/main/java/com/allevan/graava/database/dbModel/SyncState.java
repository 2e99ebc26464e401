/*
 * Enumerates the four sync states a MediaEntry record can carry.
 */
package com.allevan.graava.database.dbModel;

public enum SyncState {
    SYNCED,
    SYNCING,
    LOCAL, ERROR
}
