/*
 * Runs one key-download session with a master device over a serial port. startDownLoadKey resets
 * the shared flags, reconnects the port at 115200 baud, 8 data bits, no parity and 1 stop bit,
 * arms a session countdown, and hands the terminal IDs to the native library before starting its
 * process. Outgoing frames are 0x02, a two-byte big-endian length, the payload, 0x03 and an XOR
 * checksum; a receive thread reassembles the same format and passes each payload to the native
 * library. Key text from the four-argument requestToMasterPos is parsed and written into the
 * internal pinpad as master/work keys or a DUKPT injection. Success, failures, cancellation,
 * session timeout and a port disconnect all end in exitKeyDownload, which closes the port, stops
 * both timers and reports to DownloadFlow.finish.
 */
package com.dorvovan.downloadkey.downloadflow;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.Des;
import com.dorvovan.common.LogUtils;
import com.dorvovan.downloadkey.jniinterface.CallNative;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * DownloadCom
 * <p>
 * 终端通讯处理类（服务端通讯机制）
 */
class DownloadCom {
    /**
     * 构造函数
     */
    private DownloadCom() {

    }

    /**
     * The nested holder class creates the single instance on first access, and the JVM's class
     * initialisation makes that creation happen once.
     */
    public static DownloadCom getInstance() {
        return SingletonFactory.downloadCom;
    }

    private static class SingletonFactory {
        public static DownloadCom downloadCom = new DownloadCom();
    }

    /**
     * Set by startDownLoadKey; the pinpad and serial-port methods rely on that call having run
     * first.
     */
    private DeviceEngine deviceEngine;

    private SerialPortDriver serialPortDriver;

    //密钥主动更新时下载应用密钥时的返回回话数据
    private byte[] recbuf = new byte[1024];
    /**
     * Count of valid bytes in recbuf. The receive thread writes it, and sendDataToLib reads it.
     */
    private int reclen = 0;

    /**
     * mCount is the session timer (type 0) and mAuto_Count the restart timer (type 1). Both are
     * created on the main looper and are cancelled and nulled by exitKeyDownload.
     */
    private MyCount mCount;
    private MyCount mAuto_Count;

    //用于密钥解析
    private byte[] keyText = new byte[1024];
    /**
     * Number of keyText bytes that parseKeyInfo may read; the parser also clips it to the array's
     * real length.
     */
    private int keyText_len = 0;

    //对称密钥index
    private int tmkIndex = 0;

    //用于标识定时器是否关闭（是否成功启动），timer关闭成功即使还没有start后续也不能start
    private volatile boolean bisTimerCancel = false;
    /**
     * Same role as bisTimerCancel, but for the restart timer started by setAutoCount.
     */
    private volatile boolean bisAutoTimerCancel = false;

    /**
     * Extra info from the last successful loadKeyDetail; startLoadKey reports it on success.
     */
    private byte[] madditionInfo = null;
    private int madditionInfo_len = 0;
    /**
     * Algorithm mode of the last successful load, DES until one succeeds.
     */
    AlgorithmModeEnum malgorithmModeEnum = AlgorithmModeEnum.DES;

    /**
     * Values of the key-type byte in the key text. Types 0 and 1 load as master/work keys, and 2
     * to 5 as DUKPT; the Bdk types take the key from offset 16 and the Ipek types from offset 32.
     */
    private static final int KeyType_Des = 0;
    private static final int KeyType_3Des = 1;
    private static final int KeyType_Dukpt_Bdk = 2;
    private static final int KeyType_Dukpt_Ipek = 3;
    private static final int KeyType_Dukpt_Ksn_Bdk = 4;
    private static final int KeyType_Dukpt_Ksn_Ipek = 5;

    private DownloadFlow downloadFlow;

    Thread mThread = null;

    /**
     * Events dispatched by doTransProcess: eCallLib after a valid frame, eLoadTmk to loadKey, and
     * eExitErr to errExit().
     */
    enum TransEvent {
        eCallLib,
        eLoadTmk,
        eExitErr,
    }

