/*
 * Plain stand-in for a SmartAdServer ad (ads are not rebuilt).
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
