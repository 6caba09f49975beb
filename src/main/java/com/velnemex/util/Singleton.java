package com.velnemex.util;

/**
 * Marker interface for classes that are instantiated only once.
 */
public interface Singleton {}
