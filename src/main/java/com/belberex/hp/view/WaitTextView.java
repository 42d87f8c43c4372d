/*
 * A TextView that animates a waiting ellipsis. execute() starts a Timer whose background thread
 * posts the current count to a Handler every 300 ms. The handler runs on the thread that built the
 * view; it sets the text for that count and then advances or wraps the count. This means count is
 * read on the timer thread and written on the handler thread. Each constructor registers a
 * broadcast receiver on the context it was given.
 */
package com.belberex.hp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.belberex.hp.util.O2obCommonValues;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Text view that cycles ".", "..", "...", "...." every 300 ms until stop() is called,
 * ACTION_STOP_WAIT_TEXTVIEW is broadcast or the view is detached from its window.
 */
public class WaitTextView extends TextView
{
    private static final String TAG = "WaitTextView";
    private Timer mTimer;
    /**
     * Stays in the range 1 to 4: the handler increments it after 1, 2 and 3, and resets it to 1
     * after 4.
     */
    private int count = 1;
    
    /**
     * After the first stop broadcast the receiver unregisters itself. Because registration happens
     * only in the constructors, the view ignores any later stop broadcast, even if execute() is
     * called again.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (O2obCommonValues.ACTION_STOP_WAIT_TEXTVIEW.equals(intent.getAction()))
            {
                stop();
                context.unregisterReceiver(mReceiver);
            }
        }
    };
    
    public WaitTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initReceiver(context);
    }
    
    public WaitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initReceiver(context);
    }
    
    public WaitTextView(Context context)
    {
        super(context);
        initReceiver(context);
    }
    
    /**
     * Called once by each constructor, so every instance holds its own registration on the
     * context.
     */
    private void initReceiver(Context context)
    {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(O2obCommonValues.ACTION_STOP_WAIT_TEXTVIEW);
        context.registerReceiver(mReceiver, mIntentFilter);
    }
    
    public void execute()
    {
        // While a timer exists, repeated calls do nothing, so only one tick stream drives the
        // text.
        if (mTimer == null)
        {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask()
            {
                
                public void run()
                {
                    
                    // run() executes on the Timer's own thread, so it only posts the count and
                    // leaves setText to the handler.
                    mHandler.sendEmptyMessage(count);
                }
            }, 300, 300);
            
        }
        
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that initialises this field during
     * construction.
     */
    Handler mHandler = new Handler()
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Worked cycle: a message with 1 shows "." and sets count to 2; 2 shows ".." and 3
            // shows "..."; 4 shows "...." and resets count to 1. Any other value is ignored.
            switch (msg.what)
            {
                case 1:
                    count++;
                    WaitTextView.this.setText(".");
                    break;
                case 2:
                    count++;
                    WaitTextView.this.setText("..");
                    break;
                case 3:
                    count++;
                    WaitTextView.this.setText("...");
                    break;
                case 4:
                    count = 1;
                    WaitTextView.this.setText("....");
                    break;
                
                default:
                    break;
            }
            
        }
        
    };
    
    /**
     * Setting the field to null lets a later execute() create a fresh timer, because a cancelled
     * Timer cannot schedule again.
     */
    public void stop()
    {
        if (mTimer != null)
        {
            Log.e(TAG, "stop()-->WaitTextView");
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A view taken off its window is no longer shown, so its timer stops with it; execute()
        // starts it again.
        stop();
    }
}
