/*
 * Marker for a stretch of a channel row with no airing.
 */
package com.velnemex.fransat.ui.screens.epg;

import com.velnemex.util.ui.epg.EPGAdapter;

public class EPGEmptyProgramInfo extends EPGAdapter.ProgramInfo {
    public EPGEmptyProgramInfo() {
        isEmpty = true;
    }
}
