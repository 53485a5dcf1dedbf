/*
 * Exercises LoadingActivity's static sound calls over a real local socket. writeMic puts a WAV
 * file where MYAPPCODE_MIC points, a receiver thread runs startReciveWav, and a streamer thread
 * sends that file to 127.0.0.1. The tests then read the MYAPPCODE_SPEAKER file and the level that
 * getVolume reports. JUnit builds a new instance for each test, so each test gets its own
 * unstarted threads, which matters because a Thread can start only once.
 */
package com.garrelix.crossplatformintercomm;

import static com.garrelix.crossplatformintercomm.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The native sound path: the child's microphone to the parent's speaker and volume meter. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Both variables must be set: new File(null) throws, which fails loading of this class and so
     * every test that touches MIC, ParentTest included.
     */
    static final File MIC = new File(System.getenv("MYAPPCODE_MIC"));
    static final File SPEAKER = new File(System.getenv("MYAPPCODE_SPEAKER"));

    /** Writes the microphone's WAV file: 16-bit mono 8 kHz, samples given. */
    static byte[] writeMic(short... samples) throws Exception {
        // The buffer holds 44 header bytes, then two bytes a sample; 300 samples give 44 + 600 =
        // 644 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes (36 + 600 = 636). The fmt fields
        // are PCM, one channel, 8000 Hz, 16000 bytes a second (8000 × 2), and 2-byte blocks of 16
        // bits.
        wav.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short sample : samples)
            wav.putShort(sample);
        Files.write(MIC.toPath(), wav.array());
        // Returns only the sample bytes, because the speaker file holds samples with no header.
        return java.util.Arrays.copyOfRange(wav.array(), 44, wav.capacity());
    }

    private final AtomicBoolean streamed = new AtomicBoolean();
    private final Thread receiver = new Thread(LoadingActivity::startReciveWav);
    private final Thread streamer = new Thread(() -> streamed.set(LoadingActivity.startStreamWav("127.0.0.1")));

    private void startSession() throws Exception {
        SPEAKER.delete();
        receiver.start();
        // The receiver must be running before its level is read as 0 and before the streamer
        // begins sending.
        Thread.sleep(200);
        assertEquals(0, LoadingActivity.getVolume());
        streamer.start();
    }

    @After
    public void stopSession() throws Exception {
        LoadingActivity.stopstreaming();
        LoadingActivity.stopReciveWav();
        LoadingActivity.shutdown();
        // The joins are bounded so that a thread that never ends can't hang the run; the first
        // test asserts that they did end.
        streamer.join(2000);
        receiver.join(2000);
        MIC.delete();
    }

    @Test
    public void loudMicrophoneGivesTopLevelAndItsSamplesOnTheSpeakerUntilStopped() throws Exception {
        short[] samples = new short[300];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (i % 2 == 0 ? 30000 + i : -30000 - i);
        byte[] pcm = writeMic(samples);
        startSession();
        // The file is sent over and over, so the speaker file holds the samples repeated. Four
        // copies (2400 bytes here) are awaited and then checked byte by byte.
        waitFor("frames on the speaker", () -> SPEAKER.length() >= 4 * pcm.length);
        assertEquals(9, LoadingActivity.getVolume());
        byte[] heard = Files.readAllBytes(SPEAKER.toPath());
        for (int i = 0; i < 4 * pcm.length; i++)
            assertEquals(pcm[i % pcm.length], heard[i]);

        stopSession();
        assertFalse(streamer.isAlive());
        assertFalse(receiver.isAlive());
        assertTrue(streamed.get());
        // Binding port 50005 throws if the receiver still holds it, so this proves that stopping
        // freed it.
        new DatagramSocket(50005).close();
    }

    @Test
    public void silenceGivesLevelZero() throws Exception {
        writeMic(new short[160]);
        startSession();
        // 160 zero samples are 320 bytes, so this waits for ten copies.
        waitFor("frames on the speaker", () -> SPEAKER.length() >= 3200);
        assertEquals(0, LoadingActivity.getVolume());
    }

    @Test
    public void streamingToABadAddressFails() {
        assertFalse(LoadingActivity.startStreamWav("no address"));
    }
}
