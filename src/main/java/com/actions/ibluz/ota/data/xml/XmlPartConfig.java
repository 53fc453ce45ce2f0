/*
 * Maps one part element of the firmware update XML through Simple XML annotations: its id and desc
 * attributes, a required param child and an optional inline list of sub children. The no-argument
 * constructor lets the XML reader create the object; the other constructor builds one in code.
 */
package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 升级文件分区类
 *
 */
@Root(name = "part")
public class XmlPartConfig {

    @Attribute(name = "id")
    private int mId;
    @Attribute(name = "desc")
    private String mDescription;

    @Element(name = "param")
    private XmlPartParam mXmlPartParam;

    /**
     * With required=false a part without any sub element still parses, and getXmlPartSubs() may
     * then return null.
     */
    @ElementList(inline = true, required=false)
    private List<XmlPartSub> mXmlPartSubs;

    public int getId() {
        return mId;
    }

    public String getDescription() {
        return mDescription;
    }

    public XmlPartParam getXmlPartParam() {
        return mXmlPartParam;
    }

    public List<XmlPartSub> getXmlPartSubs() {
        return mXmlPartSubs;
    }

    public XmlPartConfig(String description, int id, XmlPartParam xmlPartParam, List<XmlPartSub> xmlPartSubs) {
        mDescription = description;
        mId = id;
        mXmlPartParam = xmlPartParam;
        mXmlPartSubs = xmlPartSubs;
    }

    public XmlPartConfig(){
    }
}
