// Stand-in for Aspose.Words (paid, not available here): the font used when a font is missing.
package com.aspose.words;

public class DefaultFontSubstitutionRule {
    /**
     * Null until set in this stub; Aspose.Words starts it as Times New Roman.
     */
    private String defaultFontName;

    public String getDefaultFontName() {
        return defaultFontName;
    }

    public void setDefaultFontName(String defaultFontName) {
        this.defaultFontName = defaultFontName;
    }
}
