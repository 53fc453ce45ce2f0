/*
 * Drives a firmware-over-the-air update of a connected machine as request and answer packets:
 * outgoing packets go to an OnSendOtaDataListener and replies arrive through onReceive. A version
 * query reports the machine's version and module number to OnCheckFirmwareListener. startUpdate
 * queues the parts in an UpdatePartQueue and shakes the first one; a ready answer starts state
 * polling, and each status answer either resends a package, sends the next one, shakes the next
 * part or finishes. updateActive decides whether status answers are acted on, and a Handler
 * repeats the state query every 2 seconds until an answer cancels it. Progress, errors and
 * completion go to OnUpdateListener.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.actions.ibluz.manager.BluzManagerData.CommandType;

import partmanager.PartManager;
import partmanager.UpdatePartQueue;

import bluz.protocol.PacketCodec.ByteUtil;
import bluz.protocol.PacketCodec.PacketBuilder;
import util.ByteUtils;
import util.OtaProtocol;

import java.util.List;

public class OTAUpdater implements OnReceiveOtaDataListener {

    public static final int PER_PACKAGE_SIZE = 512;

    /**
     * Codes passed to onUpdateError: 0x01 and 0x02 come from shake states 3 and 4, 0x04 from
     * package state 3, and 0x99 from an exception while a reply is handled.
     */
    public static final int ERROR_FW_TOO_LARGE = 0x01;
    public static final int ERROR_FW_MISMATCH = 0x02;
    public static final int ERROR_VERSION_NAME_ILLEGAL = 0x03;
    public static final int ERROR_PART_CHEKSUM_FAIL = 0x04;
    public static final int ERROR_UNKNOWN = 0x99;

    //check version
    private int checkVersionCmd = OtaProtocol.makeKey(CommandType.QUE, 112);
    /**
     * Keys are built by OtaProtocol.makeKey from a command type and a number; dispatchAnswer
     * matches replies against the three ANS keys.
     */
    private int keyAnsVersionCmd = OtaProtocol.makeKey(CommandType.ANS, 112);


    //keyAnsShake
    private int sendShakeCmd = OtaProtocol.makeKey(CommandType.SET, 112);
    /**
     * The shake is sent as SET 112, but its status is queried and answered under 114.
     */
    private int checkShakeStatusCmd = OtaProtocol.makeKey(CommandType.QUE, 114);
    private int keyAnsShakeCmd = OtaProtocol.makeKey(CommandType.ANS, 114);


    //sendData
    private int sendDataCmd = OtaProtocol.makeKey(CommandType.SET, 113);
    private int checkMachineStateCmd = OtaProtocol.makeKey(CommandType.QUE, 113);
    private int keyAnsStatusCmd = OtaProtocol.makeKey(CommandType.ANS, 113);

    //sendFinish
    private int finishUpdateCmd =OtaProtocol.makeKey(CommandType.SET, 116);
    /**
     * rebootCmd shares the number 114 with the shake status keys and differs from them only in its
     * SET type.
     */
    private int rebootCmd=OtaProtocol.makeKey(CommandType.SET, 114);
    private int resetMachineCmd=OtaProtocol.makeKey(CommandType.SET, 115);
    private int updateVramCmd=OtaProtocol.makeKey(CommandType.SET, 117);


    private OnCheckFirmwareListener checkFirmwareListener;
    private OnUpdateListener updateListener;
    private final Context context;
    /**
     * Module number reported when the version reply is no longer than 8 bytes.
     */
    private String defaultModuleNum = "UNKNOWN";
    private short machinePid;
    private short machineVid;

    private char[] machineVersion, moduleNum;

    OnSendOtaDataListener sendListener;
    private UpdatePartQueue partManager;

    /**
     * Set by a ready or resume shake answer and cleared when a part ends, on error, on completion
     * or on suspend; while it is false, status answers are dropped and a new ready or resume
     * answer starts polling.
     */
    private boolean updateActive;

    /**
     * Part currently being sent, set at start and whenever the update moves to the next part.
     */
    private byte currentPartId;

    private Handler handler;



    public OTAUpdater(Context context, OnSendOtaDataListener sendListener) {
        this.context = context;
        this.sendListener = sendListener;
        // new Handler() binds to the Looper of the constructing thread, so machineStateChecker
        // runs on that thread, and construction needs a thread that has a Looper.
        this.handler = new Handler();
    }

    /**
     * 检查机器端当前固件版本
     * @param listener
     */
    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        this.checkFirmwareListener = listener;
        requestFirmwareVersion();
    }

    /**
     * 开始升级
     * @param update
     */
    public void startUpdate(Update update) {
        Log.d("OTAUpdater", "startUpdate() called with: "
                + " listener = [" + update.getListener() + "]");
        // The queue must exist before currentPartId is read and before any shake or status answer
        // arrives, since dispatchAnswer reads partManager.
        this.initPartManager(update.getPartManagers());
        this.currentPartId = this.partManager.getCurrentPartId();
        this.updateListener = update.getListener();
        this.shakeForPart(this.currentPartId);
    }

    /**
     * 暂停升级
     */
    public void suspendUpdate(){
        Log.d("OTAUpdater", "suspendUpdate() called with: ");
        // Only clears updateActive: the next status answer cancels the pending poll and is
        // dropped, and a later shake answer of state 2 or 5 starts polling again.
        this.updateActive=false;
    }

    /**
     * 重启机器完成升级
     */
    public void confirmUpdateAndReboot(){
        this.sendReboot();
    }

    /**
     * 恢复出厂设置
     */
    public void resetMachineData(){
        this.sendResetMachine();
    }

    /**
     * 重写vram区数据
     */
    public void updateVram(byte[] data){
        this.sendVram(data);
    }

    /**
     * 按命令字处理机器端的应答
     */
    private void dispatchAnswer(int key, int arg1, int arg2, byte[] data) {
        if (key == this.keyAnsVersionCmd) {
            Log.i("OTAUpdater", "keyAnsVersion length" + data.length);
            Log.i("OTAUpdater", "keyAnsVersion " + ByteUtils.format(data,data.length));
            // Version reply layout: PID in bytes 0-1, VID in bytes 2-3, four version chars in
            // bytes 4-7, then eight module chars only if the reply is longer than 8 bytes; a
            // 16-byte reply gives the module number from bytes 8-15.
            int offset = 0;
            this.machinePid = ByteUtil.readShort(data, offset);
            offset += 2;

            this.machineVid = ByteUtil.readShort(data, offset);
            offset += 2;

            this.machineVersion = ByteUtils.RawReader.readChars(data, offset, 4);
            offset += 4;

            if (data.length > 8) {
                this.moduleNum = ByteUtils.RawReader.readChars(data, offset, 8);
                offset += 8;
            } else {
                this.moduleNum = defaultModuleNum.toCharArray();
            }

            Log.i("OTAUpdater", "keyAnsVersion machinePID :" + this.machinePid + "machineVID :" + this.machineVid + "machineVersion :" + String.valueOf(this.machineVersion).trim() + "moduleNum :" + String.valueOf(this.moduleNum).trim());
            // trim() also drops NUL padding, because it strips every leading and trailing char at
            // or below U+0020.
            this.checkFirmwareListener.onCheckFWVersionSuccess(String.valueOf(this.machineVersion).trim(), String.valueOf(this.moduleNum).trim());

        } else if (key == this.keyAnsShakeCmd) {

            Log.i("OTAUpdater", "keyAnsShake length " + data.length);
            Log.i("OTAUpdater", "keyAnsShake " + ByteUtils.format(data,data.length));
            // Shake reply layout: state byte 0, byte 1 skipped, part size short, backup flag int,
            // start index byte and package count byte; these are read for the log only, and just
            // the state byte drives the switch.
            int offset = 0;
            byte shakeStateData = data[offset];
            offset++;
            offset++;
            int partSize = ByteUtil.readShort(data, offset);
            offset += 2;
            int needBackupFlag = ByteUtil.readInt(data, offset);
            offset += 4;
            byte startPackageIndex = data[offset];
            offset++;
            byte packagesCount = data[offset];
            offset++;
            offset += 6;

            Log.i("OTAUpdater", "keyAnsShake shakeStateData :" + shakeStateData);


            // States 2 (ready) and 5 (resume) start polling once, with updateActive keeping a
            // repeated answer from starting a second poll; 3 and 4 report errors, 0 and 1 shake
            // the queue's current part again, and other values are ignored.
            switch (shakeStateData) {
                case 2:
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_READY");
                    if(!updateActive){
                        this.requestMachineState();
                        updateActive=true;
                    }
                    break;

                case 5:
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_RESUME_BROKEN");
                    if(!updateActive){
                        this.requestMachineState();

                        updateActive=true;
                    }

                    break;

                case 3:
                    this.updateListener.onUpdateError(ERROR_FW_TOO_LARGE);
                    break;
                case 4:
                    this.updateListener.onUpdateError(ERROR_FW_MISMATCH);
                    break;
                case 0://shake error,reshake
                    this.shakeForPart(this.partManager.getCurrentPartId());
                    break;
                case 1://shake error,reshake
                    this.shakeForPart(this.partManager.getCurrentPartId());
                    break;
            }

        } else if (key == this.keyAnsStatusCmd) {
            // Every status answer cancels the pending poll first, even while inactive, so a
            // suspended update stops polling here.
            handler.removeCallbacks(machineStateChecker);
            if(!updateActive){
                return;
            }

            Log.i("OTAUpdater", "keyAnsStatus length " + data.length);
            Log.i("OTAUpdater", "keyAnsStatus " + ByteUtils.format(data,data.length));
            // Status reply layout: PID, VID, four version chars, package number short at bytes
            // 8-9, part id at byte 10 and package state at byte 11.
            int offset = 0;
            short machineState_PID = ByteUtil.readShort(data, offset);
            offset += 2;
            short machineState_VID = ByteUtil.readShort(data, offset);
            offset += 2;
            char[] machineState_Version = ByteUtils.RawReader.readChars(data, offset, 4);
            offset += 4;
            short dataPackageNum = ByteUtil.readShort(data, offset);
            offset += 2;
            byte partId = data[offset];

            offset++;
            byte dataPackageState = data[offset];
            offset++;

            Log.i("OTAUpdater", "keyAnsStatus PID :" + machineState_PID + " VID :" + machineState_VID + " Version :" + String.valueOf(machineState_Version) + " dataPackageNum :" + dataPackageNum + " of " + this.partManager.getPackageCount(partId)+" partId: "+partId+" dataPackageState: "+dataPackageState);
            // State 0 resends the reported package, 1 acknowledges it, 2 completes the update and
            // 3 aborts it; each send is followed by a state query, which re-arms the 2-second
            // poll.
            switch (dataPackageState) {
                case 0:
                    Log.i("OTAUpdater", "wrong " + dataPackageNum +"resend");
                    this.sendDataPackage(this.partManager.getPackageData(partId, dataPackageNum));
                    this.requestMachineState();
                    break;

                case 1:
                    this.updateListener.onUpdateProgress(dataPackageNum, this.partManager.getPackageCount(partId));
                    // Packages are numbered from 0: with a count of 10, the answer for package 8
                    // sends package 9, and the answer for package 9 reports progress 9 of 10 and
                    // then finishes or moves to the next part.
                    if (dataPackageNum < this.partManager.getPackageCount(partId) - 1) {// not the last package ,send next
                        Log.i("OTAUpdater", "correct " + dataPackageNum +"send next");
                        dataPackageNum++;
                        this.sendDataPackage(this.partManager.getPackageData(partId, dataPackageNum));
                        this.requestMachineState();
                    } else {//the last package
                        if(this.partManager.isLastPart(partId)){ //last Part /all package done ,send finish
                            Log.i("OTAUpdater", "last part ,send finish ");
                            // Polling continues after the finish command, and completion comes
                            // from a later status answer with state 2.
                            this.sendFinishUpdate();
                            this.requestMachineState();
                        }else{ //not last Part ,shake again for next part packages
                            // Cleared so that the next part's ready shake answer starts polling
                            // again.
                            updateActive=false;
                            Log.i("OTAUpdater", "not last part,shake next part  ");
                            currentPartId=this.partManager.nextPartId(partId);
                            this.shakeForPart(currentPartId);
                        }
                    }
                    break;

                case 3:
                    Log.i("OTAUpdater", "PACKAGE_STATE_ERROR_AND_RESET ");
                    updateActive=false;
                    updateListener.onUpdateError(ERROR_PART_CHEKSUM_FAIL);
                    break;

                case 2:
                    Log.i("OTAUpdater", "PACKAGE_STATE_COMPLETE_AND_REBOOT ");
                    updateActive=false;
                    // The queue is released here; a new startUpdate builds a fresh one.
                    this.partManager.release();
                    updateListener.onUpdateComplete();
                    break;
            }
        }
    }

    /**
     * Re-sends the state query, and because requestMachineState posts this runnable again, it
     * repeats every 2 seconds until a status answer or release() removes it.
     */
    Runnable machineStateChecker = new Runnable() {
        @Override
        public void run() {
            requestMachineState();
        }
    };

    @Override
    public void onReceive(byte[] receiveData) {
        this.parseReceived(receiveData);
    }

    /**
     * Only cancels the pending poll; the listeners and the part queue are kept.
     */
    public void release() {
        handler.removeCallbacks(machineStateChecker);
    }

    private void parseReceived(byte[] receiveData) {
        byte[] data = new byte[]{};
        int offset =  0;
        // Replies carry a 16-byte header of head, TRN, key and len as shorts, then two 4-byte
        // argument fields, so anything shorter is dropped.
        if (receiveData == null || receiveData.length < 16) {
            Log.i("OTAUpdater", "packet too short");
            return;
        }
        //协议HEAD
        short head = ByteUtils.RawReader.readShort(receiveData, offset);
        if (!OtaProtocol.isValidHead(head)) {
            Log.i("OTAUpdater", "not ValidHead head" +head);
            return;
        }
        offset+=2;

        //协议TRN
        ByteUtils.RawReader.readShort(receiveData, offset);
        offset+=2;

        //协议KEY
        short key = ByteUtils.RawReader.readShort(receiveData, offset);
        if (!OtaProtocol.isValidKey(key)) {
            Log.i("OTAUpdater", "not ValidKey key" +key);
            return;
        }
        offset+=2;

        //协议LEN
        short len = ByteUtil.readShort(receiveData, offset);
        offset  += 2;

        // Each argument field spans 4 bytes, which is why the offset advances by 4 after each
        // short read.
        int arg1 = ByteUtil.readShort(receiveData, offset);
        offset += 4;

        int arg2 = ByteUtil.readShort(receiveData, offset);
        offset += 4;

        // len counts the header as well, so the payload is len - 16 bytes: len 24 gives 8 bytes
        // copied from index 16. A payload longer than the bytes that arrived drops the packet, and
        // a len of 16 or less leaves data empty.
        len = (short) (len - 16);
        if (len > receiveData.length - 16) {
            Log.i("OTAUpdater", "packet length mismatch len" + len);
            return;
        }
        if (len > 0) {
            data = new byte[len];
            for (int i = 0; i < data.length; i++) {
                data[i] = receiveData[i + 16];
            }
        }
        // Exceptions from dispatchAnswer, such as an index past the end of a short shake or status
        // payload, end here instead of reaching the caller of onReceive.
        try{
            dispatchAnswer(key, arg1, arg2, data);
        }catch (Exception e){
            e.printStackTrace();
            // A bad version reply fails the version check, not an update.
            if (key == this.keyAnsVersionCmd) {
                this.checkFirmwareListener.onCheckFWVersionError(ERROR_UNKNOWN);
                return;
            }
            // Clearing updateActive makes later status answers be dropped.
            updateActive = false;
            updateListener.onUpdateError(ERROR_UNKNOWN);
        }
    }


    /**
     * Wraps the parts in a new UpdatePartQueue, replacing any earlier one.
     */
    private void initPartManager(List<PartManager> partList) {
        partManager = new UpdatePartQueue(partList);
    }

    private void sendDataPackage(byte[] sendData) {
        Log.i("OTAUpdater", "sendData " + ByteUtils.format(sendData,sendData.length));
        this.sendListener.onSend(PacketBuilder.buildPacket(this.sendDataCmd, 0, 0, sendData));
    }

    /**
     * shake请求，获取机器与配备初始化的相应数据包
     * @param partIndex
     */
    private void shakeForPart(final byte partId) {
        // The shake-status query follows the shake at once, and its reply comes back as the ANS
        // 114 shake answer.
        this.sendShake(this.partManager.getShakeData(partId));
        this.requestShakeStatus();
    }

    private void sendShake(byte[] sendData) {
        Log.i("OTAUpdater", "shake " + ByteUtils.format(sendData,sendData.length));
        Log.i("OTAUpdater", "shake all" + ByteUtils.format(PacketBuilder.buildPacket(this.sendShakeCmd, 0, 0, sendData),PacketBuilder.buildPacket(this.sendShakeCmd, 0, 0, sendData).length));
        this.sendListener.onSend(PacketBuilder.buildPacket(this.sendShakeCmd, 0, 0, sendData));
    }

    private void requestFirmwareVersion() {
        Log.i("OTAUpdater", "checkFWVersion");
        this.sendListener.onSend(PacketBuilder.buildPacket(this.checkVersionCmd, 0, 0, null));
    }

    private void requestShakeStatus() {
        Log.i("OTAUpdater", "checkShakeStatus");
        this.sendListener.onSend(PacketBuilder.buildPacket(this.checkShakeStatusCmd, 0, 0, null));
    }

    private void requestMachineState() {
        Log.i("OTAUpdater", "checkMachineState");
        // The poll is posted before the query is sent, so if no status answer arrives within 2000
        // ms the query is sent again.
        handler.postDelayed(machineStateChecker,2000);
        this.sendListener.onSend(PacketBuilder.buildPacket(this.checkMachineStateCmd, 0, 0, null));
    }

    private void sendFinishUpdate() {
        Log.i("OTAUpdater", "finishUpdate");
        this.sendListener.onSend(PacketBuilder.buildPacket(this.finishUpdateCmd, 0, 0, null));
    }

    private void sendReboot(){
        this.sendListener.onSend(PacketBuilder.buildPacket(this.rebootCmd, 0, 0, null));
    }

    private void sendResetMachine(){
        this.sendListener.onSend(PacketBuilder.buildPacket(this.resetMachineCmd, 0, 0, null));
    }

    private void sendVram(byte[] data){
        this.sendListener.onSend(PacketBuilder.buildPacket(this.updateVramCmd, 0, 0, data));
    }

}
