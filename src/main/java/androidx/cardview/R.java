package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    /**
     * Corner radius for the CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_cardCornerRadius
     */
    public static final int cardCornerRadius = 0x7f040099;

    /**
     * Maximum Elevation for the CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_cardMaxElevation
     */
    public static final int cardMaxElevation = 0x7f04009c;

    /**
     * This styles the cardview
     */
    public static final int cardViewStyle = 0x7f04009f;

    /**
     * Whether CardView should add extra padding to content to avoid overlaps with the CardView
     * corners.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_cardPreventCornerOverlap
     */
    public static final int cardPreventCornerOverlap = 0x7f04009d;

    /**
     * Background color for CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_cardBackgroundColor
     */
    public static final int cardBackgroundColor = 0x7f040098;

    /**
     * Whether CardView should use compat padding for its content.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_cardUseCompatPadding
     */
    public static final int cardUseCompatPadding = 0x7f04009e;

    /**
     * Internal padding for the content inside CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_contentPadding
     */
    public static final int contentPadding = 0x7f0400eb;

    /**
     * Right padding for the content inside CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingRight
     */
    public static final int contentPaddingRight = 0x7f0400ee;

    /**
     * Left padding for the content inside CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingLeft
     */
    public static final int contentPaddingLeft = 0x7f0400ed;

    /**
     * Top padding for the content inside CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingTop
     */
    public static final int contentPaddingTop = 0x7f0400ef;

    /**
     * Bottom padding for the content inside CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_contentPaddingBottom
     */
    public static final int contentPaddingBottom = 0x7f0400ec;

    /**
     * Default Elevation for the CardView.
     *
     * @attr ref androidx.cardview.R.styleable#CardView_cardElevation
     */
    public static final int cardElevation = 0x7f04009a;

    private attr() {
    }
  }

  public static final class style {
    public static final int Base_CardView = 0x7f12001a;

    public static final int CardView = 0x7f1200ed;

    public static final int CardView_Dark = 0x7f1200ee;

    public static final int CardView_Light = 0x7f1200ef;

    private style() {
    }
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060059;

    public static final int cardview_light_background = 0x7f06005a;

    public static final int cardview_shadow_end_color = 0x7f06005b;

    public static final int cardview_shadow_start_color = 0x7f06005c;

    private color() {
    }
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f07005c;

    public static final int cardview_default_elevation = 0x7f07005d;

    public static final int cardview_default_radius = 0x7f07005e;

    private dimen() {
    }
  }

  public static final class styleable {
    /**
     * Attributes that can be used with a CardView.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CardView_android_minWidth androidx.cardview:android_minWidth}</code></td><td></td></tr>
     * <tr><td><code>{@link #CardView_android_minHeight androidx.cardview:android_minHeight}</code></td><td></td></tr>
     * <tr><td><code>{@link #CardView_cardBackgroundColor androidx.cardview:cardBackgroundColor}</code></td><td>Background color for CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardCornerRadius androidx.cardview:cardCornerRadius}</code></td><td>Corner radius for the CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardElevation androidx.cardview:cardElevation}</code></td><td>Default Elevation for the CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardMaxElevation androidx.cardview:cardMaxElevation}</code></td><td>Maximum Elevation for the CardView.</td></tr>
     * <tr><td><code>{@link #CardView_cardPreventCornerOverlap androidx.cardview:cardPreventCornerOverlap}</code></td><td>Whether CardView should add extra padding to content to avoid overlaps
     * with the CardView corners.</td></tr>
     * <tr><td><code>{@link #CardView_cardUseCompatPadding androidx.cardview:cardUseCompatPadding}</code></td><td>Whether CardView should use compat padding for its content.</td></tr>
     * <tr><td><code>{@link #CardView_contentPadding androidx.cardview:contentPadding}</code></td><td>Internal padding for the content inside CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingBottom androidx.cardview:contentPaddingBottom}</code></td><td>Bottom padding for the content inside CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingLeft androidx.cardview:contentPaddingLeft}</code></td><td>Left padding for the content inside CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingRight androidx.cardview:contentPaddingRight}</code></td><td>Right padding for the content inside CardView.</td></tr>
     * <tr><td><code>{@link #CardView_contentPaddingTop androidx.cardview:contentPaddingTop}</code></td><td>Top padding for the content inside CardView.</td></tr>
     * </table>
     * @see #CardView_android_minWidth
     * @see #CardView_android_minHeight
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = new int[]{
        0x0101013f, 0x01010140, 0x7f040098, 0x7f040099,
        0x7f04009a, 0x7f04009c, 0x7f04009d, 0x7f04009e,
        0x7f0400eb, 0x7f0400ec, 0x7f0400ed, 0x7f0400ee,
        0x7f0400ef
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name android:minWidth
     */
    public static final int CardView_android_minWidth = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name android:minHeight
     */
    public static final int CardView_android_minHeight = 1;

    /**
     * Background color for CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardBackgroundColor}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardBackgroundColor
     */
    public static final int CardView_cardBackgroundColor = 2;

    /**
     * Corner radius for the CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardCornerRadius
     */
    public static final int CardView_cardCornerRadius = 3;

    /**
     * Default Elevation for the CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardElevation
     */
    public static final int CardView_cardElevation = 4;

    /**
     * Maximum Elevation for the CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardMaxElevation
     */
    public static final int CardView_cardMaxElevation = 5;

    /**
     * Whether CardView should add extra padding to content to avoid overlaps with the CardView
     * corners.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardPreventCornerOverlap}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardPreventCornerOverlap
     */
    public static final int CardView_cardPreventCornerOverlap = 6;

    /**
     * Whether CardView should use compat padding for its content.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardUseCompatPadding}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardUseCompatPadding
     */
    public static final int CardView_cardUseCompatPadding = 7;

    /**
     * Internal padding for the content inside CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPadding
     */
    public static final int CardView_contentPadding = 8;

    /**
     * Bottom padding for the content inside CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingBottom}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingBottom
     */
    public static final int CardView_contentPaddingBottom = 9;

    /**
     * Left padding for the content inside CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingLeft
     */
    public static final int CardView_contentPaddingLeft = 10;

    /**
     * Right padding for the content inside CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingRight
     */
    public static final int CardView_contentPaddingRight = 11;

    /**
     * Top padding for the content inside CardView.
     *
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingTop
     */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {
    }
  }
}
