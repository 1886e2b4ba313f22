package jp.obtarel.sakasho.api;

/**
 * Which message queues getMessageQueues lists: all, or those of one label.
 */
public class SakashoMessageCriteria {
    private Integer label;

    public void setLabel(Integer label) {
        this.label = label;
    }

    public Integer getLabel() {
        return label;
    }
}
