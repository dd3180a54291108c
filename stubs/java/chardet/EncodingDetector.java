/*
 * Stand-in for chardet.EncodingDetector, a character-set detector: fed a file's bytes, it names
 * their charset. juniversalchardet's UniversalDetector (Maven Central) does the work.
 */
package chardet;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

/** juniversalchardet's UniversalDetector under the name this code imports. */
public class EncodingDetector extends UniversalDetector {

    public EncodingDetector(CharsetListener listener) {
        super(listener);
    }
}
