/*
 * Assembles an over-the-air update from a firmware file, per-partition data files and
 * caller-supplied PartManagers, and hands the result to Update. Builder checks that each file
 * exists as soon as it is added. build() falls back to a built-in partition table when none was
 * given, checks every data file's partition id and size against that table, then wraps the sources
 * into PartManagers in a fixed order: firmware, then files, then extras. Update keeps the listener
 * and that list, and reads version and module number from the first FirmwarePartManager it finds.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;
import android.util.Log;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartParam;
import com.actions.ibluz.ota.data.xml.XmlPartSub;

import partmanager.FilePartManager;
import partmanager.FirmwarePartManager;
import partmanager.PartManager;

import util.FileUtils;
import util.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Update {
    /**
     * Returned by getFileVersion and getModuleNum in place of a real value when the list holds no
     * FirmwarePartManager.
     */
    public static final String NORMAL_PART = "普通分区";
    private final OnUpdateListener listener;
    private final List<PartManager> partManagers;

    private Update(OnUpdateListener listener, List<PartManager> partManagers) {
        this.listener = listener;
        this.partManagers = partManagers;
    }

    /**
     * Only the first FirmwarePartManager counts; build places the one made from addFirmware ahead
     * of any extra managers, so that one wins.
     */
    public String getFileVersion(){
        for (PartManager manager : partManagers){
            if (manager instanceof FirmwarePartManager){
                return ((FirmwarePartManager) manager).getVersion();
            }
        }
        return NORMAL_PART;
    }

    public String getModuleNum(){
        for (PartManager manager : partManagers){
            if (manager instanceof FirmwarePartManager){
                return ((FirmwarePartManager) manager).getModuleNum();
            }
        }
        return NORMAL_PART;
    }

    protected OnUpdateListener getListener() {
        return listener;
    }


    /**
     * Hands out the live list held by this Update, not a copy.
     */
    protected List<PartManager> getPartManagers() {
        return partManagers;
    }


    public static class Builder {
        private String firmwarePath;
        /**
         * Keyed by partition id, so adding a second file for the same id replaces the first path.
         */
        private HashMap<Byte, String> filePaths = new HashMap<>();
        private OnUpdateListener listener;
        private List<PartManager> partManagers = new ArrayList<>();
        /**
         * Kept apart from partManagers so that build can append these after the firmware and file
         * managers.
         */
        private List<PartManager> extraPartManagers = new ArrayList<>();
        /**
         * Stays null until partConfig() is called; build then supplies a default table.
         */
        private UpdatePartConfig partConfig;

        /**
         * Fails at call time if the path does not exist; a later call, including the stream
         * overload, replaces the path.
         */
        public Builder addFirmware(String firmwarePath) {
            Preconditions.checkNotNull(firmwarePath, "firmwarePath ==null");
            File file = new File(firmwarePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("firmware not exists");
            }

            this.firmwarePath = firmwarePath;
            return this;
        }

        /**
         * Copies the stream to a fixed file, firmware.OTA, in the app's files directory and
         * deletes any earlier copy first, so every call rewrites that same file.
         */
        public Builder addFirmware(InputStream firmwareInputStream, Context context) {
            Preconditions.checkNotNull(firmwareInputStream, "firmwareInputStream == null");
            Preconditions.checkNotNull(context, "context == null");
            String firmwarePath = context.getFilesDir().getAbsolutePath() + "/firmware.OTA";
            File file = new File(firmwarePath);
            if (file.exists()) {
                file.delete();
            }
            FileUtils.copy(firmwareInputStream, file);
            if (!file.exists()) {
                throw new IllegalArgumentException("firmware not exists");
            }

            this.firmwarePath = firmwarePath;
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder addPartManager(PartManager partManager) {
            this.extraPartManagers.add(Preconditions.checkNotNull(partManager, "partManager == null"));

            return this;
        }


        public Builder addFile(byte partId, String filePath) {
            Preconditions.checkNotNull(filePath, "filePath == null");
            File file = new File(filePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("file not exists");
            }

            this.filePaths.put(Preconditions.checkNotNull(partId, "partId == null"), filePath);
            return this;
        }


        /**
         * xml来添加更新的分区配置信息
         */
        public Builder partConfig(UpdatePartConfig updatePartConfig){
            Preconditions.checkNotNull(updatePartConfig,"updatePartConfig == null");
            this.partConfig = updatePartConfig;
            return this;
        }

        public Update build() {
            // Rejects a builder to which no firmware, file or extra manager was added.
            if (this.firmwarePath == null && this.filePaths.isEmpty() && this.extraPartManagers.isEmpty()) {
                throw new NullPointerException("Nothing to update.");
            }
            // Default table: partition 0x01 up to 0x10000 bytes (64 KB), 0x02 up to 0x200000 (2
            // MB), and data partitions 0x10 and 0x11 each up to 0x100000 (1 MB) with sub files
            // alarm1.mp3 and alarm2.mp3.
            if (this.partConfig == null){
                //添加默认的分区配置
                List<XmlPartConfig> xmlPartConfigs = new ArrayList<>();
                //brec分区默认配置添加
                XmlPartParam xmlPartParam1 = new XmlPartParam(1,"0x10000");
                XmlPartConfig xmlPartConfig1 = new XmlPartConfig("brec是第一分区，允许最大大小64KB",0x01,xmlPartParam1,null);
                //lfi分区默认配置添加
                XmlPartParam xmlPartParam2 = new XmlPartParam(1,"0x200000");
                XmlPartConfig xmlPartConfig2 = new XmlPartConfig("lfi是第二个分区，允许最大大小2M",0x02,xmlPartParam2,null);
                //第一个数据分区，0x10
                XmlPartParam xmlPartParam3 = new XmlPartParam(1,"0x100000");
                XmlPartSub xmlPartSub3 = new XmlPartSub("alarm1.mp3");
                List<XmlPartSub> xmlPartSubList3 = new ArrayList<>();
                xmlPartSubList3.add(xmlPartSub3);
                XmlPartConfig xmlPartConfig3 = new XmlPartConfig("第一个数据分区，允许最大大小1M",0x10,xmlPartParam3,xmlPartSubList3);
                //第2个数据分区，0x11
                XmlPartParam xmlPartParam4 = new XmlPartParam(1,"0x100000");
                XmlPartSub xmlPartSub4 = new XmlPartSub("alarm2.mp3");
                List<XmlPartSub> xmlPartSubList4 = new ArrayList<>();
                xmlPartSubList4.add(xmlPartSub4);
                XmlPartConfig xmlPartConfig4 = new XmlPartConfig("第二个数据分区，允许最大大小1M",0x11,xmlPartParam4,xmlPartSubList4);
                xmlPartConfigs.add(xmlPartConfig1);
                xmlPartConfigs.add(xmlPartConfig2);
                xmlPartConfigs.add(xmlPartConfig3);
                xmlPartConfigs.add(xmlPartConfig4);
                try {
                    this.partConfig = new UpdatePartConfig(xmlPartConfigs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // All files are checked before any manager is made, so one bad entry aborts build. Ids
            // 1 to 15 are always refused, so with the default table only 0x10 and 0x11 pass.
            if (this.filePaths != null) {
                for (Map.Entry<Byte, String> entry : this.filePaths.entrySet()) {
                    File file = new File(entry.getValue());
                    //过滤掉非法的part id
                    if (!this.partConfig.isValidFilePartId(entry.getKey()))
                    {
                        throw new IllegalArgumentException("file part id "+entry.getKey()+" not valid");
                    }
                    //校验文件的大小
                    if (!this.partConfig.isValidFilePartSize(entry.getKey(),(int) file.length())){
                        throw new IllegalArgumentException("file part with id "+entry.getKey()+" has a max size limit "+this.partConfig.getPartMaxSize(entry.getKey())+" , your file is too large");
                    }
                }
            }


            if (this.firmwarePath != null) {
                try {
                    // Any failure while reading the firmware is rethrown as
                    // IllegalArgumentException without the original cause.
                    PartManager partManager = new FirmwarePartManager(this.firmwarePath,this.partConfig);
                    this.partManagers.add(partManager);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Init firmware fail, invalid firmware file.");
                }
            }


            // All added files share one FilePartManager, which is given the whole id-to-path map.
            if (this.filePaths != null && filePaths.size() > 0) {
                PartManager partManager = new FilePartManager(this.filePaths,this.partConfig);
                this.partManagers.add(partManager);
            }

            // firmwarePath, filePaths and extraPartManagers are not reset here, so a second build
            // from the same Builder adds them all again.
            if (this.extraPartManagers != null && extraPartManagers.size() > 0) {
                this.partManagers.addAll(this.extraPartManagers);
            }

            // A copy is handed to Update and the list is emptied, so a second build starts afresh.
            List<PartManager> partManagers = new ArrayList<>(this.partManagers);
            this.partManagers.clear();
            Log.d("Update", "build: " + partManagers.size());
            return new Update(listener, partManagers);
        }
    }
}
