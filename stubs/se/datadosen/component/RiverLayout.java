// Stand-in for the host program's flowing layout (not the real host). Components flow left to
// right; their constraint words: "br" starts a new line, "p" a new line after a gap, "tab" moves
// to a column shared by all lines, "hfill" stretches to the right edge, "left", "center" and
// "right" align the line. "vfill" is ignored.
package se.datadosen.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiverLayout implements LayoutManager2 {
    private static final int GAP = 5;
    private final Map<Component, List<String>> constraints = new HashMap<>();

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        constraints.put(comp, Arrays.asList(String.valueOf(constraint).trim().split("\\s+")));
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private boolean has(Component comp, String word) {
        return constraints.getOrDefault(comp, List.of()).contains(word);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layout(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layout(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        layout(parent, true);
    }

    /** Places the components when asked to, and returns the preferred size. */
    private Dimension layout(Container parent, boolean place) {
        List<List<Component>> lines = new ArrayList<>();
        List<Component> line = null;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            if (line == null || (!line.isEmpty() && (has(c, "br") || has(c, "p")))) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(c);
        }
        // the shared columns: the widest start of each tab over all lines
        List<Integer> tabs = new ArrayList<>();
        for (List<Component> l : lines) {
            int x = 0;
            int tab = 0;
            for (Component c : l) {
                if (has(c, "tab")) {
                    if (tabs.size() <= tab) {
                        tabs.add(x);
                    }
                    tabs.set(tab, Math.max(tabs.get(tab), x));
                    x = tabs.get(tab++);
                }
                x += c.getPreferredSize().width + GAP;
            }
        }
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right - 2 * GAP;
        int y = in.top + GAP;
        int preferredWidth = 0;
        for (List<Component> l : lines) {
            if (l != lines.get(0)) {
                y += has(l.get(0), "p") ? 3 * GAP : GAP;
            }
            int[] xs = new int[l.size()];
            int[] ws = new int[l.size()];
            int x = 0;
            int tab = 0;
            int height = 0;
            int fills = 0;
            for (int i = 0; i < l.size(); i++) {
                Component c = l.get(i);
                if (has(c, "tab")) {
                    x = Math.max(x, tabs.get(tab++));
                }
                xs[i] = x;
                ws[i] = c.getPreferredSize().width;
                x += ws[i] + GAP;
                height = Math.max(height, c.getPreferredSize().height);
                fills += has(c, "hfill") ? 1 : 0;
            }
            int used = x - GAP;
            preferredWidth = Math.max(preferredWidth, used);
            int extra = Math.max(0, width - used);
            int shift = fills > 0 ? 0 : l.stream().anyMatch(c -> has(c, "right")) ? extra
                    : l.stream().anyMatch(c -> has(c, "center")) ? extra / 2 : 0;
            int grown = 0;
            for (int i = 0; i < l.size() && place; i++) {
                Component c = l.get(i);
                int grow = has(c, "hfill") ? extra / fills : 0;
                int h = c.getPreferredSize().height;
                c.setBounds(in.left + GAP + shift + grown + xs[i], y + (height - h) / 2, ws[i] + grow, h);
                grown += grow;
            }
            y += height;
        }
        return new Dimension(preferredWidth + in.left + in.right + 2 * GAP, y + GAP + in.bottom);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
