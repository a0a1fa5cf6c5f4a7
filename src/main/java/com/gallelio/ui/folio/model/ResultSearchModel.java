/*
 * Serializable model with three public String fields and an int numberInPage.
 */
package com.gallelio.ui.folio.model;

import java.io.Serializable;

public class ResultSearchModel implements Serializable{
    public String text;public String searchText;
    public String href;
    public int numberInPage;
}
