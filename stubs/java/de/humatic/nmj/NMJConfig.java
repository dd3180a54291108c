/*
 * Stands in for the network MIDI library's settings (de.humatic.nmj.NMJConfig): keeps the channel
 * list (name and mode of each: 1 RTP, 5 USB) and the other settings in memory, tells the system
 * listeners when a channel's settings change (status 0, the new mode as value for a mode change),
 * and closes the ports of channels it drops. edit and the flag of setNumChannels have no effect here.
 */
package de.humatic.nmj;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NMJConfig {
    private static final List<String> names = new ArrayList<>();
    private static final List<Integer> modes = new ArrayList<>();
    private static final List<NMJSystemListener> listeners = new CopyOnWriteArrayList<>();
    private static int debugLevel;
    private static int flags;
    private static int basePort;

    public static void edit(Context context, boolean edit) {
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void setFlags(int index, int value) {
        // index is ignored here, so one flags value serves every channel, where nmj keeps flags
        // per channel.
        flags = value;
    }

    public static void setBasePort(int index, int port) {
        basePort = port;
    }

    public static void addSystemListener(NMJSystemListener listener) {
        listeners.add(listener);
    }

    public static void removeSystemListener(NMJSystemListener listener) {
        listeners.remove(listener);
    }

    public static synchronized int getNumChannels() {
        return names.size();
    }

    public static void setNumChannels(int count, boolean flag) {
        synchronized (NMJConfig.class) {
            while (names.size() > count) {
                names.remove(names.size() - 1);
                modes.remove(modes.size() - 1);
            }
            while (names.size() < count) {
                names.add("");
                modes.add(0);
            }
        }
        NetworkMidiSystem.closeChannelsFrom(count);
    }

    /** Adds a channel with no name and mode 0; returns its index. */
    public static int addChannel() {
        int index;
        synchronized (NMJConfig.class) {
            index = names.size();
            names.add("");
            modes.add(0);
        }
        changed(index, 0);
        return index;
    }

    public static synchronized String getName(int index) {
        return names.get(index);
    }

    public static void setName(int index, String name) {
        synchronized (NMJConfig.class) {
            names.set(index, name);
        }
        changed(index, 0);
    }

    public static synchronized int getMode(int index) {
        return modes.get(index);
    }

    public static void setMode(int index, int mode) {
        synchronized (NMJConfig.class) {
            modes.set(index, mode);
        }
        changed(index, mode);
    }

    private static void changed(int index, int value) {
        for (NMJSystemListener listener : listeners) listener.systemChanged(index, 0, value);
    }
}
