// Stand-in for Aspose.Words (paid, not available here): the font substitution rules.
package com.aspose.words;

public class FontSubstitutionSettings {
    private final DefaultFontSubstitutionRule defaultFontSubstitution = new DefaultFontSubstitutionRule();
    private final FontConfigSubstitutionRule fontConfigSubstitution = new FontConfigSubstitutionRule();

    public DefaultFontSubstitutionRule getDefaultFontSubstitution() {
        return defaultFontSubstitution;
    }

    public FontConfigSubstitutionRule getFontConfigSubstitution() {
        return fontConfigSubstitution;
    }
}
