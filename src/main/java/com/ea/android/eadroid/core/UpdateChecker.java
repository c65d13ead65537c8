/*
 * Checks a server for a newer build and, when one is offered, asks the activity to show an update
 * dialog. run executes on a worker thread and builds the request from the UpdateURL system
 * property plus the stored UserAgent, Channel and MIDlet-Version values. isUpdateAvailable
 * downloads and parses the XML reply into the shared updateInfo map. When the reply qualifies, the
 * map and its update text go to an UpdateDialogRunnable posted to the activity's handler, so the
 * dialog is built on the main thread.
 */
package com.ea.android.eadroid.core;

import android.app.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class UpdateChecker implements Runnable {
    /**
     * Holds text values keyed by the tag names below; a later android element overwrites values
     * from an earlier one, and tags it lacks keep their earlier values.
     */
    HashMap updateInfo=new HashMap();
    private String[] mTags=new String[]{"state","apkurl","apkName","updateInfo"};
    EaActivity activity;
    ProgressDialog progressDialog;

    public UpdateChecker(EaActivity activity){
        this.activity=activity;
    }

    private boolean isUpdateAvailable(String url) throws IOException, ParserConfigurationException, SAXException {
        boolean result = false;
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // Any status other than 200 gives false without reading the body.
            if (conn.getResponseCode()== HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource isrc = new InputSource(is);
                Document doc = db.parse(isrc);
                // get the root element
                Element element = doc.getDocumentElement();
                // loop the android elements
                NodeList updateList = element.getElementsByTagName("android");
                if (updateList!=null && updateList.getLength() > 0) {
                    for (int i = 0; i < updateList.getLength(); i++) {
                        element = (Element) updateList.item(i);
                        Element e;
                        for (int j =0; j< mTags.length; j++) {
                            // Only the first matching tag and its first child's value are used; a
                            // missing or empty tag leaves the key unset.
                            e=(Element)element.getElementsByTagName(mTags[j]).item(0);
                            if (e!=null && e.getFirstChild()!=null){
                                System.out.println(mTags[j]+e.getFirstChild().getNodeValue());
                                updateInfo.put(mTags[j], e.getFirstChild().getNodeValue());
                            }
                        }
                    }
                }
                boolean bVerOk = true;
                boolean bFurl = true;
                boolean bFName = true;
                // state must be present and not 0, e.g. 1 passes while 0 or a missing tag fails.
                boolean bState=updateInfo.get("state")!=null && !"0".equals((String) updateInfo.get("state"));
                String sFurl = (String) updateInfo.get("apkurl");
                String sFName = (String) updateInfo.get("apkName");
                // Empty strings fail here and absent values fail below, so state, apkurl and
                // apkName must all carry text for the result to be true.
                if ("".equals(sFurl) || "".equals((String) updateInfo.get("state"))
                        || "".equals(sFName)) {
                    bVerOk = false;
                }
                if (sFurl == null) {
                    bFurl = false;
                }
                if (sFName == null) {
                    bFName = false;
                }
                result = bState && bVerOk && bFurl && bFName;

            } else {
                result=false;
            }
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public final void run() {
        String sUrl;
        try {
            // With the empty default, no check runs unless the property is set.
            sUrl = System.getProperty("UpdateURL","");
            if (!"".equals(sUrl)){
                String userAgent = AppManager.getInstance().getStoredProperty("UserAgent");
                String channel = AppManager.getInstance().getStoredProperty("Channel");
                String midletVersion = AppManager.getInstance().getStoredProperty("MIDlet-Version");
                StringBuffer sb = new StringBuffer();
                // Produces base?UserAgent=u&Channel=c&Version=v with each value appended as it is;
                // a null value appears as the text null.
                sb.append(sUrl).append("?");
                sb.append("UserAgent=").append(userAgent);
                sb.append("&Channel=").append(channel);
                sb.append("&Version=").append(midletVersion);
                sUrl = sb.toString();
                boolean isUpdateAvailable=isUpdateAvailable(sUrl);
                System.out.println("updateURL = " + sUrl+"_"+isUpdateAvailable);
                if (isUpdateAvailable){
                    final HashMap updateData=updateInfo;
                    final EaActivity activity=this.activity;
                    // Text of the updateInfo tag, or null if the reply had none; this local
                    // shadows the map field of the same name.
                    String updateInfo=(String)updateData.get("updateInfo");
                    activity.getHandler().post(new UpdateDialogRunnable(this, activity, updateInfo, updateData));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
