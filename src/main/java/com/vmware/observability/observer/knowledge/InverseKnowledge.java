/*
 * Applies the base window policy with low averages treated as the unhealthy side. It rejects high
 * first values after a reset, swaps isOver with unwatch, negates the degradation factor and grades
 * health from the low end.
 */
package com.vmware.observability.observer.knowledge;

import com.vmware.observability.observer.Observer;

public class InverseKnowledge extends Knowledge {

    public InverseKnowledge(
        Integer period,
        double max_threshold,
        double cut_off_value) throws Exception {
        // The limits are passed crossed, so the stored cut-off is max_threshold and the stored
        // threshold is cut_off_value; the base check then requires max_threshold <= cut_off_value.
        super(period, cut_off_value, max_threshold);
    }

    public boolean insert(Double value) {
        if (!bootstrap && mqDataSet.isEmpty() && (value > mdMaxThreshold)) {
            moLastInsertTime = System.currentTimeMillis();
            return false; // could have Thrown an exception..
        }
        else
            bootstrap = false;
        return forceInsert(value);
    }

    public boolean isOver() {
        return super.unwatch();
    }

    public boolean unwatch() {
        return super.isOver();
    }

    public double getDegradationfactor() {
        return(0.0 - super.getDegradationfactor());
    }

    public Observer.HealthState findCurrentHealthState() {
        if (mqDataSet.isEmpty()){
            return getLastHealthState();
        }

        // Example with max_threshold 20 and cut_off_value 50: averages above 50 are HEALTHY, 20 to
        // 50 TRENDING_UNHEALTHY, below 20 UNHEALTHY.
        double currentAvg = average();
        if(currentAvg <= mdMaxThreshold)
            if(currentAvg >= mdCutOffValue)
                return Observer.HealthState.TRENDING_UNHEALTHY;
            else
                return Observer.HealthState.UNHEALTHY;
        else
            return Observer.HealthState.HEALTHY;
    }
}
