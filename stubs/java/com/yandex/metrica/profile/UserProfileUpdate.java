// Stand-in for the AppMetrica profile update: one named attribute value.
package com.yandex.metrica.profile;

public final class UserProfileUpdate {
    final String name;
    final Object value;

    UserProfileUpdate(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
