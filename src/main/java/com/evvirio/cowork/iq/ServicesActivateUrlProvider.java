/*
 * Reads the activatedUrl attribute of an activateUrl reply element into a new
 * ServicesActivateUrlIQ and logs the value first.
 */
package com.evvirio.cowork.iq;

import android.util.Log;

import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * smack 自定义数据解析
 */
public class ServicesActivateUrlProvider implements IQProvider{
	
	private BeemService context;
	
	public ServicesActivateUrlProvider(BeemService coWorkService){
		this.context= coWorkService;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ServicesActivateUrlIQ servicesActivateUrlIQ = new ServicesActivateUrlIQ(context);
		
		// For any other element the IQ keeps its default empty serviceUrl.
		if ("activateUrl".equals(parser.getName())) {
			//serviceUrl返回的带有令牌的url
			String serviceUrl = parser.getAttributeValue("", "activatedUrl");
			Log.d("serviceUrl===", ""+serviceUrl);
			servicesActivateUrlIQ.setServiceUrl(serviceUrl);
		} 

		return servicesActivateUrlIQ;

	}
	
}
