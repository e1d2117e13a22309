package esp.upgrade;

import app.callbacks.QueuedPacket;
import app.callbacks.RequestQueue;

import protocol.response.FlagMessage;
import protocol.response.CountMessage;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static app.bluetooth.BluetoothSupport.checkNotNull;
import device.DeviceModel;
import requests.StartRequest;
import requests.StatusRequest;

/**
 * This class represents a programming task that sends upgrade data to an ESP device
 * using a request-response model.
 */
public class EspUpgradeTask {

    /** The max number of bytes to send before a status request is sent. */
    private static final int MAX_BYTES_BEFORE_STATUS = 4608;

    /**
     * Must not be null; the constructor rejects a null connection.
     */
    public ExtV1ConnectionWrapper connection;

    /**
     * Once set, pending sends stop and no further listener callbacks are posted until reset clears
     * it.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    /* Listener used to send response to */
    public final ESPUpgradeListener listener;

    /** Preallocated buffer used to send packets */
    public final byte[] buffer;

    /** Data to be programmed into the device. */
    public byte[] programmingData;

    /** Offset of the next byte to send */
    public int offset;

    /** Model of the device being serviced */
    public DeviceModel deviceType = DeviceModel.UNKNOWN_DEVICE;

    /** Delivers callbacks on the looper of the thread that created the task. */
    public Handler handler;

    /** Number of blocks sent */
    public int blocksSent;
    /** Executor service used to run background threads to send block data */
    public ExecutorService executor;
    /** Running checksum of all sent bytes */
    public byte checksum;

    /**
     * Must be created on a thread with a Looper; the handler binds to the creating thread's
     * looper.
     */
    public EspUpgradeTask(ExtV1ConnectionWrapper connection, ESPUpgradeListener listener, byte[] programmingData, DeviceModel deviceModel) {
        checkNotNull(programmingData, "Invalid: Device programming data cannot be null.");
        checkNotNull(connection, "Invalid: ExtV1connectionLEWrapper cannot be null.");
        checkNotNull(listener, "Invalid: ESPUpgradeListener cannot be null at this point.");

        // Reference the connection layer so we can send data to the device
        this.connection = connection;

        // Reference the listener so we can report progress and errors
        this.listener = listener;

        // Each block is one item-count byte followed by up to 19 data bytes.
        this.buffer = new byte[20];
        this.programmingData = programmingData;
        this.offset = 0;
        this.cancelled.set(false);
        this.deviceType = deviceModel;
        // Looper.myLooper() is null on a thread without a looper, and Handler then throws.
        this.handler = new Handler(Looper.myLooper());

    }

    /**
     * Dropped after cancellation so the listener receives nothing after abort.
     */
    public final void postProgress(final float progress){
        if (this.cancelled.get()){
            return;
        }
        handler.post(() -> reportProgress(progress)
        );
    }

    /**
     * This will return the number of remaining bytes to be sent.
     * @return remaining byte count, never negative
     */
    public final int getRemainingBytes(){
        synchronized (this){
            // Clamped at zero because a flagged response can move offset, so the difference may go
            // negative.
            return Math.max(programmingData.length - offset, 0);
        }
    }

    public final void sendStartRequest(byte last, byte checksum){
        QueuedPacket startRequest;
        // Create response handler
        RequestQueue queue = new RequestQueue();
        // Alert ID the queue waits for as the reply to the start request.
        queue.addAlertId(139);
        queue.filter = resp -> this.onRequestDone((FlagMessage) resp);
        queue.errorListener = error -> this.onRequestFailed(error);
        // build packet
        startRequest = new QueuedPacket(
                new StartRequest(DeviceModel.VALENTINE_ONE, deviceType, last, checksum),
                queue);
        // Allows 20 seconds for the reply, far longer than the 5-second status wait.
        startRequest.delay = 20 * 1000L;
        connection.sendRequest(startRequest);
    }

