/*
 * Converts a DeviceConfigBean to and from a small XML document whose root element is DeviceConfig,
 * with one child element per field named by the constants below. parse walks the pull-parser
 * events and fills a bean once the root tag has been seen. serialize writes every child in a fixed
 * order and turns null into empty text. save serializes the bean and overwrites the target file,
 * printing any failure instead of throwing. The tag names are the file format, so renaming a
 * constant means existing files no longer supply that field.
 */
package com.rensanex.www.systemservera.config;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DeviceConfigParser {

    public final static String SERIAL_NUMBER = "serialNumBer";
    public final static String TENANT_ID= "tenantId";
    public final static String SECRET_KEY= "secretKey";
    public final static String MAC = "mac";
    public final static String ACTIVE_CODE= "activeCode";
    /**
     * This tag is lower-case, unlike the bean field and the other tags, and files on disk use this
     * spelling.
     */
    public final static String DEVICEID = "deviceid";
    public final static String BUCKETHAZONEID = "bucketHaZoneId";
    public final static String HARDWARE_VERSION="hardwareVersion";

    /**
     * Returns null if no DeviceConfig start tag appears. A field tag seen before the root tag
     * calls a setter on null and throws. Tags not listed here are skipped.
     */
    public static DeviceConfigBean parse(InputStream is) throws Exception {
        DeviceConfigBean deviceConfigBean = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
        parser.setInput(is, "UTF-8");               //设置输入流 并指明编码方式  
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("DeviceConfig")) {
                        deviceConfigBean = new DeviceConfigBean();
                    } else if (parser.getName().equals(TENANT_ID)) {
                        // Moves to the element's content and reads it as the value. For an empty
                        // element the next event is END_TAG, whose getText is null, so a value
                        // saved as empty text is read back as null.
                        eventType = parser.next();
                        deviceConfigBean.setTenantId(parser.getText());
                    } else if (parser.getName().equals(MAC)) {
                        eventType = parser.next();
                        deviceConfigBean.setMac(parser.getText());
                    } else if (parser.getName().equals(SECRET_KEY)) {
                        eventType = parser.next();
                        deviceConfigBean.setSecretKey(parser.getText());
                    } else if (parser.getName().equals(ACTIVE_CODE)) {
                        eventType = parser.next();
                        deviceConfigBean.setActiveCode(parser.getText());
                    } else if (parser.getName().equals(SERIAL_NUMBER)) {
                        eventType = parser.next();
                        deviceConfigBean.setSerialNumBer(parser.getText());
                    } else if (parser.getName().equals(HARDWARE_VERSION)) {
                        eventType = parser.next();
                        deviceConfigBean.setHardwardVersion(parser.getText());
                    } else if (parser.getName().equals(DEVICEID)) {
                        eventType = parser.next();
                        deviceConfigBean.setDeviceId(parser.getText());
                    } else if (parser.getName().equals(BUCKETHAZONEID)) {
                        eventType = parser.next();
                        deviceConfigBean.setBucketHaZoneId(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            // The loop advances once per pass; branches that already consumed the text event rely
            // on this to reach the element's END_TAG.
            eventType = parser.next();
        }
        return deviceConfigBean;
    }

    /**
     * Elements are written in a fixed order (tenantId, secretKey, mac, activeCode, serialNumBer,
     * hardwareVersion, deviceid, bucketHaZoneId); parse matches on names and does not depend on
     * that order.
     */
    public static String serialize(DeviceConfigBean deviceConfigBean) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();  //由android.util.Xml创建一个XmlSerializer实例
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);      //设置输出方向为writer
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "DeviceConfig");

        serializer.startTag("", TENANT_ID);

        // A null field is written as empty text, so every element appears even when its field is
        // unset.
        if(deviceConfigBean.getTenantId()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getTenantId());
        }
        serializer.endTag("", TENANT_ID);

        serializer.startTag("", SECRET_KEY);

        if(deviceConfigBean.getSecretKey()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getSecretKey());
        }
        serializer.endTag("", SECRET_KEY);

        serializer.startTag("", MAC);

        if(deviceConfigBean.getMac()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getMac());
        }
        serializer.endTag("", MAC);



        serializer.startTag("", ACTIVE_CODE);

        if(deviceConfigBean.getActiveCode()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getActiveCode());
        }
        serializer.endTag("", ACTIVE_CODE);

        serializer.startTag("", SERIAL_NUMBER);

        if(deviceConfigBean.getSerialNumBer()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getSerialNumBer());
        }

        serializer.endTag("", SERIAL_NUMBER);

        serializer.startTag("", HARDWARE_VERSION);

        if(deviceConfigBean.getHardwardVersion()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getHardwardVersion());
        }
        serializer.endTag("", HARDWARE_VERSION);


        serializer.startTag("", DEVICEID);

        if(deviceConfigBean.getDeviceId()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getDeviceId());
        }

        serializer.endTag("", DEVICEID);

        serializer.startTag("", BUCKETHAZONEID);

        if(deviceConfigBean.getBucketHaZoneId()==null) {
            serializer.text("");
        }else{
            serializer.text(deviceConfigBean.getBucketHaZoneId());
        }

        serializer.endTag("", BUCKETHAZONEID);

        serializer.endTag("", "DeviceConfig");
        serializer.endDocument();
        return writer.toString();
    }

    /**
     * The document is built before the file is opened, so a serialize failure, such as a null
     * bean, leaves the existing file untouched. Any exception is printed and swallowed, so callers
     * get no signal that the save failed.
     */
    public static void save(DeviceConfigBean deviceConfigBean,String fileName) {
        try {
            String deviceConfigStr = serialize(deviceConfigBean);
            try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
                fos.write(deviceConfigStr.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
