/*
 * Part of the stand-in for the network MIDI library (de.humatic.nmj): what inputs and outputs
 * share, the index of the NMJConfig channel they were opened on.
 */
package de.humatic.nmj;

public class NetworkMidiPort {
    public final int channelIndex;

    NetworkMidiPort(int channelIndex) {
        this.channelIndex = channelIndex;
    }
}
