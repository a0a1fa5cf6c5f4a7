/*
 * Serializable holder of a status code, a result string, name parts, an email and a list of
 * partner-name and role-name pairs; roles starts as an empty list.
 */
package ru.synovia.urait.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfileModel implements Serializable {
    public int code;
    public String result;
    public String last_name;
    public String first_name;
    public String patronymic;
    public String email;
    public List<RoleModel> roles = new ArrayList<>();

    public static class RoleModel implements Serializable {
        public String partner_name;
        public String role_name;
    }
}
