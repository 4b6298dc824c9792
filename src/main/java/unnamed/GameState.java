/*
 * Holds the game's shared static state: three pools of RouteNode (main, small and big) and the
 * scalar and array fields for play. Each pool has a count that stores the index of its last used
 * slot. All loops over a pool run up to that count inclusive, so -1 means empty and the loops can
 * run safely over a null array. findEntry reads the small and big pools, clearSecondary empties
 * them, and resetAll unlinks all three pools and puts the play fields back to their starting
 * values.
 */
package unnamed;

public final class GameState {
   /**
    * A pool's count only points into its own array, so a pool must be allocated before its count
    * rises above -1.
    */
   static RouteNode[] mainPool;
   static int mainCount;
   static RouteNode[] smallPool;
   static int smallCount;
   static RouteNode[] bigPool;
   static int bigCount;
   static Buffer loader;
   static SortedIntIndex session;
   static int[] indexMap;
   static int[] tempBuffer;
   static int mode;
   static int stage;
   static int flags;
   static int[] timers;
   static SavedState queue;
   static SavedState pending;
   static int[] counters;
   static int phase;
   static int retries;
   static int tick;
   public static boolean busy;
   public static boolean paused;
   public static boolean loaded;
   public static int index;
   public static int selectedId;
   public static int lastId;
   public static int focusId;
   public static int depth;
   public static boolean muted;
   public static boolean active;
   public static boolean dirty;
   public static int level;
   public static int current;
   public static int[] scores;
   public static int lives;
   public static int bonus;
   public static long startTime;
   public static boolean won;
   public static boolean over;
   public static int hits;
   /** Map matching (TrackPursuit): cached crossing point, stability of the followed branch,
    *  off-track state and the squared radius of the nearby search. */
   static int[] resultBuffer;
   static int stability;
   static boolean offTrack;
   static int nearRadiusSq;
   public static int misses;

   static {
      mainPool = null;
      mainCount = -1;
      smallPool = null;
      smallCount = -1;
      bigPool = null;
      bigCount = -1;
      indexMap = null;
      tempBuffer = null;
      mode = 0;
      stage = 0;
      flags = 0;
      timers = new int[2];
      queue = new SavedState();
      pending = new SavedState();
      counters = new int[2];
      phase = 0;
      retries = 0;
      tick = 0;
      busy = false;
      paused = false;
      loaded = false;
      depth = 0;
      muted = false;
      active = false;
      dirty = false;
      level = 0;
      current = -1;
      scores = new int[2];
      lives = 0;
      bonus = 0;
      startTime = 0L;
      won = false;
      over = false;
      hits = 0;
      misses = 0;
      selectedId = -1;
      lastId = -1;
      focusId = -1;
   }

   /**
    * Makes new arrays of 150, 20 and 100 slots and leaves the counts unchanged, so any slots that
    * the old arrays held are dropped.
    */
   public static void allocatePools() {
      mainPool = new RouteNode[150];
      smallPool = new RouteNode[20];
      bigPool = new RouteNode[100];
   }

   /**
    * Scans the big pool and then the small pool for the first node whose path.lane equals id,
    * skipping null slots. It returns null when neither pool matches, and it never searches the
    * main pool; a lane found in both pools returns the big pool's node.
    */
   public static RouteNode findEntry(int id) {
      int idx;
      for(idx = 0; idx <= bigCount && (bigPool[idx] == null || bigPool[idx].path.lane != id); ++idx) {
         ;
      }

      if (idx <= bigCount) {
         return bigPool[idx];
      } else {
         for(idx = 0; idx <= smallCount && (smallPool[idx] == null || smallPool[idx].path.lane != id); ++idx) {
            ;
         }

         return idx <= smallCount ? smallPool[idx] : null;
      }
   }

   /**
    * Sets refCount to zero and recycles each node up to the count, then marks the pool empty.
    * Slots are not nulled, and a null slot below the count would throw.
    */
   public static void clearSecondary() {
      for(int idx = 0; idx <= smallCount; ++idx) {
         smallPool[idx].refCount = 0;
         smallPool[idx].recycle();
      }

      smallCount = -1;

      for(int idx = 0; idx <= bigCount; ++idx) {
         bigPool[idx].refCount = 0;
         bigPool[idx].recycle();
      }

      bigCount = -1;
   }

   /**
    * Calls clearLinks on every node in all three pools and nulls each slot. It leaves the main
    * pool null, gives the small and big pools new arrays of 20 and 100, then resets the play
    * fields. paused, index, selectedId, lastId, focusId, misses, queue and pending keep their
    * values.
    */
   public static void resetAll() {
      int idx;
      for(idx = 0; idx <= mainCount; ++idx) {
         mainPool[idx].clearLinks();
         mainPool[idx] = null;
      }

      mainPool = null;
      mainCount = -1;

      for(idx = 0; idx <= smallCount; ++idx) {
         smallPool[idx].clearLinks();
         smallPool[idx] = null;
      }

      // The small pool's old nodes are unlinked before it gets a new array.
      mainPool = null;
      smallPool = new RouteNode[20];
      smallCount = -1;

      for(idx = 0; idx <= bigCount; ++idx) {
         bigPool[idx].clearLinks();
         bigPool[idx] = null;
      }

      bigPool = null;
      bigPool = new RouteNode[100];
      bigCount = -1;
      // After this, allocatePools must run before anything is stored in the main pool.
      indexMap = null;
      tempBuffer = null;
      mode = 0;
      stage = 0;
      flags = 0;
      timers = new int[2];
      counters = new int[2];
      phase = 0;
      retries = 0;
      tick = 0;
      busy = false;
      loaded = false;
      depth = 0;
      muted = false;
      active = false;
      dirty = false;
      level = 0;
      current = -1;
      scores = new int[2];
      lives = 0;
      bonus = 0;
      startTime = 0L;
      won = false;
      over = false;
      hits = 0;
   }
}
