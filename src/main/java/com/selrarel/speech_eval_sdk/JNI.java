/*
 * Declares the native SDK entry points, all static. The model, session and data calls pass the
 * SpeechEval instance together with langType and sampleRate, while the release-all and query calls
 * take none of these. The static block loads the library the first time the class is used.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

/**
 * Natives of libspeech-eval-sdk.so, called only from JNIImpl. Every String result is JSON.
 */
class JNI {
    static {
        // A missing library throws UnsatisfiedLinkError here, and the class then fails to
        // initialize.
        System.loadLibrary("speech-eval-sdk");
    }

    static native String initModel(SpeechEval eval, Context context, String configPath, String authCode, String langType, int sampleRate);

    static native String initSession(SpeechEval eval, String langType, int sampleRate);

    static native String resetSession(SpeechEval eval, Context context, String authCode, String langType, int looseness, int scale, int sampleRate, String format, String refText, String ratio, String paramsJson, boolean realtime, int maxPrefixSilence, int maxSuffixSilence, int connti, int maxPrefixSilenceMs, int maxSuffixSilenceMs, String precision, int pauseInterval);

    static native String setData(SpeechEval eval, String langType, int sampleRate, byte[] pcm);

    static native String getResult(SpeechEval eval, String langType, int sampleRate);

    static native String releaseSession(SpeechEval eval, String langType, int sampleRate);

    static native String releaseModel(SpeechEval eval, String langType, int sampleRate);

    /**
     * Takes no instance, language or rate, unlike releaseModel.
     */
    static native String releaseModelAll();

    static native String soeGetVersion();

    static native String getArch();
}
