/*
 * Turns a mobileConfigEx reply into a MobileConfigExIQ holding a MobileConfigBeen, and writes
 * several scalar settings straight into the default shared preferences as it goes. parseIQ walks
 * pull-parser events until the closing query tag. A modules section yields module beans and an
 * android section yields tab ids. The client, activateProtocolVersion, organizationMode and
 * voiceMessageEnabled elements are each committed to preferences under a fixed key. The bean gets
 * modules or tabs only when the matching section closes, so a reply without a section leaves that
 * part unset.
 */
package com.evvirio.cowork.iq;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualatec.project.beem.BeemService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MobileConfigExProvider implements IQProvider {
    private static final String TAG = "MobileConfigExProvider";
    /**
     * The bean receives these list instances, so each parseIQ call starts new ones and an
     * earlier bean keeps its lists.
     */
    List<MobileModulesBeen> mmbs = new ArrayList<MobileModulesBeen>();
    List<String> tabs = new ArrayList<String>();
    String server = "";
    private BeemService coWorkService;
    private SharedPreferences mSettings;

    public MobileConfigExProvider(BeemService service) {
        coWorkService = service;
        // The preferences object is fetched once here and reused for every reply this provider
        // parses.
        mSettings = PreferenceManager.getDefaultSharedPreferences(coWorkService);
    }

    public IQ parseIQ(XmlPullParser parser) throws XmlPullParserException, IOException {
        MobileConfigExIQ mobileConfigHandle = new MobileConfigExIQ(coWorkService);
        int eventType;

        mmbs = new ArrayList<MobileModulesBeen>();
        tabs = new ArrayList<String>();
        MobileConfigBeen mcb = new MobileConfigBeen();
        boolean done = false;
        // The loop ends only on an end tag named query. Each pass reads one event, and each
        // section runs its own inner loop over the same parser.
        while (!done) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if ("modules".equals(parser.getName())) {
                    boolean sectionDone = false;
                    // The inner loop consumes every event up to the modules end tag. Each start
                    // tag inside is read as one module whatever its name, and the end tags of the
                    // child elements are passed over.
                    while (!sectionDone) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            MobileModulesBeen mmb = new MobileModulesBeen();
                            String id = parser.getAttributeValue("", "id");
                            mmb.setId(id);
                            mmb.setDescribe(parser.getAttributeValue("", "name"));
                            mmb.setVisibility(parser.getAttributeValue("", "visibility"));
                            mmb.setUrl(parser.getAttributeValue("", "url"));
                            mmb.setIcon(parser.getAttributeValue("", "icon"));
                            // A module is kept only when it has an id and its visibility is
                            // exactly the lowercase string true. For example, visibility="True" or
                            // a missing id drops the module.
                            if (id != null && mmb.getVisibility() != null && mmb.getVisibility().equals("true"))
                                mmbs.add(mmb);
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if ("modules".equals(parser.getName())) {
                                sectionDone = true;
                                mcb.setModules(mmbs);
                            }
                        }
                    }
                } else if ("android".equals(parser.getName())) {
                    boolean sectionDone = false;
                    while (!sectionDone) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            // Every start tag inside android adds its id attribute to the tab
                            // list; a missing attribute adds null.
                            tabs.add(parser.getAttributeValue("", "id"));
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if ("android".equals(parser.getName())) {
                                sectionDone = true;
                                mcb.setTabs(tabs);
                            }
                        }
                    }
                } else if ("client".equals(parser.getName())) {
                    SharedPreferences.Editor edit = mSettings.edit();
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the outer loop carries on after the element.
                    edit.putString("livebos_IP", parser.nextText());
                    edit.commit();
                }
                else if ("activateProtocolVersion".equals(parser.getName())) {
                    String activateProtocolVersionS = null;
                    activateProtocolVersionS = parser.nextText();
                    // Integer.valueOf throws NumberFormatException on empty or non-numeric text,
                    // for example " 3" with a leading space, and that exception leaves parseIQ.
                    int apVer = Integer.valueOf(activateProtocolVersionS).intValue();

                    SharedPreferences.Editor edit = mSettings.edit();
                    edit.putInt("activate_protocol_ver", apVer);
                    edit.commit();
                } else if ("organizationMode".equals(parser.getName())) {
                    String organizationMode = null;
                    organizationMode = parser.nextText();
                    SharedPreferences.Editor edit = mSettings.edit();
                    // Boolean.valueOf yields true only for the text true in any letter case;
                    // anything else, including empty text, stores false.
                    edit.putBoolean("organizationMode", Boolean.valueOf(organizationMode));
                    edit.commit();
                } else if ("voiceMessageEnabled".equals(parser.getName())) {
                    String voiceMessageEnabled = null;
                    voiceMessageEnabled = parser.nextText();
                    SharedPreferences.Editor edit = mSettings.edit();
                    edit.putBoolean("voiceMessageEnabled", Boolean.valueOf(voiceMessageEnabled));
                    edit.commit();
                }
            } else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                // The bean is attached here even when neither section appeared in the reply.
                mobileConfigHandle.setMobileConfigBeen(mcb);
                done = true;
            }
        }

        return mobileConfigHandle;
    }

}
