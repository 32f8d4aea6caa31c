/*
 * Checks that the Glide singleton built for the application decodes images as ARGB_8888 instead of
 * the default, which shows that a configuration module was applied. The test reads that value
 * through reflection.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton on its first call and applies the configured modules at
        // that point, so it is the instance under test.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7 keeps its decode format package-private; its default is PREFER_RGB_565.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The method is not public, so without this call invoke would throw
        // IllegalAccessException.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
