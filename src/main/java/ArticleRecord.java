/**
 * Groups an index, a notes string, a hidden mask, UI flags, two day counts and best-before flags;
 * the constructor copies each argument into its field unchanged.
 */
public class ArticleRecord {
	int index;
	String listNotes;
	int hiddenMask;
	int uiFlags;
	int prewarnDays;
	int expiryDays;
	int bestBeforeFlags;
	ArticleRecord(int index, String listNotes, int hiddenMask, int uiFlags, int prewarnDays, int expiryDays, int bestBeforeFlags){
		this.index = index;
		this.listNotes = listNotes;
		this.hiddenMask = hiddenMask;
		this.uiFlags = uiFlags;
		this.prewarnDays = prewarnDays;
		this.expiryDays = expiryDays;
		this.bestBeforeFlags = bestBeforeFlags;
	}
}
