/*
 * Consumes a message extension element from the pull parser up to its closing tag, counting
 * pictureContent children on the way. It returns an extension in the jabber:x:apex namespace whose
 * XML body is a fixed string. The class also holds a conference JID and a workgroup JID, and
 * callBack passes them to each registered fastpath listener.
 */
package com.evvirio.cowork.iq;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.aidl.IFastpathListener;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PictureMessageProvider implements PacketExtensionProvider{
	
	private static final String TAG = "PictureMessageProvider";
	
	private BeemService service;
    private String strConferenceJID = "";
    private String strWorkGroupJID = "";
	
    public PictureMessageProvider(BeemService beemService){
    	service = beemService;
    }
    public  PacketExtension parseExtension(XmlPullParser xpp) throws Exception {
    	
    	try{
	    	boolean bolIfEnd = false;
	    	
	    	// Parsing starts from the current event, which is the extension's start tag when Smack
	    	// calls the provider.
	    	int eventType = xpp.getEventType();
	    	int pictureContentCount = 0;
	    	// depth of the extension element, to stop at its closing tag
	    	int startDepth = xpp.getDepth();
	    	
	    	String strPictureContent = new String();
	    	
	    	while(!bolIfEnd)
	    	{
	    		if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("pictureContent"))
	    		{
	    			// Each pictureContent start tag bumps the counter and appends it to the
	    			// string; for example, three such tags give "123".
	    			pictureContentCount ++;
	    			strPictureContent = strPictureContent + pictureContentCount;
	    		}
	    		// Stopping at the end tag at the starting depth leaves the parser on the
	    		// extension's closing tag, as the caller expects. END_DOCUMENT ends the loop when
	    		// the stream runs out first.
	    		if((eventType == XmlPullParser.END_TAG && xpp.getDepth() == startDepth)
	    				|| eventType == XmlPullParser.END_DOCUMENT)
	    		{
	    			bolIfEnd = true;
	    		}
	    		else
	    		{
	    			eventType = xpp.next();
	    		}
	    	} 
    	}catch(Exception e){
    		// A parse failure is printed and parsing stops, but the fixed extension is still
    		// returned below.
    		e.printStackTrace();
    	}catch(Throwable e){
    		e.printStackTrace();
    	}
    	
    	 // buf is final so that the anonymous extension below can return it from toXML.
    	 final StringBuilder buf = new StringBuilder();
    	 buf.append("<x xmlns=\"").append("jabber:x:apex").append("\">");
    	 buf.append("fd");
    	 buf.append("</x>");
    	 
    	 	return new PacketExtension() {
    	 		// The element name and namespace match the element written into buf.
    	 		public String getElementName() {
    	 			return "x";
    	 		}
    	 		
    	 		public String getNamespace() {
    	 			return "jabber:x:apex";
    	 		}
    	 		
    	 		public String toXML() {
    	 			return buf.toString();
    	 		}
    	 	};
    	}
    
    	public String getStrConferenceJID() {
    		return strConferenceJID;
    	}
    	public void setStrConferenceJID(String strConferenceJID) {
    		this.strConferenceJID = strConferenceJID;
    	}
    	public String getStrWorkGroupJID() {
    		return strWorkGroupJID;
    	}
    	public void setStrWorkGroupJID(String strWorkGroupJID) {
    		this.strWorkGroupJID = strWorkGroupJID;
    	}
    	
    	
    	private void callBack(RemoteCallbackList<IFastpathListener> g_IFastpathListener){
    		
    		// beginBroadcast returns the listener count and must be paired with finishBroadcast,
    		// which runs after the loop even when the loop breaks.
    		final int N = g_IFastpathListener.beginBroadcast();
    		for (int i=0; i<N; i++) {
    			try {
    				g_IFastpathListener.getBroadcastItem(i).onInviteWebChatConference(getStrConferenceJID(), getStrWorkGroupJID());
    			} catch (RemoteException e) {
    				Log.w(TAG, "Error", e);
    				// The first RemoteException stops the loop, so later listeners are not called
    				// in this broadcast.
    				break;
    			}
    		}
    		
    		g_IFastpathListener.finishBroadcast();
    	}
    }
