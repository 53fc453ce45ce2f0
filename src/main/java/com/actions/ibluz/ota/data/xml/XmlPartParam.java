/*
 * Holds a part's param attributes: the size kept as text and decoded on each read, and a backup
 * flag.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class XmlPartParam {
	@Attribute(name = "size")
	private String size;
	@Attribute(name = "needbackup")
	private int needBackUp;

	/**
	 * Integer.decode accepts decimal or 0x-prefixed hex, so "0x1000" gives 4096; a non-numeric
	 * size throws NumberFormatException.
	 */
	public int getSize() {
		//用Integer.decode解析，可识别16进制写法
		return Integer.decode(size);
	}

	public boolean needBackUp() {
		return needBackUp == 1;
	}

	public XmlPartParam(int needBackUp, String size) {
		this.needBackUp = needBackUp;
		this.size = size;
	}

	public XmlPartParam() {
	}
}
