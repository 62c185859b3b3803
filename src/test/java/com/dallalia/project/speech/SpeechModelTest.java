/*
 * Tests SpeechModel's voice files: PCM samples at one path are converted to an AMR file at
 * another, read back and copied elsewhere, and unreadable paths make these calls return false or
 * null instead of throwing.
 */
package com.dallalia.project.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallalia.project.AppTestBase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class SpeechModelTest extends AppTestBase {
    private static final String SPEECH = "com.dallalia.project.speech.SpeechModel ";

    @Test
    public void pcmIsConvertedToAmrThenReadAndSaved() throws Exception {
        // 3200 bytes hold 1600 16-bit sine samples with a peak of 8000, each stored low byte
        // first.
        byte[] pcm = new byte[3200];
        for (int i = 0; i < pcm.length; i += 2) {
            short sample = (short) (8000 * Math.sin(i / 9.0));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        File pcmFile = new File(activity.getFilesDir(), "voice/last.pcm");
        File amrFile = new File(activity.getFilesDir(), "voice/last.amr");
        run(SPEECH + "setPcmPath [\"" + pcmFile + "\"]");
        assertEquals(0, pcmFile.length());
        Files.write(pcmFile.toPath(), pcm);
        run(SPEECH + "setAmrPath [\"" + amrFile + "\"]");
        assertEquals(true, run(SPEECH + "convertLastListen []"));

        // Robolectric's codec passes the samples through as the encoder's output.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected AMR file is the six-byte header followed by the codec's output.
        expected.write("#!AMR\n".getBytes("US-ASCII"));
        expected.write(pcm);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(amrFile.toPath()));
        assertArrayEquals(expected.toByteArray(), (byte[]) run(SPEECH + "readLastListen []"));
        File copy = new File(activity.getCacheDir(), "saved/voice/copy.amr");
        // Saves into saved/voice under the cache dir, which this test does not create beforehand.
        assertEquals(true, run(SPEECH + "saveLastListen [\"" + copy + "\"]"));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void unreadableFilesGiveFalseOrNull() throws Exception {
        // The PCM path is a directory, so conversion cannot read it and returns false.
        run(SPEECH + "setPcmPath [\"" + activity.getFilesDir() + "\"]");
        run(SPEECH + "setAmrPath [\"" + new File(activity.getFilesDir(), "a.amr") + "\"]");
        assertEquals(false, run(SPEECH + "convertLastListen []"));
        SpeechModel model = SpeechModel.instance();
        assertNull(model.readAMR(new File(activity.getFilesDir(), "missing.amr").getPath()));
        // An AMR path that is a directory reads as null.
        model.setAmrPath(activity.getFilesDir().getPath());
        assertNull(model.readLastListen());
        assertEquals(false, model.saveLastListen(new File(activity.getFilesDir(), "x.amr").getPath()));
        // Saving to a directory path fails with false.
        assertEquals(false, model.saveAMR(new byte[1], activity.getFilesDir().getPath()));
        // The failed conversion still leaves a.amr behind.
        assertTrue(new File(activity.getFilesDir(), "a.amr").exists());
    }
}
