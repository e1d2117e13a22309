/*
 * Runs a multi-pass measurement of a container's child widgets through a b_3 measurer. Method d
 * first tries to resolve the container directly when optimizationLevel and the modes allow it.
 * Otherwise it measures children with strategy a_2.k in b, then collects in field a the children
 * whose A or T is MATCH_CONSTRAINT (method e), and solves once through c. After that it
 * re-measures those children with strategies a_2.l and a_2.m for up to two more passes while their
 * sizes keep changing. The a_2 record in field b is reused by every measure call, so each call
 * overwrites the previous results.
 */
package y;

import java.util.ArrayList;

public class b_2 {
    public final ArrayList a = new ArrayList<>();
    public a_2 b = new a_2();
    public x.f_2 c;

    public b_2(x.f_2 c) {
        this.c = c;
    }

    /**
     * Copies the widget's A, T, W and x values into record b and lets the measurer fill it in. It
     * then writes e, f, h and g back through k1, L0, K0 and A0. A MATCH_CONSTRAINT side is sent as
     * FIXED when d0 is above zero and the matching y_3 entry is 4. Returns the i flag set by the
     * measurer and leaves j at a_2.k.
     */
    public final boolean a(b_3 measurer, x.e_2 widget, int measureStrategy) {
        b.a = widget.A();
        b.b = widget.T();
        b.c = widget.W();
        b.d = widget.x();
        // i is cleared first, so the returned flag reflects only this measurement.
        b.i = false;
        b.j = measureStrategy;
        x.e_2.b_2 matchConstraint = x.e_2.b_2.MATCH_CONSTRAINT;
        boolean horizontalMatchConstraints = b.a == matchConstraint;
        boolean verticalMatchConstraints = b.b == matchConstraint;
        boolean horizontalUseRatio = horizontalMatchConstraints && widget.d0 > 0.0F;
        boolean verticalUseRatio = verticalMatchConstraints && widget.d0 > 0.0F;
        if (horizontalUseRatio && widget.y_3[0] == 4) {
            b.a = x.e_2.b_2.FIXED;
        }
        if (verticalUseRatio && widget.y_3[1] == 4) {
            b.b = x.e_2.b_2.FIXED;
        }
        measurer.b(widget, b);
        widget.k1(b.e);
        widget.L0(b.f);
        widget.K0(b.h);
        widget.A0(b.g);
        b.j = a_2.k;
        return b.i;
    }

    /**
     * Measures each child with strategy a_2.k, skipping x.h_2 and x.a_2 instances and children
     * whose l0 is true. measurer.a is called once after the loop.
     */
    public final void b(x.f_2 container) {
        int size = container.L0.size();
        boolean skipResolved = container.T1(64);
        b_3 measurer = container.I1();
        for (int i = 0; i < size; i++) {
            x.e_2 child = (x.e_2) container.L0.get(i);
            if (!(child instanceof x.h_2) && !(child instanceof x.a_2) && !child.l0()) {
                // When T1(64) is true, children whose e and f both have e.j set are skipped.
                if (skipResolved && child.e != null && child.f != null && child.e.e.j && child.f.e.j) {
                    continue;
                }
                x.e_2.b_2 widthBehavior = child.u(0);
                x.e_2.b_2 heightBehavior = child.u(1);
                x.e_2.b_2 matchConstraint = x.e_2.b_2.MATCH_CONSTRAINT;
                // A child with MATCH_CONSTRAINT on both sides is skipped unless w or x_3 equals 1.
                boolean skip = widthBehavior == matchConstraint && child.w != 1
                        && heightBehavior == matchConstraint && child.x_3 != 1;
                // With T1(1) set, a child that is not an x.l_2 is also skipped in two cases. The
                // first is one side MATCH_CONSTRAINT with value 0, the other side not, and i0
                // false. The second is either side MATCH_CONSTRAINT with d0 above zero. Example: w
                // = 0, height FIXED and i0 false means it is skipped.
                if (!skip && container.T1(1) && !(child instanceof x.l_2)) {
                    if (widthBehavior == matchConstraint && child.w == 0 && heightBehavior != matchConstraint && !child.i0()) {
                        skip = true;
                    }
                    if (heightBehavior == matchConstraint && child.x_3 == 0 && widthBehavior != matchConstraint && !child.i0()) {
                        skip = true;
                    }
                    if ((widthBehavior == matchConstraint || heightBehavior == matchConstraint) && child.d0 > 0.0F) {
                        skip = true;
                    }
                }
                if (!skip) {
                    a(measurer, child, a_2.k);
                }
            }
        }
        measurer.a();
    }

