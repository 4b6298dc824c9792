/*
 * Adds to SortedIntIndex five unallocated int arrays, five 30-slot int buffers and a count field.
 */
package unnamed;

public final class RouteBuffer extends SortedIntIndex {


  int[] indexes, offsets, counts, lengths, weights;

  int[] buffer1 = new int[30];

  int size2;

  int[] buffer2 = new int[30];

  int[] buffer3 = new int[30];

  int[] buffer4 = new int[30];

  int[] buffer5 = new int[30];

  public RouteBuffer() {}

}
