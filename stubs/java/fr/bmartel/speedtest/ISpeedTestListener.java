// Stand-in for the speed-test listener (fr.bmartel.speedtest): results, progress and errors of a SpeedTestSocket.
package fr.bmartel.speedtest;

public interface ISpeedTestListener {

    /** Download finished: total bytes and mean rate in bit/s and byte/s. */
    void onDownloadPacketsReceived(int packetSize, float transferRateBps, float transferRateOps);

    void onUploadError(int errorCode, String message);

    void onDownloadError(int errorCode, String message);

    /** Download in progress: percent done and the rate so far in bit/s and byte/s. */
    void onDownloadProgress(int percent, float transferRateBps, float transferRateOps);

    void onUploadPacketsReceived(int packetSize, float transferRateBps, float transferRateOps);
}
