/**
 * The items the player carries: a count for each item id.
 */
public class Inventory {
    public int[] counts = new int[64];

    public void addItem(int id, int count) {
        counts[id] += count;
    }
}
