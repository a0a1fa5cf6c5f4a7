/*
 * Holds a result string and an int code; Serializable as a whole.
 */
package ru.synovia.urait.model;

import java.io.Serializable;

public class LogoutModel implements Serializable {

    public String result;
    public int code;

}
