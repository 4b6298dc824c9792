/*
 * Singly linked list node holding a GroupContact value and a label.
 */
package unnamed;

final class Slot {
   public GroupContact value = null;
   public String label;
   Slot next = null;

   public Slot(CDeckController controller) {
   }
}
