/*
 * Relays messages from the printer service layer to a UI handler and turns raw reads into replies.
 * handleMessage switches on msg.what and covers state changes, writes, reads, the device name,
 * toasts, logs and messages that pass straight through. Reads go to dispatchMessage, which reads
 * the bytes according to mCurrentProcess, a value set through setCurrentProcess. After a state 2
 * notice the handler sends command 5 and waits up to 10 seconds for a line that becomes the
 * printer model. That line comes back to this handler as message 4, which then tells the UI the
 * link is up. The static BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME flag marks that this check
 * is pending.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.commonlib.log.LogService;
import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.utility.Utility;

import java.util.Arrays;

public class PrinterHandler extends Handler {
    private static final String TAG = "PrinterHandler";
    private ServiceManager mServiceManager;
    private Handler mUiHandler;
    /**
     * Selects how dispatchMessage reads incoming bytes. Any value without a case there, 0
     * included, drops the read.
     */
    private int mCurrentProcess;
    /**
     * Model-name timeout started on state 1. dispatchMessage cancels and clears it once a full
     * model-name line is parsed.
     */
    private CountDownTimer countDownTimer = null;
    private boolean isConnected = false;
    /**
     * Collects fragments of a line reply for processes 5, 6 and 13 until a chunk ending in LF
     * arrives, and bytes past 1024 are dropped. tempPos is the next free index, and both are reset
     * after each parsed line.
     */
    public byte[] tempBuffer = new byte[1024];
    public int tempPos = 0;

    /**
     * Binds to the calling thread's Looper.
     */
    public PrinterHandler(ServiceManager serviceManager, Context context, Handler uiHandler) {
        mServiceManager = serviceManager;
        mUiHandler = uiHandler;
        mCurrentProcess = 0;
    }

    /**
     * Binds to the given looper, so handleMessage runs on that looper's thread.
     */
    public PrinterHandler(ServiceManager serviceManager, Context context, Handler uiHandler, Looper looper) {
        super(looper);
        mServiceManager = serviceManager;
        mUiHandler = uiHandler;
        mCurrentProcess = 0;
    }

    public int getCurrentProcess(){
        return mCurrentProcess;
    }
    /**
     * The value set here decides how the next read is interpreted. It returns to 0 once a reply
     * for processes 3, 4 or 7, or a full line for 5, 6 or 13, is handled.
     */
    public void setCurrentProcess(int current){
        mCurrentProcess = current;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                LogService.LogI(2, TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                // State 2 marks the model-name check as pending, so the next complete line for
                // processes 5, 6 or 13 is taken as the printer model.
                if (msg.arg1 == 2) {
                    BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;
                    try {
                        // Blocks this handler's thread for 300 ms before command 5 is sent, and
                        // other queued messages wait meanwhile.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mServiceManager.executeCommand(5,0);
                    // State 2 itself is not forwarded to the UI. It becomes a state 1 message to
                    // this handler, which forwards state 1 and arms the timeout, and the UI hears
                    // of the connection later from case 4.
                    this.obtainMessage(1, 1, 0).sendToTarget();
                } else if (msg.arg1 == 1) {
                    mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
                    // The timeout is armed only while no model is known, for example after case 5
                    // has cleared it.
                    if (mServiceManager.getPrinterModel().equals("")) {
                        LogService.LogI(2, TAG, "write, check printermodelname");
                        // If no model-name reply arrives within 10 seconds, the connection is
                        // dropped and the UI gets state 0 with arg2 -1. A reply cancels the timer.
                        countDownTimer = new CountDownTimer(10000, 10000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                LogService.LogI(2, TAG, "onTick");
                            }

                            @Override
                            public void onFinish() {
                                LogService.LogI(2, TAG, "onFinish");
                                LogService.LogI(2, TAG, "mServiceManager.getPrinterModel : " + mServiceManager.getPrinterModel());
                                if (mServiceManager.getPrinterModel().equals("")) {
                                    mServiceManager.disconnect();
                                    mUiHandler.obtainMessage(1, 0, -1, null).sendToTarget();
                                }
                            }
                        }.start();
                    }
                } else {
                    mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
                }
                break;
            case 3:
                // Writes are only logged, as text and as hex, and nothing goes to the UI.
                byte[] writeBuf = (byte[]) msg.obj;
                LogService.LogD(2, TAG, "MESSAGE_WRITE: " + new String(writeBuf));
                LogService.LogD(2, TAG, "[" + Utility.toHexString(writeBuf) + "]");
                break;
            case 2:
                try {
                    // If msg.obj is null, reading its length throws and the catch dispatches an
                    // empty array instead. The catch also covers dispatchMessage, so a
                    // NullPointerException raised there leads to a second dispatch with an empty
                    // array.
                    byte[] readBuf = (byte[]) msg.obj;
                    LogService.LogI(2, TAG, "MESSAGE_READ(" + readBuf.length + ") :[" + Utility.toHexString(readBuf) + "]");
                    dispatchMessage(readBuf);
                } catch (NullPointerException e1) {
                    LogService.LogI(2, TAG, "MESSAGE_READ : msg.obj is null");
                    // With an empty array, processes 3 and 4 still send one or two zero bytes
                    // because Arrays.copyOfRange pads with zeros, processes 5, 6 and 13 do
                    // nothing, and process 7 sends an empty string.
                    byte[] readBuf = "".getBytes();
                    dispatchMessage(readBuf);
                    e1.printStackTrace();
                }
                break;
            case 4:
                // Reached from dispatchMessage with the parsed model name as obj. The UI first
                // gets the name in a bundle, then a state 1 message with arg1 2, the printer inch
                // value as arg2 and the name as obj.
                String connectedDevice = msg.obj.toString();
                // The message is taken from this handler's pool, but mUiHandler.sendMessage makes
                // mUiHandler its target.
                Message message = obtainMessage(4);
                Bundle bundle = new Bundle();
                bundle.putString("device_name", connectedDevice);
                message.setData(bundle);
                mUiHandler.sendMessage(message);
                mUiHandler.obtainMessage(1, 2, mServiceManager.getPrinterInch(), connectedDevice).sendToTarget();
                break;
            case 5:
                String toast = msg.getData().getString("toast");
                Message msgToast = obtainMessage(5);
                Bundle bundleToast = new Bundle();
                bundleToast.putString("toast", toast);
                msgToast.setData(bundleToast);
                mUiHandler.sendMessage(msgToast);
                // Clearing the model makes the next state 1 arm the model-name timeout again.
                mServiceManager.setPrinterModel("");
                break;
            case 6:
                // Logs msg.obj but forwards only the log string from the bundle.
                LogService.LogD(2, TAG, "MESSAGE_LOG : " + msg.obj);
                String log = msg.getData().getString("log");
                Message msgLog = obtainMessage(6);
                Bundle bundleLog = new Bundle();
                bundleLog.putString("log", log);
                msgLog.setData(bundleLog);
                mUiHandler.sendMessage(msgLog);
                break;
            case 7:
            case 10:
            case 12:
                // Forwarded with only msg.what and msg.obj, so arg1 and arg2 arrive as 0.
                mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Turns one read into a UI message with what 2, chosen by mCurrentProcess, and resets the
     * process to 0 once the reply is complete.
     */
    private void dispatchMessage(byte[] readBuf) {
        switch (mCurrentProcess) {
            case 3:
                mCurrentProcess = 0;
                // Processes 3 and 4 send the first one or two bytes with arg1 2, and a shorter
                // read is padded with zeros.
                mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(readBuf, 0, 1)).sendToTarget();
                break;
            case 4:
                mCurrentProcess = 0;
                mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(readBuf, 0, 2)).sendToTarget();
                break;

            case 5:// This sample is for checking printer model name. This part can change another logic.
            case 6:
            case 13:
                for (int t = 0; readBuf != null && t < readBuf.length && tempPos < tempBuffer.length; t++) {
                    tempBuffer[tempPos++] = readBuf[t];
                }
                // Only a chunk ending in LF completes the line. For example, reads "AB" and then
                // "C\r\n" leave A, B, C, 13, 10 in tempBuffer, the scan stops at index 3, and str
                // is "ABC".
                if (readBuf.length > 0 && readBuf[readBuf.length - 1] == 10) {
                    // The text ends at the first CR; without a CR before the first zero byte it is empty.
                    int end = 0;

                    for (int i = 0; i < tempBuffer.length && tempBuffer[i] != 0; i++) {
                        if (tempBuffer[i] == 13) {
                            end = i;
                            break;
                        }
                    }

                    // Decoded with the platform default charset.
                    String str = new String(tempBuffer, 0, end);

                    // The whole buffer is zeroed because the scan above stops at the first zero
                    // byte, and stale bytes would otherwise extend the next line.
                    Arrays.fill(tempBuffer, (byte) 0);
                    tempPos = 0;
                    // While the check is pending, the line becomes the printer model. An empty
                    // result sends state 0 with arg2 -1 to the UI, and a non-empty one is posted
                    // here as message 4. Both paths cancel the timeout and clear the flag, so
                    // later lines reach the UI as ordinary replies.
                    if (BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME) {
                        mServiceManager.setPrinterModel(str);
                        if (mServiceManager.getPrinterModel().equals("")) {
                            mUiHandler.obtainMessage(1, 0, -1, str).sendToTarget();
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                        } else {
                            this.obtainMessage(4, str).sendToTarget();
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                        }
                        mCurrentProcess = 0;
                        BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
                    } else {
                        // Outside the model check, the line goes to the UI with the process number
                        // as arg1.
                        mUiHandler.obtainMessage(2, mCurrentProcess, -1, str).sendToTarget();
                        mCurrentProcess = 0;
                    }
                }
                break;

            case 7:
                String str = null;
                // Truncates only when the expected length is positive and shorter than the read.
                // With 4 and a 10-byte read the first 4 bytes are kept, and with 0, 10 or 12 the
                // whole read is used.
                int responseLength = mServiceManager.getResponseLength();
                if (responseLength > 0 && responseLength < (readBuf.length)) {
                    str = new String(readBuf, 0, responseLength);
                } else {
                    str = new String(readBuf);
                }
                mUiHandler.obtainMessage(2, 7, -1, str).sendToTarget();
                mCurrentProcess = 0;
                break;
        }
    }

    /**
     * Redirects all later UI messages, including a pending timer's onFinish, which reads
     * mUiHandler only when it fires.
     */
    public void changeHandler(Handler handler){
        mUiHandler = handler;
    }
}
