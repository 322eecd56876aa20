// Stand-in for the Bamboo API's BandanaContext, which is not served to this build: the scope a Bandana value is kept under.
package com.atlassian.bandana;

public interface BandanaContext {
}