    public final void c(x.f_2 container, String debugName, int pass, int width, int height) {
        int left = container.I();
        int top = container.H();
        container.a1(0);
        container.Z0(0);
        container.k1(width);
        container.L0(height);
        container.a1(left);
        container.Z0(top);
        c.X1(pass);
        c.s1();
    }

    /**
     * Always returns 0L; all results are left on the container and its children.
     */
    public long d(x.f_2 container, int optimizationLevel, int paddingX, int paddingY, int widthMode, int widthSize, int heightMode, int heightSize, int lastMeasureWidth, int lastMeasureHeight) {
        b_3 measurer = container.I1();
        int childCount = container.L0.size();
        int startingWidth = container.W();
        int startingHeight = container.x();
        // optimizeWrap and canOptimize come from x.k_2.b tests of optimizationLevel against 128
        // and 64.
        boolean optimizeWrap = x.k_2.b(optimizationLevel, 128);
        boolean canOptimize = optimizeWrap || x.k_2.b(optimizationLevel, 64);
        if (canOptimize) {
            // Any child with i0 or k0 true, or of type x.l_2, turns the direct path off.
            for (int i = 0; i < childCount; i++) {
                x.e_2 child = (x.e_2) container.L0.get(i);
                boolean matchWidth = child.A() == x.e_2.b_2.MATCH_CONSTRAINT;
                boolean matchHeight = child.T() == x.e_2.b_2.MATCH_CONSTRAINT;
                boolean ratio = matchWidth && matchHeight && child.v() > 0.0F;
                if (child.i0() && ratio || child.k0() && ratio || child instanceof x.l_2 || child.i0() || child.k0()) {
                    canOptimize = false;
                    break;
                }
            }
        }
        if (canOptimize) {
            boolean flag = u.d_2.r;
        }
        // The direct path is taken when canOptimize holds and either both modes equal 1073741824
        // or optimizeWrap is set.
        boolean optimize = canOptimize && (widthMode == 1073741824 && heightMode == 1073741824 || optimizeWrap);
        boolean allSolved;
        int solvedDimensions;
        // Try to solve the layout directly before measuring the children
        if (optimize) {
            // The requested sizes are capped by G and F. A side whose mode is 1073741824 and whose
            // current size differs is updated, then M1 runs.
            int width = Math.min(container.G(), widthSize);
            int height = Math.min(container.F(), heightSize);
            if (widthMode == 1073741824 && container.W() != width) {
                container.k1(width);
                container.M1();
            }
            if (heightMode == 1073741824 && container.x() != height) {
                container.L0(height);
                container.M1();
            }
            // solvedDimensions counts the sides whose mode is 1073741824. Example: only the width
            // mode matches, so G1 and H1(optimizeWrap, 0) must both succeed and solvedDimensions
            // becomes 1, which means the measuring path below still runs.
            if (widthMode == 1073741824 && heightMode == 1073741824) {
                allSolved = container.F1(optimizeWrap);
                solvedDimensions = 2;
            } else {
                allSolved = container.G1(optimizeWrap);
                if (widthMode == 1073741824) {
                    allSolved &= container.H1(optimizeWrap, 0);
                    solvedDimensions = 1;
                } else {
                    solvedDimensions = 0;
                }
                if (heightMode == 1073741824) {
                    allSolved = container.H1(optimizeWrap, 1) & allSolved;
                    solvedDimensions++;
                }
            }
            if (allSolved) {
                container.p1(widthMode == 1073741824, heightMode == 1073741824);
            }
        } else {
            allSolved = false;
            solvedDimensions = 0;
        }
        // The measuring path runs unless the direct path solved everything with both sides
        // counted. The J1 value saved here is restored by W1 at the end.
        if (!allSolved || solvedDimensions != 2) {
            int solveState = container.J1();
            if (childCount > 0) {
                b(container);
            }
            e(container);
            // Field a has just been refilled by e, so this counts the children with a
            // MATCH_CONSTRAINT side.
            int constrainedChildrenCount = a.size();
            if (childCount > 0) {
                // The first solve uses the W and x values captured before the direct path changed
                // anything.
                c(container, "First pass", 0, startingWidth, startingHeight);
            }
            if (constrainedChildrenCount > 0) {
                boolean wrapWidth = container.A() == x.e_2.b_2.WRAP_CONTENT;
                boolean wrapHeight = container.T() == x.e_2.b_2.WRAP_CONTENT;
                int containerWidth = Math.max(container.W(), c.I());
                int containerHeight = Math.max(container.x(), c.H());
                boolean needSolverPass = false;
                for (int i = 0; i < constrainedChildrenCount; i++) {
                    x.e_2 child = (x.e_2) a.get(i);
                    // x.l_2 children are measured first with strategy a_2.l. Any change in W or x,
                    // or a true F1, requests another solve.
                    if (child instanceof x.l_2) {
                        int previousWidth = child.W();
                        int previousHeight = child.x();
                        needSolverPass |= a(measurer, child, a_2.l);
                        int measuredWidth = child.W();
                        int measuredHeight = child.x();
                        if (measuredWidth != previousWidth) {
                            child.k1(measuredWidth);
                            if (wrapWidth && child.M() > containerWidth) {
                                containerWidth = Math.max(containerWidth, child.M() + child.o(x.d_2.b_2.RIGHT).f());
                            }
                            needSolverPass = true;
                        }
                        if (measuredHeight != previousHeight) {
                            child.L0(measuredHeight);
                            if (wrapHeight && child.r() > containerHeight) {
                                containerHeight = Math.max(containerHeight, child.r() + child.o(x.d_2.b_2.BOTTOM).f());
                            }
                            needSolverPass = true;
                        }
                        needSolverPass |= ((x.l_2) child).F1();
                    }
                }
                // Re-measure the remaining children for up to two more passes while sizes change
                int pass = 0;
                // Pass 0 uses a_2.l and pass 1 uses a_2.m. Each sweep with changes re-solves
                // through c and increments pass. Example: sizes change in both sweeps, so c runs
                // with pass 1 and then 2, and the loop ends.
                while (pass < 2) {
                    for (int i = 0; i < constrainedChildrenCount; i++) {
                        x.e_2 child = (x.e_2) a.get(i);
                        // Skips x.h_2 and x.i_2 instances, x.l_2 children already handled above,
                        // and children whose V is 8. On the direct path it also skips children
                        // whose e.e.j and f.e.j are both set.
                        if ((!(child instanceof x.i_2) || child instanceof x.l_2) && !(child instanceof x.h_2) && child.V() != 8
                                && (!optimize || !child.e.e.j || !child.f.e.j) && !(child instanceof x.l_2)) {
                            int previousWidth = child.W();
                            int previousHeight = child.x();
                            int previousBaseline = child.p();
                            int measureStrategy = a_2.l;
                            if (pass == 1) {
                                measureStrategy = a_2.m;
                            }
                            needSolverPass |= a(measurer, child, measureStrategy);
                            int measuredWidth = child.W();
                            int measuredHeight = child.x();
                            if (measuredWidth != previousWidth) {
                                child.k1(measuredWidth);
                                if (wrapWidth && child.M() > containerWidth) {
                                    containerWidth = Math.max(containerWidth, child.M() + child.o(x.d_2.b_2.RIGHT).f());
                                }
                                needSolverPass = true;
                            }
                            if (measuredHeight != previousHeight) {
                                child.L0(measuredHeight);
                                if (wrapHeight && child.r() > containerHeight) {
                                    containerHeight = Math.max(containerHeight, child.r() + child.o(x.d_2.b_2.BOTTOM).f());
                                }
                                needSolverPass = true;
                            }
                            // For a child whose Z is true, a change in p also forces another
                            // solve.
                            if (child.Z() && previousBaseline != child.p()) {
                                needSolverPass = true;
                            }
                        }
                    }
                    if (!needSolverPass) {
                        break;
                    }
                    pass++;
                    c(container, "intermediate pass", pass, startingWidth, startingHeight);
                    needSolverPass = false;
                }
            }
            container.W1(solveState);
        }
        return 0L;
    }

