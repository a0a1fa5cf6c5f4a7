// Stand-in for the AppMetrica user profile: the attributes applied to it, by name.
package com.yandex.metrica.profile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UserProfile {
    public final Map<String, Object> attributes;

    private UserProfile(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        public Builder apply(UserProfileUpdate update) {
            // A repeated name overwrites here; AppMetrica keeps each applied update.
            attributes.put(update.name, update.value);
            return this;
        }

        public UserProfile build() {
            return new UserProfile(attributes);
        }
    }
}
