package com.cn.dortara.jsgzlibrary.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

// The library's own open Activities, oldest first; NewBaseActivity adds each one in onCreate and
// removes it in onDestroy, so a flow can close all its pages at once and return to the host app.
public class ActivityStackManager {
    private static final ActivityStackManager INSTANCE = new ActivityStackManager();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStackManager getInstance() {
        return INSTANCE;
    }

    public synchronized void pushActivity(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void popActivity(Activity activity) {
        activities.remove(activity);
    }

    // the newest open page, or null when none is open
    public synchronized Activity peekActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void finishAllActivities() {
        List<Activity> open = new ArrayList<>(activities);
        activities.clear();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).isFinishing()) {
                open.get(i).finish();
            }
        }
    }
}
