/*
 * Shows a map image in a fixed view area and draws several marker sets over it: fixed markers,
 * search results and nearby overlays. It also moves a cursor that picks the marker under it. Map
 * requests go to the RouteScreen taken from the constructor's context. When an answer arrives,
 * refreshScreen calls onRequestComplete to rebuild the marker sets and then refreshMap to reload
 * the image and project every marker to view coordinates. Key hooks move the cursor, scroll the
 * map by recentring, zoom through a pan controller in mode 3, and run numbered commands. Position
 * updates move the own-position marker and, in follow mode, request new views when it nears the
 * edge. layoutContent must run before any of this, because it creates the markers and fetches the
 * projector.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MapScreen extends ButtonGroup implements ProgressOwner, ItemFilter {

	protected TextLayout alertBox;

    /**
     * Cursor and centre coordinates are relative to the view's top-left corner (originX, originY).
     * The centre is half the view size, and the cursor returns to it after each scroll.
     */
    private int centerY;
    private int cursorX;
    private int cursorY;

    protected boolean cursorVisible;
    protected boolean inputLocked;
    /**
     * Seven fixed markers created in layoutContent, each given a type equal to its index. Index 3
     * is the own position and index 4 is the pin placed by ensureSelection.
     */
    protected Marker[] markers;

	protected MapViewport projector;
    protected RouteScreen mapControl;
	private boolean followMode;
	/**
	 * Set after a follow-mode request is sent so that onPositionUpdate sends no second one.
	 * refreshMap and onRequestComplete clear it.
	 */
	private boolean pendingRequest;

	/**
	 * Markers built from the handler's points in onRequestComplete. They are type 99, and null
	 * when there are none.
	 */
	protected Marker[] places;
	protected int mode;
	protected TextLayout messageBox;

	protected TextLayout infoBox;

	/**
	 * True after each refresh. onPositionUpdate skips its edge check once while this is set, then
	 * clears it.
	 */
	private boolean firstFix;
	/**
	 * Time of the last refreshMap. onPositionUpdate uses it to tell how soon the position left the
	 * view.
	 */
	private long lastUpdateTime;
	
	private int centerX;

	private boolean markersVisible;
    protected String noRouteText;
	
    /**
     * Markers for the handler's overlays, rebuilt by loadNearbyMarkers on every refreshMap.
     */
    private Marker[] nearbyMarkers;
    private Marker selectedMarker;
    private ListMenu panController;
    private Image mapImage;
    private ScreenTimer timer;
    private Image panTopImage;
    private Image panLeftImage;
    private Image panRightImage;
    private Image panBottomImage;

	/**
	 * Mode starts at 1, the cursor mode. No marker exists until layoutContent runs, so
	 * marker-using methods must wait for layout.
	 */
	protected MapScreen(int i, ScreenContext screenContext, String s) {
		super(i, null);
		mapControl = (RouteScreen)screenContext;
		messageBox = new TextLayout(null, 1);
		infoBox = new TextLayout(null, 1);
		alertBox = new TextLayout(null, 1);
		noRouteText = Strings.get(131);
		mode = 1;
		markersVisible = true;
		cursorVisible = true;
		inputLocked = false;
		panTopImage = ImageCache.getImage("/i/general/pan_top.png", true);
		panLeftImage = ImageCache.getImage("/i/general/pan_left.png", true);
		panRightImage = ImageCache.getImage("/i/general/pan_right.png", true);
		panBottomImage = ImageCache.getImage("/i/general/pan_bottom.png", true);
		pendingRequest = false;
		followMode = false;
		firstFix = true;
		lastUpdateTime = 0L;
		timer = new ScreenTimer(0);
	}
	
	protected final void resize(int i, int j) {
		super.resize(i, j);
	}

	// Made by the screen factory: laid out for the canvas at once, as the map handler sizes its
	// first view request (layoutContent's setSize) before the screen is shown.
	protected void initComponents() {
		setSize(screen.canvasWidth, screen.canvasHeight);
		layout(false, false);
	}
	
	private int originX;
	private int originY;
	private int viewWidth;
	private int viewHeight;
	private LayoutBox viewport;
	
	/**
	 * The x argument is ignored and the view always starts at the left edge. Each layout throws
	 * away all markers and rebuilds them, then reloads the map without repainting.
	 */
	protected final void layoutContent(int x, int y, int width, int height) {
		originX = 0;
		originY = y;
		viewWidth = width;
		viewHeight = height;
		clearItems();
		
		int margin = 7;
		// The child viewport box is inset by 7 pixels from each edge of the view.
		viewport = new LayoutBox(originX + margin, originY + margin, originX + viewWidth - margin, originY + viewHeight - margin, 0);
		viewport.setFlag(2, true);
		addItem(viewport);
		
        // The handler is sized to the whole view, so the map images it returns fill it exactly.
        mapControl.setSize(viewWidth, viewHeight);
		
        panController = new ListMenu(mapControl);
		panController.layout(originY, viewHeight);
		
        // Order matters: index 4 is reused as the pin, index 3 is read as the own position, and
        // types 3, 5 and 6 are skipped by findMarkerAt.
        markers = new Marker[7];
        Marker markerInstance;
        (markerInstance = new Marker(this, 0)).set(0, null, null, true);
        markers[0] = markerInstance;
        (markerInstance = new Marker(this, 1)).set(0, ImageCache.getImage("/i/general/origin.png"), null, true);
        markers[1] = markerInstance;
        (markerInstance = new Marker(this, 2)).set(0, ImageCache.getImage("/i/general/destination.png"), null, true);
        markers[2] = markerInstance;
        (markerInstance = new Marker(this, 3)).set(0, ImageCache.getImage("/i/general/ur_here.png"), null, true);
        markers[3] = markerInstance;
        (markerInstance = new Marker(this, 4)).set(0, ImageCache.getImage("/i/general/pin.png"), null, true);
        markers[4] = markerInstance;
        (markerInstance = new Marker(this, 5)).set(0, ImageCache.getImage("/i/general/maneuver_marker.png"), null, true);
        markers[5] = markerInstance;
        (markerInstance = new Marker(this, 6)).set(0, ImageCache.getImage("/i/general/pointer_medium.png"), null, true);
        markers[6] = markerInstance;
        this.projector = mapControl.getViewport();
        refreshMap(false);
	}

	/**
	 * Key characters are acted on only in mode 1 and only for axis 2 (release). Any other mode
	 * cancels key repetition and counts the key as handled, so the superclass never sees it.
	 */
	protected void handleKeyEvent(int axis, int direction) {
        boolean handled = true;
		
        if (mode == 1) {
            if (axis == 2) {
                // Key codes are ASCII characters; 2, 4, 6 and 8 scroll towards that edge
                switch (direction) {
                case 35:
                case 42:
                    break;

                case 48:
                    runCommand(3);
                    break;

                case 50:
                    // Putting the cursor on an edge midpoint makes recenterCursor scroll by half a
                    // view. Example: in a 240x200 view, '2' sets the cursor to (120, 0); the
                    // offset from the centre (120, 100) is 100, which is at least 9, so the map
                    // moves by dy = 100.
                    cursorX = viewWidth >> 1;
                    cursorY = 0;
                    recenterCursor(true);
                    break;

                case 52:
                    cursorX = 0;
                    cursorY = viewHeight >> 1;
                    recenterCursor(true);
                    break;

                case 54:
                    cursorX = viewWidth;
                    cursorY = viewHeight >> 1;
                    recenterCursor(true);
                    break;

                case 55:
                    // While input is locked the command is skipped, but follow mode is still
                    // dropped.
                    if (!inputLocked) {
                        runCommand(7);
                    }
                    setFollow(false);
                    break;

                case 56:
                    cursorX = viewWidth >> 1;
                    cursorY = viewHeight;
                    recenterCursor(true);
                    break;

                case 57:
                    if (!inputLocked) {
                        runCommand(8);
                    }
                    setFollow(false);
                    break;

                default:
                    setFollow(false);
                    handled = false;
                    break;
                }
            } else if (direction == 35) {
                // A press (not a release) of character 35 switches to the pan controller.
                enterPanMode();
            } else {
                handled = false;
            }
        } else {
            keyRepeater.cancel();
        }
		
        if (!handled) {
            super.handleKeyEvent(axis, direction);
        }
	}

	/**
	 * Nothing but the background and the separator line is drawn until a map image exists, not
	 * even the children.
	 */
	protected final void paintItems(Graphics graphics) {
		graphics.setColor(13421772);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(2833217);
		graphics.drawLine(0, originY - 1, screenWidth, originY - 1);
		if (mapImage != null) {
			graphics.clipRect(originX, originY, viewWidth, viewHeight);
			// In mode 2 the image is shifted by the cursor's offset from the centre, so it follows
			// the cursor until the next map arrives.
			if (mode == 2) {
				int imageX = originX + (cursorX - centerX);
				int imageY = originY + (cursorY - centerY);
				graphics.drawImage(mapImage, imageX, imageY, 0);
			} else {
				graphics.drawImage(mapImage, originX, originY, 0);
				if (markersVisible) {
					Marker marker;
					// Drawing order puts later sets on top: overlays, then search results, then
					// fixed markers. The selected marker is skipped in each set and drawn last.
					int count = nearbyMarkers == null ? 0 : nearbyMarkers.length;
					for (int i = count - 1; i >= 0; i--) {
						if ((marker = nearbyMarkers[i]) != selectedMarker && marker.state != 0) {
							marker.paint(graphics, originX, originY, viewWidth, viewHeight);
						}
					}
					count = places == null ? 0 : places.length;
					for (int i = count - 1; i >= 0; i--) {
						if ((marker = places[i]) != selectedMarker && marker.state != 0) {
							marker.paint(graphics, originX, originY, viewWidth, viewHeight);
						}
					}
					for (int i = 0; i < markers.length; i++) {
						if ((marker = markers[i]) != selectedMarker && marker.state != 0) {
							marker.paint(graphics, originX, originY, viewWidth, viewHeight);
						}
					}
					if (selectedMarker != null && selectedMarker.state != 0) {
						// Example: width 10 at x = 50 gives half 5, so the bounds are 45..55;
						// widened by one they are 44..56. The inner frame is then 12 wide, and the
						// outer frame is one pixel further out and 14 wide.
						int halfWidth = selectedMarker.width + 1 >> 1;
						int left = selectedMarker.x - halfWidth;
						int right = selectedMarker.x + halfWidth;
						int halfHeight = selectedMarker.height + 1 >> 1;
						int top = selectedMarker.y - halfHeight;
						int bottom = selectedMarker.y + halfHeight;
						if (left < viewWidth && top < viewHeight) {
							// The selected marker is drawn last, inside a double frame
							selectedMarker.paint(graphics, originX, originY, viewWidth, viewHeight);
							left--;
							right++;
							top--;
							bottom++;
							graphics.setColor(0);
							graphics.drawRect(originX + left, originY + top, right - left, bottom - top);
							graphics.drawRect(originX + left - 1, originY + top - 1, right - left + 2, bottom - top + 2);
						}
					}
					// The pin is hidden again after each paint, so it shows only until the next
					// full repaint.
					markers[4].state = 0;
				}
				switch (mode) {
				case 1:
					if (cursorVisible) {
						graphics.setColor(0);
						int pointX = originX + cursorX;
						int pointY = originY + cursorY;
						// Four arrows sit 11 pixels from the cursor, filled in black and then
						// outlined in white so they show on any map.
						TextUtil.drawArrow(graphics, pointX + 11, pointY, 13, 4);
						TextUtil.drawArrow(graphics, pointX - 11, pointY, 13, 3);
						TextUtil.drawArrow(graphics, pointX, pointY + 11, 13, 2);
						TextUtil.drawArrow(graphics, pointX, pointY - 11, 13, 1);
						graphics.setColor(16777215);
						TextUtil.drawArrowOutline(graphics, pointX + 11, pointY, 13, 4);
						TextUtil.drawArrowOutline(graphics, pointX - 11, pointY, 13, 3);
						TextUtil.drawArrowOutline(graphics, pointX, pointY + 11, 13, 2);
						TextUtil.drawArrowOutline(graphics, pointX, pointY - 11, 13, 1);
						int middleX = originX + viewWidth / 2;
						int middleY = originY + viewHeight / 2;
						// Anchors are the standard Graphics constants: 17 TOP|HCENTER, 6
						// LEFT|VCENTER, 10 RIGHT|VCENTER, 33 BOTTOM|HCENTER. Each pan image sits 2
						// pixels inside its edge.
						graphics.drawImage(panTopImage, middleX, originY + 2, 17);
						graphics.drawImage(panLeftImage, originX + 2, middleY, 6);
						graphics.drawImage(panRightImage, originX + viewWidth - 2, middleY, 10);
						graphics.drawImage(panBottomImage, middleX, originY + viewHeight - 2, 33);
					}
					break;
				case 3:
					panController.paint(graphics);
					break;
				default:
					break;
				}
			}
			paintChildren(graphics);
		}
	}
	
	/**
	 * The cursor is reset to the centre before the new image is fetched, so the selection made
	 * below is taken at the centre.
	 */
	protected final void refreshMap(boolean repaint) {
        markersVisible = true;
        cursorVisible = true;
        cursorX = centerX;
        cursorY = centerY;
        Image previousImage = this.mapImage;
        loadNearbyMarkers();
        mapControl.needsRedraw = false;
        markers[4].state = 0;
        try {
            // A failure while fetching or projecting lands in the catch block, which restores the
            // previous image and reports a server error.
            this.mapImage = mapControl.getMapImage();

            if (isBusy()) {
                setBusy(false);
                repaint = true;
            }

            // With no new image the old one is kept and nothing is projected. Marker labels and
            // the request state are still updated below.
            if (mapImage != null) {
                int count = places == null ? 0 : places.length;
                for (int i = 0; i < count; i++) {
                    Marker marker;
                    DataItem item;
                    if ((marker = places[i]).state != 0) {
                        item = marker.item;
                        // Each visible marker's screen position comes from projecting its item's
                        // tag and value. The result is cut to short coordinates.
                        this.projector.project(item.tag, item.value, 0);
                        marker.x = (short)this.projector.screenX;
                        marker.y = (short)this.projector.screenY;
                    }
                }

                count = nearbyMarkers == null ? 0 : nearbyMarkers.length;
                for (int i = 0; i < count; i++) {
                    Marker marker;
                    DataItem item;
                    if ((marker = nearbyMarkers[i]).state != 0) {
                        item = marker.item;
                        this.projector.project(item.tag, item.value, 0);
                        marker.x = (short)this.projector.screenX;
                        marker.y = (short)this.projector.screenY;
                    }
                }

                Marker startMarker = markers[0];
                // Marker 0 is hidden first and is shown only for destination items of type 13 or
                // 15. Those get the item's icon, or a 10x10 box when it has none; type 16 and all
                // other types leave it hidden.
                startMarker.state = 0;
                startMarker.item = mapControl.getDestination();
                if (startMarker.item != null) {
                    switch (startMarker.item.type) {
                        case 13: 
                        case 15: {
                        	Image image;
                            if (startMarker.item.type == 13) {
                                image = startMarker.item.getIcon(true);
                            } else if (startMarker.item.type == 15) {
                                image = startMarker.item.getIcon(true);
                            } else {
                                image = null;
                            }
                            startMarker.icon = image;
                            if (image == null) {
                                startMarker.width = 10;
                                startMarker.height = 10;
                            } else {
                                startMarker.width = (short)image.getWidth();
                                startMarker.height = (short)image.getHeight();
                            }
                            startMarker.state = 1;
                        } break;
                        case 16:
                            startMarker.state = 0;
                            break;
                        default:
                            break;
                    } 
                }

                Marker maneuverMarker = markers[6];
                maneuverMarker.state = 0;
                SavedState state = new SavedState();
                host.navigator.getState(state);

                // The manoeuvre pointer is shown only when the navigator's state flags are not 1,
                // the setting is on and the next manoeuvre is valid.
                if (state.flags != 1 && StoredSettings.showManeuverPointer && host.navigator.nextManeuver.isValid()) {
                    maneuverMarker.setLocation(host.navigator.nextManeuver.x, host.navigator.nextManeuver.y);
                    maneuverMarker.state = 1;
                }

                for (int i = 0; i < markers.length; i++) {
                    Marker marker;
                    if ((marker = markers[i]).state == 0) {
                        continue;
                    }
                    // Any visible fixed marker without an item is hidden here. The others are
                    // projected from their item.
                    if (marker.item == null) {
                        marker.state = 0;
                    } else {
                        this.projector.project(marker.item.tag, marker.item.value, 0);
                        marker.x = (short)this.projector.screenX;
                        marker.y = (short)this.projector.screenY;
                    }
                }

                selectedMarker = findMarkerAt(cursorX, cursorY, 7);
                ((Widget)this).popup.dismiss();
                prepareCommands();
                super.updateCommands();
            } else {
                 this.mapImage = previousImage;
            }
            // Runs for both outcomes above, so the alert label always reflects the current
            // selection.
            showMessage(selectedMarker, 1); 

            pendingRequest = false;
            firstFix = true;
            lastUpdateTime = System.currentTimeMillis();
            
            if (repaint) {
                invalidate();
            }

        } catch (Throwable t) {
            setBusy(false);
            this.mapImage = previousImage;
            mapControl.showError(Strings.format(8, "<app_name>", AppSettings.serverName), 0);
        }
	}

    protected void onMarkersChanged(boolean notify) {}
    protected void prepareCommands() { onStateChanged(); }
    /** The commands of the screen's mode (the map menu, or those of the zoom bar). */
    protected void onStateChanged() {}

    /**
     * Only axis 2 is handled. In pan mode it commits the zoom; otherwise it opens the selected
     * marker, creating the pin at the cursor if nothing is selected.
     */
    protected final void onFire(int axis) {
		keyRepeater.cancel();
		String text = null;
		Image image = null;
		switch(axis) {
		
		case 2:
            if (mode == 3) {
                finishPan();
                return;
            }
            ensureSelection();
            text = null;
            image = selectedMarker.icon;
            switch (selectedMarker.type) {
                case 0:
                    // The label text depends on the marker type: type 0 shows its item's icon and
                    // types 1 and 2 get fixed strings. Type 6 does nothing, type 99 keeps its own
                    // icon with no text, and any other type gets string 234.
                    image = selectedMarker.item.getIcon(true);
                    break;
                case 2: 
                case 1: {
                    int i = selectedMarker.type == 1 ? 229 : 230;
                    text = Strings.get(i);
                } break;
                case 6: 
                    return;
                case 99:
                    break;
                default:
                    text = Strings.get(234);
            }
            setFollow(false);
            mapControl.showPoint(selectedMarker.item, image, text);
            break;
            
		} 
	}
	
	/**
	 * Axis 1 is the press. In pan mode it steps the pan controller; otherwise it moves the cursor
	 * one scroll step and starts key repetition after 200 ms. A cursor that leaves the view
	 * scrolls the map instead. Any other axis (the release) in pan mode schedules sendPanStop.
	 */
	protected final void onUp(int axis) {
		keyRepeater.cancel();
		
		switch (axis) {
		case 1:
			if (mode == 3) {
				scrollStep(true);
			} else {
				// moveCursor returns -1 when the cursor left the view, 1 when it is within 15
				// pixels of the edge it moves towards, and 0 otherwise.
				int direction = moveCursor(0, -AppSettings.scrollStep, true, true);
				if (direction < 0) {
					recenterCursor(true);
				} else {
					keyRepeater.setRepeat(200, 2);
					keyRepeater.start(0x10000, 200, 0);
				}
			}
			break;
			
        default:
            if (mode == 3) {
                sendPanStop();
            }
		}
		
	}
	
	protected final void onDown(int axis) {
		keyRepeater.cancel();
		
		switch (axis) {
		case 1:
			if (mode == 3) {
				scrollStep(false);
			} else {
					int direction = moveCursor(0, AppSettings.scrollStep, true, true);
					if (direction < 0) {
						recenterCursor(true);
					} else {
						keyRepeater.setRepeat(200, 2);
						keyRepeater.start(0x30000, 200, 0);
					}
			}
			break;
			
        default:
            if (mode == 3) {
                sendPanStop();
            }
		}
		
	}
	
	protected final void onLeft(int axis) {
		keyRepeater.cancel();
		
		switch (axis) {
		case 1:
			// Left and right do nothing in pan mode, since the pan controller only moves up and
			// down.
			if (mode == 3) {
				return;
			} else {
					int direction = moveCursor(-AppSettings.scrollStep, 0, true, true);
					if (direction < 0) {
						recenterCursor(true);
					} else {
						keyRepeater.setRepeat(200, 2);
						keyRepeater.start(0x20000, 200, 0);
					}
			}
			break;
		}
	}
	
	protected final void onRight(int axis) {
		keyRepeater.cancel();
		
		switch (axis) {
		case 1:
			if (mode == 3) {
				return;
			} else {
				int direction = moveCursor(AppSettings.scrollStep, 0, true, true);
				if (direction < 0) {
					recenterCursor(true);
				} else {
					keyRepeater.setRepeat(200, 2);
					keyRepeater.start(0x40000, 200, 0);
				}
			}
			break;
		}
	}

	/** The program's keys (SonyEr.keyPressed) reach the hooks above: state 1 pressed, 2 released; other keys by character. */
	protected void onKeyPressed(int key) { onKeyState(key, 1); }
	protected void onKeyReleased(int key) { onKeyState(key, 2); }
	private void onKeyState(int key, int state) {
		switch (key) {
		case 0x10000: onUp(state); break;
		case 0x20000: onLeft(state); break;
		case 0x30000: onDown(state); break;
		case 0x40000: onRight(state); break;
		case 0x50000: onFire(state); break;
		default: handleKeyEvent(state, key);
		}
	}

	/** A held key repeats through handleKey. */
	public int tryKey(int key) { return handleKey(key); }

	// Repeat codes: 65536 up, 131072 left, 196608 down, 262144 right
	public final int handleKey(int keyCode) {
		int result = 0;
		if (mode == 3) {
			switch(keyCode) {
			case 65536:
				if (panController.move(true)) {
					invalidate();
				} else {
					result = -1;
				}
				break;
			case 196608:
				if (panController.move(false)) {
					invalidate();
				} else {
					result = -1;
				}
				break;
			case 131072:
			case 262144:
				result = -1;
				break;
			}
		} else {
			int dx = 0;
	        int dy = 0;
	        switch (keyCode) {
	        case 65536:
	        	dy = -3;
	        	break;
	        case 196608:
	            dy = 3;
	            break;
	        case 131072:
	            dx = -3;
	        	break;
	        case 262144:
	            dx = 3;
	        	break;
	        }
	        int direction = moveCursor(dx, dy, true, true);
	        if (direction < 0) {
				result = -1;
				recenterCursor(true);
	        } else if (direction > 0) {
	        	keyRepeater.setRepeat(50, 1);
	        }
		}
		
		return result;
	}

	public final int getDefaultIndex() {
		return -1;
	}

    /**
     * Only case 0 and unknown commands set redraw, so only they refresh the command set
     * afterwards. Case 0 falls through on purpose.
     */
    public final void runCommand(int command) {
        boolean redraw = false;
        
        switch (command) {
	        case 0:
	            enterPanMode();
	            sendPanStop();
	            // falls through
	        default:
	        	redraw = true;
	        	break;
	            
	        case 1:
	        	// A tap at the view centre; its result decides whether the commands are refreshed.
	        	redraw = this.mapControl.handleTap(viewWidth >> 1, viewHeight >> 1);
	        	break;
	            
	        case 2:
	            this.showInfo();
	            break;
	            
	        case 3:
	        	setFollow(true);
	            break;
	            
	        case 4:
	        	ensureSelection();
	        	
	            // The pin (type 4) has no useful display text, so it is announced with string 234
	            // instead.
	            if (selectedMarker.type != 4) {
	            	mapControl.announce(selectedMarker.item, selectedMarker.item.getDisplayText(true));
	            	break;
	            }
	            mapControl.announce(selectedMarker.item, Strings.get(234));
	            break;

	        case 5: {
	        	ensureSelection();
	        	DataItem item = selectedMarker.item;
	        	this.mapControl.routeTo(item);
	        	break;
	        }

	        case 6:
	        	places = null;
	        	onMarkersChanged(true);
	        	break;

	        case 7:
	        	// Both step commands act only when step keys are enabled in the stored settings.
	        	if (StoredSettings.stepKeysEnabled) {
	        		mapControl.pauseNavigation();
	        		mapControl.resumeNavigation();
	        	}
	        	break;

	        case 8:
	        	if (StoredSettings.stepKeysEnabled) {
	        		mapControl.resumeNavigation();
	        	}
	        	break;
        }

		if (redraw) {
			prepareCommands();
			super.updateCommands();
		}
	}

	/**
	 * Afterwards selectedMarker is never null: with nothing selected the pin is placed at the
	 * cursor. A marker without an item is asked to create one sized to the view.
	 */
	private final void ensureSelection() {
		if (selectedMarker == null) {
		    selectedMarker = markers[4];
		    selectedMarker.placeAt(cursorX, cursorY, false);
        }
        if (selectedMarker.item == null) {
            selectedMarker.createItem(viewWidth, viewHeight);
        }
	}

	protected final void showInfo() {
		if (selectedMarker != null) {
			MenuHost.applyItem(selectedMarker.item);
		}
		ensureSelection();
		
		DataItem info;
		// The item can still be null if createItem made none. That case is reported with string 86
		// instead of opening the item.
		if ((info = selectedMarker.item) == null) {
			mapControl.showError(Strings.get(86), 0); 
			return;
		}
		
		info.displayText = Strings.get(234);
		mapControl.setCurrent(info);
	}

	/**
	 * The handler's mode names the request that finished. It is reset to 0 before the answer is
	 * applied, and follow mode is turned on only when that mode was 4.
	 */
	public void onRequestComplete() {
		int previousMode = mapControl.mode;
        mapControl.mode = 0;

        switch (previousMode) {
            default:
                break;
            case 2:
                markersVisible = true;
                cursorVisible = true;
                DataItem[] points = mapControl.points;
                int count;
                // The count is capped at the array length, so a larger pointCount cannot index
                // past the points. Example: pointCount 12 with 10 points builds 10 markers.
                if ((count = mapControl.pointCount) > points.length) {
                    count = points.length;
                }
                places = null;
                if (count > 0) {
                    places = new Marker[count];
                    for(int i = 0; i < count; i++) {
                        Image icon = points[i].getIcon(true);
                        places[i] = new Marker(this, 99);
                        places[i].set(i, icon, points[i], false);
                    }
                }
                onMarkersChanged(true);
                break;
            case 0:
                resetCursor(1, true);
                break;
            case 1:
            case 4:
                // Modes 1 and 4 drop every marker set and hide all fixed markers. The next
                // refreshMap projects them again from fresh data.
                places = null;
                nearbyMarkers = null;
                for (int i = 0; i < markers.length; i++) {
                    markers[i].state = 0;
                }
                resetCursor(1, true);
                onMarkersChanged(false);
                break;

            case 3:
                // Mode 3 zooms about the cursor to the handler's zoom index plus its distance
                // value.
                zoomView(-1, -1, true, mapControl.zoomIndex() + mapControl.distance); 
                break;
        }
        pendingRequest = false;
        firstFix = true;
        setFollow(previousMode == 4);
    }

	/** The handler's answer arrived (a map layer or its items): the request ends and the map is reloaded. */
	protected void refreshScreen() {
		if (markers == null) {
			return; // not laid out yet: the layout loads the map
		}
		onRequestComplete();
		refreshMap(true);
	}

	/**
	 * Besides hiding all fixed markers and dropping their items, this clears the image and both
	 * marker sets, so paintItems draws nothing until a new image is loaded.
	 */
	public final void clearMarkers() {		
		for (int i = 0; i < markers.length; i++) {
			Marker marker;
			
			(marker = markers[i]).state = 0;
			marker.item = null;
		}
		
        this.mapImage = null;
        this.places = null;
        this.nearbyMarkers = null;
		mapControl.reset(true);
	}

	/**
	 * An error state (status -1) with a message shows that error and skips the marker refresh.
	 * Otherwise overlays are reloaded only when the handler flagged a redraw.
	 */
	public final void onShow() {
		boolean refresh = true;
		resetCursor(1, true);
		switch (mapControl.status) {
			case -1:
				if (mapControl.getErrorMessage() != null) {
					mapControl.showError(null, 0);
					refresh = false;
				}
				break;
			default:
				break;
		}
		if (refresh) {
			if (mapControl.needsRedraw) {
				loadNearbyMarkers();
				mapControl.needsRedraw = false;
			}
			onMarkersChanged(true);
		}
	}

	/**
	 * Kind 0 fills the info box with the status text, or string 191 when there is none, and clears
	 * the message box. Any other kind sets the alert box.
	 */
	protected final void showMessage(Marker marker, int kind) {
		String text = null;
		TextLayout box;
		if (kind == 0) {
			box = this.infoBox;
			messageBox.setText(null);
			if ((text = mapControl.getStatusText()) == null) {
				text = Strings.get(191);
			}
		} else {
			box = alertBox;
			// Only markers of type above 7 (the type-99 sets) whose item is of type 13 or 15 get a
			// label. Any other marker, or null, clears the alert box.
			if (marker != null && marker.type > 7) {
				String label = null;
				if (marker.item != null && (marker.item.type == 13 || marker.item.type == 15)) {
					label = marker.item.getDisplayText(true);
				}
				text = label;
				// The label is cleared again by the timer after five seconds
				Scheduler.cancel(timer);
				Scheduler.schedule(timer, this, 5000);
			}
		}
		box.setText(text);
		if (text != null) {
			int width = screenWidth - 2;
			TextUtil.layoutText(box, AppSettings.quinaryIcon, 1, width);
		}
	}
	
	/**
	 * Cancels the handler's pending request, then returns to a centred cursor in mode 1 and leaves
	 * follow mode.
	 */
	public final void cancelRequest(boolean detail) {
		mapControl.cancelPending();
        resetCursor(1, true);
        setFollow(false);
        onMarkersChanged(true);
        ActionTarget owner = this.host;
	}
	
	/**
	 * Search results are checked first, then overlays, then the fixed markers, and the first
	 * marker within 7 pixels wins. Fixed markers of types 3, 5 and 6 can never be selected.
	 */
	private final Marker findMarkerAt(int x, int y, int halfWindowSize) {
		Marker marker;
		int count;
        Marker result = null;
        
        count = places == null ? 0 : places.length;
        for (int i = 0; i < count; i++) {
            if (((marker = places[i]).state != 0) && marker.contains(x, y, 7)) {
                result = marker;
                break;
            }
        }
        
        if (result == null) {
            count = nearbyMarkers == null ? 0 : nearbyMarkers.length;
            for (int i = 0; i < count; i++) {
                if (((marker = nearbyMarkers[i]).state != 0) && marker.contains(x, y, 7)) {
                    result = marker;
                    break;
                }
            }
        }
        
        if (result == null) {
            for (int i = 0; i < markers.length; i++) {
                if ((marker = markers[i]).state == 0 || marker.type == 3 || marker.type == 5 || marker.type == 6) {
                    continue;
                } else if (marker.contains(x, y, 7)) {
                    return marker;
                }
            }
        }
        
        return result;
	}

	/**
	 * Clears the alert label and repaints, and always answers false.
	 */
	public final boolean accepts(int uid) {
		showMessage(null, 1); invalidate();
		return false;
	}

	protected final void activateItem(LayoutBox box) { }

	protected final void layoutItem(LayoutBox box, int i, int j) { }

	/**
	 * Calls with the current value return at once, so repeated calls cost nothing.
	 */
	protected final void setFollow(boolean follow) {
		if (followMode == follow) {
			return;
		}
		
		followMode = follow;
		
		if (followMode == true) {
			SavedState state = new SavedState();
			this.host.navigator.getState(state);
			// Follow mode is kept only when the navigator's state flags equal 1. A route result of
			// 1 shows the no-route alert.
			if (state.flags != 1) {
				followMode = false;
			}
			
			int result;
			if ((result = mapControl.routeFromCurrent()) == 1) {
				showAlert(this, noRouteText, null, -1);
			}
		}
	}

    /**
     * Offsets under 9 pixels on both axes only snap the cursor back to the centre.
     */
    private int recenterCursor(boolean updateParent) {
		int result = 0;
		int distanceX = cursorX > centerX ? cursorX - centerX : centerX - cursorX;
		int distanceY = cursorY > centerY ? cursorY - centerY : centerY - cursorY;
		// Small offsets from the centre do not scroll the map
		if (distanceX >= 9 || distanceY >= 9) {
			int dx = centerX - cursorX;
			int dy = centerY - cursorY;
			// The cursor is mirrored across the centre, matching the map shift requested next.
			// Example: centre x 120 and cursor x 0 give dx = 120 and a new cursor x of 240.
			cursorX = centerX + dx;
			cursorY = centerY + dy;
			result = mapControl.routeFromPoint(7, dx, dy);
		}
		// A result of 1 leaves the mirrored cursor in place but hides it and the markers until the
		// next refresh. Any other result puts the cursor back at the centre, and -1 also shows the
		// handler's error.
		if (result == 1) {
			markersVisible = false;
			cursorVisible = false;
			showAlert(this, noRouteText, null, 0);
		} else {
			cursorX = centerX;
			cursorY = centerY;
			if (result == -1) {
				mapControl.showError(null, 0);
			}
		}
		setFollow(false);
		return result;
	}

	/**
	 * Whatever mode is passed, the screen always returns to mode 1 with the cursor and the centre
	 * at half the view size.
	 */
	protected final void resetCursor(int mode, boolean updateParent) {
		centerX = cursorX = viewWidth >> 1;
		centerY = cursorY = viewHeight >> 1;
		this.mode = 1;
        cursorVisible = true;
        markersVisible = true;
	}
	
	private final int moveCursor(int dx, int dy, boolean safetyList, boolean updateParent) {
        int result = 0;
        int prevCursorX = cursorX;
        int prevCursorY = cursorY;
        // The step is scaled by 150% and ORed with 1 when non-zero. Example: dx = 3 gives 450 /
        // 100 = 4, and 4 | 1 = 5.
        cursorX = (cursorX + (dx * 150 / 100 | (dx == 0 ? 0 : 1)));
        cursorY = (cursorY + (dy * 150 / 100 | (dy == 0 ? 0 : 1)));
        // Reaching the view's edge or going past it gives -1. Inside the view, coming within 15
        // pixels of the edge in the direction of motion gives 1.
        if (cursorX > 0 && cursorX < viewWidth && cursorY > 0 && cursorY < viewHeight) {
            if (dx < 0 && cursorX < 15) {
                result = 1;
            } else if (dx > 0 && cursorX > viewWidth - 15) {
                result = 1;
            }

            if (dy < 0 && cursorY < 15) {
                result = 1;
            } else if (dy > 0 && cursorY > viewHeight - 15) {
                result = 1;
            }
        } else {
            result = -1;
        }

        boolean refresh = false;
        if (mode == 1) {
            boolean reset = false;
            int pointRadius = 7;
            
            if (selectedMarker != null) {
                if (result >= 0) {              
                	int x = 0;
                	int y = 0;
                    if ((x = selectedMarker.x - cursorX) < 0) {
                        x = -x;
                    }
                    if ((y = selectedMarker.y - cursorY) < 0) {
                        y = -y;
                    }
                    // A selection is dropped once the cursor is more than 7 pixels from it on
                    // either axis, or leaves the view. A dropped pin is hidden as well.
                    if ((x > pointRadius) || (y > pointRadius)) {
                        reset = true;
                    }
                } else {
                    reset = true;
                }

                if (reset) {
                    if (selectedMarker.type == 4) {
                        selectedMarker.state = 0;
                    }
                    selectedMarker = null;
                    refresh = true;
                }
            }

            // A new selection is searched for only when none remains and the cursor is still
            // inside the view. The alert label follows the result.
            if (selectedMarker == null && result >= 0) {
                selectedMarker = findMarkerAt(cursorX, cursorY, 7);
                showMessage(selectedMarker, 1); 
                if (selectedMarker != null) {
                    refresh = true;
                }
            }
        } else {
            refresh = true;
            if (mode == 2) {
                markersVisible = false;
                cursorVisible = false;
            }
        }

        if (result >= 0) {
            int maxX;
            int maxY;
            int minX;
            int minY;
            
            if (refresh) {
                invalidate();
            } else {
                // Without a full refresh only the box around the old and new cursor is repainted,
                // padded by 20 pixels. Example: x moving from 100 to 105 repaints x 80..125, 45
                // pixels wide, shifted by originX.
                if (cursorX >= prevCursorX) {
                    maxX = cursorX + 20;
                    minX = prevCursorX - 20;
                } else {
                    maxX = prevCursorX + 20;
                    minX = cursorX - 20;
                }
                if (cursorY >= prevCursorY) {
                    maxY = cursorY + 20;
                    minY = prevCursorY - 20;
                } else {
                    maxY = prevCursorY + 20;
                    minY = cursorY - 20;
                }

                maxX += originX;
                minX += originX;
                maxY += originY;
                minY += originY;
                invalidateArea(minX, minY, maxX - minX, maxY - minY);
            }
        }

        setFollow(false);
        return result;
    }

	/**
	 * Negative coordinates fall back to the cursor, then to the view centre. The map is shifted so
	 * that point becomes the centre. Example: in a 240x200 view, the point (200, 50) gives dx =
	 * -80 and dy = 50.
	 */
	private int zoomView(int x, int y, boolean animate, int level) {
		if (x < 0 || y < 0) {
			x = cursorX;
			y = cursorY;
		}
		if (x < 0 || y < 0) {
			x = viewWidth >> 1;
			y = viewHeight >> 1;
		}
		int dx = (viewWidth >> 1) - x;
		int dy = (viewHeight >> 1) - y;
		int result = mapControl.routeToPoint(level, dx, dy);
		// The cursor and the centre are reset whatever the result. A result of 1 hides the cursor
		// and shows the no-route alert, and -1 shows the handler's error.
		centerX = cursorX = viewWidth >> 1;
		centerY = cursorY = viewHeight >> 1;
		if (result == 1) {
			cursorVisible = false;
			showAlert(this, noRouteText, null, 0);
		} else if (result == -1) {
			mapControl.showError(null, 0);
		}
		return result;
	}

    /**
     * Does nothing when already in mode 3. The command set is rebuilt through prepareCommands
     * before updateCommands shows it.
     */
    private void enterPanMode() {
        if (mode != 3) {
            panController.activate();
            mode = 3;
            prepareCommands();
            updateCommands();
            invalidate();
        }
    }

	protected final void exitPanMode() {
		if (mode == 3) {
			panController.reset();
			mode = 1;
			prepareCommands();
			updateCommands();
			invalidate();
		}
	}

	/**
	 * An unchanged pan controller only leaves mode 3. A changed one zooms to its selected level,
	 * centred on the own-position marker in follow mode and on the cursor otherwise.
	 */
	protected final void finishPan() {
		if (mode == 3) {
			if (panController.isChanged()) {
				short x = -1;
				short y = -1;
				int level = panController.getSelected();
				if (followMode) {
					x = markers[3].x;
					y = markers[3].y;
				}
				// Pan mode is left before zooming, so zoomView runs with mode 1 already restored.
				exitPanMode();
				zoomView(x, y, true, level);
				return;
			}
			exitPanMode();
		}
	}

	/**
	 * Does nothing while busy. The handler's check sets the projector's screen coordinates and
	 * returns a fix code: negative codes hide the own position, 0 shows it in state 2 and positive
	 * codes in state 1.
	 */
	public final void onPositionUpdate() {
		if (isBusy()) {
			return;
		}
		Marker position = markers[3];
		int fix = mapControl.checkRoute(this.projector);
		if (followMode) {
			// Follow mode ends when the fix is -1, or when it is 0 and the navigator's last fix is
			// over 30 seconds old.
			if (fix == 0 && System.currentTimeMillis() - host.navigator.lastFix.time > 30000L || fix == -1) {
				setFollow(false);
			} else if (!pendingRequest) {
				if (firstFix) {
					firstFix = false;
				} else {
					// A new view is requested once the position leaves the inner area (20%
					// margins), or when the fix is -2.
					int marginX = viewWidth * 20 / 100;
					int marginY = viewHeight * 20 / 100;
					if (position.x < marginX || position.x > viewWidth - marginX || position.y < marginY || position.y > viewHeight - marginY || fix == -2) {
						long elapsed;
						if ((elapsed = System.currentTimeMillis() - lastUpdateTime) < 10000L) {
							// The sooner the position leaves the view again, the more zoom steps are added
							int zoomSteps = 0;
							// Example: 2000 ms since the last refresh doubles to 4000, 8000 and
							// 16000, giving 3 steps.
							for (; elapsed > 0L && elapsed < 10000L; elapsed <<= 1) {
								zoomSteps++;
							}
							int zoom = mapControl.zoomIndex();
							// The level is capped below 13: with zoom 11 and 3 steps, steps become
							// 1 and the target level is 12.
							if (zoomSteps + zoom >= 13) {
								zoomSteps = 13 - zoom - 1;
							}
							((Widget)this).popup.dismiss();
							zoomView(position.x, position.y, true, zoom + zoomSteps);
						} else {
							mapControl.routeFromCurrent();
						}
						pendingRequest = true;
					}
				}
			}
		}
		if (fix < 0) {
			if (position.state != 0) {
				invalidate();
			}
			position.state = 0;
			return;
		}
		int left;
		// The old marker box is taken before the position is updated, so that the repaint below
		// also erases the marker where it was. Example: width and height 20 at (50, 60) give x
		// 39..61 and y 38..82.
		int right = (left = position.x - (position.width >> 1) - 1) + position.width + 2;
		int top;
		int bottom = (top = position.y - position.height - 2) + (position.height << 1) + 4;
		position.x = (short)this.projector.screenX;
		position.y = (short)this.projector.screenY;
		// The marker stays visible up to half its average size beyond the screen edges. Past that
		// it is hidden and only its old area is repainted.
		int slack = position.width + position.height >> 1;
		if (position.x >= -slack && position.x <= screenWidth + slack && position.y >= -slack && position.y <= screenHeight + slack) {
			position.state = fix > 0 ? (byte)1 : (byte)2;
			int newLeft;
			if ((newLeft = position.x - (position.width >> 1) - 1) < left) {
				left = newLeft;
			}
			int newRight;
			if ((newRight = newLeft + (position.width + 2)) > right) {
				right = newRight;
			}
			int newTop;
			if ((newTop = position.y - position.height - 2) < top) {
				top = newTop;
			}
			int newBottom;
			if ((newBottom = newTop + ((position.height << 1) + 4)) > bottom) {
				bottom = newBottom;
			}
		} else {
			position.state = 0;
		}
		if (Config.simulated && StoredSettings.hideOwnPosition) {
			position.state = 0;
			return;
		}
		// Repaint the area covering the old and the new position
		if (right > left && bottom > top) {
			invalidateArea(originX + left, originY + top, right - left, bottom - top);
		}
	}

	/**
	 * Rebuilt from the handler's overlays on each call. No overlays leaves the set null, which the
	 * loops over it treat as empty.
	 */
	private void loadNearbyMarkers() {
		nearbyMarkers = null;
		DetailedAddressItem[] items;
		int count;
		if ((count = (items = mapControl.getOverlays()) != null ? items.length : 0) > 0) {
			nearbyMarkers = new Marker[count];
			for (int i = 0; i < count; i++) {
				Image icon = items[i].getIcon(true);
				nearbyMarkers[i] = new Marker(this, 99);
				nearbyMarkers[i].set(i, icon, items[i], false);
			}
		}
	}

    /**
     * A successful step repaints and repeats the up or down code every 150 ms. A step that fails
     * starts no repetition.
     */
    private boolean scrollStep(boolean forward) {
    	boolean moved = true;
    	if (panController.move(forward)) {
    		invalidate();
    		int code = forward ? 65536 : 196608;
    		keyRepeater.start(code, 150, 150);
    	} else {
    		moved = false;
    	}
    	return moved;
    }
    
	/**
	 * Only in mode 3 the key repeater is started with a fixed code after 2000 ms.
	 */
	private void sendPanStop() {
		if (mode == 3) {
			keyRepeater.start(327681, 2000, 2000);
		}
	}

}
