/*
 * Keeps the last period values in a queue with a running sum and judges their average against a
 * cut-off and a max threshold. insert filters a value and hands it to forceInsert. forceInsert
 * resets all state after 30 minutes without inserts, tracks min and max, saves the previous
 * average and evicts the oldest value once the window is full. The threshold checks and the health
 * classification read only the current average and window size. updateHealth separately paces
 * health reports to one per ten minutes.
 */
package com.vmware.observability.observer.knowledge;

import com.vmware.observability.observer.Observer;

import java.util.LinkedList;

//Base class for sliding-window threshold knowledge; subclasses can implement other policies
public class Knowledge {

    public Knowledge(
        Integer period,
        double max_threshold,
        double cut_off_value) throws Exception {
        // Equal limits are accepted; a period below 1 or a cut-off above the threshold is not.
        if (period.intValue() < 1)
            throw new Exception("Too small a window to build knowledge");
        if (cut_off_value > max_threshold)
            throw new Exception("Invalid knowledge object state sought");

        miPeriod = period;

        mdCutOffValue = cut_off_value;
        mdMaxThreshold = max_threshold;

        mdMaxLimit = 0.0;
        mdMax = -Double.MAX_VALUE;
        mdMin = Double.MAX_VALUE;
        mdSum = 0.0;
        mdLastAvg = 0.0;
        moLastInsertTime = System.currentTimeMillis();
        // The first true from updateHealth comes ten minutes after construction, not on the first
        // call.
        moNextUpdateTime = moLastInsertTime + (10 * 60 * 1000);

        mqDataSet = new LinkedList<Double>();
    }

    public void setMaxLimit(Double max_limit) {
        mdMaxLimit = max_limit;
    }

    public Double getMaxLimit() {
        return (mdMaxLimit);
    }

    public Double getMaxThreshold(){
        return (mdMaxThreshold);
    }

    /**
     * The constructor's cut-off <= threshold rule is not rechecked here, so callers keep it
     * themselves.
     */
    public void setMaxThreshold(Double max_threshold) {
        mdMaxThreshold = max_threshold;
    }

    public void setCutOffValue(Double cut_off_value) {
        mdCutOffValue = cut_off_value;
    }

    public Double getCutOff() {
        return (mdCutOffValue);
    }

    /**
     * Except on the very first call, a value below the cut-off is refused while the window is
     * empty, as after resetData; the refused attempt still refreshes the last insert time.
     */
    public boolean insert(Double value) {
        if (!bootstrap && mqDataSet.isEmpty() && (value < mdCutOffValue)) {
            moLastInsertTime = System.currentTimeMillis();
            return false; // could have Thrown an exception..
        }
        else
            bootstrap = false;
        return forceInsert(value);
    }

    public boolean forceInsert(double value) {
        Long now = System.currentTimeMillis();
        //Reset stats if no data was inserted for a while
        if (now - moLastInsertTime > 1800000) //30 min
            resetData();

        // Min and max cover every value since the last reset, not just the values in the window.
        if (value > mdMax)
            mdMax = value;
        if (value < mdMin)
            mdMin = value;
        // Taken before the new value goes in, so accelerating and decelerating compare against the
        // average before this insert.
        mdLastAvg = average();
        // Example with period 3: window 1,2,3 with sum 6; inserting 4 evicts 1, leaving sum 9 and
        // average 3.
        if (mqDataSet.size() >= miPeriod)
            mdSum = mdSum - mqDataSet.removeFirst();
        mdSum = mdSum + value;
        mqDataSet.addLast(value);
        moLastInsertTime = now;
        return true;
    }

    public Double average() {
        // The zero-sum guard also covers an empty window, returning 0 instead of dividing by a
        // size of zero.
        return (mdSum == 0 ? 0 : mdSum / mqDataSet.size());
    }

    public Double sum() {
        return (mdSum);
    }

    public Double max() {
        return mdMax;
    }

    public Double min() {
        return mdMin;
    }

    public boolean accelerating() {
        return(average() >= mdLastAvg);
    }

    public boolean decelerating() {
        return(average() <= mdLastAvg);
    }

    //True when the window is full and the average is at or above the max threshold
    public boolean isOver() {
        return ((miPeriod == mqDataSet.size()) && (average() >= mdMaxThreshold));
    }

    //Find out how much is the degradation factor of the entity -- percentage above the threshold
    public double getDegradationfactor() {
        if (average() > 0) {
            // Example: average 12 against threshold 10 gives 20.
            return((average() - mdMaxThreshold)/mdMaxThreshold * 100);
        }

        return (0.0);
    }

    //True when the window is full and the average is at or below the cut-off value
    public boolean unwatch() {
        return ((miPeriod == mqDataSet.size()) && (average() <= mdCutOffValue));
    }

    //Returns true at most once every 10 minutes, when a health update is due
    public boolean updateHealth () {
        long now = System.currentTimeMillis();
        // The next due time counts from this call, not from the previous due time, so late polls
        // shift the schedule.
        if (moNextUpdateTime <= now){
            moNextUpdateTime = now + (10 * 60 * 1000);
            return true;
        }

        return false;
    }

    //Get the time that data was last inserted
    public long getLastInsertTime(){
        return(moLastInsertTime);
    }

    public Observer.HealthState getLastHealthState(){
        return(moLastHealthState);
    }

    public void setLastHealthState(Observer.HealthState healthState){
        moLastHealthState = healthState;
    }

    /**
     * An empty window is not special-cased here. Example with cut-off 50 and threshold 80: average
     * 60 gives TRENDING_UNHEALTHY, 90 gives UNHEALTHY, 40 gives HEALTHY.
     */
    public Observer.HealthState findCurrentHealthState(){
        double currentAvg = average();
        if(currentAvg >= mdCutOffValue)
            if(currentAvg <= mdMaxThreshold)
                return Observer.HealthState.TRENDING_UNHEALTHY;
            else
                return Observer.HealthState.UNHEALTHY;
        else
            return Observer.HealthState.HEALTHY;
    }

    /**
     * bootstrap is left false, so after this the next insert goes through the empty-window gate.
     */
    public void resetData(){
        mdMax = -Double.MAX_VALUE;
        mdMin = Double.MAX_VALUE;
        mdSum = 0.0;
        mdLastAvg = 0.0;

        moLastInsertTime = System.currentTimeMillis();
        moNextUpdateTime = moLastInsertTime + (10 * 60 * 1000);
        moLastHealthState = Observer.HealthState.UNHEALTHY;

        mqDataSet.clear();
    }

    /**
     * isOver and unwatch return true only when the window holds exactly this many values.
     */
    private Integer miPeriod;
    protected Double mdCutOffValue;

    private Double mdMax;
    private Double mdMin;
    private Double mdSum;
    private Double mdLastAvg;

    private Double mdMaxLimit;
    protected Double mdMaxThreshold;

    private Observer.HealthState moLastHealthState = Observer.HealthState.UNHEALTHY;
    /**
     * Oldest value first; forceInsert removes from the front and appends at the back.
     */
    protected LinkedList<Double> mqDataSet;
    protected boolean bootstrap = true;
    protected Long moLastInsertTime;
    private long moNextUpdateTime;
}
