package com.rd.pageindicatorview;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int piv_animationDuration = 0x7f040148;

    public static final int piv_animationType = 0x7f040149;

    public static final int piv_autoVisibility = 0x7f04014a;

    public static final int piv_count = 0x7f04014b;

    public static final int piv_dynamicCount = 0x7f04014c;

    public static final int piv_interactiveAnimation = 0x7f04014d;

    public static final int piv_orientation = 0x7f04014e;

    public static final int piv_padding = 0x7f04014f;

    public static final int piv_radius = 0x7f040150;

    public static final int piv_rtl_mode = 0x7f040151;

    public static final int piv_scaleFactor = 0x7f040152;

    public static final int piv_select = 0x7f040153;

    public static final int piv_selectedColor = 0x7f040154;

    public static final int piv_strokeWidth = 0x7f040155;

    public static final int piv_unselectedColor = 0x7f040156;

    public static final int piv_viewPager = 0x7f040157;
  }

  public static final class id {
    private id() {}

    public static final int auto = 0x7f0a0029;

    public static final int color = 0x7f0a0073;

    public static final int drop = 0x7f0a009f;

    public static final int fill = 0x7f0a00b0;

    public static final int horizontal = 0x7f0a00c8;

    public static final int none = 0x7f0a0114;

    public static final int off = 0x7f0a011b;

    public static final int on = 0x7f0a011d;

    public static final int scale = 0x7f0a014a;

    public static final int slide = 0x7f0a0166;

    public static final int swap = 0x7f0a017f;

    public static final int thinWorm = 0x7f0a01a6;

    public static final int vertical = 0x7f0a01f9;

    public static final int worm = 0x7f0a0201;
  }

  public static final class styleable {
    private styleable() {}

    public static final int PageIndicatorView_piv_animationDuration = 0;

    public static final int PageIndicatorView_piv_animationType = 1;

    public static final int PageIndicatorView_piv_autoVisibility = 2;

    public static final int PageIndicatorView_piv_count = 3;

    public static final int PageIndicatorView_piv_dynamicCount = 4;

    public static final int PageIndicatorView_piv_interactiveAnimation = 5;

    public static final int PageIndicatorView_piv_orientation = 6;

    public static final int PageIndicatorView_piv_padding = 7;

    public static final int PageIndicatorView_piv_radius = 8;

    public static final int PageIndicatorView_piv_rtl_mode = 9;

    public static final int PageIndicatorView_piv_scaleFactor = 10;

    public static final int PageIndicatorView_piv_select = 11;

    public static final int PageIndicatorView_piv_selectedColor = 12;

    public static final int PageIndicatorView_piv_strokeWidth = 13;

    public static final int PageIndicatorView_piv_unselectedColor = 14;

    public static final int PageIndicatorView_piv_viewPager = 15;

    public static final int[] PageIndicatorView = {
      0x7f040148, 0x7f040149, 0x7f04014a, 0x7f04014b, 0x7f04014c, 0x7f04014d, 0x7f04014e, 0x7f04014f, 0x7f040150, 0x7f040151, 0x7f040152, 0x7f040153, 0x7f040154, 0x7f040155, 0x7f040156, 0x7f040157
    };
  }
}
