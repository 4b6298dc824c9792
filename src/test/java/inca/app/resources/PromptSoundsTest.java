package inca.app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.lookup.PackedDictionary;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Voice prompts: each prompt id the guidance asks for (PackedDictionary.getCode: start, stop, GPS
 * states, alerts, GPS lost, traffic, alternatives) has a code in the bundled sound dictionary, and
 * the sound that code names (as openSoundStream resolves it) is a bundled file.
 */
public class PromptSoundsTest {
    @Test
    public void everyPromptIdNamesABundledSound() throws Exception {
        InputStream in = getClass().getResourceAsStream("/s/sound.bin");
        byte[] dictionary = new byte[in.available()];
        new DataInputStream(in).readFully(dictionary);
        PackedDictionary.load(dictionary);
        PackedDictionary.setPrefix("/s/");
        PackedDictionary.setSuffix(".mp3");
        int[] prompts = {13, 14, 17, 18, 15, 16, 12, 29, 30, 31, 34, 36, 19, 21, 22, 33, 23};
        for (int i = 0; i < prompts.length; i++) {
            int code = PackedDictionary.getCode(prompts[i]);
            assertTrue("prompt " + prompts[i], code >= 0);
            assertNotNull(PackedDictionary.getString(code), getClass().getResource(PackedDictionary.getString(code)));
        }
    }

    /**
     * The touch program's player plays a prompt the guidance asks for (PolarisApp.sendCommand) only
     * with the sound on: muted (setSoundEnabled(false), as the guidance's mute toggle does) the
     * prompt's sound is not even opened; switched on again, the next prompt's sound is.
     */
    @Test(timeout = 30000)
    public void mutedSoundPlaysNoPromptAndSoundOnPlaysIt() throws Exception {
        app.ui.widget.EmulatedDevice.loadStartFiles();
        SoundResources sounds = AppConfigProvider.getInstance().getSoundResources();
        sounds.load();
        PackedDictionary.setPrefix("/s/");
        PackedDictionary.setSuffix(".mp3");
        // the engine with the touch MIDlet's player and the sounds, as its start joins them
        midlet.SamsungTouch touch = new midlet.SamsungTouch();
        touch.audioMimeType = "audio/mpeg";
        inca.app.PolarisApp engine = new inca.app.PolarisApp(touch);
        app.audio.AudioControl player = touch.getMediaManager(engine);
        Field audio = inca.app.PolarisApp.class.getDeclaredField("audioControl");
        audio.setAccessible(true);
        audio.set(engine, player);
        Field resources = inca.app.PolarisApp.class.getDeclaredField("soundResources");
        resources.setAccessible(true);
        resources.set(engine, sounds);
        // the bundled sound files the player opens to play
        final Vector opened = new Vector();
        app.ui.widget.ResourceLoader bundled = app.ui.widget.ResourceLoader.defaultLoader;
        app.ui.widget.ResourceLoader.defaultLoader = new app.ui.widget.ResourceLoader() {
            public InputStream openStream(String path) {
                opened.addElement(path);
                return super.openStream(path);
            }
        };
        boolean soundOn = inca.app.addressbook.AppSettings.reportingEnabled;
        try {
            engine.setSoundEnabled(true);
            engine.setSoundEnabled(false);
            engine.sendCommand(19); // GPS lost
            engine.setSoundEnabled(true);
            engine.sendCommand(21);
            String second = PackedDictionary.getString(PackedDictionary.getCode(21));
            for (int i = 0; i < 100 && !opened.contains(second); i++) {
                Thread.sleep(100);
            }
            assertEquals("[" + second + "]", opened.toString());
        } finally {
            app.ui.widget.ResourceLoader.defaultLoader = bundled;
            inca.app.addressbook.AppSettings.reportingEnabled = soundOn;
            player.stop();
        }
    }
}
