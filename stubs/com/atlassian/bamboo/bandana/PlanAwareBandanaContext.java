// Stand-in for the Bamboo API's PlanAwareBandanaContext, which is not served to this build: only its global context.
package com.atlassian.bamboo.bandana;

import com.atlassian.bandana.BandanaContext;

public class PlanAwareBandanaContext implements BandanaContext {

    public static final PlanAwareBandanaContext GLOBAL_CONTEXT = new PlanAwareBandanaContext();
}
