package com.zalvivik.dubai;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads Apache httpclient 4.5 from the class path instead of the legacy org.apache.http classes
 * inside android-all, and the server stand-ins once for the whole JVM, outside the sandboxes. The
 * marker class keeps Robolectric from sharing its sandbox with a runner that lacks this setting.
 */
public class KoiTestRunner extends RobolectricTestRunner {

    private static final class Marker {
    }

    public KoiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("com.zalvivik.dubai.stub")
                .doNotAcquireClass(Marker.class.getName())
                .build();
    }
}
