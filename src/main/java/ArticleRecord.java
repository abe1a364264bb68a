public class ArticleRecord {
	int index;
	String ean;
	int count;
	int kindIndex;
	int sortOrder;
	int groupId;
	int flag;
	ArticleRecord(int index, String ean, int count, int kindIndex, int sortOrder, int groupId, int flag){
		this.index = index;
		this.ean = ean;
		this.count = count;
		this.kindIndex = kindIndex;
		this.sortOrder = sortOrder;
		this.groupId = groupId;
		this.flag = flag;
	}
}
