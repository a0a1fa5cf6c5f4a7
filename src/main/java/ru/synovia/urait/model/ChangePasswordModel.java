/*
 * Carries a numeric code and a result string for a password-change reply.
 */
package ru.synovia.urait.model;

import java.io.Serializable;

public class ChangePasswordModel implements Serializable {

    public String result;
    public int code;

}
