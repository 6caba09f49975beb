/*
 * Plain stand-in for the Xiti analytics tag (analytics are not rebuilt): it keeps the pages tagged
 * after init, and refuses tags before it, as the app expects.
 */
package com.awl.android.xiti;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class XitiTag {

    private static List<String> sPages;

    public static void init(Context context, int subdomain, int siteId) {
        sPages = new ArrayList<String>();
    }

    public static void tagPage(String page) {
        if (sPages == null) {
            throw new IllegalStateException("XitiTag.init has not run");
        }
        sPages.add(page);
    }
}
