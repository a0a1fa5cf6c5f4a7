/*
 * Serializable pair of a numeric code and a result string, nothing else.
 */
package ru.synovia.urait.model;

import java.io.Serializable;

public class RegistrationProfileModel implements Serializable {
    public int code;
    public String result;
}
