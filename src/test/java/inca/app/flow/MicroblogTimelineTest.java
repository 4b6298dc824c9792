package inca.app.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.net.StandInTest;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.twitter.TwitterScreen;
import inca.app.gui.view.ItemView;
import inca.app.gui.view.TextOutput;
import inca.app.gui.view.Updatable;
import inca.parking.request.ResponseParser;
import inca.request.info.RequestInfo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.event.CommandEvent;
import inca.app.gui.touch.screens.twitter.TwitterDetailScreen;
import inca.app.gui.touch.screens.twitter.TwitterPostScreen;
import inca.app.gui.touch.screens.twitter.TwitterSignInScreen;

/**
 * Posting with a location and the timeline of a place, through the microblog handlers against the
 * stand-in's key/value service: signed in, a post with the place's position is taken and the post
 * screen closes; the timeline near the place lists it with its author's avatar link, the timeline
 * of a far place does not.
 */
public class MicroblogTimelineTest extends StandInTest
{
    private static ItemView timeline(final BlockingQueue<Object> seen)
    {
        return new ItemView() {
            public void setIndex(int index) {}
            public void setCount(int count) {}
            public int getIndex() { return 0; }
            public void refresh() {}
            public void setItem(ResponseParser item) { seen.add(item); }
            public boolean isVisible() { return false; }
            public void show() {}
        };
    }

    @Test(timeout = 60000)
    public void postWithLocationShowsInTheTimelineNearby() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        app.screen.SkinRenderer skin = app.screen.UiFactory.getInstance2();
        app.ui.widget.style.ConfigStore.getInstance().setSkin(skin);
        skin.initResources();
        new PolarisApp(defaultContext()).addToCenter(null, new inca.app.ScreenFactory());
        startDispatcher(null);
        AppSettings.cachedTileKeys = new String[] {"twitter"};
        AppSettings.rawBlob = new byte[1];
        final BlockingQueue<Object> seen = new ArrayBlockingQueue<Object>(8);
        Updatable postScreen = new Updatable() {
            public void onUpdate() {}
            public void pause() { seen.add("sign in"); }
            public void resume() { seen.add("posted"); }
        };
        new TwitterSignInHandler(new TextOutput() {
            public void appendText(String text) {}
            public void setTitle(String title) {}
            public void flush() {}
        }).login("bob", "secret", true);
        for (int i = 0; i < 200 && SocialNetsHandler.getNetState("twitter") != 1; i++)
        {
            Thread.sleep(50);
        }
        TwitterStatusHandler post = new TwitterStatusHandler(postScreen);
        post.setLocation("51507400", "-127800");
        post.postStatus(true, "Lunch by the river");
        assertEquals("posted", seen.poll(10, TimeUnit.SECONDS));

        TwitterLocationHandler near = new TwitterLocationHandler(timeline(seen));
        near.setLocation("51510000", "-125000");
        near.sendLocation();
        TwitterScreen screen = new TwitterScreen();
        screen.parseReply((ResponseParser) seen.poll(10, TimeUnit.SECONDS));
        assertEquals(1, screen.getItems().size());
        RequestInfo shown = (RequestInfo) screen.getItems().elementAt(0);
        assertEquals("bob", shown.getAuthor());
        assertTrue(shown.getPayload(), shown.getPayload().endsWith("/avatar/bob"));

        TwitterLocationHandler far = new TwitterLocationHandler(timeline(seen));
        far.setLocation("48856600", "2352200");
        far.sendLocation();
        screen.parseReply((ResponseParser) seen.poll(10, TimeUnit.SECONDS));
        assertEquals(0, screen.getItems().size());
    }

    @Test
    public void signedInDialogGoesOnToThePostAndTheTimelineListsIt() throws Exception
    {
        EmulatedDevice.install();
        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        try {
            EmulatedDevice.loadStartFiles();
            app.ui.widget.style.ConfigStore.getInstance().setSkin(app.screen.UiFactory.getInstance2());
            app.screen.SkinRenderer.getInstance().initResources();
            app.ui.ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
            startDispatcher(null);
            PolarisApp app = new PolarisApp(defaultContext());
            app.addToCenter(null, new inca.app.ScreenFactory());
            TwitterSignInScreen signIn = (TwitterSignInScreen) app.getScreen(569);
            AppSettings.cachedTileKeys = new String[] {"twitter"};
            AppSettings.rawBlob = new byte[1];
            signIn.setAction(1);
            signIn.setAddress("Street 69");
            signIn.onAttach();
            // signed in: the handler shows its "signed in" text, closed with its Cancel
            DialogScreen before = ScreenStack.getOverlay();
            new TwitterSignInHandler(signIn).login("bob", "secret", true);
            // the reply's thread shows the dialog, then adds the screen as its listener
            java.lang.reflect.Field listeners = DialogScreen.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            for (int i = 0; i < 200 && (ScreenStack.getOverlay() == before || listeners.get(ScreenStack.getOverlay()) == null); i++)
            {
                Thread.sleep(50);
            }
            ScreenStack.getOverlay().onCommand(new CommandEvent(DialogScreen.cancelButton));
            assertTrue(ScreenStack.getCurrent() instanceof TwitterPostScreen);

            // the post, then the place's "Show posts": the timeline lists it
            final BlockingQueue<Object> seen = new ArrayBlockingQueue<Object>(8);
            TwitterStatusHandler post = new TwitterStatusHandler(new Updatable() {
                public void onUpdate() {}
                public void pause() {}
                public void resume() { seen.add("posted"); }
            });
            post.setLocation("51507400", "-127800");
            post.postStatus(true, "Lunch by the river");
            assertEquals("posted", seen.poll(10, TimeUnit.SECONDS));
            TwitterLocationHandler near = new TwitterLocationHandler(timeline(seen));
            near.setLocation("51510000", "-125000");
            near.sendLocation();
            TwitterDetailScreen place = new TwitterDetailScreen();
            java.lang.reflect.Field owner = TwitterDetailScreen.class.getDeclaredField("app");
            owner.setAccessible(true);
            owner.set(place, app);
            place.setItem((ResponseParser) seen.poll(10, TimeUnit.SECONDS));
            TwitterScreen shown = (TwitterScreen) ScreenStack.getCurrent();
            assertTrue(shown.getItems().size() > 0);
            assertEquals(shown.getItems().size(), shown.tweetList.getModel().getSize());
            app.ui.widget.Panel body = shown.tweetList.getParent();
            for (int i = 0; i < body.getComponentCount(); i++)
            {
                assertTrue(!"TwitterNoTweetsFound".equals(body.getComponent(i).getName()));
            }
        } finally {
            EmulatedDevice.putToolkit(device);
            // the other toolkit tests draw without a theme
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
    }
}
