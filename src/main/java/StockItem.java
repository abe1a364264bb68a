/*
 * Holds one product's stock data plus an optional highlight colour. isSameProduct matches only on
 * a shared positive productId, while differsFrom reports changes between two records of the same
 * product.
 */
import java.awt.Color;

public class StockItem {
	static final int KIND_IN = 1;
	static final int KIND_OUT = 2;
	int productId;
	int stock;
	String name;
	int threshold;
	int category;
	int subcategory;
	int used;
	int image;
	int listFlags;
	int monthFlags;
	int justBought;
	boolean flagged;
	int supplierId;
	int sortNum;
	int bestBeforeAverage;
	int productGroup;
	int milliEuro;
	Color highlight = null;
	StockItem(){
		// empty
	}
	StockItem(int productId, String name, int stock, int category, int subcategory, int used, int image, int threshold, int listFlags, int monthFlags, int justBought, boolean flagged, int sortNum, int supplierId, int bestBeforeAverage, int productGroup, int milliEuro){
		this.productId = productId;
		this.name = name;
		this.stock = stock;
		this.threshold = threshold;
		this.category = category;
		this.subcategory = subcategory;
		this.used = used;
		this.image = image;
		this.listFlags = listFlags;
		this.monthFlags = monthFlags;
		this.justBought = justBought;
		this.flagged = flagged;
		this.supplierId = supplierId;
		this.sortNum = sortNum;
		this.bestBeforeAverage = bestBeforeAverage;
		this.productGroup = productGroup;
		this.milliEuro = milliEuro;
	}
	/**
	 * Ids of 0 or below never match, even when they are equal.
	 */
	boolean isSameProduct(StockItem comparing){
		if (productId > 0 && productId == comparing.productId)
			return true;
		return false;
	}

	/**
	 * Different ids return false, not true, so this detects changes only for the same product;
	 * name must not be null.
	 */
	boolean differsFrom(StockItem comparing){
		if (productId != comparing.productId)
			return false;
		// justBought, flagged, supplierId, sortNum, productGroup and highlight are ignored; stock
		// 3 against 4 with all else equal returns true.
		if (name.compareTo(comparing.name) == 0 &&
				stock == comparing.stock &&
				threshold == comparing.threshold &&
				category == comparing.category &&
				subcategory == comparing.subcategory &&
				used == comparing.used &&
				image == comparing.image &&
				listFlags == comparing.listFlags &&
				monthFlags == comparing.monthFlags &&
				bestBeforeAverage == comparing.bestBeforeAverage &&
				milliEuro == comparing.milliEuro)
				return false;
		
		return true;
	}
}