    public final void sendStatusRequest(){
        QueuedPacket statusRequest;
        // Create response handler
        RequestQueue queue = new RequestQueue();
        queue.addAlertId(137);
        queue.filter = resp -> this.onStatus((CountMessage) resp);
        queue.errorListener = error -> this.onStatusFailed(error);

        // Build packet
        statusRequest = new QueuedPacket(
                new StatusRequest(DeviceModel.VALENTINE_ONE, deviceType, getFlags(), getChunkSize()),
                queue);
        // Status replies are awaited for 5 seconds.
        statusRequest.delay = 5000L;

        connection.sendRequest(statusRequest);
    }

    /**
     * Clears cancellation and all progress state before asking for status again, restarting from
     * the first byte.
     */
    public void reset(){
        cancelled.set(false);

        synchronized (this) {
            offset = 0;
            blocksSent = 0;
            checksum = 0;
        }

        sendStatusRequest();

    }

    /**
     * Sends up to 4608 bytes as 20-byte blocks, then a start request with the block count and
     * checksum. Example: 4608 bytes give 243 blocks of 19 and a last block of 11.
     */
    public void sendData(){
        // Get and break down the remaining bytes for programming
        int length = Math.min(getRemainingBytes(), MAX_BYTES_BEFORE_STATUS);
        // Offset and checksum are updated locally and only published under the lock after every
        // block is written.
        int localOffset = offset;
        byte localChecksum = 0;

        // Counts blocks within this batch from 1; a byte, so a batch of over 127 blocks wraps
        // negative.
        byte itemCount = 1;
        while (length > 0 && !cancelled.get()) {
            // Create buffer which has the packets to be sent
            buffer[0] = itemCount;
            int chunkSize = Math.min(length, 19);
            int blockEnd = chunkSize + 1;
            for (int i = 1; i < blockEnd; i++){
                byte value = programmingData[localOffset];
                // The checksum is an 8-bit sum that wraps on overflow.
                localChecksum += value;
                buffer[i] = value;
                localOffset++;
            }

            // Pad the rest of the packet
            for (int i = blockEnd; i < 20; i++){
                // Padding with 0xff keeps every write exactly 20 bytes.
                buffer[i] = (byte)0xff;
            }

            // Busy-wait until the connection is ready
            while (!connection.isReady()){
                // Checked inside the wait so abort can break out of the spin.
                if (cancelled.get()){
                    return;
                }
            }

            // Send block to device
            if (!connection.writeBlock(buffer)){
                // The write failure is reported before abort, since failWith posts nothing once
                // cancelled.
                failWith(227);
                abort();
                return;
            }

            length -= chunkSize;
            itemCount++;
        }

        if (cancelled.get()){
            return;
        }

        int sentBlocks;
        synchronized (this){
            offset = localOffset;
            // Counts batches, not 20-byte blocks, which keeps it comparable to getTotalBlocks.
            sentBlocks = ++blocksSent;
            checksum += localChecksum;
        }
        postProgress((float) sentBlocks/getTotalBlocks());

        // itemCount was already incremented past the last block sent, so one is subtracted.
        int itemCnt = itemCount - 1;
        sendStartRequest((byte) itemCnt, localChecksum);
    }

