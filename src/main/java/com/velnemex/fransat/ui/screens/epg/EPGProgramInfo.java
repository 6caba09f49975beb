/*
 * Grid entry that carries the airing drawn in a program cell.
 */
package com.velnemex.fransat.ui.screens.epg;

import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.util.ui.epg.EPGAdapter;

public class EPGProgramInfo extends EPGAdapter.ProgramInfo {
	TVProgramAiring airing;
}
