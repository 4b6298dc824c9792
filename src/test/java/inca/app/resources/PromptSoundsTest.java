package inca.app.resources;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.lookup.PackedDictionary;

import java.io.DataInputStream;
import java.io.InputStream;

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
}
