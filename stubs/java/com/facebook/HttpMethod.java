/*
 * Plain stand-in for the Facebook SDK 3 HTTP methods (a sign-in service, not rebuilt).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
