/*
 * Shows a short toast from any thread, moving the call onto the main thread when needed.
 */
package com.weldalia.maxlinkteacher.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast工具类
 */
public class ToastUtils {

    /** 短时间显示, 非主线程调用时转到主线程 */
    public static void showMessage(final Context context, final String msg) {
        // A thread without a Looper gets null from myLooper, which also fails this test and takes
        // the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
