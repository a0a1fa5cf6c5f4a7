/*
 * Carries a code, a result string and a URL returned by an EPUB check.
 */
package ru.synovia.urait.model;

import java.io.Serializable;

public class CheckEpubModel implements Serializable {

    public int code;
    public String result;
    public String url;
}
