// Stand-in for the Bamboo API's BandanaManager, which is not served to this build: the members this plug-in calls.
package com.atlassian.bandana;

public interface BandanaManager {

    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);
}
