package com.mivivio.services;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.mivivio.helpers.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a BaseService's result to its listener on the thread that created the handler: code 0
 * reaches threadSuccess, any other code threadError. While paused, messages are held and then
 * delivered in order on resume.
 */
public class ThreadHandler extends Handler {

    public interface ThreadListener {
        void threadSuccess();

        void threadError(Message message);
    }

    public ThreadListener listener;

    private final List<Message> heldMessages = new ArrayList<Message>();
    private boolean paused;

    public ThreadHandler() {
        super();
    }

    /**
     * Results go to the listener, so the activity they are for is not kept.
     */
    public void setActivity(Activity activity) {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        while (!paused && !heldMessages.isEmpty()) {
            deliver(heldMessages.remove(0));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            Message held = new Message();
            held.copyFrom(msg);
            heldMessages.add(held);
        } else {
            deliver(msg);
        }
    }

    private void deliver(Message msg) {
        if (listener != null) {
            if (msg.arg1 == AppConstants.THREAD_SUCCESS) {
                listener.threadSuccess();
            } else {
                listener.threadError(msg);
            }
        }
    }
}
