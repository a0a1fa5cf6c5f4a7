// Stand-in for the AppMetrica profile attributes the app sets.
package com.yandex.metrica.profile;

public final class Attribute {
    private Attribute() {
    }

    public static StringAttribute name() {
        return new StringAttribute("name");
    }

    public static BooleanAttribute notificationsEnabled() {
        return new BooleanAttribute("notifications_enabled");
    }

    public static StringAttribute customString(String key) {
        return new StringAttribute(key);
    }

    public static BooleanAttribute customBoolean(String key) {
        return new BooleanAttribute(key);
    }

    /**
     * Only withValue exists here; AppMetrica's string and boolean attributes also offer
     * withValueReset and withValueIfUndefined.
     */
    public static final class StringAttribute {
        private final String key;

        StringAttribute(String key) {
            this.key = key;
        }

        public UserProfileUpdate withValue(String value) {
            return new UserProfileUpdate(key, value);
        }
    }

    public static final class BooleanAttribute {
        private final String key;

        BooleanAttribute(String key) {
            this.key = key;
        }

        public UserProfileUpdate withValue(boolean value) {
            return new UserProfileUpdate(key, value);
        }
    }
}
