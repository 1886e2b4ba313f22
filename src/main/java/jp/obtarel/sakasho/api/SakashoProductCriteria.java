package jp.obtarel.sakasho.api;

/**
 * Which products getProducts lists: the currency, an optional label, the product type and, for
 * type 3, the master group name.
 */
public class SakashoProductCriteria {
    private final int currencyId;
    private Integer label;
    private int productType;
    private String masterGroupName;

    public SakashoProductCriteria(int currencyId) {
        this.currencyId = currencyId;
    }

    public void setLabel(Integer label) {
        this.label = label;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setMasterGroupName(String masterGroupName) {
        this.masterGroupName = masterGroupName;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public Integer getLabel() {
        return label;
    }

    public int getProductType() {
        return productType;
    }

    public String getMasterGroupName() {
        return masterGroupName;
    }
}
