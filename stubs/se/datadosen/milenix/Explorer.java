// Stand-in for the host program's explorer (not the real host): only the keywords it knows.
package se.datadosen.milenix;

import se.datadosen.component.WordList;

public class Explorer {
    public final WordList knownKeywords = new WordList();
}
