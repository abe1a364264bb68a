import java.awt.Color;

public class StockItem {
	static final int KIND_IN = 1;
	static final int KIND_OUT = 2;
	int productId;
	int categoryId;
	String name;
	int unitSize;
	int warnLevel;
	int shelfLife;
	int locationId;
	int packSize;
	int bestBeforeDays;
	int taxClass;
	int priceCents;
	boolean tracked;
	int supplierId;
	int quantity;
	int days;
	int cost;
	int pieces;
	Color highlight = null;
	StockItem(){
		// empty
	}
	StockItem(int productId, String name, int categoryId, int warnLevel, int shelfLife, int locationId, int packSize, int unitSize, int bestBeforeDays, int taxClass, int priceCents, boolean tracked, int quantity, int supplierId, int days, int cost, int pieces){
		this.productId = productId;
		this.name = name;
		this.categoryId = categoryId;
		this.unitSize = unitSize;
		this.warnLevel = warnLevel;
		this.shelfLife = shelfLife;
		this.locationId = locationId;
		this.packSize = packSize;
		this.bestBeforeDays = bestBeforeDays;
		this.taxClass = taxClass;
		this.priceCents = priceCents;
		this.tracked = tracked;
		this.supplierId = supplierId;
		this.quantity = quantity;
		this.days = days;
		this.cost = cost;
		this.pieces = pieces;
	}
	boolean isSameProduct(StockItem comparing){
		if (productId > 0 && productId == comparing.productId)
			return true;
		return false;
	}

	boolean differsFrom(StockItem comparing){
		if (productId != comparing.productId)
			return false;
		if (name.compareTo(comparing.name) == 0 &&
				categoryId == comparing.categoryId &&
				unitSize == comparing.unitSize &&
				warnLevel == comparing.warnLevel &&
				shelfLife == comparing.shelfLife &&
				locationId == comparing.locationId &&
				packSize == comparing.packSize &&
				bestBeforeDays == comparing.bestBeforeDays &&
				taxClass == comparing.taxClass &&
				days == comparing.days &&
				pieces == comparing.pieces)
				return false;
		
		return true;
	}
}
