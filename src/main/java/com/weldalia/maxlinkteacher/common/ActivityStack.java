/*
 * Process-wide singleton that holds open activities in push order, so other code can find the top
 * one or finish every one at once; CommonWebViewActivity pushes itself in onCreate and pops itself
 * in onDestroy.
 */
package com.weldalia.maxlinkteacher.common;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity管理栈
 */
public class ActivityStack {
    private static ActivityStack instance;
    private final Stack<Activity> activities = new Stack<>();

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /** 入栈 */
    public void pushActivity(Activity activity) {
        activities.push(activity);
    }

    /** 关闭并移出栈, null时不做任何事 */
    public void popActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
            // remove drops only the first matching entry and does nothing if the activity was
            // never pushed; the activity is finished either way.
            activities.remove(activity);
        }
    }

    /** 栈顶的Activity, 栈空时为null */
    public Activity currentActivity() {
        return activities.isEmpty() ? null : activities.peek();
    }

    /** 关闭所有Activity */
    public void popAllActivity() {
        while (!activities.isEmpty()) {
            // Each pass finishes and removes one entry, so the loop ends once the stack is empty.
            popActivity(activities.peek());
        }
    }
}