    /**
     * Only a successful send with listen 1 starts listening for the next frame; any other case
     * ends the download with -4.
     */
    public int requestToMasterPos(byte[] data, int dataLen, int listen) {
        int ret = -1;
        byte[] sendData = null;

        sendData = formDataToMasterPos(data);

        if (sendData == null) {
            return -1;
        }

        try {
            // If send throws, ret stays -1 and the exit branch below is taken. The 100 ms pause
            // follows every attempt, including one that threw.
            ret = serialPortDriver.send(sendData, sendData.length);
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.debug("downloadkey requestToMasterPosret" + ret + "listen" + listen);

        if (ret == 0 && listen == 1) {
            newThreadRecvFromMasterPos();
        } else {
            ExitDownloadKey(DownloadResult.Err_Other);
        }

        return 0;
    }

    /**
     * Used when the key text is already in hand: it loads the keys locally, sends the reply and
     * ends the session, and returns 0 whatever the outcome.
     */
    public int requestToMasterPos(byte[] data, int dataLen, byte[] keyText_, int keyText_len_) {
        startLoadKey(keyText_, keyText_len_, data, dataLen);
        return 0;
    }

    /**
     * Keeps a single active reader. The old thread is only flagged, not joined, and it returns at
     * its next flag check after a recv call.
     */
    private void newThreadRecvFromMasterPos() {
        if (null != myThread) {
            myThread.cancelThread();
        }

        myThread = new MyThread();
        myThread.start();
    }

    private MyThread myThread;

    /**
     * Polls the port in 100 ms reads until a full valid frame arrives or cancel, a timeout or a
     * zero-length read stops it.
     */
    public class MyThread extends Thread {
        boolean mIsResetThread = false;

        public void cancelThread() {
            mIsResetThread = true;
            LogUtils.debug("downloadkey cancelThread" + mIsResetThread);
        }

        @Override
        public void run() {
            super.run();
            // Clears the flag that reStartDownloadKey sets, so a reader started after a restart
            // can enter its loop.
            mIsAutoTimeOut = false;

            byte[] tempBuffer = new byte[1024];
            int readLen = -1;
            int i = 0;
            int ret = -1;
            boolean isDisconnect = false;

            Arrays.fill(recbuf, (byte) 0);
            reclen = 0;
            // Gathers bytes across reads so a frame split over several recv calls can be
            // reassembled. Between parse calls it stays in write mode, because parseProtocal
            // restores the limit.
            ByteBuffer tempBufferSave = ByteBuffer.allocate(tempBuffer.length);

            ProtocalInfo protocalInfo = new ProtocalInfo();
            LogUtils.debug("downloadkey thread" + Thread.currentThread().getId());

            // The cancel, session-timeout and restart flags are written by other threads; any one
            // of them ends the loop without forwarding data.
            while (!mIsCancel && !misTimeOut && !mIsAutoTimeOut) {
                // A positive length means data arrived and zero is taken as the link closing;
                // negative results just loop to the next poll.
                readLen = serialPortDriver.recv(tempBuffer, tempBuffer.length, 100);
                // The flag is checked right after recv returns, so a replaced thread exits before
                // it parses or touches recbuf.
                if (mIsResetThread == true) {
                    LogUtils.debug("downloadkey thread" + Thread.currentThread().getId() + "exit");
                    return;
                }
                if (readLen > 0) {
                    LogUtils.debug("downloadkey thread" + Thread.currentThread().getId());
                    LogUtils.debug("downloadkey read data" + ByteUtils.byteArray2HexString(tempBuffer));
                    LogUtils.debug("downloadkey read len" + readLen);
                    // A read that would overflow the accumulation buffer, as large as a read,
                    // drops any partial frame first.
                    if (tempBufferSave.capacity() < tempBufferSave.position() + readLen) {
                        tempBufferSave.clear();
                    }
                    tempBufferSave.put(Arrays.copyOfRange(tempBuffer, 0, readLen));
                    // parseProtocal returns 1 only for a complete frame whose checksum matches;
                    // any other result keeps the bytes and waits for more.
                    if ((ret = parseProtocal(tempBufferSave, protocalInfo)) != 1) {
                        continue;
                    }
                    // Resetting ret to 0 means that if the loop later ends on a flag, this payload
                    // is not forwarded.
                    if (protocalInfo.getData().length > recbuf.length) {
                        LogUtils.debug("downloadkey data too long " + protocalInfo.getData().length);
                        ret = 0;
                        continue;
                    }
                    reclen = protocalInfo.getData().length;
                    System.arraycopy(protocalInfo.getData(), 0, recbuf, 0, reclen);
                    break;
                } else if (readLen == 0) {
                    // The port is dropped here, and the session then ends with -4001 after the
                    // loop.
                    serialPortDriver.disconnect();
                    isDisconnect = true;
                    LogUtils.debug("downloadkey disconnect");
                    break;
                }
            }

            if (isDisconnect) {
                errExit(-4001);
                return;
            }

            // ret is 1 only when a good frame was copied into recbuf; its payload goes to the
            // native library.
            if (ret == 1) {
                doTransProcess(TransEvent.eCallLib);
            }
        }
    }

    /**
     * On a failed load the reply carries the request altered by transformData and the session ends
     * with the load error. On success the request is echoed unchanged and the session ends with
     * Success, the extra info, the mode and the KCV. The reply is sent before the session ends.
     */
    private void startLoadKey(byte[] keyText_, int keyText_len_, byte[] data, int dataLen) {
        this.keyText = keyText_;
        this.keyText_len = keyText_len_;
        int loadedFlag = 0;
        byte[] sendData = null;

        int loadRet = loadKeyDetail();
        if (loadRet != 0) {
            sendData = formDataToMasterPos(transformData(data, dataLen));
        } else {
            sendData = formDataToMasterPos(data);
            loadedFlag = 1;
        }
        // Clears pending input before the reply, so stale bytes are not mixed with the master's
        // next frame.
        serialPortDriver.clrBuffer();
        try {
            LogUtils.debug("downloadkey startLoadKey" + ByteUtils.byteArray2HexString(sendData));
            serialPortDriver.send(sendData, sendData.length);
            Thread.sleep(100);
        } catch (
                Exception e) {
            e.printStackTrace();
        }

        if (loadedFlag == 0) {
            exitKeyDownload(loadRet, null, AlgorithmModeEnum.DES);
        } else {
            exitKeyDownload(DownloadResult.Success, madditionInfo, malgorithmModeEnum, mKcv);
        }
    }

    /**
     * Goes through the dispatcher to errExit(), which ends with Err_Other; the int overload calls
     * errExit directly.
     */
    private void ExitDownloadKey() {
        doTransProcess(TransEvent.eExitErr);
    }

    private void ExitDownloadKey(int errCode) {
        errExit(errCode);
    }

    private void doTransProcess(TransEvent event) {
        switch (event) {
            case eCallLib:
                sendDataToLib();
                break;
            case eLoadTmk:
                loadKey();
                break;
            case eExitErr:
                errExit();
                break;

        }
    }

    /**
     * Initialises the internal pinpad, parses keyText, picks DES or DUKPT from the key type, and
     * writes the keys at tmkIndex. It returns 0 on success, -1 on a parse or length error, or the
     * pinpad's nonzero code. mKcv, madditionInfo and malgorithmModeEnum are updated only on the
     * success path.
     */
    public int loadKeyDetail() {

        int ret = -1;

        KeyInfo keyinfo = new KeyInfo();
        AlgorithmModeEnum algorithmModeEnum = AlgorithmModeEnum.DES;
        PinPad pinpad = deviceEngine.getPinPad();

        pinpad.initPinPad(PinPadTypeEnum.INTERNAL);

        if (0 != parseKeyInfo(keyText, keyText_len, keyinfo)) {
            LogUtils.debug("downloadkey parseKeyInfo err");
            return -1;
        }
        // The switch has no default branch, so a type outside 0 to 5 (for example 9) keeps DES
        // mode and loads like a plain master key.
        switch (keyinfo.getKeyType()) {
            case KeyType_Des:
            case KeyType_3Des:
                break;
            case KeyType_Dukpt_Bdk:
            case KeyType_Dukpt_Ipek:
            case KeyType_Dukpt_Ksn_Bdk:
            case KeyType_Dukpt_Ksn_Ipek:
                algorithmModeEnum = AlgorithmModeEnum.DUKPT;
                break;
        }

        pinpad.setAlgorithmMode(algorithmModeEnum);

        // The master key is written first. The PIN and MAC work keys follow under the same index
        // only if present, and the first nonzero pinpad code is returned.
        if (algorithmModeEnum == AlgorithmModeEnum.DES) {
            if (0 != (ret = pinpad.writeMKey(tmkIndex, keyinfo.getTmk(), keyinfo.getTmk().length))) {
                LogUtils.debug("downloadkey writeMKey err");
                return ret;
            }

            if (keyinfo.getTpk() != null) {
                LogUtils.debug("downloadkey getTpk len " + keyinfo.getTpk().length);
                if (0 != (ret = pinpad.writeWKey(tmkIndex, WorkKeyTypeEnum.PINKEY, keyinfo.getTpk(), keyinfo.getTpk().length))) {
                    return ret;
                }
            }

            if (keyinfo.getTak() != null) {
                LogUtils.debug("downloadkey getTak len " + keyinfo.getTak().length);
                if (0 != (ret = pinpad.writeWKey(tmkIndex, WorkKeyTypeEnum.MACKEY, keyinfo.getTak(), keyinfo.getTak().length))) {
                    return ret;
                }
            }

            // The check value is computed over the TMK bytes exactly as received.
            mKcv = calKcv(keyinfo.getTmk());
        } else {
            // In DUKPT mode the TMK field carries the KSN in bytes 0 to 9, then the 16-byte key at
            // offset 16 for BDK types or at offset 32 for IPEK types.
            byte[] ipek = new byte[16];
            byte[] ksn = new byte[10];
            DukptKeyTypeEnum dukptKeyTypeEnum = DukptKeyTypeEnum.BDK;

            // These minimum lengths cover the key's offset plus 16: 16+16=32 for BDK types and
            // 32+16=48 for IPEK types. A shorter field returns -1 before any copy.
            int requiredLen = (keyinfo.getKeyType() == KeyType_Dukpt_Bdk || keyinfo.getKeyType() == KeyType_Dukpt_Ksn_Bdk) ? 32 : 48;
            if (keyinfo.getTmk().length < requiredLen) {
                LogUtils.debug("downloadkey dukpt key data too short " + keyinfo.getTmk().length);
                return -1;
            }

            System.arraycopy(keyinfo.getTmk(), 0, ksn, 0, 10);
            if (keyinfo.getKeyType() == KeyType_Dukpt_Bdk || keyinfo.getKeyType() == KeyType_Dukpt_Ksn_Bdk) {
                //将bdk拷贝出来
                System.arraycopy(keyinfo.getTmk(), 16, ipek, 0, 16);
            } else {
                //将ipek拷贝出来
                System.arraycopy(keyinfo.getTmk(), 32, ipek, 0, 16);
                dukptKeyTypeEnum = DukptKeyTypeEnum.IPEK;
            }
            LogUtils.debug("downloadkey dukptKeyTypeEnum " + dukptKeyTypeEnum);

            if (0 != (ret = pinpad.dukptKeyInject(tmkIndex, dukptKeyTypeEnum, ipek, ipek.length, ksn))) {
                LogUtils.debug("downloadkey dukpt KeyInject err" + ret);
                return ret;
            } else {
                LogUtils.debug("downloadkey dukpt KeyInject ok");
            }

            // For DUKPT the check value is taken over the 16 injected key bytes, not over the
            // whole field.
            mKcv = calKcv(ipek);
        }

        // These are stored only after every pinpad write has succeeded.
        madditionInfo = keyinfo.getAdditionInfo();
        malgorithmModeEnum = algorithmModeEnum;

        return 0;
    }

    /**
     * Four-byte check value from the last successful load, or null if the cipher routine returned
     * null.
     */
    private byte[] mKcv = null;

    /**
     * Encrypts an eight-byte zero block with the key and keeps the first 4 bytes. An 8-byte key
     * uses single DES and any other length uses triple DES; for example, a 16-byte IPEK goes
     * through trides_crypt. It returns null if the cipher returns null.
     */
    private byte[] calKcv(byte[] tmk) {
        byte[] kcv = null;
        byte[] temp = null;

        if (tmk.length == 8) {
            temp = Des.des_crypt(tmk, ByteUtils.hexString2ByteArray("0000000000000000"));
        } else {
            temp = Des.trides_crypt(tmk, ByteUtils.hexString2ByteArray("0000000000000000"));
        }

        if (temp != null) {
            kcv = new byte[4];
            System.arraycopy(temp, 0, kcv, 0, 4);
        }

        return kcv;
    }

    /**
     * Stops both timers before loading. Only a failure ends the session here; on success nothing
     * is reported.
     */
    public int loadKey() {

        int ret = -1;

        if (mCount != null) {
            mCount.cancel();
        }

        if (mAuto_Count != null) {
            mAuto_Count.cancel();
        }

        if (0 != (ret = loadKeyDetail())) {
            exitKeyDownload(ret, null, AlgorithmModeEnum.DES);
        }
        return 0;
    }

    /**
     * A timer still null may yet be created by a pending setCount or setAutoCount post, so its
     * flag is set to make that post return. exitKeyDownload sets only the session flag itself.
     */
    public void errExit() {
        LogUtils.debug("downloadkey errExit");

        if (mCount == null) {
            LogUtils.debug("downloadkey mCount == null");
            bisTimerCancel = true;
        }

        if (mAuto_Count == null) {
            LogUtils.debug("downloadkey mAuto_Count == null");
            bisAutoTimerCancel = true;
        }
        exitKeyDownload(DownloadResult.Err_Other, null, AlgorithmModeEnum.DES);
    }

    /**
     * Same as errExit() but reports the given code, for example -4001 from the receive thread on a
     * disconnect.
     */
    public void errExit(int errCode) {
        LogUtils.debug("downloadkey errExit");

        if (mCount == null) {
            LogUtils.debug("downloadkey mCount == null");
            bisTimerCancel = true;
        }

        if (mAuto_Count == null) {
            LogUtils.debug("downloadkey mAuto_Count == null");
            bisAutoTimerCancel = true;
        }
        exitKeyDownload(errCode, null, AlgorithmModeEnum.DES);
    }

    /**
     * 将收到的数据交给底层库处理
     */
    public int sendDataToLib() {
        int ret = -1;
        LogUtils.debug("downloadkey sendDataToLib" + ByteUtils.byteArray2HexString(recbuf));
        LogUtils.debug("downloadkey sendDataToLib len:" + reclen);
        if (1 == CallNative.DlKeyReceiveData(recbuf, reclen)) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Resolves the engine and port, resets the flags, reconnects, arms the timer, fills default
     * IDs and then starts the native process. It returns 0 even when connect fails, because ret is
     * only logged.
     */
    public int startDownLoadKey(Context context, DownloadFEntity downloadFEntity) {
        int ret = -1;

        int timeout = downloadFEntity.getTimeOut();//second

        deviceEngine = APIProxy.getDeviceEngine(context);
        serialPortDriver = deviceEngine.getSerialPortDriver(downloadFEntity.getPort());
        downloadFlow = DownloadFlow.getInstance();

        // The flags are reset before any reader or timer runs; a cancel left from an earlier
        // session would otherwise stop the new receive loop at once.
        mIsCancel = false;
        misTimeOut = false;

        bisTimerCancel = false;

        mIsAutoTimeOut = false;

        bisAutoTimerCancel = false;

        // Closing and clearing before connecting discards bytes left by an earlier session.
        serialPortDriver.disconnect();
        serialPortDriver.clrBuffer();

        /************************************/
        SerialCfgEntity serialCfgEntity = new SerialCfgEntity();
        serialCfgEntity.setBaudRate(115200);
        serialCfgEntity.setDataBits(8);
        serialCfgEntity.setParity('n');
        serialCfgEntity.setStopBits(1);
        ret = serialPortDriver.connect(serialCfgEntity);
        LogUtils.debug("downloadkey connect ret " + ret);
        /************************************/

        if (timeout <= 0) {
            timeout = 30;
        }
        setCount(timeout * 1000);

        tmkIndex = downloadFEntity.getTmkIndex();

        // Null IDs are replaced by fixed-length ASCII zero strings: 11 characters for the SN, 15
        // for the MID and 8 for the TID.
        if (downloadFEntity.getsn() == null) {
            downloadFEntity.setSn("00000000000".getBytes());
        }

        if (downloadFEntity.getMid() == null) {
            downloadFEntity.setMid("000000000000000".getBytes());
        }

        if (downloadFEntity.getTid() == null) {
            downloadFEntity.setTid("00000000".getBytes());
        }

        CallNative.DlKeySetParam(downloadFEntity.getTmkIndex(),
                downloadFEntity.getTid(),
                downloadFEntity.getMid(),
                downloadFEntity.getsn());

        CallNative.DlKeyStartProcess();
        return 0;
    }

    /**
     * Setting mIsAutoTimeOut makes a running reader leave its loop. The restart timer is discarded
     * and its flag cleared so setAutoCount can arm a new 5-second one, then the port is
     * reconnected and the native process restarted.
     */
    protected void reStartDownloadKey() {
        mIsAutoTimeOut = true;
        if (mAuto_Count != null) {
            mAuto_Count.cancel();
        }
        mAuto_Count = null;
        bisAutoTimerCancel = false;

        serialPortDriver.disconnect();
        serialPortDriver.clrBuffer();

        SerialCfgEntity serialCfgEntity = new SerialCfgEntity();
        serialCfgEntity.setBaudRate(115200);
        serialCfgEntity.setDataBits(8);
        serialCfgEntity.setParity('n');
        serialCfgEntity.setStopBits(1);
        serialPortDriver.connect(serialCfgEntity);

        setAutoCount(5000);
        CallNative.DlKeyStartProcess();
    }

    /**
     * 取消服务
     */
    public void cancel() {
        // The flag is set first so the receive loop stops; the session then ends with Err_Cancel.
        mIsCancel = true;
        exitKeyDownload(DownloadResult.Err_Cancel, null, AlgorithmModeEnum.DES);
        return;
    }

    /**
     * 超时处理
     */
    protected void timeOut(int counttype) {
        // Type 0, the session timer, ends the session with Err_TimeOut. Type 1, the restart timer,
        // only logs.
        if (counttype == 0) {
            LogUtils.debug("downloadkey timeOut, return ");
            misTimeOut = true;
            exitKeyDownload(DownloadResult.Err_TimeOut, null, AlgorithmModeEnum.DES);
        } else {
            LogUtils.debug("downloadkey AutotimeOut, continue ");
        }
        return;
    }

    /**
     * These flags are read by the receive loop and written from other threads; volatile makes each
     * write visible to the reader.
     */
    private volatile boolean mIsCancel;
    private volatile boolean misTimeOut;
    private volatile boolean mIsAutoTimeOut;

    /**
     * Holds the parsed key-text fields. tpk, tak and additionInfo stay null when their length is
     * 0.
     */
    private class KeyInfo {
        private byte[] tmk;
        private int keyType = 0;
        private byte[] tpk;
        private byte[] tak;
        private byte[] additionInfo;

        public void setTmk(byte[] tmk) {
            this.tmk = tmk;
        }

        public byte[] getTmk() {
            return this.tmk;
        }

        public void setKeyType(int keyType) {
            this.keyType = keyType;
        }

        public int getKeyType() {
            return this.keyType;
        }

        public void setTpk(byte[] tpk) {
            this.tpk = tpk;
        }

        public byte[] getTpk() {
            return this.tpk;
        }

        public void setTak(byte[] tak) {
            this.tak = tak;
        }

        public byte[] getTak() {
            return this.tak;
        }

        public void setAdditionInfo(byte[] additionInfo) {
            this.additionInfo = additionInfo;
        }

        public byte[] getAdditionInfo() {
            return this.additionInfo;
        }
    }

    /**
     * Expected layout: a 2-byte length and the TMK, one skipped byte, the key-type byte, then
     * 2-byte lengths with the TPK, the TAK and the extra info. Each length is checked against the
     * bytes left, and -1 means the text is short; trailing bytes are ignored. For example, 00 10,
     * 16 key bytes, any byte, 01, 00 00, 00 00, 00 00 gives a 16-byte TMK of type 1 with no other
     * fields.
     */
    private int parseKeyInfo(byte[] text, int text_len, KeyInfo keyinfo) {
        int tmp_len = 0;
        int i = 0;
        int tpk_len = 0;
        int tak_len = 0;
        int additionInfo_len = 0;

        LogUtils.debug("downloadkey keyTextLen" + text_len);

        if (text == null) {
            return -1;
        }
        int end = Math.min(text_len, text.length);

        if (end - i < 2) {
            return -1;
        }
        // Big-endian: the bytes 01 00 give 1*256+0 = 256.
        tmp_len = text[i++] & 0xff;
        tmp_len *= 256;
        tmp_len += text[i++] & 0xff;
        if (tmp_len > end - i) {
            return -1;
        }

        byte[] tmptmk = new byte[tmp_len];
        System.arraycopy(text, i, tmptmk, 0, tmp_len);
        keyinfo.setTmk(tmptmk);
        i += tmp_len;
        LogUtils.debug("downloadkey tmk len" + tmptmk.length);

        //密钥类型前有一个字节被跳过
        i++;
        if (end - i < 1) {
            return -1;
        }
        tmp_len = text[i++] & 0xff;
        keyinfo.setKeyType(tmp_len);
        LogUtils.debug("downloadkey tmktype" + tmp_len);

        if (end - i < 2) {
            return -1;
        }
        tpk_len = text[i++] & 0xff;
        tpk_len *= 256;
        tpk_len += text[i++] & 0xff;
        LogUtils.debug("downloadkey tpk_len" + tpk_len);
        if (tpk_len > end - i) {
            return -1;
        }
        if (tpk_len > 0) {
            byte[] tmptpk = new byte[tpk_len];
            System.arraycopy(text, i, tmptpk, 0, tpk_len);
            keyinfo.setTpk(tmptpk);
            i += tpk_len;
        }

        if (end - i < 2) {
            return -1;
        }
        tak_len = text[i++] & 0xff;
        tak_len *= 256;
        tak_len += text[i++] & 0xff;
        LogUtils.debug("downloadkey tak_len" + tak_len);
        if (tak_len > end - i) {
            return -1;
        }
        if (tak_len > 0) {
            byte[] tmptak = new byte[tak_len];
            System.arraycopy(text, i, tmptak, 0, tak_len);
            keyinfo.setTak(tmptak);
            i += tak_len;
        }

        if (end - i < 2) {
            return -1;
        }
        additionInfo_len = text[i++] & 0xff;
        additionInfo_len *= 256;
        additionInfo_len += text[i++] & 0xff;
        LogUtils.debug("downloadkey additionInfo_len" + additionInfo_len);
        if (additionInfo_len > end - i) {
            return -1;
        }
        if (additionInfo_len > 0) {
            byte[] additionInfo = new byte[additionInfo_len];
            System.arraycopy(text, i, additionInfo, 0, additionInfo_len);
            keyinfo.setAdditionInfo(additionInfo);
            i += additionInfo_len;
            LogUtils.debug("downloadkey additionInfo" + ByteUtils.byteArray2HexString(additionInfo));
        }


        return 0;
    }

    /**
     * Holds the last parsed frame. getSum rebuilds the sender's checksum: the XOR of the start
     * byte, both length bytes, every payload byte and the end byte.
     */
    private class ProtocalInfo {
        private byte soh = 0;
        private byte eoh = 0;
        private byte cmd;
        private byte[] data;

        public byte getEoh() {
            return eoh;
        }

        public void setEoh(byte eoh) {
            this.eoh = eoh;
        }

        public byte getSoh() {
            return soh;
        }

        public void setSoh(byte soh) {
            this.soh = soh;
        }

        public byte getCmd() {
            return cmd;
        }

        public void setCmd(byte cmd) {
            this.cmd = cmd;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public byte getSum() {
            byte sum = 0;
            sum ^= soh & 0xff;
            if (data != null) {
                sum ^= (byte) (data.length / 256);
                sum ^= (byte) (data.length % 256);
                for (byte val : data) {
                    sum ^= val & 0xff;
                }
            }

            sum ^= eoh & 0xff;

            return sum;
        }
    }

    /**
     * State machine: 0 start byte, 1 two length bytes, 2 payload, 3 end byte, 4 checksum. On a
     * rejected byte, compact plus flip discards what was read and rescans the rest. A match clears
     * the whole buffer, including any bytes after the frame. An incomplete frame is kept and
     * rescanned from state 0 on the next call.
     */
    private int parseProtocal(ByteBuffer tempBufferSave, ProtocalInfo protocalInfo) {
        int state = 0;
        int i = 0;
        byte[] t = null;
        int len = 0;
        boolean islow = false;

        if (protocalInfo == null) {
            return 0;
        }

        // Switches to read mode; the limit restore at the end switches back to write mode with the
        // position after the kept bytes, so the next put appends.
        tempBufferSave.flip();
        while (tempBufferSave.hasRemaining()) {
            byte ch = tempBufferSave.get();
            switch (state) {
                case 0:
                    if (ch == 0x02) {
                        protocalInfo.setSoh(ch);
                        state++;
                    } else {
                        tempBufferSave.compact();
                        tempBufferSave.flip();
                    }
                    break;
                case 1:
                    if (islow == false) {
                        len = ch & 0xff;
                        len *= 256;
                        islow = true;
                    } else {
                        len += ch & 0xff;
                        islow = false;
                    }
                    if (++i < 2) {
                        break;
                    }
                    // A zero-length frame is not accepted: its three bytes are dropped and
                    // scanning starts again.
                    if (len > 0) {
                        t = new byte[len];
                        i = 0;
                        state++;
                    } else {
                        state = 0;
                        i = 0;
                        tempBufferSave.compact();
                        tempBufferSave.flip();
                    }
                    break;
                case 2:
                    t[i++] = ch;
                    if (i < len) {
                        break;
                    }
                    state++;
                    i = 0;
                    protocalInfo.setData(t);
                    break;
                case 3:
                    if (ch == 0x03) {
                        protocalInfo.setEoh(ch);
                        state++;
                    } else {
                        state = 0;
                        tempBufferSave.compact();
                        tempBufferSave.flip();
                    }
                    break;
                case 4:
                    if (protocalInfo.getSum() == ch) {
                        tempBufferSave.clear();
                        LogUtils.debug("downloadkey parse ok");
                        return 1;
                    } else {
                        LogUtils.debug("downloadkey parse err");
                        state = 0;
                        tempBufferSave.compact();
                        tempBufferSave.flip();
                    }
                    break;
            }
        }

        tempBufferSave.limit(tempBufferSave.capacity());
        return 0;
    }

    /**
     * Builds the frame in a 512-byte scratch array, so a payload fits only up to 507 bytes.
     * Example: payload AA BB gives 02 00 02 AA BB 03 12, because 02^00^02^AA^BB^03 = 12. Null data
     * gives 02 03 01.
     */
    private byte[] formDataToMasterPos(byte[] data) {
        byte[] temp = new byte[512];
        int i = 0;
        int len = 0;
        byte sum = 0x00;

        temp[i++] = 0x02;


        if (data != null) {
            temp[i++] = (byte) (data.length / 256);
            temp[i++] = (byte) (data.length % 256);
            System.arraycopy(data, 0, temp, i, data.length);
            i += data.length;
        }

        temp[i++] = 0x03;

        for (int x = 0; x < i; x++) {
            sum ^= temp[x];
        }
        temp[i++] = sum;

        byte[] data2Send = new byte[i];
        System.arraycopy(temp, 0, data2Send, 0, i);
        LogUtils.debug("downloadkey senddata" + ByteUtils.byteArray2HexString(data2Send));
        return data2Send;
    }

    /**
     * Ends the session: closes the port, cancels and clears both timers, keeps a session timer
     * still pending in setCount from starting, then reports to DownloadFlow. A result entity
     * exists only when ret is 0.
     */
    private void exitKeyDownload(int ret, byte[] additionInfo, AlgorithmModeEnum algorithmModeEnum) {
        LogUtils.debug("downloadkey exitKeyDownload ret" + ret);

        if (serialPortDriver != null) {
            serialPortDriver.disconnect();
        }

        // The flag is set before cancelling, so a setCount post that has not run yet returns
        // instead of starting a timer after the exit.
        bisTimerCancel = true;
        if (mCount != null) {
            mCount.cancel();
            mCount = null;
        }

        if (mAuto_Count != null) {
            mAuto_Count.cancel();
            mAuto_Count = null;
        }

        DownloadFlowResultEntity fEntity = null;
        // Any nonzero ret reports a null entity.
        if (ret == 0) {
            fEntity = new DownloadFlowResultEntity();
            if (additionInfo != null) {
                fEntity.setAdditionalInfo(additionInfo);
            }
            fEntity.setAlgorithmModeEnum(algorithmModeEnum);
        }
        downloadFlow.finish(ret, fEntity);
    }

    /**
     * Same as the three-argument form, and also attaches the check value when it is non-null; used
     * by startLoadKey on success.
     */
    private void exitKeyDownload(int ret, byte[] additionInfo, AlgorithmModeEnum algorithmModeEnum, byte[] mKcv) {
        LogUtils.debug("downloadkey exitKeyDownload ret" + ret);

        if (serialPortDriver != null) {
            serialPortDriver.disconnect();
        }

        bisTimerCancel = true;
        if (mCount != null) {
            mCount.cancel();
            mCount = null;
        }

        if (mAuto_Count != null) {
            mAuto_Count.cancel();
            mAuto_Count = null;
        }

        DownloadFlowResultEntity fEntity = null;
        if (ret == 0) {
            fEntity = new DownloadFlowResultEntity();
            if (additionInfo != null) {
                fEntity.setAdditionalInfo(additionInfo);
            }
            fEntity.setAlgorithmModeEnum(algorithmModeEnum);

            if (mKcv != null) {
                fEntity.setKeyCheckValue(mKcv);
            }
        }
        downloadFlow.finish(ret, fEntity);
    }

    /**
     * CountDownTimer delivers its callbacks through a Handler on the thread that creates it, so
     * the timer is built on the main looper. The flag check covers an exit that happens before
     * this post runs.
     */
    protected void setCount(final long timeout) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("downloadkey new MyCount setCount");
                if (bisTimerCancel) {
                    return;
                }

                mCount = new MyCount(timeout, 1000, 0);
                mCount.start();
            }
        });
    }

    /**
     * Arms the type-1 restart timer; when it finishes, timeOut only logs.
     */
    protected void setAutoCount(final long timeout) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("downloadkey new MyCount setAutoCount");
                if (bisAutoTimerCancel) {
                    return;
                }

                mAuto_Count = new MyCount(timeout, 1000, 1);
                mAuto_Count.start();
            }
        });
    }

    /**
     * Ticks every 1000 ms and logs the seconds left. onFinish hands its type to timeOut: 0 for the
     * session timer, 1 for the restart timer.
     */
    public class MyCount extends CountDownTimer {

        private int countType = 0;

        /**
         * CountDownTimer
         *
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCount(long millisInFuture, long countDownInterval, int countType) {
            super(millisInFuture, countDownInterval);
            this.countType = countType;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (countType == 0) {
                LogUtils.debug("downloadkeyTimeOut" + "millisUntilFinished" + millisUntilFinished / 1000);
            } else {
                LogUtils.debug("downloadkeyAutoTimeOut" + "millisUntilFinished" + millisUntilFinished / 1000);
            }
        }

        @Override
        public void onFinish() {
            LogUtils.debug("downloadkeyonFinish");
            timeOut(countType);
        }
    }


    //直接修改传入数据的第5个字节为4后返回
    private byte[] transformData(byte[] data, int dataLen) {
        // Changes the caller's array in place, so it needs at least five elements; dataLen is not
        // consulted.
        data[4] = 4;

        return data;
    }
}
