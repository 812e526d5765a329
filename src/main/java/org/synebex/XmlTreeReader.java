package org.synebex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlTreeReader
 * 		树形结构层次关系
 */

public class XmlTreeReader extends XmlReaderBase {

    /**
     * KXmlParser 	XML 解析器
     */
    private  KXmlParser parser = new KXmlParser();

    /**
     * XmlTree节点树
     */
    XmlNode root = null;

    /**
     * 使用InputStream 流进行初始化
     * @param gdt 	数据流
     */
    public XmlTreeReader(InputStream gdt){
        // If setInput fails, the parser field is set to null. A later parse call given that field
        // then logs an error instead of reading.
        try {
            parser.setInput(gdt, "utf-8");
           parse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            parser = null;
        }
    }

    /**
     * 使用文本数据流进行初始化
     * @param gdt 	数据流
     */
    public XmlTreeReader(String gdt){
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(gdt.getBytes(Charset.forName("utf-8")));
        try {
            parser.setInput(byteArrayInputStream,"utf-8");
            parse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.error(getClass(),"数据解析失败");
        }
    }

    /**
     *解析gdt数据，并生成 XmlTree 树
     */
    public void parse(KXmlParser parser){
        // The parser given is the one that is checked and read.
        if(parser==null) {
            Logger.error(getClass(), "KXmlParser为空数据解析失败");
        }else{
            // An existing root is reused, so calling parse again parses into the same node.
            if(root==null){
                root = new XmlNode();
            }
            root.parse(parser);
        }
    }

    /**
     * 获取节点
     */
    public XmlNode getRoot(){
        return root;
    }
}
