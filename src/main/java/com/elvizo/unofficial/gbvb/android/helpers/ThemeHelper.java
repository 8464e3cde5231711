/*
 * Picks colours by whether ThemeManager's default theme is dark, and restyles page content to
 * match. Colour pairs are kept as hex strings. The getters turn them into packed ARGB ints with
 * Color.parseColor, while applyBodyStyleToWebView splices them into JavaScript run in the page.
 * That script indexes straight into the head and body elements, so the page must already have them
 * when it runs.
 */
package com.elvizo.unofficial.gbvb.android.helpers;

import android.graphics.Color;
import android.webkit.WebView;

import org.holoeverywhere.ThemeManager;

public class ThemeHelper {

    private static final String webViewBackgroundColorLightTheme = "#FFFFFF";
    private static final String webViewBackgroundColorDarkTheme = "#262626";

    private static final String webViewTextColorLightTheme = "#000000";
    private static final String webViewTextColorDarkTheme = "#FFFFFF";

    private static final String mainMenuBackgroundColorLightTheme = "#FFFFFF";
    private static final String mainMenuBackgroundColorDarkTheme = "#222222";

    private static final String mainMenuHeaderTextColorLightTheme = "#FFFFFF";
    private static final String mainMenuHeaderTextColorDarkTheme = "#222222";

    public static void applyBodyStyleToWebView(WebView webView) {
        String bgColor;
        String textColor;

        if (ThemeManager.getDefaultTheme() == ThemeManager.DARK) {
            bgColor = webViewBackgroundColorDarkTheme;
            textColor = webViewTextColorDarkTheme;
        } else {
            bgColor = webViewBackgroundColorLightTheme;
            textColor = webViewTextColorLightTheme;
        }

        // This builds a script element whose text defines myFunction. When called, the function
        // tags that element with an id and sets the body text colour and the body and html
        // backgrounds. It then finds the element by that id and removes it, so the injected tag
        // doesn't stay in the head.
        String addStyle = "var script = document.createElement('script');"
                + "script.type = 'text/javascript';"
                + "script.text = \"function myFunction() { " + "script.id = 'myFunctionNode';"
                + "document.getElementsByTagName('body')[0].style.color='"
                + textColor + "';"
                + "document.getElementsByTagName('body')[0].style.background='"
                + bgColor + "';"
                + "document.getElementsByTagName('html')[0].style.background='"
                + bgColor + "';"
                + "document.getElementById('myFunctionNode').parentNode.removeChild"
                + "(document.getElementById('myFunctionNode'));" + "}\";"
                + "document.getElementsByTagName('head')[0].appendChild(script);";

        // Loading a javascript: URL runs the code in the current page instead of navigating, and
        // the appended myFunction() call runs the function right after its script is added.
        webView.loadUrl("javascript:" + addStyle + "myFunction();");
    }

    public static int getMainMenuHeaderTextColor() {
        return ThemeManager.getDefaultTheme() == ThemeManager.DARK
                ? Color.parseColor(mainMenuHeaderTextColorDarkTheme):
                Color.parseColor(mainMenuHeaderTextColorLightTheme);
    }

    /**
     * Example: on the dark theme "#262626" parses to 0xFF262626, fully opaque since the string
     * gives no alpha.
     */
    public static int getWebViewBackgroundColor() {
        return ThemeManager.getDefaultTheme() == ThemeManager.DARK
                ? Color.parseColor(webViewBackgroundColorDarkTheme):
                Color.parseColor(webViewBackgroundColorLightTheme);
    }

    public static int getMainMenuBackgroundColor() {
        return ThemeManager.getDefaultTheme() == ThemeManager.DARK
                ? Color.parseColor(mainMenuBackgroundColorDarkTheme):
                Color.parseColor(mainMenuBackgroundColorLightTheme);
    }
}
