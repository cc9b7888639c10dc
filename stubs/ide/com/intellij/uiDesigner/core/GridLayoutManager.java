// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the GUI designer's runtime, a layout of
// rows and columns. A row (column) is as high (wide) as its largest component wants; space left
// over goes to the rows (columns) whose components want to grow, else to those that can, and a
// shortfall is taken from what the components can give up down to their minimum sizes. A
// component fills its cell along the axes of its fill, else takes its preferred size at its anchor.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public final class GridLayoutManager implements LayoutManager2 {
  private static final int DEFAULT_GAP = 5;

  private final int myRowCount;
  private final int myColumnCount;
  private final Insets myMargin;
  private final int myHGap;
  private final int myVGap;
  private final Map<Component, GridConstraints> myConstraints = new HashMap<>();

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    myRowCount = rowCount;
    myColumnCount = columnCount;
    myMargin = margin;
    myHGap = hGap < 0 ? DEFAULT_GAP : hGap;
    myVGap = vGap < 0 ? DEFAULT_GAP : vGap;
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    myConstraints.put(comp, (GridConstraints)constraints);
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    myConstraints.remove(comp);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return layoutSize(parent, 1);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return layoutSize(parent, 0);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  /**
   * Sizes are recomputed on every call here, so nothing is cached to drop, whereas the designer's
   * runtime keeps a computed layout state that this call clears.
   */
  @Override
  public void invalidateLayout(Container target) {
  }

  private Dimension layoutSize(Container parent, int kind) {
    Insets insets = parent.getInsets();
    return new Dimension(sum(cells(parent, false)[kind], myHGap) + insets.left + insets.right + myMargin.left + myMargin.right,
                         sum(cells(parent, true)[kind], myVGap) + insets.top + insets.bottom + myMargin.top + myMargin.bottom);
  }

  private static int sum(int[] sizes, int gap) {
    int total = gap * Math.max(0, sizes.length - 1);
    for (int size : sizes) {
      total += size;
    }
    return total;
  }

  /** The minimum sizes, preferred sizes and joined size policies of the rows or the columns. */
  private int[][] cells(Container parent, boolean vertical) {
    int count = vertical ? myRowCount : myColumnCount;
    int[][] cells = new int[3][count];
    for (Component component : parent.getComponents()) {
      GridConstraints c = myConstraints.get(component);
      if (c == null || !component.isVisible()) continue;
      int first = vertical ? c.myRow : c.myColumn;
      int span = vertical ? c.myRowSpan : c.myColSpan;
      int min = size(c.myMinimumSize, component.getMinimumSize(), vertical);
      int preferred = Math.max(min, size(c.myPreferredSize, component.getPreferredSize(), vertical));
      for (int i = first; i < first + span; i++) {
        // Splits a spanning component's sizes evenly over its cells, whereas the designer's
        // runtime sizes cells from single-cell components first and gives spanning ones only what
        // those leave short.
        cells[0][i] = Math.max(cells[0][i], min / span);
        cells[1][i] = Math.max(cells[1][i], preferred / span);
        cells[2][i] |= vertical ? c.myVSizePolicy : c.myHSizePolicy;
      }
    }
    return cells;
  }

  private static int size(Dimension fixed, Dimension own, boolean vertical) {
    int size = fixed == null ? -1 : vertical ? fixed.height : fixed.width;
    return size >= 0 ? size : vertical ? own.height : own.width;
  }

  /** Lengths of the rows or columns for the space available. */
  private static int[] lengths(int[][] cells, int available, int gap) {
    int[] lengths = cells[1].clone();
    int extra = available - sum(lengths, gap);
    if (extra > 0) {
      int policy = GridConstraints.SIZEPOLICY_WANT_GROW;
      int growing = count(cells[2], policy);
      if (growing == 0) {
        policy = GridConstraints.SIZEPOLICY_CAN_GROW;
        growing = count(cells[2], policy);
      }
      for (int i = 0; i < lengths.length && growing > 0; i++) {
        if ((cells[2][i] & policy) != 0) {
          int share = extra / growing--;
          lengths[i] += share;
          extra -= share;
        }
      }
    }
    else if (extra < 0) {
      int slack = sum(cells[1], 0) - sum(cells[0], 0);
      for (int i = 0; i < lengths.length && slack > 0; i++) {
        lengths[i] -= (int)((long)-extra * (cells[1][i] - cells[0][i]) / slack);
      }
    }
    return lengths;
  }

  private static int count(int[] policies, int policy) {
    int count = 0;
    for (int p : policies) {
      if ((p & policy) != 0) count++;
    }
    return count;
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int left = insets.left + myMargin.left;
    int top = insets.top + myMargin.top;
    int[] widths = lengths(cells(parent, false), parent.getWidth() - left - insets.right - myMargin.right, myHGap);
    int[] heights = lengths(cells(parent, true), parent.getHeight() - top - insets.bottom - myMargin.bottom, myVGap);
    for (Component component : parent.getComponents()) {
      GridConstraints c = myConstraints.get(component);
      if (c == null) continue;
      int x = left + offset(widths, c.myColumn, myHGap);
      int y = top + offset(heights, c.myRow, myVGap);
      int cellWidth = offset(widths, c.myColumn + c.myColSpan, myHGap) - offset(widths, c.myColumn, myHGap) - myHGap;
      int cellHeight = offset(heights, c.myRow + c.myRowSpan, myVGap) - offset(heights, c.myRow, myVGap) - myVGap;
      Dimension preferred = component.getPreferredSize();
      // Only fill and preferred size decide the size here, whereas the designer's runtime also
      // caps components at their maximum size and shifts them by their indent, neither of which
      // these constraints keep.
      int width = (c.myFill & GridConstraints.FILL_HORIZONTAL) != 0 ? cellWidth : Math.min(preferred.width, cellWidth);
      int height = (c.myFill & GridConstraints.FILL_VERTICAL) != 0 ? cellHeight : Math.min(preferred.height, cellHeight);
      x += (c.myAnchor & GridConstraints.ANCHOR_WEST) != 0 ? 0 : (c.myAnchor & GridConstraints.ANCHOR_EAST) != 0
                                                              ? cellWidth - width : (cellWidth - width) / 2;
      y += (c.myAnchor & GridConstraints.ANCHOR_NORTH) != 0 ? 0 : (c.myAnchor & GridConstraints.ANCHOR_SOUTH) != 0
                                                               ? cellHeight - height : (cellHeight - height) / 2;
      component.setBounds(x, y, width, height);
    }
  }

  /** Where the cell at the index starts, after the cells before it and their gaps. */
  private static int offset(int[] lengths, int index, int gap) {
    int offset = 0;
    for (int i = 0; i < index; i++) {
      offset += lengths[i] + gap;
    }
    return offset;
  }
}
