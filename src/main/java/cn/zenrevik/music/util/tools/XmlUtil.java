package cn.zenrevik.music.util.tools;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 播放列表文件的 xml 解析
 */
public class XmlUtil {

	/**
	 * Throws when the file is missing or is not XML, so callers can create it and parse again.
	 */
	public static Document getXmlDocument(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}
}