    /**
     * This function flags the task as cancelled. This will:
     *
     * 1. Cause the upgrade to stop at the next iteration of the loop.
     * 2. Stop further callbacks from being posted to the listener.
     * 3. Shut down the executor, if one is running.
     */
    public void abort(){
        cancelled.set(true);

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public final int getCurrentBlock(){
        // Integer division truncates before the round, so this gives the 1-based batch index.
        // Example: offset 9216 gives 3.
        return Math.round(offset / MAX_BYTES_BEFORE_STATUS) + 1;
    }

    /**
     * 0x40 marks the final batch and 0x80 the first; data of 4608 bytes or less sets both.
     */
    public final byte getFlags(){
        byte flags = 0;
        int bytes = getRemainingBytes();
        // Last block
        if (bytes <= MAX_BYTES_BEFORE_STATUS){
            flags = (byte) 0x40;
        }

        // First block
        if (bytes == programmingData.length){
            flags = (byte)(flags | 0x80);
        }

        return flags;
    }

    public final boolean hasRemaining(){
        return getRemainingBytes() > 0;
    }

    public final void reportError(final int error){
        listener.onError(error);
    }

    public final void reportPacket(final int blockIndex){
        listener.onChunkSent(blockIndex);
    }

    public final void reportFlag(final byte flags){
        listener.onFlagsChanged(flags);
    }

    public final void reportProgress(final float progress){
        listener.onProgress(progress);
    }

    /* ------------ Request / Response Handlers ------------ */

    public final boolean onRequestDone(FlagMessage rsp){
        handleResponse(rsp);
        return true;
    }

    public final void onRequestFailed(String reason){
        // The reason text is not passed on; only code 203 reaches the listener.
        failWith(203);
    }

    public final boolean onStatus(CountMessage statusMessage){
        // A count of 0 means ready; any other value is mapped to an error code.
        int errCode = statusMessage.getCount();

        switch (errCode){
            case 0:
                // Here we can start with our data transfer
                executor = Executors.newSingleThreadExecutor();
                executor.execute(this::sendData);
                break;
            case 1:
                failWith(211);
                break;
            case 2:
                failWith(212);
                break;
            case 4:
                failWith(214);
                break;
            case 5:
                failWith(215);
                break;
            default:
                failWith(213);
                break;
        }

        return true;
    }

    public final void onStatusFailed(String reason){
        failWith(202);
    }

    public final short getChunkSize(){
        // Matches the length sendData will send next, as both cap at 4608.
        return (short) Math.min(getRemainingBytes(), MAX_BYTES_BEFORE_STATUS);
    }
    public final void handleResponse(FlagMessage result){
        // A zero reply means the batch was accepted, so the task either finishes or asks for
        // status for the next batch.
        if (result.isZero()){
            // Check for completion of the process
            if (!hasRemaining()){
                reportStatus(checksum);
                return;
            }
            else {
                // Send next status
                sendStatusRequest();
            }

            return;
        }

        // A flagged response asks for the last block(s) to be sent again.
        if  (result.isFlagged()){
            // Adjust indexing to retry last block(s)
            offset = ((offset - 1) / MAX_BYTES_BEFORE_STATUS) * MAX_BYTES_BEFORE_STATUS;
            // Drop block count so we can retry again.
            blocksSent--;

            // Report the block to resume from
            reportBlock(getCurrentBlock());
            return;
        }

        switch (result.getValue()){
            case 1:
                failWith(216);
                break;
            case 2:
                failWith(217);
                break;
            case 3:
                failWith(218);
                break;
            case 4:
                failWith(219);
                break;
            case 5:
                failWith(220);
                break;
            case 6:
                failWith(221);
                break;
            case 7:
                failWith(222);
                break;
            default:
                failWith(250);
                break;
        }

    }

    public final int getTotalBlocks(){
        synchronized (this){
            return (int) Math.ceil(programmingData.length / (double) MAX_BYTES_BEFORE_STATUS);
        }
    }

    /**
     * All error reports go through here, which stays silent after cancellation and delivers on the
     * handler thread.
     */
    public final void failWith(final int errCode) {
        if (cancelled.get()){
            return;
        }

        handler.post(() -> reportError(errCode));
    }

    public final void reportBlock(final int blockNumber) {
        if (cancelled.get()){
            return;
        }
        handler.post(() -> reportPacket(blockNumber));
    }

    public final void reportStatus(final byte status) {
        if (cancelled.get()){
            return;
        }

        handler.post(() -> reportFlag(status));
    }
}
