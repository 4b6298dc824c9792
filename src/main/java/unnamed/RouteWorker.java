/*
 * Runs a background loop that repeatedly asks a PathSearcher for the next part of a route and
 * turns each result into a ParseState summary (title, segment index, row and page counts, step
 * number) for display. Progress is reported to the listener through bits in flags. attach must be
 * called before start, and setListener before the thread runs, because run uses the buffers,
 * scratch lookups and listener that they set. currentRoute and nextRoute are double-buffered: each
 * successful search fills nextRoute from currentRoute, and then the two swap. stop and the end of
 * run share stopped and running under the object's lock to decide which of them resets the state.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class RouteWorker extends ScreenContext implements Runnable {
   /**
    * Static, so shared by every instance; it counts consecutive failed searches and is reset when
    * run starts and after each search that does not fail.
    */
   private static int retryCount;
   /**
    * Read by the listener. Bit 1 is set on start and while stopped, 2 when a placeholder summary
    * is posted, 4 for a new step, and 8 ends the loop; the whole value becomes 16 when search
    * retries run out.
    */
   public int flags;
   public ParseState stepInfo;
   /**
    * While false, each loop pass posts a placeholder summary instead of searching; start sets it
    * back to false.
    */
   public boolean useCache;
   public Cursor context;
   /**
    * Set when a finishing step arrives; while it stays true, start launches no new thread.
    */
   public boolean complete;
   private RouteInfo gameState;
   /**
    * Volatile because stop writes it from another thread while the worker loop reads it.
    */
   private volatile boolean stopped;
   private Hashtable imageCache;
   private RoutePlan currentRoute;
   private RoutePlan nextRoute;
   private SlotState tileScratch;
   private SearchResult scratchA;
   private Snapshot requestBuf;
   /**
    * targetId and targetType become the score and segmentOffset of the next request and are
    * recomputed from the end of the current route after each search.
    */
   private int targetId;
   private Widget listener;
   private PathSearcher pathSearcher;
   private int stepCount;
   private int targetType;
   private boolean running;
   /**
    * Poll interval seen at the last start; -1 guarantees the first start counts as a change and
    * resets state.
    */
   private int lastTick;

   public RouteWorker(int id, ActionTarget target) {
      super(404, target);
      this.currentRoute = null;
      this.nextRoute = null;
      this.stepInfo = null;
      this.gameState = null;
      this.tileScratch = null;
      this.scratchA = null;
      this.requestBuf = null;
      this.listener = null;
      this.pathSearcher = null;
      this.flags = 0;
      this.targetId = 0;
      this.targetType = 1;
      this.stepCount = 0;
      this.complete = false;
      this.useCache = false;
      this.stopped = false;
      this.running = false;
      this.lastTick = -1;
      this.gameState = target.gameState;
   }

   public final void attach(Cursor cursor) {
      this.context = cursor;
      this.currentRoute = new RoutePlan();
      this.nextRoute = new RoutePlan();
      this.requestBuf = new Snapshot();
      this.stepInfo = new ParseState();
      this.scratchA = new SearchResult();
      this.tileScratch = new SlotState();
      this.imageCache = new Hashtable(8);
      this.resetState();
   }

   public final void setListener(Widget widget) {
      this.listener = widget;
   }

   private void resetState() {
      this.clearRoute(this.currentRoute);
      this.clearRoute(this.nextRoute);
      this.requestBuf.reset();
      this.scratchA.init();
      this.tileScratch.init();
      this.stepInfo.reset();
   }

   /**
    * Clearing either buffer also clears the shared gameState dirty flag and version.
    */
   private void clearRoute(RoutePlan route) {
      route.clear();

      for(int i = 0; i < route.steps.length; ++i) {
         route.steps[i].reset();
      }

      this.gameState.dirty = false;
      this.gameState.version = 0;
   }

   public final void start() {
      if(!this.running) {
         if(this.pathSearcher == null) {
            this.pathSearcher = this.context.owner.session.pathSearcher;
         }

         // A changed poll interval or an earlier retry exhaustion (flags 16) discards the old
         // route and completion before restarting.
         if(this.lastTick != StoredSettings.pollInterval || this.flags == 16) {
            this.flags = 0;
            this.stopped = true;
            this.complete = false;
            this.resetState();
         }

         this.flags = 0;
         if(!this.complete) {
            this.running = true;
            this.flags |= 1;
            // The first target is the request score in modes 1 and 4 and the map store count
            // otherwise; targetType starts at 1 either way.
            if(this.gameState.mode != 1 && this.gameState.mode != 4) {
               this.targetId = this.gameState.mapStore.getCount();
               this.targetType = 1;
            } else {
               this.targetId = this.gameState.request.score;
               this.targetType = 1;
            }

            this.stepCount = 0;
            this.useCache = false;
            this.stopped = false;
            // running blocks a second thread while one is active; it is cleared only at the end of
            // run.
            Thread thread = new Thread(this);
            thread.setPriority(5);
            thread.start();
         }
      }

      // Recorded even when no thread is started.
      this.lastTick = StoredSettings.pollInterval;
   }

   public final void run() {
      retryCount = 0;

      do {
         try {
            if(!this.stopped) {
               if(!this.useCache) {
                  // Placeholder summary: title string 138, index and selected -1, counts 0, and
                  // flag 2 for the listener.
                  this.stepInfo.reset();
                  this.stepInfo.title = Strings.get(138);
                  this.stepInfo.index = -1;
                  this.stepInfo.rowCount = 0;
                  this.stepInfo.pageCount = 0;
                  this.stepInfo.selected = -1;
                  this.flags |= 2;
               } else {
                  this.requestBuf.reset();
                  this.requestBuf.type = 1;
                  this.requestBuf.score = this.targetId;
                  this.requestBuf.segmentOffset = this.targetType;
                  this.clearRoute(this.nextRoute);
                  // Searches onward from currentRoute and writes the result into the freshly
                  // cleared nextRoute.
                  int result = this.pathSearcher.search(this.requestBuf, this.currentRoute, this.nextRoute, true, false, 41);
                  this.flags = 0;
                  // Results -1, -2 and -3 are retried every 500 ms; after 120 tries (about a
                  // minute) flags becomes 16 and the loop ends. continue jumps to the loop
                  // condition, so a stop during the wait still ends the loop.
                  if(result == -1 || result == -2 || result == -3) {
                     try {
                        Thread.sleep(500L);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }

                     if(++retryCount < 120) {
                        continue;
                     }

                     this.flags = 16;
                     break;
                  }

                  retryCount = 0;
                  if(result == 1 && this.nextRoute != null) {
                     this.stepInfo.reset();
                     RoutePlan next = this.nextRoute;

                     int i;
                     Step step;
                     // If several steps are of kind 1, the last one supplies the title.
                     for(i = 0; i < next.stepCount; ++i) {
                        if((step = next.steps[i]).kind == 1) {
                           this.stepInfo.title = step.title;
                        }
                     }

                     this.stepInfo.active = false;
                     int segment = -1;

                     // The first step of kind 8 supplies the segment index; the index stays -1 if
                     // there is none.
                     for(i = 0; i < next.stepCount; ++i) {
                        if(next.steps[i].kind == 8) {
                           segment = next.steps[i].pointX;
                           break;
                        }
                     }

                     this.stepInfo.index = segment;
                     RoutePlan previous = this.currentRoute;
                     int travelled = 0;
                     int rowCount;
                     // With a previous route, rowCount is the distance covered since then (e.g.
                     // 1200 - 950 = 250). On the first result it is the offset difference between
                     // the first and last point lookups, or the length of a single point.
                     if(previous.distance > 0) {
                        rowCount = previous.distance - next.distance;
                     } else {
                        if(next.pointCount > 1) {
                           SearchResult first = new SearchResult();
                           int firstResult = this.gameState.mapStore.lookup(next.points[0], first);
                           SearchResult last = new SearchResult();
                           int lastResult = this.gameState.mapStore.lookup(next.points[next.pointCount - 1], last);
                           if(firstResult == 1 && lastResult == 1) {
                              travelled = first.offset - last.offset;
                           }
                        } else {
                           travelled = Geometry.length(next.points[0]);
                        }

                        rowCount = travelled;
                     }

                     this.stepInfo.rowCount = rowCount;
                     int pageCount = 0;
                     // pageCount is the last point's lookup offset (0 if that lookup fails), or
                     // the route distance for a single-point route.
                     if(next.pointCount > 1) {
                        SearchResult end = new SearchResult();
                        int endResult;
                        if((endResult = this.gameState.mapStore.lookup(next.points[next.pointCount - 1], end)) == 1) {
                           pageCount = end.offset;
                        }
                     } else {
                        pageCount = next.distance;
                     }

                     this.stepInfo.pageCount = pageCount;
                     // Steps are numbered from 0 in order of arrival, and the counter is reset on
                     // each start.
                     this.stepInfo.selected = (short)(this.stepCount++);
                     boolean finished = false;

                     for(int j = 0; j < next.stepCount; ++j) {
                        if(next.steps[j].kind == 32) {
                           finished = true;
                           break;
                        }
                     }

                     // A step of kind 32 ends the route: 12 sets both the new-step bit 4 and the
                     // end bit 8, so the loop exits after notifying.
                     if(finished) {
                        this.flags |= 12;
                        this.complete = true;
                     } else {
                        this.flags |= 4;
                     }

                     // The swap turns the old current buffer into scratch space for the next
                     // search.
                     RoutePlan swap = this.currentRoute;
                     this.currentRoute = this.nextRoute;
                     this.nextRoute = swap;
                  }

                  // An empty route notifies the listener directly, because break skips the
                  // notification at the end of the loop body.
                  if(this.currentRoute.pointCount < 1) {
                     this.flags = 8;
                     this.listener.handleEnd();
                     break;
                  }

                  // Both lookups use the route's last point. A targetIndex within that point's
                  // geometry length aims the next request at that index and the lane; otherwise it
                  // falls back to type 1 and the mode field.
                  int primaryResult = this.gameState.mapStore.lookup(this.currentRoute.points[this.currentRoute.pointCount - 1], this.scratchA);
                  int tileResult = this.gameState.mapStore.lookup(this.currentRoute.points[this.currentRoute.pointCount - 1], this.tileScratch);
                  int targetIndex = this.currentRoute.targetIndex;
                  if(primaryResult == 1 && tileResult == 1) {
                     if(targetIndex != -1 && targetIndex < Geometry.length(this.tileScratch)) {
                        this.targetType = targetIndex;
                        this.targetId = this.scratchA.lane;
                     } else {
                        this.targetType = 1;
                        this.targetId = this.scratchA.mode;
                     }
                  } else {
                     this.targetType = 1;
                     this.targetId = this.scratchA.mode;
                  }
               }
            } else {
               this.flags |= 1;
            }
         } catch (Exception e) {
            continue;
         }

         // The listener is notified whenever any flag bit is set after a pass.
         if(this.flags != 0) {
            this.listener.handleEnd();
         }
      } while((this.flags & 8) == 0 && !this.stopped);

      // A stop that arrives while the thread runs skips the reset in stop, so the reset is done
      // here under the same lock.
      synchronized(this) {
         if(this.stopped) {
            this.resetState();
         }

         this.running = false;
      }
   }

   public final Image loadImage(ParseState info) {
      // Active summaries load their image through the owner by index; others use a maneuver icon
      // cached in imageCache.
      return info.active?super.owner.getImages().load(info.index, true):NavController.getManeuverIcon(info.index, this.imageCache, true);
   }

   public final void stop() {
      synchronized(this) {
         this.flags = 0;
         this.stopped = true;
         this.complete = false;
         if(!this.running) {
            this.resetState();
         }
      }
   }
}
