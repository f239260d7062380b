// Stand-in for the AppLovin MAX SDK (com.applovin.mediation): written for this project from the calls its code
// makes, not the vendor's code.
package com.applovin.mediation;

/** A granted reward; the stand-in's rewards carry nothing the callers read. */
public interface MaxReward {
}
