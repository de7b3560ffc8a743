// Stand-in for the host program's word list (not the real host): known words, no duplicates, in
// the order they were added.
package se.datadosen.component;

import java.util.LinkedHashSet;

public class WordList extends LinkedHashSet<String> {
}
