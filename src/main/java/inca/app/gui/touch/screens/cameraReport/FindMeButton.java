/*
 * List item, hidden at first and sized from config, that shows either an icon or a centred loading
 * spinner and slides sideways. state2 takes the values 1, 2 and 3: setStateVisuals swaps the
 * children (1 shows the icon, 2 and 3 the spinner), and setMode picks the visuals and slide for
 * each transition. runAnimation registers the button with the listener screen, and update steps
 * that animation and moves x. isSearching reports state 2 and isFound reports state 3.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.lookup.BitmapCache;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.anim.Animation;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.geom.Dimension;
import app.ui.layout.BaseScreen;
import app.ui.layout.StackLayout;
import app.ui.AnimatedLabel;
import app.ui.WaitIndicator;
import app.ui.layout2.ListItem;

public final class FindMeButton extends ListItem {

  private Animation animation;
  private BaseScreen listener;
  private WaitIndicator spinner;
  private AnimatedLabel icon;
  private int width, height;
  /**
   * angle holds the animation's current value, and targetAngle the last value passed to setAngle.
   * x is targetAngle - angle.
   */
  private int angle, targetAngle;
  private byte state2 = 0;

  public FindMeButton(Command cmd, BaseScreen listener) {
    super(cmd, listener);

    setName("FindMeBtn");

    this.listener = listener;
    setLayout(new StackLayout());
    setVisible(false);

    ConfigStore store = ConfigStore.getInstance();
    width =  store.getInt("FindMeBtn", "w");
    height = store.getInt("FindMeBtn", "h");
    setPreferredSize(new Dimension(width, height));

    // load and initialize icon
    ToolkitImage iconImg = BitmapCache.getBitmap("/i/find_me/findme_btn_icon.png");
    icon = new AnimatedLabel(iconImg);
    icon.setName("FindMeIcon");

    // load spinner
    int spinnerAnimationRate = store.getInt("FindMeBtn", "spriteFrameRate");
    spinner = new WaitIndicator(null, "/i/loading_sprite_large/loading_sprite_large_<frame>.png", spinnerAnimationRate);
    spinner.getStyle().setSpacing(0);

    Dimension spinnerSize = spinner.getSize();

    // center the spinner
    spinner.setX( (width - spinnerSize.getWidth() ) >> 1 );
    spinner.setY( (height - spinnerSize.getHeight() ) >> 1 );
    spinner.setVisible(false);

    // center the icon
    icon.setX( (width - iconImg.getWidth() ) >> 1 );
    icon.setY( (height - iconImg.getHeight() ) >> 1 );

    // initialize state and animation
    state2 = 3;
    setStateVisuals(state2);
    runAnimation(false);
  }

  /**
   * Stops the spinner and removes every child first, so at most one of the icon and the spinner is
   * a child. Any state other than 1, 2 or 3 leaves the button empty.
   */
  private void setStateVisuals(byte state) {
    spinner.stop();
    removeAll();
    switch(state) {
      case 1: spinner.setVisible(false); add(icon); return;
      case 2:
      case 3: spinner.setVisible(true); add(spinner); spinner.start(true); break;
    }
  }

  /**
   * A repeat of the current state is ignored. Leaving 3 makes the button visible and slides it
   * toward width. 1 to 3 swaps the visuals and slides toward 0. 2 to 3 only slides, and 3 to 2
   * keeps the spinner child. Any other pair changes only the stored state.
   */
  public void setMode(byte state) {
    if(state2 == state) return;
    switch(state2) {
      case 1: {
        switch(state) {
          case 2: {
            setStateVisuals(state);
            break;
          } case 3: {
            setStateVisuals(state);
            runAnimation(false);
            break;
          }
        }
        break;
      }
      case 2: {
        switch(state) {
          case 1: {
            setStateVisuals(state);
            break;
          } case 3: {
            runAnimation(false);
            break;
          }
        }
        break;
      }
      case 3: {
        switch(state) {
          case 1: {
            setStateVisuals(state);
            startAnimation();
            break;
          } case 2: {
            spinner.setVisible(true);
            startAnimation();
            break;
          }
        }
        break;
      }
    }
    state2 = state;
  }

  private void startAnimation() {
    setVisible(true);
    runAnimation(true);
  }

  private void runAnimation(boolean targetLeft) {
    // Animates from the current angle to width (true) or 0 (false), with 500 as the duration
    // argument.
    int target = targetLeft ? width : 0;
    animation = Animation.create(angle, target, 500);
    listener.addAnimated(this);
    animation.start();
  }

  /**
   * While an animation exists, each call copies its value into angle and reapplies x. When it
   * finishes in state 3 the spinner is hidden, and state 3 also repaints the listener. With no
   * animation, the listener's isFirstChild is called instead.
   */
  public boolean update() {
    boolean changed = super.update();
    if(animation != null) {
      boolean finished = animation.isFinished();
      angle = animation.getValue();
      setAngle(targetAngle);
      if(finished) {
        animation = null;
        if(state2 == 3) spinner.setVisible(false);
      }

      if(state2 == 3) listener.repaint();

      changed |= true;
    } else {
      listener.isFirstChild(this);
      animation = null;
    }
    return changed;
  }

  /**
   * For example, targetAngle 0 and angle 120 put the button at x -120, and angle 0 returns it to x
   * 0.
   */
  public void setAngle(int angle) {
    this.targetAngle = angle;
    setX(targetAngle - this.angle);
  }
  
  public boolean isSearching(){
    if(state2 == 2 ) return true;
    return false;
  }
  
  public boolean isFound(){
    if(state2 == 3 ) return true;
    return false;
  }

  public void refresh() {
    setStateVisuals(state2);
  }
}
