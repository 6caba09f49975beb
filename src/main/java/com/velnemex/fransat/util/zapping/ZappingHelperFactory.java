/*
 * Picks the zapping helper subclass for an operator type string and creates one only when the
 * matching remote flag in TVAppConfig is on. It returns null when the type is unknown or its flag
 * is off, so callers must handle null.
 */
package com.velnemex.fransat.util.zapping;

import android.content.Context;
import android.util.Log;

import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.util.zapping.aston.FransatZappingHelper;
import com.velnemex.fransat.util.zapping.canalsat.CanalsatZappingHelper;
import com.velnemex.fransat.util.zapping.free.FreeboxZappingHelper;
import com.velnemex.fransat.util.zapping.nc.LaBoxZappingHelper;
import com.velnemex.fransat.util.zapping.orange.OrangeZappingHelper;
import com.velnemex.fransat.util.zapping.tnt.TNTZappingHelper;

public class ZappingHelperFactory {

    /**
     * type must be non-null because equals is called on it, and matching is exact and
     * case-sensitive. "tnt" is accepted when either the Samsung or the LG flag is set. For
     * example, "orange" with the Orange flag off yields null even if every other flag is on.
     */
    public static ZappingHelper createZappingHelper(Context ctx, String type) {
        Log.d("zapping", " start createZappingHelper ");
        if (type.equals("free") && TVAppConfig.getInstance().isFreeRemoteActive()) {
            return new FreeboxZappingHelper(ctx);
        } else if (type.equals("tnt") && (TVAppConfig.getInstance().isSamsungRemoteActive() || TVAppConfig.getInstance().isLGRemoteActive())) {
            return new TNTZappingHelper(ctx);
        } else if (type.equals("numericable") && TVAppConfig.getInstance().isNumericableRemoteActive()) {
            return new LaBoxZappingHelper(ctx);
        } else if (type.equals("orange") && TVAppConfig.getInstance().isOrangeRemoteActive()) {
            return new OrangeZappingHelper(ctx);
        } else if (type.equals("canalsat") && TVAppConfig.getInstance().isCanalsatRemoteActive()) {
            return new CanalsatZappingHelper(ctx);
        } else if ( type.equals("fransat") && TVAppConfig.getInstance().isAstonRemoteActive()) {
            Log.e("zap FRANSAT:", "fransat remote detected!!!");
            return new FransatZappingHelper(ctx);
        }

        return null;
    }

}
