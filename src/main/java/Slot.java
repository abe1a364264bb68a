public class Slot
{
  int slot;
  int count;
  int size;
  int limit;
  int priority;
  boolean enabled;

  Slot(int slot, int count, int size, int limit, boolean enabled, int priority)
  {
    this.slot = slot;
    this.count = count;
    this.size = size;
    this.limit = limit;
    this.enabled = enabled;
    this.priority = priority;
  }
}
