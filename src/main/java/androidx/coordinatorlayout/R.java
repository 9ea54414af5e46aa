package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int coordinatorLayoutStyle = 2130968909;
        public static int keylines = 2130969196;
        public static int layout_anchor = 2130969208;
        public static int layout_anchorGravity = 2130969209;
        public static int layout_behavior = 2130969210;
        public static int layout_dodgeInsetEdges = 2130969259;
        public static int layout_insetEdge = 2130969269;
        public static int layout_keyline = 2130969270;
        public static int statusBarBackground = 2130969614;
    }

    public static final class id {
        private id() {}
        public static int bottom = 2131296356;
        public static int end = 2131296444;
        public static int left = 2131296506;
        public static int none = 2131296592;
        public static int right = 2131296626;
        public static int start = 2131296700;
        public static int top = 2131296747;
    }

    public static final class style {
        private style() {}
        public static int Widget_Support_CoordinatorLayout = 2131887197;
    }

    public static final class styleable {
        private styleable() {}
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = new int[] {
            2130969196,
            2130969614
        };
        public static int[] CoordinatorLayout_Layout = new int[] {
            16842931,
            2130969208,
            2130969209,
            2130969210,
            2130969259,
            2130969269,
            2130969270
        };
    }
}
