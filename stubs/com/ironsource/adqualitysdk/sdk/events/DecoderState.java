// Stand-in for the ad-quality SDK's com.ironsource.adqualitysdk.sdk.events.DecoderState: the shared fields that
// ViewEventReporter's own string routine works in, and the lock it holds. Fields only. Not the vendor's code.
package com.ironsource.adqualitysdk.sdk.events;

final class DecoderState {
    static final Object lock = new Object();
    static int index;
    static char firstChar;
    static char secondChar;
    static int firstRow;
    static int firstColumn;
    static int secondRow;
    static int secondColumn;

    private DecoderState() {
    }
}
