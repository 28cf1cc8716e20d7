package io.zalderel.droid.beacon.base;

import io.zalderel.droid.beacon.entities.Log;

/**
 * Both keys are supplied on every call, so implementations need not store them.
 */
public interface Logger {

    /**
     * Save Log
     * @param log - entity of the type- Log
     */
    void saveLog(Log log, String apiKey, String userKey);
}
