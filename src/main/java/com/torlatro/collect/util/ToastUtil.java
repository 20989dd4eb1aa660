/*
 * Shows toasts through one cached Toast and always runs the show on the main thread. Every
 * showToast overload ends in a ToastRunnable, which runs through the activity's UI thread or a
 * main-looper Handler. The runnable either reuses the static mToast or replaces it. On API 24 and
 * 25 it then swaps the toast's internal handler, by reflection, for a wrapper that logs exceptions
 * thrown while dispatching messages. mToast and sIsCustomToast are assigned only inside that
 * runnable.
 */
package com.torlatro.collect.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;

/** 
 * The util of system toast,resolve system toast's bug & lag.
 * 
 * 1,Because some bug in some system,这可能会在一些android 7手机偶尔出现该异常：android.view.WindowManager$BadTokenException 
 * Unable to add window -- token android.os.BinderProxy@XXXXXX is not valid; is your activity running?
 * The exception will be catch, crash will be avoid
 * 2,Use cached toast to prevent lag
 */
public class ToastUtil {  
    private static final String TAG = "ToastUtil";  
    /**
     * These private field names are looked up by reflection in hookToast. If the lookup throws,
     * the error is only logged and the toast is shown unhooked.
     */
    private static final String FIELD_NAME_TN = "mTN";  
    private static final String FIELD_NAME_HANDLER = "mHandler";  
    private static Field sField_TN;  
    private static Field sField_TN_Handler;  
    /**
     * This flag is set only after both lookups succeed, so a failed lookup is tried again on the
     * next toast.
     */
    private static boolean sIsHookFieldInit = false;  
    private static Toast mToast;  
    /**
     * True while mToast holds a caller-supplied toast, so the next text toast is built anew rather
     * than calling setText on the caller's toast.
     */
    private static boolean sIsCustomToast = false;

    public ToastUtil() {  
        super();  
    }  

    /**
     * ShowToast to show
     * @param context
     * @param r
     */
    public static void showToast(Context context, ToastRunnable r) {  
        if(context instanceof Activity){  
            Activity activity = (Activity) context;  
            // When the activity is finishing, the toast is dropped silently.
            if(null != activity && !activity.isFinishing()){  
                activity.runOnUiThread(r);  
            }  
        }else{  
            // Even when the caller is already on the main thread, the runnable is posted, so the
            // toast shows after the current message finishes.
            Handler handler = new Handler(context.getMainLooper());  
            handler.post(r);  
        }  
    }  

    public static void showToast(Context context, Toast toast){  
        showToast(context, new ToastRunnable(toast));  
    }  

    /**
     * ShowToast to show
     * @param context
     * @param content
     * @param duration
     */
    public static void showToast(Context context, CharSequence content, int duration){  
        showToast(context, new ToastRunnable(context, content, duration));  
    }  

    /**
     * ShowToast to show
     * @param context
     * @param resId
     * @param duration
     */
    public static void showToast(Context context, int resId, int duration) {  
        // The resource text is resolved on the caller's thread before anything is posted.
        CharSequence message = context.getText(resId);  
        showToast(context, message, duration);  
    }  

    /**
     * ShowToast to show
     * @param context
     * @param message
     */
    public static void showToast(Context context, CharSequence message){  
        showToast(context, message, Toast.LENGTH_SHORT);  
    }  

    public static void showToast(Context context, int resId){  
        CharSequence message = context.getText(resId);     
        showToast(context, message, Toast.LENGTH_SHORT);    
    }

    public static void cancelToast() {
        if (mToast == null) {
            return;
        }
        Looper looper = Looper.getMainLooper();
        // The cancel runs directly on the main thread; from any other thread it is posted, and the
        // posted runnable reads mToast only when it runs.
        if (looper.getThread() == Thread.currentThread()) {
            mToast.cancel();
        } else {
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mToast.cancel();
                }
            });
        }
    }

    private static void hookToast(Toast toast) {  
        if(!isHookNeeded()) return;  
        try {  
            if(!sIsHookFieldInit) {  
                sField_TN = Toast.class.getDeclaredField(FIELD_NAME_TN);   
                sField_TN.setAccessible(true);  
                sField_TN_Handler =  sField_TN.getType().getDeclaredField(FIELD_NAME_HANDLER);  
                sField_TN_Handler.setAccessible(true);  
                sIsHookFieldInit = true;  
            }  

            Object tn = sField_TN.get(toast);  
            Handler preHandler = (Handler) sField_TN_Handler.get(tn);  
            // A toast that is already wrapped is left alone, so reusing the cached toast never
            // nests wrappers.
            if (preHandler instanceof SafelyHandlerWarpper) return;
            // The wrapper's Handler binds to the looper of the thread running this method, which
            // is the main thread, because the ToastRunnable runs there.
            sField_TN_Handler.set(tn, new SafelyHandlerWarpper(preHandler));  
        } catch (Exception e) {
            Log.e(TAG,"Hook toast exception="+ e);  
        }  
    }  

    private static boolean isHookNeeded() {
        return Build.VERSION.SDK_INT == 25
                        || Build.VERSION.SDK_INT == 24;  
    }  

    /**
     * ToastRunnable to show the cached toast & prevent lag
     */
    private static class ToastRunnable implements Runnable{  
        private Context context;  
        private CharSequence text;  
        private int duration;  
        private Toast customToast = null;  

        public ToastRunnable(Context context, CharSequence text, int duration){  
            this.context = context;  
            this.text = text;  
            this.duration = duration;  
        }  

        public ToastRunnable(Toast customToast){  
            this.customToast = customToast;  
        }  

        @Override  
        public void run() {  
            if(customToast != null){  
                // A custom toast replaces the cached one; the next text toast is built anew with
                // makeText.
                mToast = customToast;  
                sIsCustomToast = true;
            }else {  
                if(mToast == null || sIsCustomToast) {
                    mToast = Toast.makeText(context, text, duration);
                    sIsCustomToast = false;
                }
                else {  
                    // Reusing one Toast means repeated calls update its text and duration instead
                    // of queueing new toasts.
                    mToast.setText(text);  
                    mToast.setDuration(duration);  
                }  
            }  
            hookToast(mToast);  
            mToast.show();  
        }  
    }  

    private static class SafelyHandlerWarpper extends Handler {  

        private Handler originHandler;  

        public SafelyHandlerWarpper(Handler originHandler){  
            this.originHandler = originHandler;  
        }  

        @Override  
        public void dispatchMessage(final Message msg) {  
            try {  
                // The super call runs the message's callback or handleMessage below. Anything
                // thrown is logged, and that message is dropped.
                super.dispatchMessage(msg);  
            } catch (Exception e) {  
                Log.e(TAG, "Catch system toast exception:"+ e);  
            }  
        }  

        @Override  
        public void handleMessage(final Message msg) {  
            // Forwarding to the original handler keeps the toast's own show and hide handling
            // unchanged.
            if(originHandler != null) originHandler.handleMessage(msg);  
        }  
    }  
}
