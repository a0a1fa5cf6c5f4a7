/*
 * Field holder for a token reply: access and refresh tokens, their type, an expires_in lifetime,
 * and error, code and result fields.
 */
package ru.synovia.urait.model;

import java.io.Serializable;

public class AccessTokenModel implements Serializable {
    public String access_token;
    public String token_type;
    public int expires_in;
    public String error;
    public String error_description;
    public String refresh_token;
    public int code;
    public String result;


}
