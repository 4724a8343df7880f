package com.welmeria.retweet;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.IOException;

import twitterserver.TwitterServer;

/**
 * Robolectric with the Twitter stand-in: the server starts before any App is created, since
 * twitter4j reads its addresses once, at first use; it is shared with the sandbox.
 */
public class StandInRunner extends RobolectricTestRunner
{
    public StandInRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
        try
        {
            TwitterServer.start(new File("stubs/twitterserver/sample-world.json"));
        }
        catch (IOException ex)
        {
            throw new InitializationError(ex);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("twitterserver")
                .build();
    }
}
