package esp.upgrade;

public interface ESPUpgradeListener {
    void getDeviceCount();

    /**
     * Notifies the overriding class of the block to resume from after the device asked
     * for a block to be sent again.
     * @param index Block number.
     */
    void onChunkSent(int index);

    /**
     * Notifies the overriding class of failures or errors during the upgrade process.
     * @param reason Error code.
     */
    void onError(int reason);
    /**
     * Receives the fraction of total blocks sent so far, from 0 to 1, posted on the task's handler
     * thread.
     */
    void onProgress(float progress);
    void onComplete();
    void onReboot();
    void onCancel();
    /**
     * Receives the running checksum of all sent bytes once no bytes remain.
     */
    void onFlagsChanged(byte flagVariable);
}
