// Stand-in for the PJSUA2 SIP stack (org.pjsip.pjsua2), which no registry serves: only the members
// SetPJSUA2, MyAccount and MyCall call. There is no PBX behind it; see Account and Call.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

/** A conference port: it keeps the ports it transmits to and its levels. */
public class AudioMedia extends Media {
    final Set<AudioMedia> sinks = new HashSet<>();
    float rxLevel = 1, txLevel = 1;

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        sinks.add(sink);
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        sinks.remove(sink);
    }

    public boolean isTransmittingTo(AudioMedia sink) {
        return sinks.contains(sink);
    }

    /**
     * The level is only stored, and with no audio flowing it changes nothing, whereas PJSUA2
     * scales the port's signal by it.
     */
    public void adjustRxLevel(float level) throws Exception {
        rxLevel = level;
    }

    public void adjustTxLevel(float level) throws Exception {
        txLevel = level;
    }
}
