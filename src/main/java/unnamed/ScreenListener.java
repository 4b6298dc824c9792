package unnamed;

/**
 * A screen that follows the guidance state: its timer ticks come in through accepts(id)
 * (ItemFilter), as the Scheduler calls them.
 */
public interface ScreenListener extends ItemFilter {
}
