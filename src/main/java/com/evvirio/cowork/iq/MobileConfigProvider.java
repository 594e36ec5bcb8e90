/*
 * Turns a mobileConfig reply into a MobileConfigIQ by treating every start tag in the payload as a
 * possible module. The text of a client element is also saved as the livebos_IP preference. The
 * module list grows as events are read, and it is handed to a new MobileConfigBeen only when the
 * mobile end tag is met.
 */
package com.evvirio.cowork.iq;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualatec.project.beem.BeemService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MobileConfigProvider implements IQProvider {
    private static final String TAG = "MobileConfigProvider";
    List<MobileModulesBeen> mmbs = new ArrayList<MobileModulesBeen>();
    String server = "";
    private BeemService coWorkService;
    private SharedPreferences mSettings;

    public MobileConfigProvider(BeemService service) {
        coWorkService = service;
        // The default shared preferences are fetched once and reused for each client element that
        // is parsed.
        mSettings = PreferenceManager.getDefaultSharedPreferences(coWorkService);
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        MobileConfigIQ mobileConfigHandle = new MobileConfigIQ(coWorkService);
        int eventType;

        // The bean keeps the list it is handed, so every parse starts a new one and an earlier
        // bean keeps its modules.
        mmbs = new ArrayList<MobileModulesBeen>();
        MobileConfigBeen mcb = new MobileConfigBeen();
        boolean done = false;
        while (!done) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Every start tag, container elements included, is turned into a module bean.
                // Those without an id or without visibility exactly true are dropped, so a
                // container tag lacking those attributes adds nothing to the list.
                MobileModulesBeen mmb = new MobileModulesBeen();
                String id = parser.getAttributeValue("", "id");
                mmb.setId(id);
                mmb.setDescribe(parser.getAttributeValue("", "name"));
                mmb.setVisibility(parser.getAttributeValue("", "visibility"));
                mmb.setUrl(parser.getAttributeValue("", "url"));
                mmb.setIcon(parser.getAttributeValue("", "icon"));
                if (id != null && mmb.getVisibility() != null && mmb.getVisibility().equals("true"))
                    mmbs.add(mmb);

                // This check runs after the attributes are read, because nextText moves the parser
                // past the element's text onto its end tag.
                if ("client".equals(parser.getName())) {
                    SharedPreferences.Editor edit = mSettings.edit();
                    edit.putString("livebos_IP", parser.nextText());
                    edit.commit();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Parsing ends at the closing mobile tag, or at the query's own end when the reply
                // has no mobile element; then no bean is attached.
                if ("mobile".equals(parser.getName())) {
                    mcb.setModules(mmbs);
                    mobileConfigHandle.setMobileConfigBeen(mcb);
                    done = true;
                }
                // Stopping at the query end tag keeps the loop from reading past this IQ's
                // payload.
                if ("query".equals(parser.getName())) {
                    done = true;
                }
            }
        }

        return mobileConfigHandle;
    }

}
