// Stand-in for Aspose.Words (paid, not available here): font substitution through the system's font configuration.
package com.aspose.words;

public class FontConfigSubstitutionRule {
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
