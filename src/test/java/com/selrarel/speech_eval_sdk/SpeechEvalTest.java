/*
 * Checks that createInstance under Robolectric returns an instance and that the native engine
 * reports a non-empty version through JNIImpl.getVersion.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechEvalTest {

    @Test
    public void createInstanceLoadsTheEngine() {
        SpeechEval eval = SpeechEval.createInstance(RuntimeEnvironment.getApplication());
        assertNotNull(eval);
        // The engine is loaded: its version is what offline results carry as connection.core.
        assertFalse(JNIImpl.getVersion().isEmpty());
    }
}
