// Stand-in for the host program's colour scheme (not the real host).
package se.datadosen.milenix;

import java.awt.Color;

public class MileNixColor {
    public static final Color text = Color.WHITE;
    public static final Color border = Color.GRAY;
}
