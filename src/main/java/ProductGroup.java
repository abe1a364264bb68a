/**
 * Holds one product group row. hasSameId matches only positive, equal idx values, so entries with
 * idx 0 or negative never match. isChanged reports a difference only between groups sharing an
 * idx. It compares name, thres, cat1, cat2, used, image, notinlist and monthflags, and ignores
 * justbought, flagged and sortnum.
 */
public class ProductGroup {
	int idx, thres, cat1, cat2, used, image, notinlist, monthflags, justbought, sortnum;
	String name;
	boolean flagged;
	
	ProductGroup (int idx, String name, int cat1, int cat2, int used, 
			int image, int thres, int notinlist, int monthflags, int justbought, boolean flagged, int sortnum)
	{
		this.idx = idx;
		this.name = name;
		this.thres = thres;
		this.cat1 = cat1;
		this.cat2 = cat2;	
		this.used = used;
		this.image = image;
		this.notinlist = notinlist;
		this.monthflags = monthflags;
		this.justbought = justbought;
		this.flagged = flagged;
		this.sortnum = sortnum;
	}
	
	
	
	boolean hasSameId(ProductGroup t){	
		return idx > 0 && idx == t.idx;
	}
	
	/* 
	 * idx must be the same, otherwise always false
	 */
	boolean isChanged(ProductGroup t){
		if(idx != t.idx)
			return false;
		
		if(	name.compareTo(t.name) == 0 &&
				thres == t.thres && cat1 == t.cat1 &&
				cat2 == t.cat2 && used == t.used &&
				image == t.image && notinlist == t.notinlist &&
				monthflags == t.monthflags)
			
			return false;
		else
			return true;
	}
}
