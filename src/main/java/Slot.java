/**
 * Plain data holder for one slot: index, best-before value, product id, warning value, sort number
 * and a flag.
 */
public class Slot
{
  int idx;
  int bestBefore;
  int productId;
  int warn;
  int sortnum;
  boolean flagged;

  Slot(int idx, int bestBefore, int productId, int warn, boolean flagged, int sortnum)
  {
    this.idx = idx;
    this.bestBefore = bestBefore;
    this.productId = productId;
    this.warn = warn;
    this.flagged = flagged;
    this.sortnum = sortnum;
  }
}
