/*
 * Stands in for the network MIDI library's port system (de.humatic.nmj.NetworkMidiSystem): an
 * in-process loopback with no network traffic. It opens one input and one output per NMJConfig
 * channel, delivers what an output sends to the listeners of the same channel's input on one
 * sending thread, and closes the ports of channels that NMJConfig drops, or all of them on exit.
 */
package de.humatic.nmj;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkMidiSystem {
    private static NetworkMidiSystem system;
    private final Map<Integer, NetworkMidiInput> inputs = new HashMap<>();
    private final Map<Integer, NetworkMidiOutput> outputs = new HashMap<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "NetworkMidiSystem");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized NetworkMidiSystem get(Context context) {
        if (system == null) system = new NetworkMidiSystem();
        return system;
    }

    public synchronized NetworkMidiInput openInput(int channel, NetworkMidiListener listener) {
        check(channel);
        NetworkMidiInput input = inputs.get(channel);
        if (input == null) inputs.put(channel, input = new NetworkMidiInput(channel));
        if (!input.listeners.contains(listener)) input.listeners.add(listener);
        return input;
    }

    public synchronized NetworkMidiOutput openOutput(int channel, NetworkMidiListener listener) {
        check(channel);
        NetworkMidiOutput output = outputs.get(channel);
        if (output == null) outputs.put(channel, output = new NetworkMidiOutput(this, channel));
        return output;
    }

    public void exit() {
        synchronized (NetworkMidiSystem.class) {
            if (system == this) system = null;
        }
        synchronized (this) {
            inputs.clear();
            outputs.clear();
            sender.shutdown();
        }
    }

    synchronized void send(NetworkMidiOutput output, byte[] data) {
        if (outputs.get(output.channelIndex) != output) throw new IllegalStateException("port closed");
        NetworkMidiInput input = inputs.get(output.channelIndex);
        if (input == null) return;
        byte[] message = data.clone();
        long timestamp = System.nanoTime();
        sender.execute(() -> {
            for (NetworkMidiListener listener : input.listeners) listener.midiReceived(input.channelIndex, 0, message, timestamp);
        });
    }

    /** Closes the ports of channels from index count on. */
    static void closeChannelsFrom(int count) {
        NetworkMidiSystem current;
        synchronized (NetworkMidiSystem.class) {
            current = system;
        }
        if (current == null) return;
        synchronized (current) {
            current.inputs.keySet().removeIf(channel -> channel >= count);
            current.outputs.keySet().removeIf(channel -> channel >= count);
        }
    }

    private static void check(int channel) {
        if (channel < 0 || channel >= NMJConfig.getNumChannels()) throw new IllegalArgumentException("no channel " + channel);
    }
}
