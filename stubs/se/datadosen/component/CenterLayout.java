// Stand-in for the host program's centring layout (not the real host): its one child at its
// preferred size in the middle.
package se.datadosen.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class CenterLayout implements LayoutManager {
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return parent.getComponentCount() == 0 ? new Dimension() : parent.getComponent(0).getPreferredSize();
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        if (parent.getComponentCount() > 0) {
            Component child = parent.getComponent(0);
            Dimension size = child.getPreferredSize();
            child.setBounds((parent.getWidth() - size.width) / 2, (parent.getHeight() - size.height) / 2,
                    size.width, size.height);
        }
    }
}
