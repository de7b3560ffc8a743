// Stand-in for the host program's version number (not the real host): dotted numbers compared
// part by part as numbers, missing parts counting as 0 (9.5 < 12 = 12.0).
package se.datadosen.util;

public class VersionNumber implements Comparable<VersionNumber> {
    private final int[] parts;

    public VersionNumber(String version) {
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
    }

    @Override
    public int compareTo(VersionNumber other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
