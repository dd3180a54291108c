/*
 * Stands in for the network MIDI library's input port (de.humatic.nmj.NetworkMidiInput): the open
 * input of one channel, with the listeners that NetworkMidiSystem hands its messages to.
 */
package de.humatic.nmj;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMidiInput extends NetworkMidiPort {
    final List<NetworkMidiListener> listeners = new CopyOnWriteArrayList<>();

    NetworkMidiInput(int channelIndex) {
        super(channelIndex);
    }
}
