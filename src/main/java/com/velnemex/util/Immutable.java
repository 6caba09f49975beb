package com.velnemex.util;

/**
 * Marker interface for objects whose state is guaranteed to the
 * consumer of the instance to be stable over time.
 */
public interface Immutable {}
