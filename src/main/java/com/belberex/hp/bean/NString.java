/*
 * Wraps a string so that sorting puts shorter strings first and breaks length ties alphabetically,
 * so "b" sorts before "ab", and "ab" before "ac".
 */
package com.belberex.hp.bean;

public class NString implements Comparable<NString> {

    public String str;

    public NString(String pinYin) {
        super();
        this.str = pinYin;
    }


    @Override
    public int compareTo(NString another) {
        // Returns 1 for a null argument or null text, so those sort ahead of this one; this.str
        // itself must not be null.
        if ((null == another) || (null == another.str)) {
            return 1;
        }
        else {
            if (str.length() > another.str.length()) {
                return 1;
            } else if (str.length() < another.str.length()) {
                return -1;
            } else {
                return str.compareTo(another.str);
            }
        }
    }
}
