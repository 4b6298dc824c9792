/*
 * Tracks layer bits through five masks: needed, to request, pending, sent and available. applyMask
 * moves bits between them, and refreshRequest queues needed bits that are neither in flight nor
 * available.
 */
package app.map;

public final class TileMask
{
  private int neededMask = 0;
  private int requestMask = 0;
  private int pendingMask = 0;
  private int sentMask = 0;
  private int availableMask = 0;
  public boolean availableChanged = false;
  
  /**
   * Operations: 0 adds to needed; 1 adds to request; 2 moves request to pending; 3 moves pending
   * to sent; 4 moves sent to available and sets availableChanged; 5 clears the bits from all five
   * masks; 6 empties request, pending and sent. Any other code does nothing.
   */
  public final void applyMask(int operation, int bits)
  {
    switch (operation)
    {
    case 2: 
      this.pendingMask |= bits;
      this.requestMask &= (bits ^ 0xFFFFFFFF);
      break;
    case 1: 
      this.requestMask |= bits;
      break;
    case 0: 
      this.neededMask |= bits;
      break;
    case 3: 
      this.sentMask |= bits;
      this.pendingMask &= (bits ^ 0xFFFFFFFF);
      break;
    case 6: 
      this.requestMask = 0;
      this.pendingMask = 0;
      this.sentMask = 0;
      break;
    case 5: 
      this.neededMask &= (bits ^ 0xFFFFFFFF);
      this.requestMask &= (bits ^ 0xFFFFFFFF);
      this.pendingMask &= (bits ^ 0xFFFFFFFF);
      this.sentMask &= (bits ^ 0xFFFFFFFF);
      this.availableMask &= (bits ^ 0xFFFFFFFF);
      break;
    case 4: 
      this.availableMask |= bits;
      this.sentMask &= (bits ^ 0xFFFFFFFF);
      this.availableChanged = true;
    }
  }
  
  /**
   * Example: needed 7, available 1, pending 0 and sent 2 leave bit 4 to add to request.
   */
  public final void refreshRequest()
  {
    applyMask(1, neededMask & (availableMask ^ 0xFFFFFFFF) & (pendingMask ^ 0xFFFFFFFF) & (sentMask ^ 0xFFFFFFFF));
  }
  
  public final boolean hasBits(int bits)
  {
    return (neededMask & bits) > 0;
  }
  
  public final int getAvailableMask()
  {
    return availableMask;
  }
  
  public final int getRequestMask()
  {
    return requestMask;
  }
  
  public final int getPendingMask()
  {
    return pendingMask;
  }
  
  public final boolean isEmpty()
  {
    return (requestMask == 0) && (pendingMask == 0) && (sentMask == 0) && (availableMask == 0);
  }
  
  public final void resetSent()
  {
    sentMask = 0;
    refreshRequest();
  }
  
  public final boolean needsUpdate()
  {
    return neededMask != availableMask;
  }
  
  public final String toString()
  {
    return "Tile mask is:\tneeded: " + neededMask + "\tto request: " + requestMask + "\tpending: " + pendingMask + "\tsent: " + sentMask + "\tavailable: " + availableMask;
  }
}
