package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an in-app billing inventory, which is a collection of "items" that the user owns.
 * Items can be products (sku's) or subscriptions.
 */
public final class Inventory {

	/**
	 * Product(sku) to SkuDetails.
	 */
	Map<String,SkuDetails> skuDetailsMap = new HashMap<String,SkuDetails>();

	/**
	 * Product(sku) to Purchase.
	 */
	public Map<String,Purchase> purchaseMap = new HashMap<String,Purchase>();
	
	/**
	 * Returns purchase information for a given product, or null if there is no purchase. 
	 * @param sku in-app-item id of the product
	 * @return custom Purchase class
	 */
	public final Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	/**
	 * Collects the skus of owned purchases whose itemType equals the argument. Order follows
	 * HashMap iteration, so it is unspecified. If nothing matches, the result is an empty list,
	 * never null.
	 */
	final List<String> getSkusByType(String itemType) {
		List<String> result = new ArrayList<String>();
		
		for (Purchase p: purchaseMap.values()) {
			if (p.itemType.equals(itemType)) {
				result.add(p.sku);
			}
		}
		return result;
	}

}
