/*
 * Keeps Robolectric's sandbox from instrumenting org.apache.http, so those classes load from the
 * test class path, and leaves every other AndroidConfigurer setting in place.
 */
package standin;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plug-in (META-INF/services): the sandbox takes org.apache.http from the class path,
 * where httpclient 4.5 (the AWS SDK's) stands before android-all's legacy copy of a few of its
 * classes, instead of from android-all.
 */
public class ApacheHttpFromClassPath extends AndroidConfigurer
{
    public ApacheHttpFromClassPath(ShadowProviders shadowProviders)
    {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors)
    {
        super.configure(builder, interceptors);
        // The trailing dot makes this a package prefix that also covers its subpackages.
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
