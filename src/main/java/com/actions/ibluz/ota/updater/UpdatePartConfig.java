/*
 * Holds a partition table as an XmlRoot and answers questions about it by partition id: maximum
 * size, backup flag, sub file names, allowed file extensions and description. The table comes from
 * XML parsed with the Simple XML Persister, from a stream or a file, or from a list built in code.
 * The validation methods combine these lookups. Ids 1 through 15 never count as valid file
 * partitions, so getValidPartIds and getAllValidFileTypes leave them out. Each lookup scans the
 * list in order, and the first entry with a matching id wins.
 */
package com.actions.ibluz.ota.updater;

import android.util.Log;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartSub;
import com.actions.ibluz.ota.data.xml.XmlRoot;

import util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * 这里解析xml分区配置信息
 */
public class UpdatePartConfig {
     /**
      * Every lookup below walks this object's config list.
      */
     private XmlRoot xmlRoot;

    /**
     * 这个方法需要在try-catch块放在代码之中
     * @throws Exception
     */
    public UpdatePartConfig(InputStream  xmlInputStream) throws Exception{
        // Persister.read binds the XML to XmlRoot and throws if the document does not match that
        // mapping.
        Serializer serializer = new Persister();
         xmlRoot = serializer.read(XmlRoot.class,xmlInputStream);
    }

    /**
     * 这个方法需要在try-catch块放在代码之中
     * @throws Exception
     */
    public UpdatePartConfig(File xmlFile) throws Exception{
        Serializer serializer = new Persister();
        xmlRoot = serializer.read(XmlRoot.class,xmlFile);

    }

    /**
     * No parsing happens here, so this constructor declares no checked exception.
     */
    public UpdatePartConfig(List<XmlPartConfig> xmlPartConfigs){
        xmlRoot = new XmlRoot(xmlPartConfigs);
    }

    //*******************************************************************分区信息处理的一些业务方法
    /**
     * 判断文件是否为有效的分区ID
     * @param partid
     * @return
     */
    public boolean isValidFilePartId(int partid){
        // Ids 1 to 15 are refused before any lookup. Any other id, including 0 or a negative one,
        // passes only if the table has an entry with that id: 0x10 is accepted when configured,
        // 0x02 never is.
        if (0 < partid && partid <16) return false;
        for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()){
            if (xmlPartConfig.getId() == partid){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断文件是否为有效的文件名
     * @param partid
     * @param fileName
     * @return
     */
    public boolean isValidFilePartFileName(int partid,String fileName){
        if (0 < partid && partid <16) return false;
        // Compares the name's extension, ignoring case, with the extensions of the partition's
        // configured sub files. A partition with no sub files accepts no name.
        for (String fileExtension :  getPartValidFileTypes(partid)){
            if (fileExtension.equalsIgnoreCase(FileUtils.getFileExtension(fileName))){
               return true;
            }
        }
        return false;
    }


    /**
     * 判断文件是否为有效的文件大小范围
     * @param partid
     * @param size
     * @return
     */
    public boolean isValidFilePartSize(int partid,int size){
        if (findPartConfig(partid) != null){
            // Strictly less than the limit, so a file of exactly the maximum size is refused. An
            // unknown id gives false.
            return findPartConfig(partid).getXmlPartParam().getSize() > size;
        }
        return false;
    }

    /**
     * 判断分区文件是否有效的
     * @param partid
     * @param size
     * @param fileName
     * @return
     */
    public boolean isValidFilePart(int partid,int size,String fileName){
        Log.d("UpdatePartConfig", "isValidFilePart() called with: partId = [" + partid + "], size = [" + size + "], fileName = [" + fileName + "]");
        // Short-circuits: size and name are checked only once the id is accepted.
        return isValidFilePartId(partid) && isValidFilePartSize(partid,size) && isValidFilePartFileName(partid,fileName);
    }

    /**
     * 获取分区允许的最大大小
     * @param partid
     * @return
     */
    public int getPartMaxSize(int partid){
        if (findPartConfig(partid) != null){
            return findPartConfig(partid).getXmlPartParam().getSize();
        }
        // An unknown id gives 0, which callers such as Update.Builder print in their error
        // message.
        return 0;
    }

    /**
     * 获取分区是否需要备份
     * @param partId
     * @return
     */
    public boolean getPartNeedBackUp(int partId){
        if (findPartConfig(partId) != null){
            return findPartConfig(partId).getXmlPartParam().needBackUp();
        }
        // An unknown id defaults to needing a backup.
        return true;
    }

    /**
     * 获取分区有哪些分区文件
     * @param partid
     * @return
     */
    public List<String> getPartFileNames(int partid){
        // Never returns null: the list is empty when the id is unknown or the entry has no sub
        // files.
        List<String> fileTypes = new ArrayList<>();
        if (findPartConfig(partid) != null){
            if (findPartConfig(partid).getXmlPartSubs() == null) return fileTypes;
            for (XmlPartSub xmlPartSub : findPartConfig(partid).getXmlPartSubs()){
                fileTypes.add(xmlPartSub.getName());
            }
        }
        return fileTypes;
    }
    /**
     * The union of sub file extensions over all valid partitions, with duplicates removed; HashSet
     * leaves the order undefined.
     */
    public List<String> getAllValidFileTypes(){
        Set<String> fileTypes = new HashSet<>();
        for (int partid : getValidPartIds()){
            if (findPartConfig(partid) != null){
                if (findPartConfig(partid).getXmlPartSubs() == null) continue;
                for (XmlPartSub xmlPartSub : findPartConfig(partid).getXmlPartSubs()){
                    fileTypes.add(FileUtils.getFileExtension(xmlPartSub.getName()));
                }
            }
        }
        return new ArrayList<>(fileTypes);
    }

    /**
     * 获取分区允许输入的文件后缀名，去重复
     * @param partid
     * @return
     */
    protected List<String> getPartValidFileTypes(int partid){
        Set<String> fileTypes = new HashSet<>();
        if (findPartConfig(partid) != null){
            if (findPartConfig(partid).getXmlPartSubs() == null) return new ArrayList<>(fileTypes);
            for (XmlPartSub xmlPartSub : findPartConfig(partid).getXmlPartSubs()){
                fileTypes.add(FileUtils.getFileExtension(xmlPartSub.getName()));
            }
        }
        return new ArrayList<>(fileTypes);
    };

    private XmlPartConfig findPartConfig(int partid){
        for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()){
            // Returns the first entry with a matching id, or null if none has it.
            if (xmlPartConfig.getId() == partid){
                return xmlPartConfig;
            }
        }
        return null;
    }

    /**
     * 通过分区号找到分区描述
     */
    public String getPartDescriptionById(int id){
        for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()){
            if (xmlPartConfig.getId() == id){
                return xmlPartConfig.getDescription();
            }
        }
        // null when no entry has this id.
        return null;
    }

    /**
     * 获取有效的分区
     * @return
     */
    public List<Integer> getValidPartIds(){
        List<Integer> partids = new ArrayList<>();
        // Keeps table order; an id that appears in several entries is added once per entry.
        for (XmlPartConfig xmlPartConfig : xmlRoot.getXmlPartConfigs()){
            if (isValidFilePartId(xmlPartConfig.getId())){
                partids.add(xmlPartConfig.getId());
            }
        }
        return partids;
    }
}
