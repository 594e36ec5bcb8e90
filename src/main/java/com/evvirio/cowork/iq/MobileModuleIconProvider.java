/*
 * Builds a MobileModuleIconIQ from an icon reply. It reads the module id from the query element
 * and takes the base64 iconBinval attribute of an icon element that directly follows. It decodes
 * that to a Bitmap, passes it through UIutils.formatAvatarSize with the default module drawable,
 * saves the result under the module id and attaches it to the IQ. If any step yields nothing, the
 * IQ goes back with a null icon.
 */
package com.evvirio.cowork.iq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.evvirio.cowork.R;
import com.evvirio.cowork.utils.Sharedutils;
import com.evvirio.cowork.utils.UIutils;
import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class MobileModuleIconProvider implements IQProvider {
    private BeemService beemService;
    /**
     * Kept as a field, so it holds the id of the last parsed reply; it is overwritten only when
     * the parser is on a query tag.
     */
    private String id = "";

    public MobileModuleIconProvider(BeemService service) {
        beemService = service;
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {

        MobileModuleIconIQ iconIQ = new MobileModuleIconIQ(beemService);
        String data = "";
        byte[] iconByte = null;
        // The parser is expected to sit on the query start tag; otherwise nothing is read and an
        // IQ with no icon comes back.
        if ("query".equals(parser.getName())) {
            id = parser.getAttributeValue("", "id");

            int eventType = 0;
            // Only the next event is checked, so the icon element must directly follow the query
            // start tag.
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if ("icon".equals(parser.getName())) {
                    data = parser.getAttributeValue("", "iconBinval");
                    // A null or empty attribute skips decoding, which leaves iconByte null.
                    if (data != null && !data.equals(""))
                        iconByte = StringUtils.decodeBase64(data);
                }
            }
        }
        Bitmap decodedIcon = null;
        if (iconByte != null && iconByte.length != 0)
            decodedIcon = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);

        if (decodedIcon != null) {
            Bitmap icon = UIutils.formatAvatarSize(decodedIcon, ((BitmapDrawable) beemService
                    .getResources().getDrawable(R.drawable.c_livebos_default)).getBitmap());
            // The icon is stored before it is attached, so it is saved even if the caller never
            // reads it from the IQ.
            Sharedutils.saveLiveBOSIcon(beemService, icon, id);

            iconIQ.setIcon(icon);
        }
        return iconIQ;
    }

}
