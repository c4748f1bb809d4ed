/*
 * Process-wide singleton list of activities in the order they were added, with the most recent at
 * the end as the top. BaseAdminPluginActivity adds itself in onCreate and removes itself in
 * onDestroy, while the finish methods finish entries and drop them from the list.
 */
package com.solnorix.plugin.admin.commons.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity 栈
 */
public class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();

    private List<Activity> activities = new ArrayList<>();

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.set(0, activity);
        } else {
            activities.add(activity);
        }
    }

    /**
     * Returns null when no activity is tracked.
     */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }


    /**
     * finish 目标 Activity
     */
    public void finishActivitiesOf(Class targetActivityClass) {

        if (activities == null || activities.isEmpty()) {
            return;
        }
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (activity.getClass().equals(targetActivityClass)) {
                finishActivity(activity);
                iterator.remove();
            }
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * finish 所有Activity
     */
    public void finishAll() {
        // Skips null and already finishing entries, then empties the list regardless of their
        // state.
        for (Activity activity : activities) {
            if (null != activity && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    private void finishActivity(Activity activity) {
        if (null != activity && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
