package inca.app;

import app.ui.layout.BaseScreen;

public final class ScreenFactory {
  private PolarisApp mainApp;

  public final void setApp(PolarisApp app) {
    this.mainApp = app;
  }

  /**
   * Throws until setApp has run. Returns null for an unknown id, and also for a class that cannot
   * be loaded or created.
   */
  public final BaseScreen createScreen(int screenId) {
    if (this.mainApp == null) {
      throw new RuntimeException("Screen loader was not initialized");
    } else {
      BaseScreen screen = null;
      String className;
      // Classes are loaded by name at runtime, so renaming or moving a screen class breaks only
      // here, when that id is first requested. Callers cast the result by id; for example, 546
      // must stay inca.app.gui.touch.screens.i.b. Each call creates a new instance.
      switch(screenId) {
      case 501:
        className = "inca.app.gui.touch.screens.e.a";
        break;
      case 515:
        className = "inca.app.gui.touch.screens.c.b";
        break;
      case 523:
        className = "inca.app.gui.touch.screens.k.d";
        break;
      case 524:
        className = "inca.app.gui.touch.screens.i.h";
        break;
      case 525:
        className = "inca.app.gui.touch.screens.d.c";
        break;
      case 526:
        className = "inca.app.gui.touch.screens.d.e";
        break;
      case 527:
        className = "inca.app.gui.touch.screens.d.b";
        break;
      case 528:
        className = "inca.app.gui.touch.screens.d.a";
        break;
      case 529:
        className = "inca.app.gui.touch.screens.i.a";
        break;
      case 530:
        className = "inca.app.gui.touch.screens.i.d";
        break;
      case 532:
        className = "inca.app.gui.touch.screens.o.a";
        break;
      case 535:
        className = "inca.app.gui.touch.screens.g.b";
        break;
      case 536:
        className = "inca.app.gui.touch.screens.i.g";
        break;
      case 539:
        className = "inca.app.gui.touch.screens.a.a";
        break;
      case 540:
        className = "inca.app.gui.touch.screens.b.b";
        break;
      case 544:
        className = "inca.app.gui.touch.screens.l.c";
        break;
      case 546:
        className = "inca.app.gui.touch.screens.i.b";
        break;
      case 549:
        className = "inca.app.gui.touch.screens.g.a";
        break;
      case 550:
        className = "inca.app.gui.touch.screens.g.l";
        break;
      case 552:
        className = "inca.app.gui.touch.screens.c.d";
        break;
      case 553:
        className = "inca.app.gui.touch.screens.m.e";
        break;
      // 553 and 554 share one class but get separate instances.
      case 554:
        className = "inca.app.gui.touch.screens.m.e";
        break;
      case 555:
        className = "inca.app.gui.touch.screens.n.a.b";
        break;
      case 556:
        className = "inca.app.gui.touch.screens.o.j";
        break;
      case 557:
        className = "inca.app.gui.touch.screens.d.d";
        break;
      case 560:
        className = "inca.app.gui.touch.screens.k.c";
        break;
      case 561:
        className = "inca.app.gui.touch.screens.k.e";
        break;
      case 562:
        className = "inca.app.gui.touch.screens.k.b";
        break;
      case 564:
        className = "inca.app.gui.touch.screens.i.j";
        break;
      case 565:
        className = "inca.app.gui.touch.screens.o.f";
        break;
      case 566:
        className = "inca.app.gui.touch.screens.i.i";
        break;
      case 567:
        className = "inca.app.gui.touch.screens.twitter.b";
        break;
      case 568:
        className = "inca.app.gui.touch.screens.twitter.c";
        break;
      case 569:
        className = "inca.app.gui.touch.screens.twitter.d";
        break;
      case 570:
        className = "inca.app.gui.touch.screens.h.a";
        break;
      case 571:
        className = "inca.app.gui.touch.screens.g.e";
        break;
      case 572:
        className = "inca.app.gui.touch.screens.j.b";
        break;
      case 573:
        className = "inca.app.gui.touch.screens.j.d";
        break;
      case 574:
        className = "inca.app.gui.touch.screens.j.a";
        break;
      case 575:
        className = "inca.app.gui.touch.screens.j.e";
        break;
      case 576:
        className = "inca.app.gui.touch.screens.j.c";
        break;
      case 577:
        className = "inca.app.gui.touch.screens.o.k";
        break;
      case 10502:
        className = "inca.app.gui.touch.screens.o.c";
        break;
      case 10503:
        className = "inca.app.gui.touch.screens.o.d";
        break;
      case 10504:
        className = "inca.app.gui.touch.screens.o.e";
        break;
      default:
        className = null;
      }

      if (className != null) {
        screen = instantiateScreen(className);
      }

      return screen;
    }
  }

  /**
   * Needs an accessible no-argument constructor. Any Throwable, including a failed cast, is
   * printed and yields null instead of propagating.
   */
  private static BaseScreen instantiateScreen(String className) {
    BaseScreen screen;
    try {
      screen = (BaseScreen)Class.forName(className).newInstance();
    } catch (Throwable e) {
      e.printStackTrace();
      screen = null;
    }

    return screen;
  }
}
