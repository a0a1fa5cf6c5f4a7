// Stand-in for Fabric (io.fabric.sdk.android): the crash-report host cannot be had here; it only keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;
    final List<Object> kits;

    Fabric(List<Object> kits) {
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        if (singleton == null) singleton = fabric;
        return singleton;
    }

    public static Fabric with(Context context, Object... kits) {
        return with(new Builder(context).kits(kits).build());
    }

    public static class Builder {
        private Object[] kits = new Object[0];

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric(Arrays.asList(kits));
        }
    }
}
