/*
 * Carries a numeric code and a result string for a confirmation check.
 */
package ru.synovia.urait.model;

import java.io.Serializable;

public class CheckConfirmModel implements Serializable {

    public int code;
    public String result;

}
