package inca.app.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.lookup.StringTable;
import app.net.StandInTest;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.view.TextOutput;
import inca.app.resources.AppConfigProvider;
import recordstore.RecordStoreManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Microblog sign-in through the sign-in handler against the stand-in's key/value service: a user
 * name of two words is refused (error reply, the handler hides its wait indication and signs
 * nobody in); a one-word name signs in, marks the network enabled and keeps the avatar.
 */
public class MicroblogSignInTest extends StandInTest
{
    @Test(timeout = 60000)
    public void refusedThenSignedIn() throws Exception
    {
        EmulatedDevice.install();
        // The start's configuration and texts.
        AppConfigProvider.create(new RecordStoreManager(), null);
        AppConfigProvider.getInstance().initialize();
        new PolarisApp(defaultContext()).addToCenter(null, new inca.app.ScreenFactory());
        startDispatcher(null);
        // The social networks the main map lists from the configuration.
        AppSettings.cachedTileKeys = new String[] {"twitter"};
        AppSettings.rawBlob = new byte[1];
        final CountDownLatch replies = new CountDownLatch(1);
        final String[] shown = new String[1];
        TwitterSignInHandler handler = new TwitterSignInHandler(new TextOutput() {
            public void appendText(String text)
            {
                shown[0] = text;
            }

            public void setTitle(String title)
            {
            }

            public void flush()
            {
                replies.countDown();
            }
        });
        handler.login("alice smith", "secret", true);
        assertTrue(replies.await(10, TimeUnit.SECONDS));
        assertEquals(0, SocialNetsHandler.getNetState("twitter"));

        handler.login("alice", "secret", true);
        for (int i = 0; i < 200 && SocialNetsHandler.getNetState("twitter") != 1; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(1, SocialNetsHandler.getNetState("twitter"));
        assertNotNull(shown[0]);
        assertNotNull(AppSettings.preferencesStore);
    }

    @Test(timeout = 60000)
    public void aSignedInProfileTappedSignsOut() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        app.ui.widget.style.ConfigStore.getInstance().setSkin(app.screen.UiFactory.getInstance2());
        app.screen.SkinRenderer.getInstance().initResources();
        app.ui.ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        startDispatcher(null);
        PolarisApp program = new PolarisApp(defaultContext());
        program.addToCenter(null, new inca.app.ScreenFactory());
        AppSettings.cachedTileKeys = new String[] {"twitter"};
        AppSettings.rawBlob = new byte[] {1};
        // My profiles' row of the signed-in network, tapped
        String row = StringTable.get(682) + " " + StringTable.get(684);
        program.getScreen(570).onCommand(new CommandEvent(row, new Command(row, 1008)));
        assertEquals(2, SocialNetsHandler.getNetState("twitter"));
    }
}
