/*
 * Root of the firmware update XML, the firmwareupdate element, holding its part elements as an
 * inline list; strict = false lets elements and attributes that this class does not map be skipped
 * while reading.
 */
package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 该类用来序列化xml配置文件
 */
@Root(name = "firmwareupdate",strict = false)
public class XmlRoot {

    @ElementList(inline = true)
    private List<XmlPartConfig> mXmlPartConfigs;

    public XmlRoot(List<XmlPartConfig> xmlPartConfigs) {
        mXmlPartConfigs = xmlPartConfigs;
    }

    public XmlRoot(){}

    public List<XmlPartConfig> getXmlPartConfigs() {
        return mXmlPartConfigs;
    }

}
