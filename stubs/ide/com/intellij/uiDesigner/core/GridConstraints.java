// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the GUI designer's runtime, where a
// component sits in a GridLayoutManager: cell, span, anchor, fill, size policies and sizes.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

public class GridConstraints {
  public static final int ANCHOR_CENTER = 0;
  public static final int ANCHOR_NORTH = 1;
  public static final int ANCHOR_SOUTH = 2;
  public static final int ANCHOR_EAST = 4;
  public static final int ANCHOR_WEST = 8;
  public static final int FILL_NONE = 0;
  public static final int FILL_HORIZONTAL = 1;
  public static final int FILL_VERTICAL = 2;
  public static final int SIZEPOLICY_CAN_SHRINK = 1;
  public static final int SIZEPOLICY_CAN_GROW = 2;
  public static final int SIZEPOLICY_WANT_GROW = 4;

  final int myRow;
  final int myColumn;
  final int myRowSpan;
  final int myColSpan;
  final int myAnchor;
  final int myFill;
  final int myHSizePolicy;
  final int myVSizePolicy;
  final Dimension myMinimumSize;
  final Dimension myPreferredSize;

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int HSizePolicy,
                         int VSizePolicy, Dimension minimumSize, Dimension preferredSize, Dimension maximumSize,
                         int indent, boolean useParentLayout) {
    myRow = row;
    myColumn = column;
    myRowSpan = rowSpan;
    myColSpan = colSpan;
    myAnchor = anchor;
    myFill = fill;
    myHSizePolicy = HSizePolicy;
    myVSizePolicy = VSizePolicy;
    myMinimumSize = minimumSize;
    myPreferredSize = preferredSize;
  }
}
