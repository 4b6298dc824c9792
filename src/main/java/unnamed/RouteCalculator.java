/*
 * Drives route requests for a RouteInfo session. calculate and recalculate validate the endpoints,
 * then send at once, defer behind a progress dialog until accepts or onTimerTick settles the
 * request, or reject it. sendRequest builds a Request from StoredSettings and the navigator's
 * preferences, keeps it in phase and sends it with this object as listener. The replies come back
 * through onBytesReceived, onStringReceived and onRequestDone. While busy is set, route data fills
 * the alternative buffer instead of the main one, and applyAlternative later copies it over. The
 * session mode is 1 while a request is pending, 2 once a route is loaded and 0 after a reset, and
 * previousLength holds the value to restore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class RouteCalculator extends ScreenContext implements ResponseListener, ProgressOwner, ItemFilter {
   private boolean initialized = false;
   /**
    * Percentage cut from the route's last index when rangeLimit is derived. It comes from the
    * RR_EDGE_INDEX_PRECENTAGE property and is 10 when the property is absent; a non-numeric value
    * makes the constructor throw NumberFormatException.
    */
   private final int edgeIndexPercentage;
   /**
    * Session mode saved just before it is forced to 1, and restored when a request is rejected,
    * answered with an error, or abandoned by the deferred retry's timer tick.
    */
   public byte previousLength;
   /**
    * Set by onTimerTick in stage 1; this class only ever sets it.
    */
   public boolean timedOut = false;
   public int startValue;
   public int endValue;
   /**
    * Both this and threshold stay -1 until updateLimits first runs, and each request built by
    * sendRequest copies them.
    */
   private int limit;
   private int threshold;
   /**
    * The request in flight. It becomes null when cancelled, when onRequestDone finishes with it,
    * or when removePendingRequest drops it.
    */
   private Request phase;
   /** The last route request built (phase keeps it only until it is answered or cancelled). */
   public Request routeRecord = new Request();
   /**
    * Status byte of the latest binary reply; onRequestDone skips finishing the route when it is 17
    * or 33.
    */
   private byte lastStatus;
   /**
    * Timer scheduled by scheduleRetry; stage decides what its tick does.
    */
   private ScreenTimer timer;
   /**
    * Deferred action that accepts performs: 0 a new route to the session's pending endpoints, 1 a
    * recalculation of type 2, 2 a recalculation of type 1.
    */
   private byte pendingAction;
   private boolean pendingExtended;
   /**
    * 0 while a deferred retry waits for confirmation, 1 once startRequest has sent a request.
    */
   byte stage;
   /**
    * Set when a request is cancelled or timed out so that onRequestDone drops it without finishing
    * the route; each sendRequest clears it.
    */
   public boolean stopped;
   /**
    * When set, route replies fill alternativeRoute instead of mainRoute, options replies are
    * ignored, and startRequest only records the endpoints without sending.
    */
   public boolean busy;
   /**
    * Largest deviation isOutOfRange tolerates; 0 disables the check, as requestAt sets it.
    */
   private int rangeLimit;
   /**
    * Set alongside busy by requestAt and restartRequest, and cleared with it by resetRoute and by
    * recalculate without keep; applyAlternative clears busy but leaves this flag.
    */
   public boolean retryFlag;
   /**
    * Route session passed to init; it holds both route buffers, the mode and the endpoints.
    */
   RouteInfo ignoreFlag;
   RouteNavigator forceFlag;
   /**
    * Created lazily by ensureCursor, which is why several methods check it for null first.
    */
   public Cursor sender;
   public MapController waiting;
   public boolean pendingUpdate = false;
   public boolean pendingReset = false;
   public int viewMode = 0;
   /** Set by the navigator when the host could not take a route request. */
   public boolean requestFailed;
   /**
    * Set together with requestFailed by onRequestFailed; this class never clears either flag.
    */
   public boolean needsRetry;
   /**
    * Field initializers run after super(400, target), so this reads owner as the ScreenContext
    * constructor left it.
    */
   private final ActionTarget myHandler = super.owner;

   public RouteCalculator(int id, ActionTarget target) {
      super(400, target);
      String value = this.myHandler.getProperty("RR_EDGE_INDEX_PRECENTAGE");
      this.edgeIndexPercentage = value != null ? Integer.parseInt(value) : 10;
      // -1 marks the limits as unset, so the first updateLimits call initialises them.
      this.limit = -1;
      this.threshold = -1;
   }

   /**
    * Must run before any method that uses the session, navigator or timer, since those are
    * dereferenced without null checks.
    */
   public final void init(RouteNavigator navigator, RouteInfo info) {
      this.forceFlag = navigator;
      this.ignoreFlag = info;
      this.timer = new ScreenTimer(1);
   }

   public final RouteInfo getSession() {
      return this.ignoreFlag;
   }

   /**
    * Creates and starts the cursor only on the first call, but refreshes its slots and re-reads
    * the map controller from the navigator on every call.
    */
   public final void ensureCursor() {
      if(this.sender == null) {
         this.sender = new Cursor(402, this.myHandler);
         this.sender.start(this);
      }

      this.sender.updateSlots();
      this.waiting = this.forceFlag.getMapController();
   }

   /**
    * The mode is set to 1 while a request is pending and previousLength keeps the old value so a
    * rejection or error can restore it.
    */
   public final void calculate(DataItem origin, DataItem destination, boolean extended) {
      RouteInfo info;
      (info = this.ignoreFlag).mainRoute.setTimeout(StoredSettings.requestTimeout - 15000, true);
      if(info.alternativeRoute == null) {
         info.alternativeRoute = new Buffer();
      }

      if(info.alternativeRoute != null) {
         info.alternativeRoute.setTimeout(15000, true);
      }

      this.previousLength = this.ignoreFlag.mode;
      this.ignoreFlag.mode = 1;
      this.myHandler.setBusy(false);
      byte result;
      if((result = this.validate(origin, destination)) == 0) {
         this.send(origin, destination, extended);
      } else if(result == -1) {
         this.ignoreFlag.pendingOrigin = origin;
         this.ignoreFlag.pendingDestination = destination;
         this.scheduleRetry(false, false, extended);
      } else if(result == -2 && this.ignoreFlag.mode == 1) {
         this.ignoreFlag.mode = this.previousLength;
      }

   }

   /**
    * Re-routes from the current position to the current destination. keep preserves busy and
    * retryFlag, so the call from applyAlternative leaves an alternative in progress untouched, and
    * it selects request type 1 instead of 2.
    */
   public final void recalculate(boolean keep) {
      if(!keep) {
         this.busy = false;
         this.retryFlag = false;
      }

      this.previousLength = this.ignoreFlag.mode;
      this.ignoreFlag.mode = 1;
      byte result;
      if((result = this.validate(this.ignoreFlag.currentPosition, this.ignoreFlag.routeDestination)) == 0) {
         this.sendRecalculation(keep, StoredSettings.extendedMode);
      } else if(result == -1) {
         this.scheduleRetry(true, keep, StoredSettings.extendedMode);
      } else if(result == -2 && this.ignoreFlag.mode == 1) {
         this.ignoreFlag.mode = this.previousLength;
      }

   }

   // 0: request can be sent, -1: retry after confirmation, -2: rejected
   private byte validate(DataItem origin, DataItem destination) {
      int result = 0;
      String message = null;
      if(origin.type == -1) {
         message = Strings.get(78);
         result = -2;
      } else if(destination.type == -1) {
         message = Strings.get(79);
         result = -2;
      } else if(origin.isSameAs(destination)) {
         message = Strings.get(80);
         result = -2;
      } else if(origin.isSameAs(this.ignoreFlag.currentPosition) || destination.isSameAs(this.ignoreFlag.currentPosition)) {
         if(!StoredSettings.extendedMode) {
            if(!this.myHandler.confirm(false)) {
               if(this.ignoreFlag.settings.getMode() != 1) {
                  message = Strings.get(75);
                  result = -2;
               } else {
                  result = -1;
               }
            }
         } else if(!this.myHandler.confirm(true)) {
            result = -2;
         }
      }

      // A single message is shown after all checks, so the deferred path and the silent
      // extended-mode rejection show nothing.
      if(message != null) {
         this.myHandler.showMessage(null, message, 4);
      }

      return (byte)result;
   }

   private void send(DataItem origin, DataItem destination, boolean extended) {
      if(this.sender != null) {
         this.sender.reset();
      }

      this.startRequest(origin, destination, (byte)0, extended);
   }

   /**
    * Notifies the listener with 3, signals 16 only when notifyOnStop is set, and stops the cursor
    * if one was ever created.
    */
   public final void onStop() {
      ActionTarget target;
      if((target = this.myHandler).listener != null) {
         target.listener.post(3);
      }

      if(StoredSettings.notifyOnStop) {
         this.myHandler.signal(16);
      }

      if(this.sender != null) {
         this.sender.stop();
      }

   }

   /**
    * Encodes the caller as pendingAction (new route 0, recalculation 1, kept recalculation 2),
    * enters stage 0 and shows a progress dialog owned by this object. The timer fires after 1000
    * ms; if the stage is still 0 then, onTimerTick abandons the action.
    */
   private void scheduleRetry(boolean recalculation, boolean keep, boolean extended) {
      int action;
      if(recalculation) {
         if(keep) {
            action = 2;
         } else {
            action = 1;
         }
      } else {
         action = 0;
      }

      this.pendingAction = (byte)action;
      this.pendingExtended = extended;
      this.stage = 0;
      this.myHandler.showProgress(this, Strings.get(140));
      Scheduler.schedule(this.timer, this, 1000);
   }

   /**
    * Closes screen 2 and the cursor's request, and cancels the request in flight unless an
    * alternative is being fetched. It then starts a request of type 1 when keep is set and type 2
    * otherwise, from the current position to the route destination.
    */
   private void sendRecalculation(boolean keep, boolean extended) {
      this.myHandler.closeScreen(2);
      this.sender.closeRequest();
      if(!this.busy) {
         this.cancelRequest();
      }

      if(this.sender != null) {
         this.sender.reset();
      }

      int type;
      if(keep) {
         type = 1;
      } else {
         type = 2;
      }

      this.startRequest(this.ignoreFlag.currentPosition, this.ignoreFlag.routeDestination, (byte)type, extended);
   }

   private void startRequest(DataItem origin, DataItem destination, byte type, boolean extended) {
      // The endpoints are recorded even when busy, so applyAlternative can take them as the new
      // route endpoints although nothing is sent.
      this.ignoreFlag.requestTime = System.currentTimeMillis();
      this.ignoreFlag.requestOrigin = origin;
      this.ignoreFlag.requestDestination = destination;
      if(!this.busy) {
         boolean recalculation;
         if(recalculation = type == 1 || type == 2) {
            this.myHandler.signal(12);
         }

         // Stage 1 makes a later timer tick flag the request as timed out instead of abandoning
         // it.
         this.stage = 1;
         String message = null;
         int messageId = -1;
         // Progress text is 130 for recalculations, 151 when traffic is available (tagged when
         // traffic is disabled), and 150 otherwise.
         if(recalculation) {
            messageId = 130;
            message = Strings.get(130);
         } else if(StoredSettings.trafficAvailable) {
            message = Strings.get(151);
            if(StoredSettings.trafficDisabled) {
               message = (new StringBuffer()).append(message).append(" (TRAFFIC DISABLED)").toString();
            }
         } else {
            message = Strings.get(150);
         }

         if(null == message && messageId > -1) {
            message = Strings.get(130);
         }

         this.myHandler.showProgress(this, message);
         this.sendRequest(origin, destination, type, extended, false);
         // After sending, the listener learns the request kind. Type 0 also opens screen 2, resets
         // the listener and posts 8 with 1 for extended mode or 0; type 1 posts 7 and type 2 posts
         // 12.
         switch(type) {
         case 0:
            this.myHandler.openScreen(2);
            ActionTarget target;
            if((target = this.myHandler).listener != null) {
               target.listener.reset();
            }

            target = this.myHandler;
            boolean sendExtended = extended;
            ActionTarget current = target;
            if(target.listener != null) {
               if(sendExtended) {
                  current.listener.postValue(8, 1);
               } else {
                  current.listener.postValue(8, 0);
               }
            }
            break;
         case 1:
            ActionTarget recalcTarget;
            if((recalcTarget = this.myHandler).listener != null) {
               recalcTarget.listener.post(7);
            }
            break;
         case 2:
            ActionTarget keepTarget;
            if((keepTarget = this.myHandler).listener != null) {
               keepTarget.listener.post(12);
            }
         }
      }

   }

   /**
    * Handles binary replies to route requests (record type 4) by status: 18 carries options and
    * settings, 5 a new route, and 6, 30 and 36 further route data; 33 feeds the cursor's data
    * handler. Any other status is only remembered in lastStatus.
    */
   public final void onBytesReceived(Record record, byte status, byte[] data) {
      this.lastStatus = status;
      if(record.getType() == 4) {
         if(status == 18) {
            byte requestType;
            if((requestType = ((Request)record).requestType) == 7) {
               this.sender.detailed = true;
            }

            if(this.busy) {
               return;
            }

            this.ensureCursor();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

            try {
               short optionCount = input.readShort();
               // A negative count yields an empty array and skips both loops.
               byte[] optionValues = new byte[Math.max(optionCount, 0)];

               for(short index = 0; index < optionCount; ++index) {
                  optionValues[index] = input.readByte();
               }

               int timeout;
               // Timeouts below 60 are raised to 60 before being stored in milliseconds; for
               // example, 45 becomes 60000.
               if((timeout = input.readInt()) < 60) {
                  timeout = 60;
               }

               byte level = input.readByte();
               // This int is read only to advance the stream.
               input.readInt();
               byte messageCount;
               String[] messages = null;
               if((messageCount = input.readByte()) > 0) {
                  messages = new String[messageCount];

                  for(int index = 0; index < messageCount; ++index) {
                     messages[index] = input.readUTF();
                  }
               }

               // The options vector changes only after the whole reply has been read, so a
               // truncated reply (IOException) leaves the previous options and settings in place.
               this.ignoreFlag.options.removeAllElements();

               for(short index = 0; index < optionCount; ++index) {
                  this.ignoreFlag.options.addElement(new Byte(optionValues[index]));
               }
               // the third option is the traffic the request asked for, as the server granted it
               StoredSettings.featureEnabled = this.ignoreFlag.trafficAvailable = optionCount > 2 && ((Byte) this.ignoreFlag.options.elementAt(2)).byteValue() != 0;

               AppSettings.sessionTimeout = timeout * 1000;
               // A level of 1 or less marks the session as basic; only replies to a type 0 request
               // also pass the level to the cursor.
               this.ignoreFlag.basicMode = level <= 1;
               if(requestType == 0) {
                  this.myHandler.showStatus(3, Strings.get(129));
                  this.sender.setState(level);
               }

               // Messages are replaced only when the reply carries at least one.
               if(messages != null) {
                  this.ignoreFlag.messages = messages;
               }
            } catch (IOException e) {
               return;
            }
         } else {
            if(status == 5) {
               // While busy, the reply starts the alternative route, and the main route and its
               // state stay as they are.
               if(this.busy) {
                  this.ignoreFlag.alternativeRoute.clear(false);
                  this.ignoreFlag.alternativeRoute.process(1, data);
                  return;
               }

               // The route count rises and all buffers, the overlay and the cursor are reset
               // before the main route is filled; the request endpoints then become the route
               // endpoints.
               ++this.ignoreFlag.routeCount;
               // a new route (request type 0, not an update) also drops the follower's kept match of the old one
               if(((Request)record).requestType == 0) {
                  this.forceFlag.pageCache.clear();
               } else {
                  this.forceFlag.pageCache.stop();
               }
               this.resetRoute();
               this.ignoreFlag.mainRoute.process(1, data);
               this.ignoreFlag.routeOrigin = this.ignoreFlag.requestOrigin;
               this.ignoreFlag.routeDestination = this.ignoreFlag.requestDestination;
               this.ignoreFlag.lastOrigin = this.ignoreFlag.requestOrigin;
               // Extended mode is only switched on here, and modeChanged tells the session that it
               // changed.
               if(((Request)record).extendedMode && !StoredSettings.extendedMode) {
                  StoredSettings.extendedMode = true;
                  this.ignoreFlag.modeChanged = true;
               }

               this.ignoreFlag.mode = 2;
               this.sender.open();
               // the route is loaded: the traffic screen (800) is made when traffic was granted
               this.sender.updateSlots();
               return;
            }

            if(status == 6) {
               int result;
               if(this.busy) {
                  result = this.ignoreFlag.alternativeRoute.process(2, data);
               } else {
                  result = this.ignoreFlag.mainRoute.process(2, data);
               }

               // Result -6 from the main buffer ends the route: rangeLimit is set and the request
               // cancelled. For example, a last index of 200 with the default 10 gives 200 * 90 /
               // 100 = 180.
               if(result == -6) {
                  // From the alternative buffer, -6 makes the alternative the main route, and the
                  // same data is then processed again into the main buffer.
                  if(this.busy) {
                     this.applyAlternative();
                     this.ignoreFlag.mainRoute.process(2, data);
                     return;
                  }

                  // deviations beyond this share of the route length count as out of range
                  this.rangeLimit = this.ignoreFlag.mainRoute.findLastIndex() * (100 - this.edgeIndexPercentage) / 100;
                  this.cancelRequest();
                  this.ignoreFlag.mainRoute.finish(true);
               }

               return;
            }

            if(status != 30) {
               if(status == 36) {
                  this.ignoreFlag.mainRoute.process(4, data);
                  return;
               }

               if(status == 33) {
                  this.ensureCursor();

                  try {
                     this.myHandler.signal(23);
                     // A reply to a type 0 request is parsed in mode 0, and any other reply with
                     // STATE_LOADED.
                     int source = ((Request)record).requestType == 0 ? 0 : RouteDataHandler.STATE_LOADED;
                     this.sender.dataHandler.mode = source;
                     this.sender.dataHandler.parseResponse(data);
                     this.myHandler.closeProgress(false);
                     this.myHandler.showScreen(405, this.sender.dataHandler);
                  } catch (IOException e) {
                     this.myHandler.closeProgress(false);
                     this.myHandler.showMessage(null, Strings.get(55, "<app_name>", AppSettings.serverName), 4);
                  }

                  return;
               }
            } else if(!this.busy) {
               this.ignoreFlag.mainRoute.process(3, data);
               return;
            } else {
               this.ignoreFlag.alternativeRoute.process(3, data);
            }
         }
      }

   }

   /**
    * Adopts the alternative route. recalculate(true) runs first while busy is still set, so when
    * validation passes, startRequest only stamps the current position and destination as request
    * endpoints without sending, and these become the route endpoints below. The alternative buffer
    * is then copied into the main one, busy is cleared and the mode is set to 2.
    */
   private void applyAlternative() {
      this.recalculate(true);
      ++this.ignoreFlag.routeCount;
      this.forceFlag.pageCache.stop();
      this.ignoreFlag.overlay.clear();
      this.ignoreFlag.progress = -100;
      this.ignoreFlag.mainRoute.copyFrom(this.ignoreFlag.alternativeRoute);
      this.busy = false;
      this.ignoreFlag.routeOrigin = this.ignoreFlag.requestOrigin;
      this.ignoreFlag.routeDestination = this.ignoreFlag.requestDestination;
      this.ignoreFlag.mode = 2;
      this.sender.open();
   }

   /**
    * Error replies go first to ErrorMapper. Only unhandled errors for route requests reset the
    * cursor, roll the mode back (pending 1 to its saved value, loaded 2 to 0) and show the mapped
    * message.
    */
   public final void onStringReceived(Record record, byte code, String text) {
      if(!ErrorMapper.handle(code, record, this)) {
         if(record.getType() == 4) {
            if(this.sender != null) {
               this.sender.reset();
            }

            // -34 switches the server option off both in the stored settings and in settings
            // context 5, and records that it was reset.
            if(code == -34) {
               StoredSettings.serverOption = false;
               ScreenContext context;
               ((SettingsActions)(context = this.myHandler.getContext(5))).setServerOption(false);
               StoredSettings.serverOptionReset = true;
            }

            if(this.ignoreFlag.mode == 1) {
               this.ignoreFlag.mode = this.previousLength;
            } else if(this.ignoreFlag.mode == 2) {
               this.ignoreFlag.mode = 0;
            }

            // Codes -40 to -42 also drop the whole route and leave extended mode.
            if(code == -40 || code == -41 || code == -42) {
               this.resetRoute(true);
            }

            this.myHandler.closeProgress(false);
            String message = ErrorMapper.getMessage(code, text);
            this.myHandler.showMessage(null, message, 4);
         }

      }
   }

   public final byte getRouteType() {
      return this.ignoreFlag.routeSettings.getRouteType();
   }

   public final void onFinished() {
   }

   /**
    * A stopped request is simply forgotten. Otherwise, a route request whose last status was
    * neither 17 nor 33 finishes the main route, and when busy the alternative is adopted.
    */
   public final void onRequestDone(Record record) {
      if(this.stopped) {
         this.phase = null;
      } else if(record.getType() == 4 && this.lastStatus != 17 && this.lastStatus != 33) {
         this.phase = null;
         this.ignoreFlag.mainRoute.finish(true);
         if(this.busy) {
            this.applyAlternative();
            // the adopted route came whole: finished, as the main route it replaces was just now
            this.ignoreFlag.mainRoute.finish(true);
         }
      }

   }

   public final void showPendingMessage() {
      // Nothing is cleared after showing, so a later call shows the same message again.
      if(this.ignoreFlag.hasMessage && this.myHandler.isForeground()) {
         this.myHandler.showMessage(this.ignoreFlag.messageTarget, this.ignoreFlag.messageText, 0);
      }

   }

   public final void setSending(boolean active) {
      this.sender.setActive(active);
   }

   /** Stops (false) the location search that a route from the current position waits for. */
   public final void setLocating(boolean locating) {
      if(!locating) {
         this.cancelRequest();
         this.myHandler.cancelSearch();
      }
   }

   /**
    * The traffic answer of the route update (Cursor, reply 34): a new route is asked for (type 7
    * on a jam, else 4), sent busy, so its answer is the alternative that applyAlternative adopts.
    */
   public final void showStatus(byte incidents, byte severity, boolean required) {
      this.restartRequest(incidents, severity, required);
   }

   /**
    * A traffic request for the route was refused (x, y: the position it was sent from); marks the
    * request failed so that it is retried.
    */
   public final void onRequestFailed(int x, int y) {
      this.requestFailed = true;
      this.needsRetry = true;
   }

   /** Drops the request kept for cancel and resend once another request replaced it. */
   public final void removePendingRequest() {
      this.phase = null;
   }

   /**
    * Full reset: it stops any alternative and request, detaches the cursor from form 101, and
    * under the mainRoute lock clears the messages, mode and page cache before the buffer reset.
    * With resetMode it also leaves extended mode, clears the history and makes the current
    * position the pending origin.
    */
   public final void resetRoute(boolean resetMode) {
      this.busy = false;
      this.retryFlag = false;
      this.cancelRequest();
      if(this.sender != null) {
         this.sender.closeRequest();
      }

      ItemForm form = (ItemForm)(this.myHandler).getContext(101);
      form.cursor = null;
      // The private resetRoute takes the same monitor; Java monitors are reentrant, so the nested
      // lock does not block.
      synchronized(this.ignoreFlag.mainRoute) {
         this.ignoreFlag.messages = null;
         this.ignoreFlag.mode = 0;
         if(StoredSettings.extendedMode) {
            ((Units)this.ignoreFlag.settings).reset();
         }

         this.forceFlag.pageCache.clear();
         this.resetRoute();
      }

      if(resetMode && StoredSettings.extendedMode) {
         StoredSettings.extendedMode = false;
         this.ignoreFlag.modeChanged = true;
         this.ignoreFlag.history.clear();
         this.ignoreFlag.pendingOrigin = this.ignoreFlag.currentPosition;
      }

   }

   /**
    * Clears both buffers (the alternative one only if it exists), the overlay and the cursor under
    * the mainRoute lock, and sets progress to -100.
    */
   private void resetRoute() {
      synchronized(this.ignoreFlag.mainRoute) {
         RouteInfo info;
         (info = this.ignoreFlag).mainRoute.clear(true);
         if(info.alternativeRoute != null) {
            info.alternativeRoute.clear(true);
         }

         this.ignoreFlag.overlay.clear();
         if(this.sender != null) {
            this.sender.reset();
         }

         this.ignoreFlag.progress = -100;
      }
   }

   /**
    * In stage 0 the deferred retry is abandoned: the mode is restored, the timer cancelled, the
    * progress closed and any request cancelled. In stage 1 the first tick marks the request
    * stopped and timed out and shows status 139; later ticks do nothing until the next send clears
    * stopped.
    */
   public final void onTimerTick(boolean flag) {
      if(this.stage == 0) {
         this.ignoreFlag.mode = this.previousLength;
         Scheduler.cancel(this.timer);
         this.myHandler.closeProgress(true);
         this.cancelRequest();
      } else if(this.stage == 1) {
         if(this.stopped) {
            return;
         }

         this.stopped = true;
         this.myHandler.showStatus(3, Strings.get(139));
         this.timedOut = true;
      }

   }

   /**
    * Builds an address item of type 11 from the converted x and y; if the conversion throws,
    * nothing is sent.
    */
   public final void requestAt(int x, int y) {
      DataItem item = null;
      int[] coordinates = new int[2];

      try {
         Geometry.toCoordinates(x, y, coordinates);
         (item = new AddressItem((byte)11)).tag = coordinates[0];
         item.value = coordinates[1];
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(item != null) {
         // The request from this point is sent busy with the primary preference, so its reply
         // lands in the alternative buffer, and rangeLimit 0 keeps isOutOfRange false meanwhile.
         this.rangeLimit = 0;
         this.busy = true;
         this.retryFlag = true;
         this.sendRequest(item, this.ignoreFlag.routeDestination, (byte)5, StoredSettings.extendedMode, true);
         ActionTarget target;
         if((target = this.myHandler).listener != null) {
            target.listener.post(13);
         }
      }

   }

   /**
    * Snapshots the session into a SavedState and fills a new Request from StoredSettings, the
    * navigator's preferences and the limits; activePreference is the primary preference only when
    * primary is set. The request becomes both phase and routeRecord, stopped is cleared, and the
    * request is sent with this object as listener.
    */
   private void sendRequest(DataItem origin, DataItem destination, byte type, boolean extended, boolean primary) {
      this.myHandler.session.routeType = type;
      SavedState state = new SavedState();
      this.ignoreFlag.saveState(state);
      this.phase = new Request();
      this.phase.requestOption = StoredSettings.requestOption;
      this.phase.trafficRequested = StoredSettings.trafficAvailable && !StoredSettings.trafficDisabled;
      this.phase.routeFlag = StoredSettings.routeFlag;
      this.phase.requestType = type;
      this.phase.serverOption = StoredSettings.serverOption;
      this.phase.primaryPreference = this.forceFlag.primaryPreference;
      this.phase.activePreference = primary ? this.forceFlag.primaryPreference : this.forceFlag.secondaryPreference;
      this.phase.extraPreference = this.forceFlag.extraPreference;
      this.phase.savedState = state;
      this.phase.origin = origin;
      this.phase.destination = destination;
      this.phase.deviceInfo = this.myHandler.getDeviceInfo();
      this.phase.startOffset = 0;
      this.phase.endOffset = 0;
      this.phase.requestFormat = StoredSettings.requestFormat;
      this.phase.limit = this.limit;
      this.phase.threshold = this.threshold;
      this.phase.extendedMode = extended;
      this.phase.requestFlag = StoredSettings.requestFlag;
      this.phase.avoidHighways = StoredSettings.avoidHighways;
      this.routeRecord = this.phase;
      this.stopped = false;
      ((Record)this.phase).handled = false;
      this.myHandler.getConnection().send(this.phase, this, 50);
   }

   /**
    * Cancels the request in flight and sends a bare Request that keeps only its extendedMode, with
    * busy and retryFlag taken from the argument. routeRecord still refers to the last request
    * built by sendRequest. The listener hears 11 for type 6 and 10 otherwise.
    */
   public final void restartRequest(byte subtype, byte type, boolean busy) {
      Request previous = this.phase;
      this.myHandler.getConnection().cancel(this.phase);
      this.phase = new Request();
      if(previous != null) {
         this.phase.extendedMode = previous.extendedMode;
      }

      this.phase.requestSubtype = subtype;
      this.phase.requestType = type;
      this.busy = busy;
      this.retryFlag = busy;
      this.myHandler.getConnection().send(this.phase, this, 50);
      ActionTarget target;
      switch(type) {
      case 6:
         if((target = this.myHandler).listener != null) {
            target.listener.post(11);
         }
         break;
      default:
         if((target = this.myHandler).listener != null) {
            target.listener.post(10);
         }
      }

   }

   /**
    * Setting stopped makes onRequestDone and onTimerTick ignore the cancelled request; with no
    * request in flight, nothing changes.
    */
   public final void cancelRequest() {
      if(this.phase != null) {
         this.stopped = true;
         this.myHandler.getConnection().cancel(this.phase);
         this.phase = null;
      }

   }

   public final void retryRequest() {
      this.myHandler.getConnection().resend(this.phase, 10);
   }

   /**
    * Choice 1 retries the deferred action if confirm(false) now succeeds, closing the progress
    * first and returning false. Any other choice, or a failed confirmation, returns true and
    * leaves the action pending.
    */
   public final boolean accepts(int choice) {
      boolean result = true;
      if(choice == 1) {
         if(this.myHandler.confirm(false)) {
            result = false;
            this.myHandler.closeProgress(false);
            switch(this.pendingAction) {
            case 0:
               this.send(this.ignoreFlag.pendingOrigin, this.ignoreFlag.pendingDestination, this.pendingExtended);
               break;
            case 1:
               this.sendRecalculation(false, this.pendingExtended);
               break;
            case 2:
               this.sendRecalculation(true, this.pendingExtended);
            }
         }
      }

      return result;
   }

   /**
    * True when a limit is set, the deviation exceeds it in either direction and no alternative is
    * being fetched; for example, with rangeLimit 180, -200 is out of range and 150 is not.
    */
   public final boolean isOutOfRange(int range) {
      return this.rangeLimit > 0 && (range > this.rangeLimit || -range > this.rangeLimit) && !this.busy;
   }

   /**
    * The first call sets limit to 120 and takes threshold as given. Later calls keep limit at no
    * more than 120 and threshold at the smallest value seen, so 50, then 30, then 40 leaves 30.
    */
   public final void updateLimits(int value, int threshold) {
      if(this.limit == -1) {
         this.limit = 120;
         this.threshold = threshold;
      } else {
         if(this.limit > 120) {
            this.limit = 120;
         }

         if(this.threshold > threshold) {
            this.threshold = threshold;
         }

      }
   }

   /**
    * Refreshes the display only when the mode actually changes.
    */
   public final void setViewMode(int mode) {
      if(this.viewMode != mode) {
         this.viewMode = mode;
         this.myHandler.refreshDisplay();
      }

   }
}
