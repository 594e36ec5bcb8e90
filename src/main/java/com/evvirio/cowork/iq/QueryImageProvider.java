/*
 * Parses the icon reply. It reads the icon name from the query element and Base64-decodes the text
 * of an icon-content child into a bitmap. A decoded icon is passed with the default drawable's
 * bitmap to UIutils.formatAvatarSize. The result is saved through Sharedutils under the icon name
 * and set on a new QueryImageIQ; otherwise that IQ's bitmap stays null.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.evvirio.cowork.R;
import com.evvirio.cowork.utils.Sharedutils;
import com.evvirio.cowork.utils.UIutils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * smack 自定义数据解析
 */
public class QueryImageProvider implements IQProvider{
	private Context beemContext ;
	/**
	 * Holds the most recently parsed icon name between calls; it is not copied onto the returned
	 * IQ, whose strIconName stays "".
	 */
	private String iconName="";
	public QueryImageProvider(Context context){
		this.beemContext= context;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		QueryImageIQ queryImageIQ   = new QueryImageIQ(beemContext);
		byte[] iconByte=null;
		if ("query".equals(parser.getName())) {
			iconName = parser.getAttributeValue("", "icon-name");
			
			// Only an icon-content element that comes right after the query start tag is read;
			// whitespace text or any other child leaves the icon empty.
			if(parser.next() == XmlPullParser.START_TAG){
				
				if ("icon-content".equals(parser.getName())) {
					parser.next();
					String data = parser.getText();
					
					if(data != null&&!data.equals("")){
						iconByte=StringUtils.decodeBase64(data);
					} 
				
				}
			}
		}

		Bitmap decodedIcon = null;
		// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and the next
		// check skips such a result.
		if(iconByte != null && iconByte.length != 0)
		{
			
			 decodedIcon = BitmapFactory.decodeByteArray(iconByte, 0,
					iconByte.length);
			
		}
		
		if(decodedIcon!=null){
			
			BitmapDrawable avatarDrawable = (BitmapDrawable) beemContext.getResources().getDrawable(R.drawable.c_livebos_default);
			Bitmap bmpNormal = avatarDrawable.getBitmap();
			
			Bitmap formattedIcon = UIutils.formatAvatarSize(decodedIcon, bmpNormal);
			Sharedutils.saveLiveBOSIcon(beemContext, formattedIcon, iconName);
			queryImageIQ.setBmpIcon(formattedIcon);
			
		}

		
		return queryImageIQ;

	}
	
}
