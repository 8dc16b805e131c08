/*
 * Declares a start and stop lifecycle for a raw data source.
 */
package com.obtazo.swiftlink.mirror.tv.mirror.audio;

public interface IRawDataFrom {
    void start();

    void stop();
}
