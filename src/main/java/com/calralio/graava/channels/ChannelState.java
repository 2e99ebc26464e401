/*
 * Lists the lifecycle states a channel moves through, from None to Released.
 */
package com.calralio.graava.channels;

public enum ChannelState {
    None,
    Initializing,
    Initialized,
    Active,
    Stopped,
    Releasing,
    ChannelState,
    Released
}
