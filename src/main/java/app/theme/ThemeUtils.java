/*
 * Builds a context for inflating a view with its theme overlay and theme attributes applied, and
 * reuses the given context when no overlay is set or the overlay is already applied.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import res.Attrs;

public class ThemeUtils {
  private static final int[] THEME_ATTRS =
      new int[] {android.R.attr.theme, Attrs.theme};
  private static final int[] STYLE_ATTRS = new int[] {Attrs.themeOverlay};

  private static int readThemeResId(Context context, AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    int themeId = ta.getResourceId(0, 0);
    int appThemeId = ta.getResourceId(1, 0);
    ta.recycle();
    // android:theme takes precedence over the app-namespace theme; the result is 0 when neither is
    // set.
    return themeId != 0 ? themeId : appThemeId;
  }

  private static int readStyleResId(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    TypedArray ta = context.obtainStyledAttributes(
        attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
    int styleId = ta.getResourceId(0, 0);
    ta.recycle();
    return styleId;
  }

  public static Context createThemedContext(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    int styleId = readStyleResId(context, attrs, defStyleAttr, defStyleRes);

    // Skip re-wrapping if the context already carries the desired style resId.
    boolean alreadyWrapped =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == styleId;
    // A value of 0 means no overlay was found in the attributes, the default style attribute or
    // the default style resource.
    if (styleId == 0 || alreadyWrapped) {
      return context;
    }

    ContextThemeWrapper themedContext =
        new ContextThemeWrapper(context, styleId);
    int themeId = readThemeResId(context, attrs);
    if (themeId != 0) {
      // The theme is forced on top of the overlay, so where both set an attribute, the view's
      // theme value wins; for example, overlay A followed by theme B gives B's values.
      themedContext.getTheme().applyStyle(themeId, true);
    }
    return themedContext;
  }
}
