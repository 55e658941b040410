// Stand-in for Play Core's split install request (needs the Play Store app): the modules to install.
package com.google.android.play.core.splitinstall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only module names are kept: Play Core's request also takes languages (addLanguage,
 * getLanguages), which this stub has no way to set or read.
 */
public class SplitInstallRequest {
    private final List<String> mModuleNames;

    private SplitInstallRequest(List<String> moduleNames) {
        mModuleNames = Collections.unmodifiableList(new ArrayList<>(moduleNames));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getModuleNames() {
        return mModuleNames;
    }

    public static class Builder {
        private final List<String> mModuleNames = new ArrayList<>();

        private Builder() {
        }

        public Builder addModule(String moduleName) {
            mModuleNames.add(moduleName);
            return this;
        }

        public SplitInstallRequest build() {
            return new SplitInstallRequest(mModuleNames);
        }
    }
}