    /**
     * Refills a with the children whose A or T is MATCH_CONSTRAINT, then calls M1 on the
     * container.
     */
    public void e(x.f_2 container) {
        a.clear();
        int size = container.L0.size();
        for (int i = 0; i < size; i++) {
            x.e_2 widget = (x.e_2) container.L0.get(i);
            x.e_2.b_2 matchConstraint = x.e_2.b_2.MATCH_CONSTRAINT;
            if (widget.A() == matchConstraint || widget.T() == matchConstraint) {
                a.add(widget);
            }
        }
        container.M1();
    }

    /**
     * Shared measure record. a and b carry the behaviours in, c and d the W and x values, and e to
     * h the results that method a writes back. i is the flag it returns and j the strategy; k, l
     * and m start as 0, 1 and 2.
     */
    public static class a_2 {
        public static int k;
        public static int l = 1;
        public static int m = 2;
        public x.e_2.b_2 a;
        public x.e_2.b_2 b;
        public int c;
        public int d;
        public int e;
        public int f;
        public int g;
        public boolean h;
        public boolean i;
        public int j;
    }

    /**
     * b fills an a_2 record for one widget; in method b, a is called once after the whole batch of
     * b calls.
     */
    public interface b_3 {
        void a();

        void b(x.e_2 widget, a_2 measure);
    }
}
