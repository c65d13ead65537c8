/*
 * Arranges a container's visible children into five regions chosen by their RegionRole layout
 * data; a child without a RegionRole takes the center slot if it is still free. One routine serves
 * both passes. The measure pass writes the needed size into requestedSize, and the arrange pass
 * sets child bounds within the container's current width and height. Gaps are added only between
 * regions that are actually present.
 */
package unnamed;

public final class RegionLayout implements LayoutStrategy {
  public static final RegionLayout INSTANCE = new RegionLayout();

  private RegionLayout() {}

  /**
   * Sizes are measured in this order: the header at full padded width, then the left node, then
   * the footer in what remains beside the left node. The right node follows at full width, and
   * finally the center in the space left between left and footer.
   */
  private static void layoutRegions(Component container, boolean applyBounds, int targetWidth, Dimension requestedSize) {
    Insets totalInsets = container.getTotalInsets();
    Dimension minSize = container.getMinSize();
    Size gap = container.getGap();
    int paddedWidth = targetWidth - totalInsets.left - totalInsets.right;
    int paddedHeight = container.getHeight() - totalInsets.top - totalInsets.bottom;
    Component headerNode = null;
    Component footerNode = null;
    Component leftNode = null;
    Component rightNode = null;
    Component centerNode = null;

    for (Component component = container.getFirstChild(); component != null; component = component.next) {
      if (component.isVisible()) {
        LayoutData layoutData = component.getLayoutData();

        // When several children share a role, the last one wins. A RegionRole with code 0 or any
        // unlisted code also counts as center and overrides an earlier untagged child.
        if (layoutData instanceof RegionRole) {
          switch (((RegionRole) layoutData).code) {
          case 1:
            headerNode = component;
            break;

          case 2:
            footerNode = component;
            break;

          case 3:
            leftNode = component;
            break;

          case 4:
            rightNode = component;
            break;

          default:
            centerNode = component;
            break;
          }
        } else if (centerNode == null) {
          centerNode = component;
        }
      }
    }

    // headerGap and rightGap use gap.height and form the vertical total; leftGap and the footer
    // gap use gap.width and form horizontalGaps. Example: gap width 5 with left and center present
    // but no footer gives leftGap 5 and horizontalGaps 5.
    int headerGap = headerNode != null && (leftNode != null || centerNode != null || footerNode != null || rightNode != null) ? gap.height : 0;
    int rightGap = rightNode != null && (leftNode != null || centerNode != null || footerNode != null) ? gap.height : 0;
    int leftGap = leftNode != null && (centerNode != null || footerNode != null) ? gap.width : 0;
    int horizontalGaps = (footerNode != null && (centerNode != null || leftNode != null) ? gap.width : 0) + leftGap;
    int verticalGaps = rightGap + headerGap;
    int headerWidth = 0;
    int headerHeight = 0;

    if (headerNode != null) {
      Dimension headerSize = headerNode.computeSize(paddedWidth);
      headerWidth = headerSize.width;
      headerHeight = headerSize.height;
    }

    int leftWidth = 0;
    int leftHeight = 0;

    if (leftNode != null) {
      Dimension leftSize = leftNode.computeSize(paddedWidth - horizontalGaps);
      leftWidth = leftSize.width;
      leftHeight = leftSize.height;
    }

    int footerWidth = 0;

    if (footerNode != null) {
      // Example: with paddedWidth 200, horizontalGaps 5 and leftWidth 50, the footer is offered
      // 200 - 50 - 5 = 145.
      Dimension footerSize = footerNode.computeSize(paddedWidth - leftWidth - horizontalGaps);
      footerWidth = footerSize.width;
      leftHeight = Math.max(leftHeight, footerSize.height);
    }

    int rightHeight = 0;

    if (rightNode != null) {
      // The right node's width only widens headerWidth; its height is added separately as its own
      // row.
      Dimension rightSize = rightNode.computeSize(paddedWidth);
      headerWidth = Math.max(headerWidth, rightSize.width);
      rightHeight = rightSize.height;
    }

    if (centerNode != null) {
      // With leftWidth 50, footerWidth 40 and horizontalGaps 5 on a padded width of 200, the
      // center is offered 105. Its width competes with the header and right widths, and its height
      // with the left and footer heights.
      Dimension centerSize = centerNode.computeSize(paddedWidth - leftWidth - footerWidth - horizontalGaps);
      headerWidth = Math.max(headerWidth, centerSize.width);
      leftHeight = Math.max(leftHeight, centerSize.height);
    }

    if (!applyBounds) {
      // The measured content size is never below minSize. Its width adds the left width, the
      // widest of header, right and center, the footer and the gaps; its height stacks the header,
      // the middle row and the right node's row.
      requestedSize.width = totalInsets.left + Math.max(minSize.width, leftWidth + headerWidth + footerWidth + horizontalGaps) + totalInsets.right;
      requestedSize.height = totalInsets.top + Math.max(minSize.height, headerHeight + leftHeight + rightHeight + verticalGaps) + totalInsets.bottom;
    } else {
      // The middle row's width and height are what remains of the padded box after the side
      // widths, the header and right rows, and the gaps.
      int contentWidth = paddedWidth - leftWidth - footerWidth - horizontalGaps;
      int availableHeight = paddedHeight - headerHeight - rightHeight - verticalGaps;

      if (centerNode != null) {
        centerNode.setBounds(totalInsets.left + leftWidth + leftGap, totalInsets.top + headerHeight + headerGap, contentWidth, availableHeight);
      }

      if (headerNode != null) {
        // The header spans the full padded width at the top.
        headerNode.setBounds(totalInsets.left, totalInsets.top, paddedWidth, headerHeight);
      }

      if (leftNode != null) {
        leftNode.setBounds(totalInsets.left, totalInsets.top + headerHeight + headerGap, leftWidth, availableHeight);
      }

      if (footerNode != null) {
        // The footer sits flush against the right inner edge of the middle row, and the right node
        // below as a full-width row along the bottom edge.
        footerNode.setBounds(totalInsets.left + paddedWidth - footerWidth, headerGap + (totalInsets.top + headerHeight), footerWidth, availableHeight);
      }

      if (rightNode != null) {
        rightNode.setBounds(totalInsets.left, totalInsets.top + paddedHeight - rightHeight, paddedWidth, rightHeight);
      }
    }
  }

  public final void arrange(Component container) {
    // Arrange passes null for requestedSize, which the applying branch never touches.
    layoutRegions(container, true, container.getWidth(), null);
  }

  public final void measure(Component container, int targetWidth, Dimension requestedSize) {
    layoutRegions(container, false, targetWidth, requestedSize);
  }
}
