/**
 * Holds one row from an ean query: idx, ean, kkidx, a flag and sortnum.
 */
public class EanEntry {
	int idx, kkidx, sortnum;
	String ean;
	boolean flagged;
	
	EanEntry (int idx, String ean, int kkidx, boolean flagged, int sortnum) {
		this.idx = idx;
		this.ean = ean;
		this.kkidx = kkidx;
		this.flagged = flagged;
		this.sortnum = sortnum;
	}
}
