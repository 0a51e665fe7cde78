/*
 * Turns the saved "theme" preference into style and color resource IDs for the rest of the app.
 * Each method reads the "theme" string (default "1", so dark when unset) and parses it as an int,
 * so stored text that is not a number makes Integer.parseInt throw. GetTheme and GetDialogTheme
 * pick the light style only for 0. The color, drawable and picker methods go through IsDarkTheme,
 * which counts only 1 as dark. GetThemeDrawable builds on GetThemeTextColor so that icons share
 * the text color.
 */
package com.aa3.easybillsreminder.support;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.aa3.easybillsreminder.R;

/**
 * Class that contains shared theme stuff
 */
public class ThemeHelper {
  /**
   * Returns the light dialog style only when the parsed value is 0; any other number, including
   * the default 1, gives the dark dialog style.
   */
  public static int GetDialogTheme(Context context){
    String theme = EasyBillsHelper.GetSharedPreferencesString("theme", "1", context);
    int themeID = Integer.parseInt(theme);
    return themeID == 0 ? R.style.AppDialogLightTheme : R.style.AppDialogDarkTheme;
  }

  public static int GetTheme(Context context){
    String theme = EasyBillsHelper.GetSharedPreferencesString("theme", "1", context);
    int themeID = Integer.parseInt(theme);
    return themeID == 0 ? R.style.LightTheme : R.style.DarkTheme;
  }

  public static int GetThemeTextColor(Context context)
  {
    boolean isDarkTheme = IsDarkTheme(context);
    int textColorID = isDarkTheme ? R.color.colorTextDark : R.color.colorText;
    return context.getResources().getColor(textColorID);
  }

  /**
   * Tints the loaded drawable in place with the theme text color, for example colorTextDark when
   * IsDarkTheme is true, and returns that same drawable.
   */
  public static Drawable GetThemeDrawable(Context context, int drawableId)
  {
    Drawable drawable = context.getResources().getDrawable(drawableId);
    int textColor = GetThemeTextColor(context);
    DrawableCompat.setTint(drawable, textColor);

    return drawable;
  }



  public static int GetThemeBackgroundColor(Context context)
  {
    boolean isDarkTheme = IsDarkTheme(context);
    int backgroundColorID = isDarkTheme ? R.color.colorBackgroundDark : R.color.colorBackground;
    return context.getResources().getColor(backgroundColorID);
  }

  public static int GetThemeWdgetBackgroundColor(Context context)
  {
    boolean isDarkTheme = IsDarkTheme(context);
    int backgroundColorID = isDarkTheme ? R.color.colorWidgetBackgroundDark : R.color.colorWidgetBackground;
    return context.getResources().getColor(backgroundColorID);
  }

  public static int GetNumberPickerDialogStyle(Context context)
  {
    boolean isDarkTheme = IsDarkTheme(context);
    return isDarkTheme ? R.style.BetterPickersDialogFragment : R.style.BetterPickersDialogFragment_Light;
  }

  public static int GetDatePickerDialogStyle(Context context)
  {
    boolean isDarkTheme = IsDarkTheme(context);
    return isDarkTheme ? R.style.CustomBetterPickersDialogsDark : R.style.CustomBetterPickersDialogs;
  }

  /**
   * Returns true only for the value 1, so 0 and any other number select the light colors and
   * picker styles.
   */
  public static boolean IsDarkTheme(Context context)
  {
    String theme = EasyBillsHelper.GetSharedPreferencesString("theme", "1", context);
    int themeID = Integer.parseInt(theme);
    //0 - Light
    //1 - Dark

    return themeID == 1;
  }
}
