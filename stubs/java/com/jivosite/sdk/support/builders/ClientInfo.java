// Stand-in for the Jivo SDK's client info and its builder.
package com.jivosite.sdk.support.builders;

public class ClientInfo {
    public final String name;
    public final String email;
    public final String phone;
    public final String description;

    ClientInfo(String name, String email, String phone, String description) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.description = description;
    }

    public static class Builder {
        private final String name, email, phone, description;

        public Builder(String name, String email, String phone, String description) {
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.description = description;
        }

        public ClientInfo build() {
            return new ClientInfo(name, email, phone, description);
        }
    }
}
