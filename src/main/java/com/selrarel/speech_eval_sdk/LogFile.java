/*
 * Immutable value object: every field is final and set once by the constructor, so a LogFile can
 * be handed around and read from any thread.
 */
package com.selrarel.speech_eval_sdk;

import java.io.File;

/**
 * A log file under soe-log, described by the parts of its name (date, appId, langType,
 * online/offline, type).
 */
class LogFile {
    private final File file;
    private final String date;
    private final String appId;
    private final String langType;
    private final boolean online;
    private final String type;

    /**
     * Stores the parts as given; nothing here parses them or checks them against the file's name.
     */
    LogFile(File file, String date, String appId, String langType, boolean online, String type) {
        this.file = file;
        this.date = date;
        this.appId = appId;
        this.langType = langType;
        this.online = online;
        this.type = type;
    }

    File getFile() {
        return file;
    }

    String getAppId() {
        return appId;
    }

    String getLangType() {
        return langType;
    }

    boolean isOnline() {
        return online;
    }
}
