/*
 * Delivers native player events to a Player.PlayerListener and declares the natives that Player
 * calls with its handle. Each package-private On... method stores its values in a Message and
 * posts it to a Handler. The Handler is made with the no-argument constructor, so it is bound to
 * the Looper of the thread that builds the bridger. Its handleMessage switches on what and calls
 * the matching listener method on that thread.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

public class PlayerBridger {
	
    final int kMessageStateChanged = 1;
    final int kMessageFileStateChanged = 2;
    final int kMessagePlayerTimer = 3;
    final int kMessageAutoStop = 4;
    final int kMessageInvalidateRect = 5;
    
    Handler handler;  
    private Player.PlayerListener listener;
	public void setListener(Player.PlayerListener listener) {
		this.listener = listener;
	}	
    
    PlayerBridger() {
    
	        
        // There is no null check on the listener here, so a listener must be set before any posted
        // event is handled.
        handler = new Handler() {
            public void handleMessage(Message msg) {
        	
        	switch (msg.what) {
            case kMessageStateChanged:
            	listener.OnPlayerStateChanged(msg.arg1);
                break;
            case kMessageFileStateChanged:
            	listener.OnPlayerFileStateChanged(msg.arg1, (String)msg.obj);
                break;
            case kMessagePlayerTimer:
                int flag = msg.arg1;
            	listener.OnPlayerTimer(flag);
                break;
            case kMessageAutoStop:
            	listener.OnPlayerAutoStop();
                break;
            case kMessageInvalidateRect:
            	InvalidateRectObject iro = (InvalidateRectObject)msg.obj;
            	// Dispose is called on the WktImage as soon as the callback returns, so the
            	// listener should finish with the bitmap within the call.
            	listener.OnPlayerInvalidateRect(iro.image.getBitmap(), iro.rect.GetRect());
            	iro.image.Dispose();
            	break;
        	}
        }
    };
    
       
   }   
    @Override
    protected void finalize() throws Throwable {
        super.finalize();       
    }	
	
	void OnStateChanged(int state) {
		Message msg = new Message();
        msg.what = kMessageStateChanged;
        msg.arg1 = state;        
        handler.sendMessage(msg);
	}
	void OnFileStateChanged(int state, String description) {        
        Message msg = new Message();
        msg.what = kMessageFileStateChanged;
        msg.arg1 = state;
        msg.obj = description;
                
        handler.sendMessage(msg);
	}
	void OnPlayerTimer(int flag) {
        Message msg = new Message();
        msg.what = kMessagePlayerTimer;
        msg.arg1 = flag;
        
        handler.sendMessage(msg);
	}
	void OnAutoStop() {
        Message msg = new Message();
        msg.what = kMessageAutoStop;
        handler.sendMessage(msg);
	}
    /**
     * Carries the image and the rect together, because a Message has one obj slot.
     */
    class InvalidateRectObject {
 	   public WktImage image;
 	   public WktRect rect;
    }		
	/**
	 * Parameters arrive as Object and are cast here on the calling thread, so a wrong type throws
	 * ClassCastException before anything is posted.
	 */
	void OnInvalidateRect(Object image, Object rect) {		
		
    	InvalidateRectObject iro = new InvalidateRectObject();
    	iro.image = (WktImage)image;
    	iro.rect = (WktRect)rect;
        Message msg = new Message();
        msg.what = kMessageInvalidateRect;
        msg.obj = iro;
        
        handler.sendMessage(msg);
	}
	
	
	
	/**
	 * Attach returns the handle that Player stores. Detach gives it back, from either
	 * Player.Release or finalize.
	 */
	public native int Attach();
	public native void Detach(int ref);
	
	public native int Init(int ref, int sizeRef);

	public native int OpenUrl(int ref, String url, String guid, 
			String name, int contentVersion, int courseId, int classId);
	public native int OpenCourse(int ref, int courseRef);	
	public native int Close(int ref);
	public native int file_state(int ref);
	
	public native int Play(int ref, int pos);
	public native int Pause(int ref);
	public native int Seek(int ref, int pos);
	
	public native int set_audio_player(int ref, int audioPlayerRef);
	public native int set_cache_manager(int ref, int cacheManagerRef, int tempManagerRef);
	public native int state(int ref);
	public native int media_time(int ref);
	public native int duration(int ref);
	public native int buffer_time(int ref);
	public native float buffering_percent(int ref);
	public native int set_buffering(int ref, boolean on);
}
