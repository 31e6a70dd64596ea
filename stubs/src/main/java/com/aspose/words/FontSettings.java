// Stand-in for Aspose.Words (paid, not available here): font settings (fonts folder and substitution rules).
package com.aspose.words;

public class FontSettings {
    private String fontsFolder;
    private boolean recursive;
    private final FontSubstitutionSettings substitutionSettings = new FontSubstitutionSettings();

    public void setFontsFolder(String fontsFolder, boolean recursive) {
        this.fontsFolder = fontsFolder;
        this.recursive = recursive;
    }

    public String getFontsFolder() {
        return fontsFolder;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public FontSubstitutionSettings getSubstitutionSettings() {
        return substitutionSettings;
    }
}
