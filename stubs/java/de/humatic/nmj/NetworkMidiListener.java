/*
 * Stands in for the network MIDI library's input listener (de.humatic.nmj.NetworkMidiListener):
 * told of each MIDI message that arrives on an open input.
 */
package de.humatic.nmj;

public interface NetworkMidiListener {
    /** data arrived on port portNo of channel deviceNo; timestamp is System.nanoTime(). */
    void midiReceived(int deviceNo, int portNo, byte[] data, long timestamp);
}
