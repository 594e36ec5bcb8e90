/*
 * Loads contact avatars from AvatarProvider content URIs on new threads and returns a cached or
 * default image at once. The real image arrives later through a callback, run by a Handler created
 * on the calling thread. An avatar is a pair {online, offline}; showAvatar picks one by the
 * contact's presence from the roster, and group chats get a fixed conference image. loadDrawable
 * and showAvatar create a Handler, so they must be called on a thread with a Looper.
 */
package com.evvirio.cowork.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evvirio.cowork.R;
import com.qualatec.project.beem.providers.AvatarProvider;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.PresenceAdapter;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.PresenceType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Two caches. imageCache holds strong references keyed by avatar id and serves loadDrawable.
 * avatarSoftReference holds soft references keyed by bare JID and serves showAvatar. Worker
 * threads write to both, so both maps are synchronized.
 */
public class AsyncImageLoader {
	private Map<String, SoftReference<Drawable[]>> avatarSoftReference = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable[]>>());
	private Map<String, Drawable[]> imageCache = Collections.synchronizedMap(new HashMap<String, Drawable[]>());
	private static final String TAG = "AsyncImageLoader";
	
    /**
     * Returns the cached {online, offline} pair, or null on a miss. On a miss the pair arrives
     * later through imageCallback. A contact without an id gets it from its vCard through
     * UIutils.getAvatar; the callback names the contact by its JID.
     */
    public Drawable[] loadDrawable(final Context context,final IXmppFacade mXmppFacade,final Contact c,
    								final ImageCallback imageCallback) {
    	String avatarId = c.getAvatarId();
    	if( null==avatarId||"".equals(avatarId)){
    		avatarId = UIutils.getAvatar(context,mXmppFacade, c.getJID());
    	}
    	// Cache key. If UIutils.getAvatar gives null, null is still a valid HashMap key and the
    	// load yields the defaults.
    	final String imageUrl = avatarId;
    	Drawable[] drawables = null;
    	
        // A second miss for the same id, made before the first thread finishes, starts another
        // load.
        if (imageCache.containsKey(imageUrl)) {
        	drawables = imageCache.get(imageUrl);
        }else {
	    	final Handler handler = new Handler() {
	            public void handleMessage(Message message) {
	            	Drawable[] drawables = (Drawable[]) message.obj;
	                // The status is read from the contact when the message is handled, not when
	                // the load was requested.
	                imageCallback.imageLoaded(drawables, c.getJID(),c.getStatus());
	            }
	        };
        	new Thread() {
        		public void run() {
        			Drawable[] drawable = loadImageFromUrl(context,mXmppFacade,imageUrl);
        			// The cache is written before the message is posted, so a call made from the
        			// callback already hits the cache.
        			imageCache.put(imageUrl, drawable);
                    Message sMessage = handler.obtainMessage(0, drawable);
                    handler.sendMessage(sMessage);                  
        	    }
        	}.start(); 
        }
        return drawables;
    }
    

    /**
     * Returns {online, offline}. An empty or null id gives the two default resources. The offline
     * image is read only if the online one decoded; an online image that is missing or does not
     * decode gives the defaults too, so only the offline entry may be null.
     */
    protected Drawable[] loadImageFromUrl(Context context,IXmppFacade mXmppFacade,String avatarId) {
    	
    	if(avatarId==null||avatarId.equals("")){
    		// These defaults are not rounded, unlike those from getDefaultAvatar.
    		return new Drawable[]{context.getResources().getDrawable(R.drawable.facedefaultsmall_m),context.getResources().getDrawable(R.drawable.c_icon)};   
    	}
    	
    	Drawable dwlOnlineAvatar =null;
	    Drawable dwlOfflineAvatar=null;
    	if (avatarId != null) {
            //获取 Uri
    		final Uri uri = AvatarProvider.CONTENT_URI.buildUpon().appendPath(avatarId).build();
    		InputStream inStream = null;
    		
    		try {
    			//打开图片文件
    			inStream = context.getContentResolver().openInputStream(uri);
    			//将流转换成Drawable对象
    			dwlOnlineAvatar = Drawable.createFromStream(inStream,avatarId);
    		} catch (final IOException e) {
    			Log.w(TAG, "Error while setting the avatar " + avatarId, e);
    		} finally {
    			try {
    				if (null != inStream) {
						inStream.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "Error while setting the avatar " + avatarId, e);
				}
    		}
    		if(dwlOnlineAvatar!=null){
	    		final Uri uri_offline = AvatarProvider.CONTENT_URI.buildUpon().appendPath(avatarId+"_offline").build();
	    		
	    		
	    		InputStream inStream_offline = null;
	    		try {
	    			//打开图片文件
	    			inStream_offline = context.getContentResolver().openInputStream(uri_offline);
	    			//将流转换成Drawable对象
	    			dwlOfflineAvatar = Drawable.createFromStream(inStream_offline,avatarId+"_offline");
	    		} catch (final IOException e) {
	    			Log.w(TAG, "Error while setting the avatar " + avatarId, e);
	    		} finally {
	    			try {
	    				if (null != inStream_offline) {
	    					inStream_offline.close();
	    				}
					} catch (IOException e) {
						Log.w(TAG, "Error while setting the avatar " + avatarId, e);
					}
	    		}
    		}
    	}
    	if (dwlOnlineAvatar == null) {
    		// The empty id hits the first branch, so this recursion goes only one level deep.
    		return loadImageFromUrl(context, mXmppFacade, "");
    	}
    	return new Drawable[]{dwlOnlineAvatar,dwlOfflineAvatar};
    }
    
    /**
     * Returns a drawable at once: a group-chat image, the presence-chosen image from the soft
     * cache, or a presence-chosen default. On a cache miss it starts a thread that loads and
     * rounds the pair, caches it softly, and passes the chosen image to callback with the bare
     * JID.
     */
    public Drawable showAvatar(final Context context,final IXmppFacade mXmppFacade,final Contact curContact,final AvatarCallback callback){
			if(curContact.isMUC()){
			  return getDefaultGroupAvatar(context);
			}else{
				final String strBareJIDkey = curContact.toBareJID();
                // A soft reference cleared by the garbage collector falls through with a log and
                // triggers a reload.
                if(avatarSoftReference.containsKey(strBareJIDkey)){
                	SoftReference<Drawable[]> drawableReference = avatarSoftReference.get(strBareJIDkey);
                	if(drawableReference!=null){
                		if(drawableReference.get()!=null){
				          Drawable[] drawables = drawableReference.get();
				          return getStatusAvatar(mXmppFacade,strBareJIDkey,drawables);
                		}else{
				          Log.w(TAG, strBareJIDkey+"头像没在软缓存");
                		}
                	}
                }
            	final Handler handler = new Handler() {
		            public void handleMessage(Message message) {
		            	Drawable drawable = (Drawable) message.obj;
		                callback.avatarLoaded(drawable, strBareJIDkey);
		            }
		        };
            	new Thread() {
	        		public void run() {
	        			Drawable[] drawables = loadAvatarFromSDCard(context,mXmppFacade,strBareJIDkey);
	        			SoftReference<Drawable[]> drawableReference = new SoftReference<Drawable[]>(drawables);
	        			avatarSoftReference.put(strBareJIDkey, drawableReference);
	                    // Presence is resolved on the worker thread, so the roster call does not
	                    // run on the caller's thread.
	                    Message sMessage = handler.obtainMessage(0, getStatusAvatar(mXmppFacade,strBareJIDkey,drawables));
	                    handler.sendMessage(sMessage);                  
	        	    }
	        	}.start(); 
			
			    // The placeholder uses the same presence choice, so an offline contact shows the
			    // offline default until the load finishes.
			    Drawable[] drawables = getDefaultAvatar(context);
        
		        return getStatusAvatar(mXmppFacade,strBareJIDkey,drawables);
			}
    }
    
    /**
     * Runs on a worker thread. The rounding step requires both decodes to have produced
     * BitmapDrawable instances; when an image is missing or does not decode, the defaults are used.
     */
    private Drawable[] loadAvatarFromSDCard(Context context,IXmppFacade mXmppFacade,String strBareJIDkey) {
    	
	    Drawable dwlOnlineAvatar = null;
	    Drawable dwlOfflineAvatar = null;
	    Drawable[] drawables = null;
	    
    	// The avatar id is looked up from the bare JID rather than taken from the contact.
    	String avatarId = UIutils.getAvatar(context,mXmppFacade,strBareJIDkey);
    	if(avatarId==null||avatarId.equals("")){
    		drawables = getDefaultAvatar(context);
    	}else{
            //获取 Uri
    		final Uri uri = AvatarProvider.CONTENT_URI.buildUpon().appendPath(avatarId).build();
    		InputStream inStream = null;
    		
    		try {
    			//打开图片文件
    			inStream = context.getContentResolver().openInputStream(uri);
    			//将流转换成Drawable对象
    			dwlOnlineAvatar = Drawable.createFromStream(inStream,avatarId);
    		} catch (final IOException e) {
    			Log.w(TAG, "Error while setting the avatar " + avatarId, e);
    		} finally {
    			try {
    				if (null != inStream) {
						inStream.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "Error while setting the avatar " + avatarId, e);
				}
    		}
    		// The offline image is read even when the online read failed, unlike loadImageFromUrl.
    		final Uri uri_offline = AvatarProvider.CONTENT_URI.buildUpon().appendPath(avatarId+"_offline").build();
    		InputStream inStream_offline = null;
    		try {
    			//打开图片文件
    			inStream_offline = context.getContentResolver().openInputStream(uri_offline);
    			//将流转换成Drawable对象
    			dwlOfflineAvatar = Drawable.createFromStream(inStream_offline,avatarId+"_offline");
    		} catch (final IOException e) {
    			Log.w(TAG, "Error while setting the avatar " + avatarId, e);
    		} finally {
    			try {
    				if (null != inStream_offline) {
    					inStream_offline.close();
    				}
				} catch (IOException e) {
					Log.w(TAG, "Error while setting the avatar " + avatarId, e);
				}
    		}
    		// A pair is used only when both images load; otherwise both become defaults.
    		if (dwlOnlineAvatar == null || dwlOfflineAvatar == null) {
    			return getDefaultAvatar(context);
    		}
    		
    		Bitmap bmpOnlineAvatar = getRoundedCornerBitmap(((BitmapDrawable)dwlOnlineAvatar).getBitmap(), 10.0f);
    		dwlOnlineAvatar = new BitmapDrawable(context.getResources(), bmpOnlineAvatar);
    		
    		Bitmap bmpOfflineAvatar = getRoundedCornerBitmap(((BitmapDrawable)dwlOfflineAvatar).getBitmap(), 10.0f);
    		dwlOfflineAvatar = new BitmapDrawable(context.getResources(), bmpOfflineAvatar);

	    	drawables = new Drawable[]{dwlOnlineAvatar,dwlOfflineAvatar };
    	}
    	return drawables;
    }
    
    
    /**
     * status stays STATUS_OFFLINE when the roster call fails or no presence exists. STATUS_OFFLINE
     * and STATUS_UNAVAILABLE pick avatars[1]; any other value picks avatars[0].
     */
    private Drawable getStatusAvatar(IXmppFacade mXmppFacade,String strBareJIDkey,Drawable[] avatars){
    	Drawable drawable = null;
    	int status = PresenceType.STATUS_OFFLINE;
        PresenceAdapter p= null;
        try {
        	p = mXmppFacade.getRoster().getPresence(strBareJIDkey);
		} catch (RemoteException e) {
			Log.w(TAG, e.getMessage());
		}
        if (p != null) {
	    	status = p.getStatus();
        }
		if (PresenceType.STATUS_OFFLINE == status || PresenceType.STATUS_UNAVAILABLE == status) {
				drawable = avatars[1];
		} else {
				drawable = avatars[0];
		} 
		return drawable;
    }
    
    /**
     * Builds new rounded bitmaps from facedefaultsmall_m and c_icon on each call; nothing here
     * caches them.
     */
    private Drawable[] getDefaultAvatar(Context context){
    	Bitmap bmpOnlineAvatar = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.facedefaultsmall_m)).getBitmap();
    	bmpOnlineAvatar = getRoundedCornerBitmap(bmpOnlineAvatar, 10.0f);
    	Drawable dwlOnlineAvatar = new BitmapDrawable(context.getResources(), bmpOnlineAvatar);
    	
    	Bitmap bmpOfflineAvatar = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.c_icon)).getBitmap();
    	bmpOfflineAvatar = getRoundedCornerBitmap(bmpOfflineAvatar, 10.0f);
    	Drawable dwlOfflineAvatar = new BitmapDrawable(context.getResources(), bmpOfflineAvatar);
    	
    	return new Drawable[]{dwlOnlineAvatar,dwlOfflineAvatar};
    }
    
    /**
     * Single image for group chats, rounded like the others; presence does not affect it.
     */
    private Drawable getDefaultGroupAvatar(Context context){
    	Bitmap bmpOnlineAvatar = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.c_conference)).getBitmap();
    	bmpOnlineAvatar = getRoundedCornerBitmap(bmpOnlineAvatar, 10.0f);
    	return new BitmapDrawable(context.getResources(), bmpOnlineAvatar);
    }
    
    /**
     * loadDrawable passes the contact's JID as imageUrl and its status at delivery time.
     */
    public interface ImageCallback {
        public void imageLoaded(Drawable[] drawables, String imageUrl,int status);
    }
    
    
    /**
     * showAvatar passes the bare JID as imageUrl.
     */
    public interface AvatarCallback{
    	public void avatarLoaded(Drawable drawable, String imageUrl);
    }
    
    
    
    /**
     * Draws an opaque rounded rectangle of the bitmap's size, then draws the source with SRC_IN so
     * only pixels inside the rectangle keep it. Corners stay transparent, and the output is a new
     * ARGB_8888 bitmap of the same size. The fill color matters only through its alpha.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
			
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent so the corners outside the rounded rectangle stay
		// empty.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
    
    
}
