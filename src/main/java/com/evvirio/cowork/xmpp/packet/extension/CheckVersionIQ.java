/*
 * Builds a client version check as an XMPP GET query, sends it and stores the update address that
 * the server returns. The constructor fills the request from the installed package's version code
 * and a fixed resource tag. getChildElementXML writes these as attributes. doLoad sends the
 * packet, waits for the reply with the same packet ID, saves an update URL in default shared
 * preferences and returns the reply's error code.
 */
package com.evvirio.cowork.xmpp.packet.extension;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvirio.cowork.R;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class CheckVersionIQ extends IQ {

    private static final String TAG = "CheckVersionIQ";

    public static final String ELEMENT_NAME = "checkVersion";

    /**
     * CheckVersionIQProvider matches this namespace literally and repeats the string rather than
     * reading this constant, so both must change together.
     */
    public static final String NAME_SPACE = "jabbe:iq:checkVersion";


    private String version = "";
    private String resource = "";

    private Context context;

    private SharedPreferences mSettings;

    public CheckVersionIQ(Context context) {
        this.context = context;
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);

        PackageManager manager = context.getPackageManager();
        // If the package lookup fails, the exception is only printed and the version sent is "0".
        int localVer = 0;
        try {
            PackageInfo packageInfo = null;
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            localVer = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.setVersion(String.valueOf(localVer));
        this.setResource("apex_android");
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // With version 42 and the default resource this yields <checkVersion
        // xmlns="jabbe:iq:checkVersion"  version="42"  resource="apex_android" />, and a null or
        // empty field is left out.
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(
                NAME_SPACE).append("\" ");

        if (version != null && version.length() > 0) {
            buf.append(" version=\"" + version + "\" ");
        }
        if (resource != null && resource.length() > 0) {
            buf.append(" resource=\"" + resource + "\" ");
        }

        buf.append("/>");
        return buf.toString();
    }

    public String doLoad(Connection conn) throws XMPPException {
        String status = "";
        this.setType(IQ.Type.GET);
        this.setFrom(conn.getUser());

        try {
            // The collector is created before sending so that a reply arriving at once is not
            // missed. Filtering on this packet's ID keeps other traffic out.
            PacketCollector collector = conn
                    .createPacketCollector(new PacketIDFilter(this.getPacketID()));


            conn.sendPacket(this);

            // Blocks for up to the Smack reply timeout. The cast assumes CheckVersionIQProvider
            // parsed the reply into a CheckVersionResultIQ. On a timeout nextResult returns null,
            // and the exception that follows is caught below, leaving status empty.
            CheckVersionResultIQ versionResponse = (CheckVersionResultIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());

            if (versionResponse.getType() == IQ.Type.RESULT) {
                if (versionResponse.getUpdateurl() != null
                        && versionResponse.getUpdateurl().length() > 0) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("cowork_autoupdate_url",
                            versionResponse.getUpdateurl());
                    // commit writes synchronously, so the URL is stored before doLoad returns.
                    editor.commit();
                } else {
                    // No update URL from the server: fall back to the bundled default
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("cowork_autoupdate_url",
                            context.getResources().getString(
                                    R.string.c_updateProFile));
                    editor.commit();
                }
                // The error code is returned only for RESULT replies. It is null when the reply
                // had no errorCode attribute, because the provider stores the parser's null.
                status = versionResponse.getErrorCode();
            }

        } catch (Exception e) {
            // Any failure ends here, including a timeout, a failed cast or a send error, so
            // callers get an empty string instead of an exception.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

}
