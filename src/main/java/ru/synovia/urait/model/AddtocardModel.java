/*
 * Holds a reply's numeric code and a location string and has no behavior.
 */
package ru.synovia.urait.model;

public class AddtocardModel {

    public int code;
    public String location;
}
