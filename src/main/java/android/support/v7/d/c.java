package android.support.v7.d;

public final class c {
    public static final int FontFamilyFont_font = 0;
    public static final int FontFamilyFont_fontStyle = 1;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int RecyclerView_android_descendantFocusability;
    public static final int RecyclerView_android_orientation;
    public static final int RecyclerView_fastScrollEnabled;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable;
    public static final int RecyclerView_layoutManager;
    public static final int RecyclerView_reverseLayout;
    public static final int RecyclerView_spanCount;
    public static final int RecyclerView_stackFromEnd;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] RecyclerView;

    static {
        RecyclerView_android_descendantFocusability = 1;
        RecyclerView_android_orientation = 0;
        RecyclerView_fastScrollEnabled = 2;
        RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        RecyclerView_fastScrollVerticalThumbDrawable = 5;
        RecyclerView_fastScrollVerticalTrackDrawable = 6;
        RecyclerView_layoutManager = 7;
        RecyclerView_reverseLayout = 8;
        RecyclerView_spanCount = 9;
        RecyclerView_stackFromEnd = 10;
        FontFamily = new int[]{2130903188, 2130903189, 2130903190, 2130903191, 2130903192, 2130903193};
        FontFamilyFont = new int[]{2130903186, 2130903194, 2130903195};
        RecyclerView = new int[]{16842948, 16842993, 2130903181, 2130903182, 2130903183, 2130903184, 2130903185,
                2130903225, 2130903327, 2130903344, 2130903350};
    }
}
