/*
 * Serializable model with a String result and an int code in public fields.
 */
package com.gallelio.ui.folio.model;

import java.io.Serializable;

public class FeedbackModel implements Serializable{
    public String result;
    public int code;
}
