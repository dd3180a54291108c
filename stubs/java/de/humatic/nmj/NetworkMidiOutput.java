/*
 * Stands in for the network MIDI library's output port (de.humatic.nmj.NetworkMidiOutput): the open
 * output of one channel; what it sends reaches the input of the same channel in this process.
 */
package de.humatic.nmj;

public class NetworkMidiOutput extends NetworkMidiPort {
    private final NetworkMidiSystem system;

    NetworkMidiOutput(NetworkMidiSystem system, int channelIndex) {
        super(channelIndex);
        this.system = system;
    }

    /** Queues data for delivery on the system's sending thread; throws once the port is closed. */
    public void sendMidiOnThread(byte[] data) {
        system.send(this, data);
    }
}
