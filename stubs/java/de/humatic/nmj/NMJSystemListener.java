/*
 * Stands in for the network MIDI library's system listener (de.humatic.nmj.NMJSystemListener):
 * told when a channel's settings change and of errors.
 */
package de.humatic.nmj;

public interface NMJSystemListener {
    void systemChanged(int index, int status, int value);

    void systemError(int index, int status, String description);
}
