/*
 * Implements a browser toolbar that inflates c_control_panel into itself and wires four buttons to
 * the supplied WebView: back, forward, a reload that first clears the WebView's cache, history,
 * form data and named databases, and a switch to tab 0 of Constant.tabHost. show and hide change
 * visibility with a combined slide and fade, and swap the image on the supplied ImageButton.
 * showIfNeeded takes raw touch events and calls show once the pointer moves more than 5 px on
 * either axis between two events. The WebView and ImageButton are used without null checks, so
 * both must be non-null.
 */
package com.evvirio.cowork.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.Constant;

/**
 * 浏览器的工具栏
 */
public class ControlPanel extends LinearLayout {

    /**
     * Size of mButtons; setButton ignores any index at or above this.
     */
    private static final int MAX_BUTTONS = 4;
    private final Button[] mButtons;
    private WebView liveBos_WebView;
    /**
     * Shared static params, applied in the constructor: fill the parent, gravity bottom-left.
     */
    public static final FrameLayout.LayoutParams DEFAULT_PARAMS =
        new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.FILL_PARENT, Gravity.BOTTOM | Gravity.LEFT);

    private ControlPanel mInstance = this;
    private ImageButton btn = null;
    private String TAG = "ControlPanel";
    private int displayWidth;
    private Context context;

    public ControlPanel(Context context, ImageButton btn, WebView liveBos_WebView) {
        super(context);
        this.context = context;
        // Display width is read once here and used as the slide distance in setVisible and
        // setGone.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        displayWidth = display.getWidth();
        this.btn = btn;
        this.liveBos_WebView = liveBos_WebView;
        setLayoutParams(DEFAULT_PARAMS);
        mButtons = new Button[MAX_BUTTONS];
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.c_control_panel, this, true);
        // Must run after the inflate above, because initButtons looks up the inflated children
        // with findViewById.
        initButtons();
    }

    private void initButtons(){
        // Each setButton call takes the next slot, so the four buttons fill slots 0 to 3, exactly
        // MAX_BUTTONS.
        int index = 0;

        Button button0 = (Button) findViewById(R.id.button0);
        button0.setBackgroundResource(R.drawable.ic_toolbar_back);
        setButton(index++, button0, new OnClickListener() {
            public void onClick(View v) {
            	// At the start of history canGoBack is false and the tap does nothing.
            	if(liveBos_WebView.canGoBack()){
    				liveBos_WebView.goBack();
    			}
            }
        });
        
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setBackgroundResource(R.drawable.ic_toolbar_forward);
        setButton(index++, button1, new OnClickListener() {
            public void onClick(View v) {
            	if(liveBos_WebView.canGoForward()){
            		liveBos_WebView.goForward();
            	}
            }
        });
        
        Button button2 = (Button) findViewById(R.id.button2);
        button2.setBackgroundResource(R.drawable.c_btn_browser_refresh);
        setButton(index++, button2, new OnClickListener() {
            public void onClick(View v) {
            	// Reload runs last, after the disk cache is cleared, so the page is not served
            	// from the cleared cache.
            	liveBos_WebView.clearCache(true);
            	liveBos_WebView.clearHistory();
            	liveBos_WebView.clearFormData();
            	context.deleteDatabase("webview.db");
    			context.deleteDatabase("webviewCache.db");
    			context.deleteDatabase("webview.db");
    			liveBos_WebView.reload();
            }
        });
        
        Button button3 = (Button) findViewById(R.id.button3);
        button3.setBackgroundResource(R.drawable.c_btn_browser_home);
        setButton(index++, button3, new OnClickListener() {
            public void onClick(View v) {
              Log.d(TAG, "浏览器退出");
              // Depends on the static Constant.tabHost having been set before this button is
              // tapped.
              Constant.tabHost.setCurrentTab(0);
            }
        }); 
    }
    
    

    /**
     * Show the control panel and its child buttons.
     */
    public void show() {
      // Acts only when not already visible, so repeated calls from showIfNeeded during a drag do
      // not restart the animation.
      if(getVisibility() != View.VISIBLE){
        setVisible(View.VISIBLE,0.0f,1.0f);
      }
    }

    public void hide() {
      // Acts only when visible, so hiding an already hidden panel does not replay the slide-out.
      if(getVisibility() == View.VISIBLE){
        setGone(View.GONE, 1.0f, 0.0f);
        this.setVisibility(View.GONE);
      }
    }

    public void setButton(int index, Button button,
            View.OnClickListener clickListener) {
        // A negative index is not filtered and throws ArrayIndexOutOfBoundsException.
        if (index < MAX_BUTTONS) {
            mButtons[index] = button;
            mButtons[index].setOnClickListener(clickListener);
        }
    }

    private void updateIconState() {
    }

    /**
     * Last pointer position. Set on ACTION_DOWN and overwritten on every ACTION_MOVE.
     */
    private int mMotionX = 0;
    private int mMotionY = 0;

    public void showIfNeeded(MotionEvent ev) {
         if(mInstance != null){
           // Only exact ACTION_DOWN and ACTION_MOVE values match; UP, CANCEL and other actions are
           // ignored.
           switch (ev.getAction()) {
		        case MotionEvent.ACTION_DOWN: {
			           mMotionX = (int) ev.getX();
			           mMotionY = (int) ev.getY();
		           break;
		        }
		         case MotionEvent.ACTION_MOVE: {
			           int x = (int) ev.getX();
			           int y = (int) ev.getY();
			           // Distance is measured from the previous event, not from the down point.
			           // Example: down at (100,100), move to (103,104) does not show and is
			           // stored; a move to (109,104) gives dx 6 > 5 and shows.
			           if (Math.abs(x - mMotionX) > 5 ||
                            Math.abs(y - mMotionY) > 5) {
			               mInstance.show();
			           }
			           mMotionX = x;
			           mMotionY = y;
			           break;
		        }
		   }
        }
    }
    
    /**
     * Runs a fade from alpha_begin to alpha_end over 1500 ms and a slide from -(displayWidth-32)
     * to 0 over 1000 ms together. With a 480 px display the panel starts 448 px left of its place.
     * AnimationSet(false) lets each animation keep its own interpolator. Visibility is set right
     * after start, so the animation plays on a visible view.
     */
    private void setVisible(int visibility,float alpha_begin,float alpha_end){
      AlphaAnimation alpha = new AlphaAnimation(alpha_begin, alpha_end);
      alpha.setDuration(1500);
      TranslateAnimation myAnimation_Translate = new TranslateAnimation(-(displayWidth-32),0.0f, 0.0f, 0.0f);
      myAnimation_Translate.setDuration(1000);
      AnimationSet set = new AnimationSet(false);
      set.addAnimation(alpha);
      set.addAnimation(myAnimation_Translate);
      this.startAnimation(set);
      this.setVisibility(visibility);
      btn.setImageResource(R.drawable.c_btn_browser_draw_collapse);
    }
    
    
    /**
     * Mirror of setVisible: slides from 0 to -(displayWidth-32) while fading over 1500 ms, sets
     * the visibility passed in, and puts the expand image back on the toggle button.
     */
    private void setGone(int visibility,float alpha_begin,float alpha_end){
      AlphaAnimation alpha = new AlphaAnimation(alpha_begin, alpha_end);
      alpha.setDuration(1500);
      TranslateAnimation myAnimation_Translate = new TranslateAnimation(0.0f, -(displayWidth-32),0.0f, 0.0f);
      myAnimation_Translate.setDuration(1000);
      AnimationSet set = new AnimationSet(false);
      set.addAnimation(alpha);
      set.addAnimation(myAnimation_Translate);
      this.startAnimation(set);
      this.setVisibility(visibility);
      btn.setImageResource(R.drawable.c_btn_browser_draw);
    }
}
