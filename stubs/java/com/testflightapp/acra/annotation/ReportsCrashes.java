/*
 * Plain stand-in for TestFlight's ACRA annotation (crash reporting is not rebuilt).
 */
package com.testflightapp.acra.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReportsCrashes {
    String formKey();
}
