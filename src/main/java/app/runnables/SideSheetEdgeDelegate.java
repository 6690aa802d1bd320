package app.runnables;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.sheet.DateUtils2;

/** Delegate that handles differences between left and right-edge side sheets. */
public final class SideSheetEdgeDelegate extends DateUtils2 {
  public final SideSheetBehavior behavior;
  public final int edge;

  /**
   * Edge 0 takes the left-margin branch in every method; any other value takes the right-hand
   * branch.
   */
  public SideSheetEdgeDelegate(SideSheetBehavior behavior, int edge) {
    super();
    this.edge = edge;
    this.behavior = behavior;
  }

  @Override
  public final int readMargin(ViewGroup.MarginLayoutParams params) {
    switch (this.edge) {
      case 0:
        return params.leftMargin;

      default:
        return params.rightMargin;
    }
  }

  @Override
  public final int getExpandedOffset() {
    switch (this.edge) {
      case 0:
        // Both branches clamp the expanded offset so it is never negative.
        return Math.max(0, this.behavior.n + this.behavior.o);

      default:
        return Math.max(0, this.behavior.m - this.behavior.l - this.behavior.o);
    }
  }

  @Override
  public final int getHiddenOffset() {
    switch (this.edge) {
      case 0:
        return -this.behavior.l - this.behavior.o;

      default:
        return this.behavior.m;
    }
  }

  @Override
  public final int getBoundaryOffset() {
    switch (this.edge) {
      case 0:
        return this.behavior.o;

      default:
        return this.behavior.m;
    }
  }

  @Override
  public final int getMinOffset() {
    switch (this.edge) {
      case 0:
        return -this.behavior.l;

      default:
        // On the right edge the minimum offset equals the expanded offset.
        return this.getExpandedOffset();
    }
  }

  @Override
  public final int getOuterEdge(View child) {
    switch (this.edge) {
      case 0:
        return child.getRight() + this.behavior.o;

      default:
        return child.getLeft() - this.behavior.o;
    }
  }

  @Override
  public final int getParentEdge(CoordinatorLayout parent) {
    switch (this.edge) {
      case 0:
        return parent.getLeft();

      default:
        return parent.getRight();
    }
  }

  @Override
  public final void setMargin(ViewGroup.MarginLayoutParams params, int margin) {
    switch (this.edge) {
      case 0:
        params.leftMargin = margin;
        return;

      default:
        params.rightMargin = margin;
        return;
    }
  }

  @Override
  public final int getSheetEdge() {
    switch (this.edge) {
      case 0:
        // The returned constant is the opposite of the edge value: 1 for edge 0, otherwise 0.
        return 1;

      default:
        return 0;
    }
  }

  @Override
  public final void updateMargin(ViewGroup.MarginLayoutParams params, int left, int margin) {
    switch (this.edge) {
      case 0:
        // The margin is written only while left is at most behavior.m.
        if (left <= this.behavior.m) {
          params.leftMargin = margin;
        }
        return;

      default:
        if (left <= this.behavior.m) {
          // The right branch ignores the margin argument and derives it, e.g. m 1080 and left 900
          // give 180.
          params.rightMargin = this.behavior.m - left;
        }
        return;
    }
  }

  @Override
  public final boolean shouldHide(View child, float velocityX) {
    switch (this.edge) {
      case 0:
        // Projects the current edge by velocityX times behavior.k; the sheet hides once that
        // projection's magnitude exceeds 0.5.
        float leftNext = child.getLeft() + velocityX * this.behavior.k;
        this.behavior.getClass();
        return Math.abs(leftNext) > 0.5F;

      default:
        float rightNext = child.getRight() + velocityX * this.behavior.k;
        this.behavior.getClass();
        return Math.abs(rightNext) > 0.5F;
    }
  }

  @Override
  public final boolean isOpeningVelocity(float velocityX) {
    switch (this.edge) {
      case 0:
        // The opening direction is positive x for edge 0 and negative x otherwise.
        return velocityX > 0.0F;

      default:
        return velocityX < 0.0F;
    }
  }

  @Override
  public final int getMargin(ViewGroup.MarginLayoutParams params) {
    switch (this.edge) {
      case 0:
        return params.leftMargin;

      default:
        return params.rightMargin;
    }
  }

  @Override
  public final boolean isCloserToHidden(View child) {
    switch (this.edge) {
      case 0:
        // The sheet counts as closer to hidden once it passes the midpoint between the two
        // offsets.
        return child.getRight() < (this.getExpandedOffset() - this.getHiddenOffset()) / 2;

      default:
        int left = child.getLeft();
        return left > (this.getExpandedOffset() + this.behavior.m) / 2;
    }
  }

  @Override
  public final float calculateSlideOffset(int left) {
    switch (this.edge) {
      case 0:
        float leftBound = this.getHiddenOffset();
        // Yields 0 at the hidden offset and 1 at the expanded offset.
        return (left - leftBound) / (this.getExpandedOffset() - leftBound);

      default:
        float rightBound = this.behavior.m;
        // E.g. m 1000, expanded 700 and left 850 give (1000 - 850) / 300 = 0.5.
        return (rightBound - left) / (rightBound - this.getExpandedOffset());
    }
  }

  @Override
  public final boolean isSwipeSignificant(float xVelocity, float yVelocity) {
    switch (this.edge) {
      case 0:
        // Both edges use the same test: mostly horizontal and faster than 500 in magnitude.
        return Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > 500;

      default:
        return Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > 500;
    }
  }
}
