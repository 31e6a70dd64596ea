/*
 * Set of five independent boolean flags, each telling whether a file contains the part its name
 * gives. All start false and change only through their setters.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class FileTypeValidVO implements Serializable {

    /**
     * The class does not combine these flags into a single verdict, so callers must read and weigh
     * each one themselves.
     */
    private boolean containDoc0;

    private boolean containOfdXml;

    private boolean containWord;

    private boolean containDocProps;

    private boolean containXl;

    public boolean getContainDoc0() {
        return containDoc0;
    }

    public void setContainDoc0(boolean containDoc0) {
        this.containDoc0 = containDoc0;
    }

    public boolean getContainOfdXml() {
        return containOfdXml;
    }

    public void setContainOfdXml(boolean containOfdXml) {
        this.containOfdXml = containOfdXml;
    }

    public boolean getContainWord() {
        return containWord;
    }

    public void setContainWord(boolean containWord) {
        this.containWord = containWord;
    }

    public boolean getContainDocProps() {
        return containDocProps;
    }

    public void setContainDocProps(boolean containDocProps) {
        this.containDocProps = containDocProps;
    }

    public boolean getContainXl() {
        return containXl;
    }

    public void setContainXl(boolean containXl) {
        this.containXl = containXl;
    }
}
